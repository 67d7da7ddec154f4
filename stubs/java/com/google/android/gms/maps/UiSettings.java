/* Plain stand-in for Google Maps' UiSettings (play-services-maps): the stand-in map takes no gestures; the setting is kept. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
