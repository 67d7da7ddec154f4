/* Small replacement of the interactive-info-window library's InfoWindow: a fragment shown as a window at a map marker. */
package com.appolica.interactiveinfowindow;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class InfoWindow {
    final MarkerSpecification markerSpec;
    private final Fragment windowFragment;

    /** The marker's place is not used: the stand-in map has no projection (see InfoWindowManager). */
    public InfoWindow(Marker marker, MarkerSpecification markerSpec, Fragment windowFragment) {
        this.markerSpec = markerSpec;
        this.windowFragment = windowFragment;
    }

    public Fragment getWindowFragment() {
        return windowFragment;
    }

    /** Offsets in pixels of the window's bottom centre from the marker's point: x to the right, y upwards. */
    public static class MarkerSpecification {
        final int offsetX, offsetY;

        public MarkerSpecification(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }
}
