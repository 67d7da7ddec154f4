/* Plain stand-in for Google Maps' UiSettings (play-services-maps): the stand-in map takes no gestures; the setting does nothing. */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
    }
}
