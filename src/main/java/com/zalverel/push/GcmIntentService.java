/*
 * Handles GCM intents passed in by Receiver, on the IntentService worker thread. When push is
 * enabled in MySharedPreferences and the intent is a regular message with extras, it builds a
 * notification showing the "message" text that opens the splash screen, passing along an optional
 * post id and URL. Every intent, handled or not, ends with Receiver.completeWakefulIntent.
 */
package com.zalverel.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalverel.activity.HomepageActivity;
import com.zalverel.activity.SplashScreenActivity;
import com.zalverel.tools.MySharedPreferences;

import zalverel.android.arfahrerlager.R;

public class GcmIntentService extends IntentService {
    public static final String TAG = "GcmIntentService";
    /**
     * Fixed id, so each new notification replaces the one still showing instead of stacking.
     */
    public static final int NOTIFICATION_ID = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MySharedPreferences preferences=new MySharedPreferences(this.getApplicationContext());
        Boolean push= preferences.getPreferencesPush();
        // With push turned off in preferences the message is ignored; the wakeful completion
        // below still runs.
        if (push) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String intentAction = intent.getAction();
            Log.e(TAG, "action is " + intentAction);
            // Tells regular messages apart from the other GCM message types; only
            // MESSAGE_TYPE_MESSAGE produces a notification.
            String messageType = gcm.getMessageType(intent);

            if (extras != null && !extras.isEmpty()) {
                Log.d(TAG, "messageType=" + messageType);
                Log.d(TAG, "extras=" + extras.toString());

                if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    String message = intent.getStringExtra("message");
                    // Sent as a string and parsed with Integer.parseInt below, so it has to be a
                    // decimal integer such as "42".
                    String postID = extras.getString("post_id");
                    // Defaults to "" when absent; a blank or whitespace-only URL is not forwarded.
                    String url = extras.getString("url", "");
                    //--- create the notification
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                            this).setSmallIcon(getNotificationIcon())
                            .setContentTitle(getString(R.string.app_name)).setContentText(message)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            ;

                    // Tapping the notification opens the splash screen
                    Intent showIntent = new Intent(this, SplashScreenActivity.class);

                    // NEW_TASK with CLEAR_TASK discards the app's existing task, so the splash
                    // screen starts on a fresh stack.
                    showIntent
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    if (postID != null ) {
                        showIntent.putExtra(HomepageActivity.EXTRA_POST_ID, Integer.parseInt(postID));
                        // Either a post id or a URL marks the launch as coming from push; both can
                        // be set on the same intent.
                        showIntent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
                    }
                    if (url != null && url.trim().length() > 0) {
                        showIntent.putExtra(HomepageActivity.EXTRA_URL, url);
                        showIntent.putExtra(HomepageActivity.EXTRA_IS_FROM_PUSH, true);
                    }

                    // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 1, so
                    // the extras of this message are the ones delivered on tap.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    // The notification is dismissed once tapped.
                    mBuilder.setAutoCancel(true);

                    // Show the notification
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

                }
            }
        }
        // Releases the wake lock taken by Receiver; reached for empty extras, non-message types
        // and with push off too.
        Receiver.completeWakefulIntent(intent);
    }

    /**
     * Uses ic_notification from Lollipop (API 21) on and ic_launcher on older versions.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification : R.drawable.ic_launcher;
    }
}
