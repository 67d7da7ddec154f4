/*
 * Picks From and To through the search fields' autocomplete suggestions and checks the two planned
 * routes shown in the slide-down pager. The first page must list the steps, including the transfer
 * row, with km, time and price. The scheme, drawn in native graphics mode, keeps a station on the
 * route in its line colour and fades one off the route. It is scrolled and scaled so the route's
 * box fits the tile view. Moving to the second page selects route 1 and fits its larger box.
 * Cancel clears the selection, both fields and the slide-down view's height.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import lib.map.tiles.TileView;

/** From/To picked from the search fields' suggestions, the routes in the slide-down view, the highlighted scheme, pages, cancel. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoutesTest extends AppTestBase {
    @Test
    public void typedStationsGiveRoutesWithStepsAndHighlightedScheme() throws Exception {
        MainIntroActivity a = launchMain();
        InstantAutoComplete from = a.findViewById(R.id.from), to = a.findViewById(R.id.to);
        pick(from, "Phra");
        // Typed in Thai, so the suggestion filter must also match names that are not in English.
        pick(to, "สยาม");
        assertEquals("Phra Ram 9", from.getText().toString());
        assertEquals(2, MyApplication.overlays.size());
        assertEquals(0, MyApplication.selectedIndex);

        ViewPager pages = a.findViewById(R.id.bigpager);
        View page = page(pages, 0);
        StringBuilder steps = new StringBuilder();
        ViewGroup rows = page.findViewById(R.id.route);
        for (int i = 0; i < rows.getChildCount(); i++) {
            RouteView row = (RouteView) rows.getChildAt(i);
            // Walking text and its suffix are appended only to rows that have walking text, such
            // as the transfer row in the expected string.
            steps.append(row.title).append(row.walkingText != null ? " " + row.walkingText + " " + row.suffix : "").append("; ");
        }
        assertEquals("toward Hua Lamphong; Phra Ram 9; Phetchaburi; Sukhumvit; Transfer → 5 min BTS Sukhumvit Line; "
                + "toward Victory Monument; Asok; Nana; Phloen Chit; Chit Lom; Siam; ", steps.toString());
        assertEquals("5.8 km 00:20 51.00 THB", text(page, R.id.km) + " " + text(page, R.id.time) + " " + text(page, R.id.price));

        TileView tiles = a.findViewById(R.id.tileview_id);
        // Child 3 of the tile view holds the MetroView; assertFits reads its scale from the same
        // child.
        MetroView scheme = (MetroView) ((ViewGroup) tiles.getChildAt(3)).getChildAt(0);
        // Each sample point lies 9 px right of a station's scheme coordinates; the off-route check
        // only requires a colour other than the full line colour.
        assertEquals(0xFF1E4F9C, pixel(scheme, 1482 + 9, 633)); // Phetchaburi on the route: full line colour
        assertNotEquals(0xFF1E4F9C, pixel(scheme, 327 + 9, 908)); // Hua Lamphong off the route: faded
        assertFits(tiles, 757, 415, 1527, 925);

        pages.setCurrentItem(1);
        idle(1000);
        assertEquals(1, MyApplication.selectedIndex);
        assertEquals("00:29", text(page(pages, 1), R.id.time));
        assertFits(tiles, 755, 415, 1527, 1293);

        page(pages, 1).findViewById(R.id.cancel).performClick();
        idle(1000);
        assertEquals(-1, MyApplication.selectedIndex);
        assertEquals("", from.getText().toString() + to.getText());
        assertEquals(0, a.findViewById(R.id.slide_down_view).getHeight());
    }

    /** Types into the field, lets the filter run, taps the field to open the suggestions and taps the first one. */
    static void pick(InstantAutoComplete field, String typed) throws InterruptedException {
        // Focus comes first so the typed text is filtered as it would be for a user.
        field.requestFocus();
        field.setText(typed);
        // About 300 ms of real sleep with idles in between, because the filter runs on a worker
        // thread and posts its results back to the main looper.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            idle(10);
        }
        long t = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        field.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(100);
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(0);
        idle(1000);
    }

    static View page(ViewPager pages, int index) {
        for (int i = 0; i < pages.getChildCount(); i++) {
            // A page is recognised by its own button being disabled: b0 on the first route's page,
            // b1 on the second's.
            if (!pages.getChildAt(i).findViewById(index == 0 ? R.id.b0 : R.id.b1).isEnabled()) return pages.getChildAt(i);
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int pixel(MetroView scheme, int x, int y) {
        // A 1x1 bitmap whose canvas is shifted by (-x, -y), so drawing the whole scheme leaves
        // only the pixel at (x, y).
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(-x, -y);
        scheme.draw(canvas);
        return bitmap.getPixel(0, 0);
    }

    /** The scheme box (left, top)-(right, bottom) lies inside the tile view after the route was fitted. */
    private static void assertFits(TileView tiles, int left, int top, int right, int bottom) {
        // A scheme point maps to view space as point times scale minus scroll, e.g. scale 0.5 and
        // scrollX 100 put left 757 at 278.5, which must lie within 0 to the view's width.
        float scale = ((View) tiles.getChildAt(3)).getScaleX();
        for (int[] p : new int[][] {{left, top}, {right, bottom}}) {
            float x = p[0] * scale - tiles.getScrollX(), y = p[1] * scale - tiles.getScrollY();
            assertTrue(x + "," + y, x >= 0 && x <= tiles.getWidth() && y >= 0 && y <= tiles.getHeight());
        }
    }
}
