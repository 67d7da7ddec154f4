package com.dordafen.metro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.dordafen.metro.bangkok.R;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;

/** the airport tab's flight board from the flight server, both directions, next page, refresh, filter, clock. */
@Config(qualifiers = "h700dp")
public class AirportTest extends AppTestBase {

    /** The flight rows on screen as time|city|flight|status|gate. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.flight) == null) continue; // the banner
            StringBuilder s = new StringBuilder();
            for (int id : new int[]{R.id.time, R.id.city, R.id.flight, R.id.status, R.id.gate})
                s.append(s.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            rows.add(s.toString());
        }
        return rows;
    }

    /** Runs the main looper until the board's request is answered: the refresh button stops turning. */
    static void settle(MainIntroActivity activity) throws InterruptedException {
        View refresh = activity.findViewById(R.id.refresh);
        for (int i = 0; i < 200 && (i < 10 || refresh.getAnimation() != null); i++) {
            Thread.sleep(20); // real time, for the network threads
            idle(20);
        }
    }

    /** The board's clock shows the time in Bangkok, its colon blinking. */
    static void assertBangkokClock(MainIntroActivity activity) {
        SimpleDateFormat bangkok = new SimpleDateFormat("HH:mm");
        bangkok.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
        TextView clock = activity.findViewById(R.id.Date);
        String shown = clock.getText().toString();
        assertTrue(shown, shown.replace(' ', ':').endsWith(bangkok.format(new Date())));
        idle(500);
        assertNotEquals(shown, clock.getText().toString());
    }

    @Test
    public void boardShowsDeparturesArrivalsAndFilter() throws InterruptedException {
        MainIntroActivity activity = launchMain();
        activity.findViewById(R.id.nav_airport).performClick();
        settle(activity);
        RecyclerView list = activity.findViewById(R.id.list);
        assertEquals("9:35 AM|Hong Kong|EK 385|Delayed 25 min|G3", rows(list).get(0)); // from the board's now on
        assertEquals(1 + 12, list.getAdapter().getItemCount());
        assertBangkokClock(activity);

        list.scrollToPosition(12); // the end of the page asks for the next one: no later flights
        settle(activity);
        assertEquals(1 + 12, list.getAdapter().getItemCount());
        list.scrollToPosition(0); // a pull shows the earlier flights, and their end goes on with the next 12
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(activity.findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        settle(activity);
        assertEquals("6:15 AM|Chiang Mai|TG 102|Departed|A2", rows(list).get(0));
        assertEquals("7:05 AM|Koh Samui|PG 217|Departed 12 min|A4", rows(list).get(1));
        assertEquals(1 + 4, list.getAdapter().getItemCount());
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9))); // the next 12 fail to load
        list.scrollToPosition(4);
        settle(activity);
        assertEquals(1 + 4, list.getAdapter().getItemCount());
        ProxySelector.setDefault(direct); // scrolling to the end again loads them
        list.scrollToPosition(0);
        idle(100);
        list.scrollToPosition(4);
        settle(activity);
        assertEquals(1 + 4 + 12, list.getAdapter().getItemCount());
        list.scrollToPosition(0); // a refresh keeps the page
        activity.findViewById(R.id.refresh).performClick();
        settle(activity);
        assertEquals(1 + 4, list.getAdapter().getItemCount());
        assertEquals("6:15 AM|Chiang Mai|TG 102|Departed|A2", rows(list).get(0));

        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(1); // the Arrivals tab (Robolectric draws no tab indicators)
        settle(activity);
        assertEquals("9:45 AM|Koh Samui|PG 218|En route|A4", rows(list).get(0)); // page 0 again
        ((EditText) activity.findViewById(R.id.Search)).setText("hong");
        settle(activity);
        assertEquals(1, rows(list).size());
        for (String row : rows(list)) assertTrue(row, row.contains("|Hong Kong|"));

        // back from the background, the clock runs on
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        idle(1000);
        assertBangkokClock(activity);
    }

    /** An answer that inflates to no JSON is an error, which waits for the next refresh, not an empty success. */
    @Test
    public void answerWithoutJsonIsAnError() throws Exception {
        InflatedJsonRequest request = new InflatedJsonRequest(Request.Method.GET, "https://flights.example/", null, null);
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(page)) {
            out.write("<html>Service unavailable</html>".getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(request.parseNetworkResponse(new NetworkResponse(page.toByteArray())).isSuccess());
    }

    /** With no network the board stays empty and quiet, and fills by itself once the network is back. */
    @Test
    public void noNetwork() throws InterruptedException {
        MainIntroActivity activity = launchMain();
        RecyclerView list = activity.findViewById(R.id.list);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        ProxySelector direct = ProxySelector.getDefault();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9))); // every connection is refused
        try {
            activity.findViewById(R.id.nav_airport).performClick();
            settle(activity);
            activity.findViewById(R.id.refresh).performClick();
            settle(activity);
            assertEquals(1, list.getAdapter().getItemCount()); // the banner only
            assertEquals(View.GONE, activity.findViewById(R.id.next12progress).getVisibility());
            assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        } finally {
            ProxySelector.setDefault(direct);
            shadowOf(connectivity).setActiveNetworkInfo(network);
        }
        idle(3 * 60 * 1000);
        settle(activity);
        assertEquals(1 + 12, list.getAdapter().getItemCount());
    }
}
