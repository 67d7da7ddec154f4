package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** Station scheme tiles from the tile server; discover more: world map, markers, callout, store link. */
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
        tap(map, map.findViewWithTag("" + index));
        return (CalloutView) map.getChildAt(map.getChildCount() - 1);
    }

    /** Taps the map at the centre of the view, which lies on the map. */
    static void tap(TileView map, View view) {
        int[] at = new int[2], origin = new int[2];
        view.getLocationInWindow(at);
        map.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f, y = at[1] - origin[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Whether the view lies wholly inside the map's visible part. */
    static boolean onScreen(TileView map, View view) {
        return view.getLeft() >= map.getScrollX() && view.getRight() <= map.getScrollX() + map.getWidth()
                && view.getTop() >= map.getScrollY() && view.getBottom() <= map.getScrollY() + map.getHeight();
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

        int children = map.getChildCount();
        tap(map, callout.textContainer.getChildAt(0)); // a tap on a callout's text leaves it as it is
        assertEquals(children, map.getChildCount());

        map.setScale(4f); // zoomed in, a tapped pin and its callout are on screen
        callout = tapMarker(activity, 1);
        assertEquals("Singapore", ((TextView) callout.textContainer.getChildAt(0)).getText().toString());
        assertTrue(onScreen(map, map.findViewWithTag("1")));
        assertTrue(onScreen(map, callout));
    }
}
