/*
 * Stand-in for the AdMob SDK's banner view (com.google.ads.AdView). It fetches nothing: it is a
 * plain banner that says where an ad would be, so the screens' ad bars lay out and show.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    /**
     * adUnitId is ignored, unlike the SDK, which requests ads for it.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setMinHeight(adSize.getHeightPx(activity));
    }

    /** Shows the banner; a real SDK would fetch an ad here. */
    public void loadAd(AdRequest request) {
        setVisibility(VISIBLE);
    }
}
