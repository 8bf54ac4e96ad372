// Stand-in for Google Mobile Ads' AdListener (the ad service is not rebuilt): onAdLoaded() is told when an ad has loaded.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
