// Stand-in for the Adman SDK's load listener (the SDK is not rebuilt here).
package ru.pelraro.android.adman;

public interface AdmanListener {
    void onLoadComplete();

    void onLoadError();

    void onNoAd();

    void onClick();
}
