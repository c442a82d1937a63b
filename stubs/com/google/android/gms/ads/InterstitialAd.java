// Stand-in for Google Mobile Ads' InterstitialAd: no ad is ever loaded, so none is shown.
package com.google.android.gms.ads;

public final class InterstitialAd {
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
