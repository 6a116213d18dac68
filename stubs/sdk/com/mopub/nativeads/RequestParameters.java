/*
 * Stand-in for the MoPub native ads SDK (not served by any registry): the assets an ad may carry.
 */
package com.mopub.nativeads;

public class RequestParameters {
    public enum NativeAdAsset {
        TITLE, TEXT, ICON_IMAGE, MAIN_IMAGE, CALL_TO_ACTION_TEXT
    }
}
