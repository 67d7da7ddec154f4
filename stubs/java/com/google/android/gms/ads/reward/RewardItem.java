/* Plain stand-in for AdMob's RewardItem (play-services-ads): no ad service here; the reward of a watched video. */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
