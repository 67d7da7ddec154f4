/* Plain stand-in for AdMob's MediationExtrasReceiver (play-services-ads): no ad service here; marks adapter classes. */
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
