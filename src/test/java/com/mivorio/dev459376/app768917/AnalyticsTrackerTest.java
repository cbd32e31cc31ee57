/*
 * Robolectric tests of AnalyticsTracker: with tracking switched off, neither a page view nor a
 * banner-ad call may record anything, and a page view must carry the app's package name but an
 * activity_type only for a non-empty type. The @Before and @After hooks run around every test so
 * that one test's setting does not carry into the next.
 */
package com.mivorio.dev459376.app768917;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    @Before
    public void clear() {
        com.flurry.android.a.e();
    }

    @After
    public void enable() {
        com.flurry.android.a.a(true);
    }

    @Test
    public void sendsNothingWhileTrackingIsOff() {
        com.flurry.android.a.a(false);
        AnalyticsTracker.trackPageView("podcast");
        AnalyticsTracker.trackBannerAd();
        assertEquals(Collections.emptyList(), com.flurry.android.a.c());
    }

    @Test
    public void pageViewCarriesPackageNameAndActivityTypeOnlyWhenGiven() {
        AnalyticsTracker.trackPageView("podcast");
        // The empty and the null type must each still yield a page_view, like "podcast", but only
        // the first entry may hold activity_type, and package_name is expected even for the null
        // one.
        AnalyticsTracker.trackPageView("");
        AnalyticsTracker.trackPageView(null);
        assertEquals(Arrays.asList("page_view", "page_view", "page_view"), com.flurry.android.a.c());
        Map<String, String> first = com.flurry.android.a.d().get(0);
        assertEquals("podcast", first.get("activity_type"));
        assertEquals("com.mivorio.dev459376.app768917", first.get("package_name"));
        assertFalse(com.flurry.android.a.d().get(1).containsKey("activity_type"));
        assertFalse(com.flurry.android.a.d().get(2).containsKey("activity_type"));
        assertTrue(com.flurry.android.a.d().get(2).containsKey("package_name"));
    }
}
