/*
 * Tests AdmanMopubCustomEventBanner by playing the mediation side: the listener writes each
 * callback as a word into calls, in order, and keeps the loaded view so clicks can be sent to it.
 * The adapter's config is static, so each test sets or clears it before loading instead of relying
 * on test order. One test checks the failure before config, one the click and invalidate path, one
 * the two failure codes.
 */
package com.mopub.mobileads;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.pelraro.android.adman.Adman;
import ru.pelraro.android.adman.AdmanListener;
import ru.pelraro.android.adman.mediation.AdmanMopubCustomEventBanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdmanMopubCustomEventBannerTest {
    final List<String> calls = new ArrayList<>();
    View banner;
    final CustomEventBanner adapter = new AdmanMopubCustomEventBanner();
    final CustomEventBanner.CustomEventBannerListener mopub = new CustomEventBanner.CustomEventBannerListener() {
        public void onBannerLoaded(View bannerView) {
            banner = bannerView;
            calls.add("loaded");
        }

        public void onBannerFailed(MoPubErrorCode errorCode) {
            calls.add(errorCode.name());
        }

        public void onBannerClicked() {
            calls.add("clicked");
        }

        public void onLeaveApplication() {
            calls.add("leave");
        }
    };

    void load() {
        adapter.loadBanner(RuntimeEnvironment.getApplication(), mopub, new HashMap<>(), new HashMap<>());
    }

    @Test(expected = IllegalStateException.class)
    public void loadBeforeConfigThrows() {
        // The static admanParams field is cleared by reflection, since an earlier test may have
        // configured it.
        ReflectionHelpers.setStaticField(AdmanMopubCustomEventBanner.class, "admanParams", null);
        load();
    }

    @Test
    public void loadedBannerIsClickedUntilInvalidated() {
        // The banner is checked right after load, so under Robolectric the load completes within
        // loadBanner.
        AdmanMopubCustomEventBanner.config(1001, "token");
        load();
        assertTrue(banner instanceof Adman);
        banner.performClick();
        adapter.onInvalidate();
        // After onInvalidate a click must add nothing, and neither may a load completion that
        // arrives late through the stored listener, so calls keeps only the three entries from
        // before.
        banner.performClick();
        ((AdmanListener) ReflectionHelpers.getField(adapter, "admanListener")).onLoadComplete(); // late
        assertEquals(Arrays.asList("loaded", "clicked", "leave"), calls);
    }

    @Test
    public void noAdAndLoadErrorFail() {
        AdmanMopubCustomEventBanner.config(0, "token");
        load();
        adapter.onInvalidate();
        // Each load is preceded by its own config; calls receives one failure code per load,
        // NO_FILL for the first and UNSPECIFIED for the second.
        AdmanMopubCustomEventBanner.config(1001, "");
        load();
        assertEquals(Arrays.asList("NO_FILL", "UNSPECIFIED"), calls);
    }
}
