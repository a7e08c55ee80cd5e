/*
 * Runs the adapter through a fixed script and prints what happens instead of asserting. The steps
 * are load before config, config and load, a click, onInvalidate and a second click. Lines
 * starting with "==" mark each step, and the two-space lines under them are the callbacks or the
 * exception that step produced.
 */
package com.mopub.mobileads;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import ru.pelraro.android.adman.mediation.AdmanMopubCustomEventBanner;

/**
 * The Adman banner adapter's example, not a test (the plain test run skips it): does MoPub's part
 * and prints every callback that the adapter gives.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAdman {
    View banner;

    @Test
    public void start() {
        CustomEventBanner.CustomEventBannerListener mopub = new CustomEventBanner.CustomEventBannerListener() {
            public void onBannerLoaded(View bannerView) {
                banner = bannerView;
                // The cast expects the loaded view to be a TextView; any other view ends the run
                // with ClassCastException.
                System.out.println("  onBannerLoaded: " + ((TextView) bannerView).getText());
            }

            public void onBannerFailed(MoPubErrorCode errorCode) {
                System.out.println("  onBannerFailed: " + errorCode);
            }

            public void onBannerClicked() {
                System.out.println("  onBannerClicked");
            }

            public void onLeaveApplication() {
                System.out.println("  onLeaveApplication");
            }
        };
        CustomEventBanner adapter = new AdmanMopubCustomEventBanner();
        System.out.println("== loadBanner before config");
        try {
            adapter.loadBanner(RuntimeEnvironment.getApplication(), mopub, new HashMap<>(), new HashMap<>());
        } catch (IllegalStateException e) {
            // The exception is printed as the result of this step, and the run goes on to the
            // configured load.
            System.out.println("  " + e);
        }
        System.out.println("== config(1001, \"token\"), loadBanner");
        AdmanMopubCustomEventBanner.config(1001, "token");
        adapter.loadBanner(RuntimeEnvironment.getApplication(), mopub, new HashMap<>(), new HashMap<>());
        System.out.println("== click on the banner");
        // banner is set only by onBannerLoaded, so this click needs the load above to have
        // succeeded.
        banner.performClick();
        System.out.println("== onInvalidate");
        adapter.onInvalidate();
        // Nothing is printed for this click; the following line states that.
        banner.performClick();
        System.out.println("  (a click after onInvalidate gives no callback)");
    }
}
