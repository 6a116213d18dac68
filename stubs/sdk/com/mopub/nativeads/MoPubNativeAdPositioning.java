/*
 * Stand-in for the MoPub native ads SDK (not served by any registry): ad positions decided by the
 * ad server.
 */
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
    public static class MoPubServerPositioning {
    }

    public static MoPubServerPositioning serverPositioning() {
        return new MoPubServerPositioning();
    }
}
