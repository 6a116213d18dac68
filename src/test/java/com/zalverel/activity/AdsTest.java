/*
 * Each test writes an ad setup into the site's config before starting the app. It then checks
 * which ad view class fills the top_ad or bottom_ad slot, what adapter the post list ends up with,
 * and which of AdsController's static interstitial fields an opened article sets.
 */
package com.zalverel.activity;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.zalverel.AppTest;
import com.zalverel.adapter.ListPostsAdapter;
import com.zalverel.tools.AdsController;

import org.junit.Before;
import org.junit.Test;

import zalverel.android.arfahrerlager.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J18: the config's ad platform puts banners, interstitials and native ads in through the ad stand-ins. */
public class AdsTest extends AppTest {

    /**
     * These statics outlive a test, and AppTest's setup, which JUnit runs before this one, does
     * not clear them; without this a previous test's interstitial could satisfy a later
     * assertNotNull or break assertNull.
     */
    @Before
    public void noInterstitialYet() {
        AdsController.interstitialAdInstance = null;
        AdsController.gGDFPInter = null;
        AdsController.gMopubInter = null;
    }

    /**
     * Must run before startHome so the values are in the config the app starts with; the platform
     * name picks the ad classes checked below and the position picks the slot.
     */
    private void ads(String platform, String position) {
        site.config().addProperty("advertising_platform", platform);
        site.config().addProperty("android_banner_position", position);
        site.config().addProperty("android_phone_banner_unit_id", "banner-unit");
        site.config().addProperty("android_tablet_banner_unit_id", "tablet-banner-unit");
        site.config().addProperty("android_interstitial_unit_id", "interstitial-unit");
        site.config().addProperty("android_interstitial_interval", 1);
        site.config().addProperty("android_native_ad_unit_id", "native-unit");
        site.config().addProperty("android_native_ad_interval", 5);
    }

    @Test
    public void admobPutsTheBannerAtTheBottomAndAnInterstitialOnArticles() {
        ads("admob", "bottom");
        HomepageActivity home = startHome();
        // The banner is the slot's first child, and the other slot must stay empty.
        assertTrue(slot(home, R.id.bottom_ad).getChildAt(0) instanceof AdView);
        assertEquals(0, slot(home, R.id.top_ad).getChildCount());

        ArticleActivity article = openArticle(home, "A zeppelin over the old market");
        assertTrue(slot(article, R.id.bottom_ad).getChildAt(0) instanceof AdView);
        // Each platform has its own interstitial field: admob sets interstitialAdInstance, gdfp
        // gGDFPInter and mopub gMopubInter.
        assertNotNull(AdsController.interstitialAdInstance);
    }

    @Test
    public void gdfpPutsTheBannerAtTheTopAndAnInterstitialOnArticles() {
        ads("gdfp", "top");
        HomepageActivity home = startHome();
        assertTrue(slot(home, R.id.top_ad).getChildAt(0) instanceof PublisherAdView);
        assertEquals(0, slot(home, R.id.bottom_ad).getChildCount());

        openArticle(home, "A zeppelin over the old market");
        assertNotNull(AdsController.gGDFPInter);
    }

    @Test
    public void mopubWrapsTheListsInNativeAdsAndTheirPostsStillOpen() {
        ads("mopub", "bottom");
        HomepageActivity home = startHome();
        assertTrue(slot(home, R.id.bottom_ad).getChildAt(0) instanceof MoPubView);
        // shownList waits for items and Utils.canOpen before the adapter is checked; openArticle
        // then still finds and taps the row by its title through the wrapping adapter.
        assertTrue(shownList(home).getAdapter() instanceof MoPubRecyclerAdapter);

        ArticleActivity article = openArticle(home, "A zeppelin over the old market");
        assertNotNull(article.findViewById(R.id.pager));
        assertNotNull(AdsController.gMopubInter);
    }

    @Test
    public void withNoPlatformNothingIsInserted() {
        // There is no ads call here, so the config carries no advertising_platform.
        HomepageActivity home = startHome();
        assertEquals(0, slot(home, R.id.top_ad).getChildCount() + slot(home, R.id.bottom_ad).getChildCount());
        assertTrue(shownList(home).getAdapter() instanceof ListPostsAdapter);

        ArticleActivity article = openArticle(home, "A zeppelin over the old market");
        assertEquals(0, slot(article, R.id.top_ad).getChildCount() + slot(article, R.id.bottom_ad).getChildCount());
        // Only the admob interstitial field is checked for staying unset.
        assertNull(AdsController.interstitialAdInstance);
    }

    private static ViewGroup slot(Activity screen, int id) {
        return screen.findViewById(id);
    }
}
