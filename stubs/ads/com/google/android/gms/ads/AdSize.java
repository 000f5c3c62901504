// Stand-in for the Google Mobile Ads SDK's ad size (not served by any registry): a width and height
// in dp, the anchored banner being as wide as asked and 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    public final int width;
    public final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, 50);
    }
}
