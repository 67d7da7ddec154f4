/*
 * Small replacement of the TileView library's hot spot manager, written for this app from its callers.
 */
package lib.map.tiles.hotspots;

import java.util.ArrayList;
import java.util.List;

public class HotSpotManager {

    private final List<HotSpot> hotSpots = new ArrayList<>();

    public void addHotSpot(HotSpot hotSpot) {
        hotSpots.add(hotSpot);
    }

    public void clear() {
        hotSpots.clear();
    }

    /** The live list. */
    public List<HotSpot> getHotSpots() {
        return hotSpots;
    }

    /** The last added hot spot that contains the point, or null. */
    public HotSpot getHotSpotAt(int x, int y) {
        for (int i = hotSpots.size() - 1; i >= 0; i--) {
            if (hotSpots.get(i).contains(x, y)) {
                return hotSpots.get(i);
            }
        }
        return null;
    }
}
