/*
 * Stand-in for Google Mobile Ads' DoubleClick interstitial (not served by any registry): loads
 * nothing, so its listener never hears of an ad.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;

public class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public PublisherInterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherInterstitialAd", "no ad for unit " + adUnitId);
    }

    public void show() {
    }
}
