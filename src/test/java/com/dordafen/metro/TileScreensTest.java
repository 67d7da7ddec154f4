package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import lib.map.tiles.TileView;
import lib.map.tiles.hotspots.HotSpot;

/** J11 station scheme tiles from the tile server, J12 discover more: world map, markers, callout, store link. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileScreensTest extends AppTestBase {

    /** The colour drawn at the centre of the activity's tile frame (0 where nothing is drawn). */
    static int centrePixel(View frame) {
        Bitmap bitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        frame.draw(new Canvas(bitmap));
        return bitmap.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    /** Taps the centre of the map's marker number index and returns the callout that the tap adds. */
    static CalloutView tapMarker(DiscovermoreActivity activity, int index) {
        TileView map = activity.findViewById(R.id.tileview_id);
        View marker = map.findViewWithTag("" + index);
        float x = marker.getLeft() - map.getScrollX() + marker.getWidth() / 2f;
        float y = marker.getTop() - map.getScrollY() + marker.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
        return (CalloutView) map.getChildAt(map.getChildCount() - 1);
    }

    @Test
    public void schemeActivityShowsTheStationSchemeTiles() throws Exception {
        MainIntroActivity main = launchMain();
        TileView scheme = main.findViewById(R.id.tileview_id);
        for (HotSpot hotSpot : scheme.getHotSpotManager().getHotSpots()) {
            if (((int[]) hotSpot.getTag())[2] == 104) hotSpot.getHotSpotTapListener().onHotSpotTap(hotSpot, 0, 0);
        }
        idle(500);
        main.findViewById(R.id.schemeButton).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("104", intent.getStringExtra("id"));
        SchemeActivity activity = launch(SchemeActivity.class, intent);
        assertEquals("Siam", activity.getTitle().toString());
        View frame = activity.findViewById(R.id.content);
        InfoTabTest.waitFor(() -> centrePixel(frame) != 0);
    }

    @Test
    public void discoverMoreShowsTheWorldMapAndStoreLinks() throws Exception {
        DiscovermoreActivity activity = launch(DiscovermoreActivity.class, null);
        View frame = activity.findViewById(R.id.content);
        InfoTabTest.waitFor(() -> centrePixel(frame) != 0);
        TileView map = activity.findViewById(R.id.tileview_id);
        assertEquals(3, map.getChildCount());

        CalloutView callout = tapMarker(activity, 2);
        assertEquals("Kuala Lumpur", ((TextView) callout.textContainer.getChildAt(0)).getText().toString());
        callout.extraButton.performClick();
        assertEquals("market://details?id=com.example.metroguide.kualalumpur",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
