package com.obreVio;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Adds a banner ad to the given layout and starts loading it as soon as it is built.
 */
public class Recm {
    public AdView adView;
    Context context;

    public Recm(Activity activity,LinearLayout layout){



        // Create a banner ad. The ad size and ad unit ID must be set before calling
        // loadAd.
        adView=new AdView(activity);
        adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        adView.setAdSize(AdSize.BANNER);

           // The view is attached before loadAd so the banner has a parent to show in when it
           // loads.
           layout.addView(adView);

           AdRequest adRequest= new AdRequest.Builder().build();

           adView.loadAd(adRequest);


    }

    /**
     * Has no body; calling it does nothing.
     */
    public void adMobRek(){
    }
}
