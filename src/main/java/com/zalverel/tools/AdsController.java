/*
 * Loads and shows an interstitial ad each time a count of showInterstitial calls reaches a
 * multiple of an interval read from the settings store. The "advertising_platform" setting picks
 * the SDK. MoPub and publisher ("gdfp") ads get a new object on each showing call, while AdMob
 * reuses one lazily built InterstitialAd from getInterstitialAdInstance. Each path shows the ad
 * from its load callback, so the ad appears as soon as loading finishes. All state is static and
 * shared across activities.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class AdsController
{

    /**
     * Built once by getInterstitialAdInstance with the unit id read at that moment; a later change
     * to "android_interstitial_unit_id" does not reach it while this stays set.
     */
    public static InterstitialAd interstitialAdInstance = null;
    public static PublisherInterstitialAd gGDFPInter;
    public static MoPubInterstitial gMopubInter;
    //Interstitial
    private static int interstitialCounter = 0;

    /**
     * Creates the AdMob interstitial on first use and attaches a listener that shows the ad
     * whenever a load completes. Later calls return the same object, so each loadAd on it leads to
     * one show.
     */
    public static InterstitialAd getInterstitialAdInstance(Activity activity)
    {
        if(interstitialAdInstance == null)
        {
            SharedPreferences mSettings = SettingsUtils.getSettingsPreference(activity);
            String interstitialUnitID = mSettings.getString("android_interstitial_unit_id","");
            InterstitialAd tempInterstitial = new InterstitialAd(activity.getApplicationContext());
            tempInterstitial.setAdUnitId(interstitialUnitID);
            interstitialAdInstance = tempInterstitial;

            interstitialAdInstance.setAdListener(new AdListener()
            {
                @Override
                public void onAdLoaded()
                {
                    // Any exception from show() is reported to Crashlytics instead of escaping the
                    // callback.
                    try
                    {
                        interstitialAdInstance.show();
                    }
                    catch(Exception e)
                    {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            });
        }

        return interstitialAdInstance;
    }

    public static void showInterstitial(Activity activity, boolean update_counter)
    {
        // A call with update_counter false leaves the count alone but still runs the check below.
        // It can therefore show an ad when the current count already sits on a multiple.
        if(update_counter)
            interstitialCounter++;

        SharedPreferences mSettings = SettingsUtils.getSettingsPreference(activity);

        int adsInterval = mSettings.getInt("android_interstitial_interval", 0);

        // An interval of 0 turns ads off and avoids a division by zero. Example: with interval 3,
        // ads show on counts 3, 6 and 9. A count of 0 also matches, so a call made before any
        // increment shows an ad.
        if(adsInterval != 0 && interstitialCounter % adsInterval == 0)
        {
            final String mPlatform = mSettings.getString("advertising_platform", "");

            // Both of these platforms need a unit id, and an empty one skips the ad. An unknown or
            // empty platform string shows nothing.
            if(mPlatform.equals("mopub") || mPlatform.equals("gdfp"))
            {
                final String interstitialUnitID = mSettings.getString("android_interstitial_unit_id", "");

                if(interstitialUnitID.length() > 0)
                {
                    if(mPlatform.equals("mopub"))
                    {
                        // Destroys the object from the previous showing before replacing it.
                        if(gMopubInter != null)
                        {
                            gMopubInter.destroy();
                        }

                        gMopubInter = new MoPubInterstitial(activity, interstitialUnitID);
                        gMopubInter.load();
                        gMopubInter.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener()
                        {
                            @Override
                            public void onInterstitialLoaded(MoPubInterstitial interstitial)
                            {
                                // Checks the static field rather than the callback argument. The
                                // two can differ if a newer call has already replaced gMopubInter.
                                if(gMopubInter.isReady())
                                    gMopubInter.show();
                            }

                            @Override
                            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
                            {
                                interstitial.forceRefresh();
                            }

                            @Override
                            public void onInterstitialShown(MoPubInterstitial interstitial)
                            {
                            }

                            @Override
                            public void onInterstitialClicked(MoPubInterstitial interstitial)
                            {
                            }

                            @Override
                            public void onInterstitialDismissed(MoPubInterstitial interstitial)
                            {
                                // Frees the ad once the user closes it.
                                interstitial.destroy();
                            }

                        });
                    }
                    else
                    {
                        // The listener is attached before loadAd, so the load callback is in place
                        // when the request completes.
                        gGDFPInter = new PublisherInterstitialAd(activity.getApplicationContext());
                        gGDFPInter.setAdUnitId(interstitialUnitID);
                        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

                        gGDFPInter.setAdListener(new AdListener()
                        {
                            @Override
                            public void onAdLoaded()
                            {
                                try
                                {
                                    gGDFPInter.show();
                                }
                                catch(Exception e)
                                {
                                    Crashlytics.logException(e);
                                    e.printStackTrace();
                                }
                            }
                        });

                        gGDFPInter.loadAd(adRequest);
                    }
                }
            }
            else if(mPlatform.equals("admob"))
            {
                AdRequest adRequest = new AdRequest.Builder().build();

                // Reuses the shared instance, whose listener shows the ad once this request loads.
                getInterstitialAdInstance(activity).loadAd(adRequest);
            }
        }
    }

}
