/* Plain stand-in for AdMob's AdListener (play-services-ads): no ad service here; the stand-in interstitial's load event. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
