/* Plain stand-in for AdMob's AdListener (play-services-ads): no ad service here; events of the stand-in interstitial. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
