/*
 * Combines a mapsforge Marker and an optional Circle into one layer so a position and its radius
 * move and draw together. setPosition updates both under the layer's own lock, which draw also
 * holds, so a frame never shows the marker and circle at different points.
 */
package com.dordafen.metro;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;

/**
 * Forwards events to a marker and additional a circle to the internal layers.
 */
public class LocationOverlay extends Layer {

    private final Marker marker;
    private final Circle circle;

    /**
     * @param marker the marker
     * @param circle the circle (might be null)
     */
    public LocationOverlay(Marker marker, Circle circle) {
        this.marker = marker;
        this.circle = circle;
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The circle is drawn first so the marker appears on top of it.
        if (this.circle != null) {
            this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        }
        this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    @Override
    protected void onAdd() {
        if (this.circle != null) {
            this.circle.setDisplayModel(this.displayModel);
        }
        this.marker.setDisplayModel(this.displayModel);
    }

    @Override
    public void onDestroy() {
        this.marker.onDestroy();
    }

    public void setPosition(double latitude, double longitude, float radius) {
        synchronized (this) {
            LatLong latLong = new LatLong(latitude, longitude);
            this.marker.setLatLong(latLong);
            if (this.circle != null) {
                this.circle.setLatLong(latLong);
                this.circle.setRadius(radius);
            }
            // Asks for a repaint so the new position and radius appear.
            requestRedraw();
        }
    }
}
