/* Plain stand-in for AdMob's AdMobAdapter (play-services-ads): no ad service here; it only keys network extras. */
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public final class AdMobAdapter implements MediationExtrasReceiver {
}
