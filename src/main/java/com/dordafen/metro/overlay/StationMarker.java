package com.dordafen.metro.overlay;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * A station's marker on the offline (mapsforge) map, knowing which station it stands for.
 */
public class StationMarker extends Marker {

    public String stationId;

    public StationMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }
}
