/*
 * Follows the offline map from the prompt on the map tab. The reward button starts a download into
 * offline.map, after which the progress bar is full and gone and the prompt hidden. The drawn
 * mapsforge MapView then carries 27 StationMarker layers. Tapping station 101 opens the station
 * card and makes 101 the active station.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.dordafen.metro.bangkok.R;
import com.dordafen.metro.overlay.StationMarker;

import org.junit.Test;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;

import java.io.File;

public class OfflineMapTest extends MapTestBase {
    /** the prompt, the rewarded ad, the download with progress, the mapsforge map, a marker's station card. */
    @Test
    public void rewardedDownloadShowsOfflineMap() throws Exception {
        MainIntroActivity activity = launchMain();
        MetroMapFragment map = openMapTab(activity);
        assertTrue(map.offlinePromptLayout.isShown());

        map.rewardButton.performClick();
        File file = new File(activity.getFilesDir(), "offline.map");
        // Polls at most 50 times at 100 ms, about 5 s, until the file exists; the idle after the
        // loop gives the rest of the work time to finish before length and progress are checked.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
            idle(100);
        }
        idle(1000);
        assertTrue(file.length() > 0);
        assertEquals(100, map.progressBar.getProgress());
        assertEquals(View.GONE, map.progressBar.getVisibility());
        assertFalse(map.offlinePromptLayout.isShown());

        drawFrames(activity);
        MapView offline = (MapView) ((ViewGroup) map.getView().findViewById(R.id.maps)).getChildAt(0);
        assertTrue(offline.isShown());
        assertFalse(map.infoWindowMap.getView().isShown());
        // Only StationMarker layers are counted; any other layer type on the map is ignored.
        int markers = 0;
        for (Layer layer : offline.getLayerManager().getLayers())
            if (layer instanceof StationMarker) markers++;
        assertEquals(27, markers);

        tapStation(offline, map.offlineStationMarkers.get("101"));
        assertEquals(View.VISIBLE, map.stationCard.getVisibility());
        assertEquals("101", map.activeStationId);
    }
}
