/*
 * Tests demo mode, where a dialog fragment tagged SHAKE_SENSOR_DIALOG takes a site address. A
 * valid address stores the root and plugin URLs, shows a toast and restarts the app at the splash
 * screen. An address whose site lacks the plugin gets an alert, and an empty one gets a wrong-URL
 * alert. The @Before step registers an accelerometer so that shake can send events to it. enter
 * fills the dialog's only EditText, found by a depth-first view search, and presses OK.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalverel.AppTest;
import com.zalverel.tools.SettingsUtils;
import com.zalverel.tools.ShakeSensorListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16: demo mode (R.bool.demo_mode_allow): the shake dialog takes a site address and restarts the app on it. */
public class DemoModeTest extends AppTest {

    private Sensor accelerometer;

    @Before
    public void deviceHasAnAccelerometer() {
        // A shadow sensor has to be added to the SensorManager before a screen starts, or the app
        // finds no accelerometer to listen to.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(accelerometer);
    }

    @Test
    public void withNoSiteAddressTheDialogAsksForOneAndTheAppRestartsOnIt() {
        // The splash is launched directly rather than through startHome, and the dialog is then
        // read without any shake.
        SplashScreenActivity splash = launch(SplashScreenActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        HomepageActivity home = next(splash, HomepageActivity.class);

        enter(shakeDialog(home), site.getRoot());
        SplashScreenActivity restart = next(home, SplashScreenActivity.class);

        SharedPreferences prefs = SettingsUtils.getSettingsPreference(home);
        assertEquals(site.getRoot(), prefs.getString(SettingsUtils.ROOT_URL, null));
        // The plugin URL is derived from the root by appending "/ml-api/v1".
        assertEquals(site.getRoot() + "/ml-api/v1", prefs.getString(SettingsUtils.PLUGIN_URL, null));
        assertEquals(home.getString(R.string.demo_mode_enabled), ShadowToast.getTextOfLatestToast());
        HomepageActivity restarted = next(restart, HomepageActivity.class);
        TabLayout tabs = restarted.findViewById(R.id.sliding_tabs);
        // The restarted home screen shows the site's categories, with "News" at tab index 1, so
        // the restart used the stored address.
        assertEquals("News", String.valueOf(tabs.getTabAt(1).getText()));
    }

    @Test
    public void aShakeOpensTheDialogAndAnAddressWithoutThePluginIsOfferedAgain() throws InterruptedException {
        HomepageActivity home = startHome();
        shake(home);

        String address = site.getRoot() + "/no-site-here";
        AlertDialog dialog = shakeDialog(home);
        // The latch keeps the site from answering until it is counted down. This lets the test
        // check the state while the request is still open.
        CountDownLatch busy = siteBusy();
        enter(dialog, address);
        // the tap is done before the site answers: the dialog asks it off the UI thread
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        busy.countDown();
        // The answer arrives as a new alert replacing the shake dialog as the latest one.
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.demo_mode_no_plugin), shadowOf(alert).getMessage().toString());
        // A rejected address stores nothing, so ROOT_URL still reads as the given default.
        assertEquals("", SettingsUtils.getSettingsPreference(home).getString(SettingsUtils.ROOT_URL, ""));
        // OK on the alert reopens the shake dialog, and the address typed before is kept in its
        // field.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(address, input(shakeDialog(home)).getText().toString());
    }

    @Test
    public void anEmptyAddressIsCalledWrong() {
        HomepageActivity home = startHome();
        shake(home);

        enter(shakeDialog(home), "");

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.demo_mode_wrong_url), shadowOf(alert).getMessage().toString());
    }

    /** One jolt of the device, well above the listener's threshold. */
    private void shake(Activity screen) {
        // The event is delivered to every listener registered on the shadow SensorManager. Idling
        // afterwards lets the dialog the listener posts get shown.
        shadowOf((SensorManager) screen.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{30f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog shakeDialog(Activity screen) {
        DialogFragment fragment = (DialogFragment) screen.getFragmentManager()
                .findFragmentByTag(ShakeSensorListener.SHAKE_SENSOR_DIALOG);
        // notNull fails the test if no dialog fragment with that tag was added, meaning the shake
        // did not open it.
        return (AlertDialog) notNull(fragment).getDialog();
    }

    private static EditText input(AlertDialog dialog) {
        // The dialog's input is found by type, not id: the first EditText in its decor view.
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static void enter(AlertDialog dialog, String address) {
        input(dialog).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order that returns the first view of the type, or null when
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
