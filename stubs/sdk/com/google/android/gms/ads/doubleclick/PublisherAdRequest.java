/*
 * Stand-in for Google Mobile Ads' DoubleClick requests (not served by any registry).
 */
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only the test device IDs its builder adds, and keeps the builder's own list rather than a
 * copy.
 */
public class PublisherAdRequest {
    final List<String> testDevices;

    PublisherAdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(testDevices);
        }
    }
}
