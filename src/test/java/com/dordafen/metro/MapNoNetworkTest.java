/*
 * Runs the map tab and SecondMapActivity with no active network, once without an offline map file
 * and once with one copied into the files dir. Without the file, the tab sets offlineMode, hides
 * the online info window map and shows the download prompt and reward button, and the second map
 * adds no view. With the file, a mapsforge MapView fills the maps container with 27 station
 * markers. Tapping station 301 and expanding the sliding panel shows a second offline map.
 * SecondMapActivity opens one at zoom 17.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.dordafen.metro.bangkok.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RuntimeEnvironment;

/** Without network the map tab, its station panel and the second map fall back to the offline map or offer it. */
public class MapNoNetworkTest extends MapTestBase {
    /**
     * The offline MapView is expected as the container's first child; an empty container gives
     * null, which is how the absence of an offline map is checked.
     */
    private static MapView offlineMap(ViewGroup container) {
        return container.getChildCount() > 0 ? (MapView) container.getChildAt(0) : null;
    }

    /**
     * The station to centre on goes in the "active_station" extra of the launch intent.
     */
    private SecondMapActivity secondMap(String stationId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondMapActivity.class);
        return launch(SecondMapActivity.class, intent.putExtra("active_station", stationId));
    }

    @Test
    public void withoutOfflineMapTheDownloadIsOffered() {
        noNetwork();
        MetroMapFragment map = openMapTab(launchMain());
        assertTrue(map.offlineMode);
        assertFalse(map.infoWindowMap.getView().isShown());
        assertTrue(map.offlinePromptLayout.isShown());
        assertTrue(map.rewardButton.isShown());

        SecondMapActivity second = secondMap("108");
        assertNull(offlineMap(second.findViewById(R.id.maps)));
    }

    @Test
    public void withOfflineMapItIsShown() throws Exception {
        // The file is copied before the activity starts, so the tab opens with an already
        // downloaded map.
        putOfflineMap();
        noNetwork();
        MainIntroActivity activity = launchMain();
        MetroMapFragment map = openMapTab(activity);
        MapView tabMap = offlineMap(map.getView().findViewById(R.id.maps));
        assertTrue(tabMap.isShown());
        assertEquals(27, map.offlineStationMarkers.size());
        assertFalse(map.offlinePromptLayout.isShown());

        // Draw passes come before the tap so the map has rendered and its projection can turn the
        // station's position into a pixel.
        drawFrames(activity);
        tapStation(tabMap, map.offlineStationMarkers.get("301"));
        drawFrames(activity);
        assertEquals(PanelState.COLLAPSED, map.slidingLayout.getPanelState());
        map.slidingLayout.setPanelState(PanelState.EXPANDED);
        drawFrames(activity);
        MapView panelMap = offlineMap(map.getView().findViewById(R.id.botmaps));
        assertTrue(panelMap.isShown());
        assertEquals(13.7574, panelMap.getModel().mapViewPosition.getCenter().latitude, 1e-9);

        SecondMapActivity second = secondMap("301");
        MapView secondMap = offlineMap(second.findViewById(R.id.maps));
        assertTrue(secondMap.isShown());
        assertEquals(100.5651, secondMap.getModel().mapViewPosition.getCenter().longitude, 1e-9);
        assertEquals(17, secondMap.getModel().mapViewPosition.getZoomLevel());

        close(second); // closed, the maps release their map file and tile cache
        close(activity);
        // All three views are checked, including the panel map, which belongs to the same activity
        // as the tab map.
        for (MapView offline : new MapView[]{secondMap, tabMap, panelMap}) assertEquals(0, offline.getLayerManager().getLayers().size());
    }
}
