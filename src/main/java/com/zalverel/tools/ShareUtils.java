/*
 * Shares posts and finds apps that can open a URL. getWebBrowserList caches the packages that
 * handle a plain web link, and isUrlOpenableWithExternalApp subtracts that list from the handlers
 * of a given URL. sharePost chooses between two ways to share. One downloads the post's first
 * image with Glide, saves it as a JPEG in the public Pictures folder and sends it as a stream; the
 * other sends the title and link as text. Both ways open either a plain system chooser or, when
 * the limited_sharing resource is true, a chooser built around an email intent plus labeled
 * intents for a fixed set of apps.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.zalverel.application.BaseApplication;
import com.zalverel.object.Post;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zalverel.android.arfahrerlager.R;

public class ShareUtils {
    /**
     * Filled on the first call and never refreshed, so apps installed later are not counted as
     * browsers.
     */
    private static ArrayList<String> glistBrowsers = null;

    public static List<String> getWebBrowserList(Context activity) {
        if (glistBrowsers != null) {
            return glistBrowsers;
        }
        ArrayList<String> packageNames = new ArrayList<String>();
        // Any web URL serves as a probe; whatever resolves it is treated as a browser.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(viewIntent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            packageNames.add(packageName);
        }
        glistBrowsers = packageNames;
        return glistBrowsers;
    }

    /**
     * Returns the packages that can view the URL and are not browsers. Example: if a link resolves
     * to a browser and a video app, only the video app's package comes back; if only browsers
     * resolve it, the result is null.
     */
    public static List<String> isUrlOpenableWithExternalApp(Context activity, String url) {
        List<String> packageNames = new ArrayList<String>();
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(viewIntent, 0);
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;

            // After the first call this returns the cached list, so calling it inside the loop
            // does not query the package manager again.
            List<String> listBrowsers = getWebBrowserList(activity);
            boolean browser = false;
            for (int k = 0; k < listBrowsers.size(); k++) {
                String browserPackageName = listBrowsers.get(k);
                if (browserPackageName.equals(packageName)) {
                    browser = true;
                    break;
                }
            }
            if (!browser) {
                packageNames.add(packageName);
            }
        }
        // An empty result is reported as null, not as an empty list.
        if (packageNames.size() == 0) {
            packageNames = null;
        }
        return packageNames;
    }

    public static void sharePost( final Activity activity, final Post post )
    {
        String featuredImageUrl = null;
        // Only the first image of the post is considered, and only when its big thumbnail has a
        // non-empty url.
        if( post != null && post.list_images.size() > 0 ) {
            if ( post.list_images.get(0).getBig_thumb() != null &&
                    post.list_images.get(0).getBig_thumb().url != null &&
                    post.list_images.get(0).getBig_thumb().url.length() > 0 ) {
                featuredImageUrl = post.list_images.get(0).getBig_thumb().url;
            }
        }

        // The image path is taken only if such a url exists and the share_image resource is true;
        // otherwise the title and link are shared as text.
        if( featuredImageUrl != null && BaseApplication.getInstance().getResources().getBoolean(R.bool.share_image) ) {
            shareFeatureImage( activity, featuredImageUrl, post.title, post.getURL() );
        }
        else
        {
            sharePostTitleUrl( activity, post );
        }
    }

    /**
     * Shares the text as the title, a colon, a newline and the URL, and also puts the URL alone in
     * the EXTRA_URL extra.
     */
    public static void sharePostTitleUrl( Activity activity, Post post ) {
        // In limited mode the chooser's main intent is an email intent of type message/rfc822, and
        // one extra entry is added for each allowed app found.
        if( BaseApplication.getInstance().getResources().getBoolean(R.bool.limited_sharing) ) {
            activity.getResources();

            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, post.title + ":\n" + post.getURL());
            emailIntent.putExtra("EXTRA_URL", post.getURL());
            emailIntent.setType("message/rfc822");

            PackageManager pm = activity.getPackageManager();
            // This text/plain intent only drives the query for apps that accept a send; it is
            // never started.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            Intent openInChooser = Intent.createChooser(emailIntent, "Share Via");

            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Extract the label, append it, and repackage it in a LabeledIntent
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;
                // Matching is by substring, so any package containing one of these fragments
                // qualifies. An android.email match pins the email intent to that app instead of
                // adding its own entry.
                if (packageName.contains("android.email")) {
                    emailIntent.setPackage(packageName);
                } else if (packageName.contains("twitter") ||
                        packageName.contains("tweetcaster") ||
                        packageName.contains("twidroid") ||
                        packageName.contains("facebook") ||
                        packageName.contains("whatsapp") ||
                        packageName.contains("android.gm") ) {
                    Intent intent = new Intent();
                    // Targeting the exact component makes the chooser entry open that activity
                    // directly.
                    intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, post.title + ":\n" + post.getURL());
                    intent.putExtra("EXTRA_URL", post.getURL());
                    intent.setType("text/plain");
                    // The app's own label and icon are what the chooser shows for this entry.
                    intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }

            // The collected intents are listed in the chooser next to its own targets.
            LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            activity.startActivity(openInChooser);
        }
        else
        {
            // Without limited sharing, the system chooser lists every app that accepts text/plain.
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, post.title + ":\n" + post.getURL());
            intent.putExtra("EXTRA_URL", post.getURL());
            intent.setType("text/plain");
            activity.startActivity(Intent.createChooser(intent, "Share via"));
        }
    }

    /**
     * The image is saved under the last path segment of its URL inside the public Pictures
     * directory, then shared. Example: a URL ending in /uploads/photo.jpg is written to
     * Pictures/photo.jpg, so images with the same last segment reuse one file.
     */
    public static void shareFeatureImage( final Activity activity, String imageUrl, final String title, final String url ) {

        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final String fileName = imageUrl.substring( imageUrl.lastIndexOf('/') + 1, imageUrl.length());
        final File file = new File( path, fileName );
        if( fileName != null ) {
            Glide.with( activity )
                    .load(imageUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(800,600) {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                            try {
                                OutputStream outStream = new FileOutputStream( file );
                                try {
                                    // Written as JPEG at quality 90; the finally block closes the
                                    // stream even if compression or flush throws.
                                    bitmap.compress( Bitmap.CompressFormat.JPEG, 90, outStream);
                                    outStream.flush();
                                } finally {
                                    outStream.close();
                                }
                                // The receiving app gets this file URI as EXTRA_STREAM.
                                Uri bmpUri = Uri.fromFile( file );

                                if( BaseApplication.getInstance().getResources().getBoolean(R.bool.limited_sharing) ) {
                                    activity.getResources();

                                    Intent emailIntent = new Intent();
                                    emailIntent.setAction(Intent.ACTION_SEND);
                                    emailIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                    emailIntent.setType("image/*");

                                    PackageManager pm = activity.getPackageManager();
                                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                    // Which apps are listed is still decided by a text/plain
                                    // query, even though the intents sent carry an image.
                                    sendIntent.setType("text/plain");

                                    Intent openInChooser = Intent.createChooser(emailIntent, "Share Via");

                                    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
                                    List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                                    for (int i = 0; i < resInfo.size(); i++) {
                                        // Extract the label, append it, and repackage it in a LabeledIntent
                                        ResolveInfo ri = resInfo.get(i);
                                        String packageName = ri.activityInfo.packageName;
                                        if (packageName.contains("android.email")) {
                                            emailIntent.setPackage(packageName);
                                        } else if (packageName.contains("twitter") ||
                                                packageName.contains("tweetcaster") ||
                                                packageName.contains("twidroid") ||
                                                packageName.contains("facebook") ||
                                                packageName.contains("whatsapp") ||
                                                packageName.contains("android.gm") ) {
                                            Intent intent = new Intent();
                                            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                                            intent.setType("image/*");
                                            intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
                                        }
                                    }

                                    LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
                                    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                                    activity.startActivity(openInChooser);
                                }
                                else {
                                    Intent share = new Intent(Intent.ACTION_SEND);
                                    share.putExtra(Intent.EXTRA_STREAM, bmpUri);

                                    share.setType("image/*");

                                    activity.startActivity(Intent.createChooser(share, "Share via"));
                                }

                            }

                            catch (java.io.IOException e) {
                                // A failed write is logged to Crashlytics and nothing is shared.
                                Crashlytics.logException(e);
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

}
