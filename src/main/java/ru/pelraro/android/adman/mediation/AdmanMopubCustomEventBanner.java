/*
 * Adapts the Adman banner SDK to MoPub's custom banner events. config must run first; it stores
 * static parameters shared by every instance, and without them loadBanner throws. loadBanner
 * creates one Adman per instance on first use and reuses it on later loads. Adman callbacks are
 * turned into MoPub listener calls, and onInvalidate destroys Adman and drops the listener so that
 * later callbacks are ignored.
 */
package ru.pelraro.android.adman.mediation;

import android.content.Context;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import ru.pelraro.android.adman.Adman;
import ru.pelraro.android.adman.AdmanListener;
import ru.pelraro.android.adman.AdmanParams;

public class AdmanMopubCustomEventBanner extends CustomEventBanner {

    /**
     * Static, so one config call serves every instance; calling config again replaces it.
     */
    private static AdmanParams admanParams;
    private Adman adman;
    private CustomEventBannerListener bannerListener;

    public static void config(int adId, String token) {
        admanParams = new AdmanParams(adId, token);
        admanParams.addFormat("standard_320x50");
    }

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener customEventBannerListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        if (admanParams == null) throw new IllegalStateException("You should call AdmanMopubCustomEventBanner.config method first");
        bannerListener = customEventBannerListener;
        // Created once per instance, so repeated loads reuse the same Adman and listener.
        if (adman == null) {
            adman = new Adman(context);
            adman.init(admanParams);
            adman.setListener(admanListener);
        }
        adman.load();
    }

    @Override
    protected void onInvalidate() {
        if (adman != null) {
            adman.destroy();
            adman = null;
        }
        bannerListener = null;
    }

    /**
     * Load errors map to UNSPECIFIED and missing ads to NO_FILL, and each callback is dropped when
     * no MoPub listener is set.
     */
    private AdmanListener admanListener = new AdmanListener() {
        @Override
        public void onLoadError() {
            if (bannerListener != null) {
                bannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
            }
        }

        @Override
        public void onLoadComplete() {
            // Starts showing the same format that config registered before the banner is handed to
            // MoPub; after onInvalidate both are gone and the callback is dropped.
            if (bannerListener != null) {
                adman.start("standard_320x50");
                bannerListener.onBannerLoaded(adman);
            }
        }

        @Override
        public void onClick() {
            // A click is reported to MoPub both as a click and as leaving the app.
            if (bannerListener != null) {
                bannerListener.onBannerClicked();
                bannerListener.onLeaveApplication();
            }
        }

        @Override
        public void onNoAd() {
            if (bannerListener != null) {
                bannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
            }
        }
    };
}
