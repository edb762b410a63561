/*
 * Stand-in for the AdMob SDK's banner size (com.google.ads.AdSize): only SMART_BANNER, whose
 * height the stand-in banner takes.
 */
package com.google.ads;

import android.content.Context;

public class AdSize {
    /**
     * Fixed at 50 dp; the SDK's height varies with screen height.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    int getHeightPx(Context context) {
        return (int) (heightDp * context.getResources().getDisplayMetrics().density);
    }
}
