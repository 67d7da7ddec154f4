/*
 * Small replacement of the TileView library's hot spot, written for this app from its callers:
 * a region in pixels of the full-size image with a tag and a tap listener.
 */
package lib.map.tiles.hotspots;

import android.graphics.Region;

public class HotSpot extends Region {

    public interface HotSpotTapListener {
        /** x and y are the tapped point in pixels of the full-size image. */
        void onHotSpotTap(HotSpot hotSpot, int x, int y);
    }

    private Object tag;
    private HotSpotTapListener hotSpotTapListener;

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setHotSpotTapListener(HotSpotTapListener listener) {
        hotSpotTapListener = listener;
    }

    public HotSpotTapListener getHotSpotTapListener() {
        return hotSpotTapListener;
    }
}
