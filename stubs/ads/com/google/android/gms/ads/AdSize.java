// Stand-in for the Google Mobile Ads SDK's ad size (not served by any registry): the stand-in
// banner shows nothing, so a size carries nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private AdSize() {
    }

    public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
