// Stand-in for the Adman SDK's request parameters (the SDK is not rebuilt here).
package ru.pelraro.android.adman;

import java.util.ArrayList;
import java.util.List;

public class AdmanParams {
    final int adId;
    final String token;
    final List<String> formats = new ArrayList<>();

    public AdmanParams(int adId, String token) {
        this.adId = adId;
        this.token = token;
    }

    public void addFormat(String format) {
        formats.add(format);
    }
}
