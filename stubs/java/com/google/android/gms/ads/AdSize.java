/* Plain stand-in for AdMob's AdSize (play-services-ads): no ad service here; sizes of the plain ad box, in dp. */
package com.google.android.gms.ads;

public final class AdSize {
    /** Full width (-1) and automatic height (-2). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
