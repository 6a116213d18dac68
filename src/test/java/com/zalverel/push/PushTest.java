/*
 * Tests push messages from receipt to the screen they open. receive sends a GCM RECEIVE broadcast
 * with name-value extras, waits for the receiver to start a service, checks that it is
 * GcmIntentService, and runs its onHandleIntent directly. The tests then take the notification
 * posted under NOTIFICATION_ID and the intent saved in its PendingIntent. They add the test site's
 * root as plugin_url and launch the splash with it, to see what home opens next. With push turned
 * off in the stored preferences, no notification is posted.
 */
package com.zalverel.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.zalverel.AppTest;
import com.zalverel.activity.ArticleActivity;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.activity.WebActivity;
import com.zalverel.tools.MLWebViewWithLoading;
import com.zalverel.tools.MySharedPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: the device registers for push; a GCM message becomes a notification that opens the post or URL. */
public class PushTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Broadcasts a GCM message as Google Play services would, and runs the service the receiver starts. */
    private void receive(String... extras) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalverel.android.arfahrerlager");
        // Extras come in name-value pairs, so "post_id","105" puts post_id=105; an odd count
        // throws ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(message);
        // peekNextStartedService only looks; getNextStartedService then takes the intent off the
        // queue.
        waitFor("the receiver to start the service", () -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Calling onHandleIntent directly posts the notification before the assertions run.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class, started).create().get();
        service.onHandleIntent(started);
    }

    @Test
    public void messageWithPostIdNotifiesAndOpensThePost() throws Exception {
        // The device registers at start, and the token's arrival shows that registration finished.
        waitFor("the registration token", () -> Device.getInstance().getRegid() != null);

        receive("message", "Bridge reopens", "post_id", "105");
        Notification notification = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Bridge reopens", shadowOf(notification).getContentText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        tap.putExtra("plugin_url", site.getRoot());
        SplashScreenActivity splash = launch(SplashScreenActivity.class, tap);
        HomepageActivity home = next(splash, HomepageActivity.class);
        // The tap opens the splash and not the post; home then starts ArticleActivity itself.
        Intent article = shadowOf(home).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // The string extra "105" arrives as the int article id 105.
        assertEquals(105, article.getIntExtra(ArticleActivity.EXTRA_ARTICLE_ID, 0));
    }

    @Test
    public void messageWithUrlOpensTheWebScreen() {
        receive("message", "See the site", "url", "https://www.example.org/");
        Intent tap = shadowOf(shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
        tap.putExtra("plugin_url", site.getRoot());
        HomepageActivity home = next(launch(SplashScreenActivity.class, tap), HomepageActivity.class);
        WebActivity web = next(home, WebActivity.class);
        // The web screen's view wraps a WebView, and that inner view holds the loaded URL.
        WebView view = ((MLWebViewWithLoading) web.findViewById(R.id.txt_descr_art)).getWebView();
        assertEquals("https://www.example.org/", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void messageIsIgnoredWithPushTurnedOff() {
        new MySharedPreferences(app).setPreferencesPush(false);
        receive("message", "Bridge reopens", "post_id", "105");
        // The message was received and the service ran, yet no notification was posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
