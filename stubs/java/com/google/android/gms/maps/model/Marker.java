/* Plain stand-in for Google Maps' Marker (play-services-maps): a marker kept by the stand-in GoogleMap; nothing draws it. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String snippet;
    private final float zIndex;

    /** Made by GoogleMap.addMarker from the options. */
    public Marker(MarkerOptions options) {
        position = options.position;
        snippet = options.snippet;
        zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getSnippet() {
        return snippet;
    }

    public float getZIndex() {
        return zIndex;
    }
}
