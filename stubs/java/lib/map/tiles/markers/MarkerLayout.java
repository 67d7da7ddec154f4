/*
 * Small replacement of the TileView library's marker layer, written for this app from its callers.
 * The markers themselves are children of TileView; this holds the listener for taps on them.
 */
package lib.map.tiles.markers;

import android.view.View;

public class MarkerLayout {

    public interface MarkerTapListener {
        /** x and y are the tapped point in pixels of the full-size image. */
        void onMarkerTap(View view, int x, int y);
    }

    private MarkerTapListener markerTapListener;

    public void setMarkerTapListener(MarkerTapListener listener) {
        markerTapListener = listener;
    }

    public MarkerTapListener getMarkerTapListener() {
        return markerTapListener;
    }
}
