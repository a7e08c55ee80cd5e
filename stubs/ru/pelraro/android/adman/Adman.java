// Stand-in for the Adman SDK's banner view (the SDK is not rebuilt here): no network. load()
// answers at once: onLoadError without init or without a token, onNoAd for a slot id below 1 or
// no format, else onLoadComplete; start(format) shows a plain placeholder banner, and a click on
// it answers onClick.
package ru.pelraro.android.adman;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class Adman extends TextView {
    private AdmanParams params;
    private AdmanListener listener;

    public Adman(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onClick();
            }
        });
    }

    public void init(AdmanParams params) {
        this.params = params;
    }

    public void setListener(AdmanListener listener) {
        this.listener = listener;
    }

    public void load() {
        if (listener == null) return;
        if (params == null || params.token == null || params.token.isEmpty()) {
            listener.onLoadError();
        } else if (params.adId < 1 || params.formats.isEmpty()) {
            listener.onNoAd();
        } else {
            listener.onLoadComplete();
        }
    }

    public void start(String format) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(144, 202, 249));
        setTextColor(Color.BLACK);
        setText("Ad " + format);
    }

    public void destroy() {
        listener = null;
        setText("");
    }
}
