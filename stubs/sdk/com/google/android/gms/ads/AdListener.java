/*
 * Stand-in for Google Mobile Ads (Play services ads, not served by any registry): the ad listener.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
