// Stand-in for the Google Mobile Ads SDK's banner listener (not served by any registry).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
