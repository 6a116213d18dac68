/*
 * Stand-in for the MoPub native ads SDK (not served by any registry): renders ads on the views its
 * ViewBinder names; with no ads served it never renders.
 */
package com.mopub.nativeads;

public class MoPubStaticNativeAdRenderer {
    final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
