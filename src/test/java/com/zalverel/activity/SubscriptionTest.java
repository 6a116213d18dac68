/*
 * Runs the splash screen of a build with subscriptions on and checks its login dialog against the
 * test site. The SubscriptionsOn shadow answers true for R.bool.subscriptions and passes every
 * other id to the real getBoolean. logIn fills the latest AlertDialog, clicks its positive button
 * and idles the main looper so the click's work runs. One test replaces the site with one that
 * accepts a single pair, then checks that the pair is stored and that logout returns to the splash
 * with the name cleared and the dialog shown.
 */
package com.zalverel.activity;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.zalverel.AppTest;
import com.zalverel.stub.SiteServer;
import com.zalverel.tools.MySharedPreferences;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** J2: on a site with subscriptions, the splash asks for a login that the site decides on. */
@Config(shadows = SubscriptionTest.SubscriptionsOn.class)
public class SubscriptionTest extends AppTest {

    /** The build of a site with subscriptions: R.bool.subscriptions on, every other resource as built. */
    @Implements(Resources.class)
    public static class SubscriptionsOn extends ShadowResources {
        @RealObject
        private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Other ids go through the reflector's @Direct call, which reaches the real getBoolean
            // without re-entering this shadow.
            return id == R.bool.subscriptions || reflector(Booleans.class, real).getBoolean(id);
        }

        /**
         * Declares the real method for reflector to call directly.
         */
        @ForType(Resources.class)
        interface Booleans {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    public void aPairTheSiteRefusesKeepsTheDialogWithItsError() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class, splashIntent());
        AlertDialog dialog = logIn("reader", "wrong");

        // A refused pair retitles the dialog with error_try_again and keeps it open for another
        // try.
        waitFor("the error", () -> splash.getString(R.string.error_try_again)
                .equals(String.valueOf(shadowOf(dialog).getTitle())));
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.action_login),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // A refusal starts no activity and stores no username, so the app stays on the splash.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNull(new MySharedPreferences(splash).getSubscriptionUsername());
    }

    @Test
    public void aPairTheSiteAcceptsIsStoredAndLogoutAsksAgain() {
        site.stop();
        site = new SiteServer(0) {
            @Override
            protected String login(String username, String password) {
                // Only reader with s3cret gets a JSON reply granting "read"; any other pair gets
                // the default answer, which the first test shows is a refusal.
                return username.equals("reader") && password.equals("s3cret")
                        ? "{\"capabilities\":[\"read\"]}" : super.login(username, password);
            }
        };
        // The new site has to be running before the splash launches and logs in.
        site.start();
        SplashScreenActivity splash = launch(SplashScreenActivity.class, splashIntent());
        logIn("reader", "s3cret");

        HomepageActivity home = next(splash, HomepageActivity.class);
        MySharedPreferences stored = new MySharedPreferences(home);
        assertEquals("reader", stored.getSubscriptionUsername());
        assertEquals("s3cret", stored.getSubscriptionPassword());

        drawerItem(home, home.getString(R.string.action_logout));
        SplashScreenActivity again = next(home, SplashScreenActivity.class);
        assertNull(new MySharedPreferences(again).getSubscriptionUsername());
        // After logout the stored username is gone and the new splash shows the login dialog
        // again.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theDialogOpensRegisterAndForgotPasswordAndShowsThePassword() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class, splashIntent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.findViewById(R.id.btn_register).performClick();
        // Register opens url_customer_about and forgot password opens url_forget_password, each
        // seen as the data of the next started intent.
        assertEquals(splash.getString(R.string.url_customer_about), shadowOf(splash).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btn_forgetpassword).performClick();
        assertEquals(splash.getString(R.string.url_forget_password), shadowOf(splash).getNextStartedActivity().getDataString());

        EditText password = dialog.findViewById(R.id.login_password);
        dialog.findViewById(R.id.login_show_password_label).performClick();
        // One click on the show-password label unmasks the field.
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        // still a text field for the keyboard, now one whose text is shown
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        dialog.findViewById(R.id.login_show_password_label).performClick();
        // A second click masks the password again.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    /** Types the pair into the splash's login dialog and presses its login button. */
    private static AlertDialog logIn(String name, String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.login_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks, so the login click is handled before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
