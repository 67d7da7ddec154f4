package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** RoutePlanner's rules on the bundled data, driven as MetroFragment.planRoute drives it. */
public class RoutePlannerTest extends AppTestBase {

    static List<Route> plan(String from, String to) {
        MyApplication.departureId = from;
        MyApplication.destinationId = to;
        new RoutePlanner(RuntimeEnvironment.getApplication(), from, to).planRoute();
        return MyApplication.overlays;
    }

    static List<String> names(Route route) {
        List<String> names = new ArrayList<>();
        for (JSONObject step : route.steps) {
            String english = step.optString("station_name_en");
            names.add((english.isEmpty() ? step.optString("station_name") : english) + step.optString("transfer_time"));
        }
        return names;
    }

    /** A route between two lines has a transfer (with its minutes in the time), km, time and price. */
    @Test
    public void transfersBetweenLines() {
        Route route = plan("101", "206").get(0); // BTS Sukhumvit -> BTS Silom at Siam (2 min)
        assertEquals(1, route.transfers);
        assertEquals("[101, 102, 103, 104, -1, 202, 203, 204, 205, 206]", route.path.toString());
        assertTrue(names(route).contains("Transfer2 min"));
        assertEquals(1130, route.routeTime);
        assertEquals("00:18", route.time);
        assertEquals(5.89, route.distanceKm, 0.001);
        assertEquals("43.00 THB", route.price); // 9 stations, Siam counted once: 8

        route = plan("201", "309").get(0); // BTS Silom -> MRT at Sala Daeng / Si Lom (5 min)
        assertEquals(1, route.transfers);
        assertEquals("[toward Saphan Taksin, National Stadium, Siam, Ratchadamri, Sala Daeng, Transfer5 min, toward Hua Lamphong, Si Lom, Sam Yan, Hua Lamphong]",
                names(route).toString());
        assertEquals("00:19", route.time);
    }

    /** Alternatives through other interchanges; fewer transfers first unless more than 3 minutes slower. */
    @Test
    public void alternativesAndOrder() {
        List<Route> routes = plan("101", "305"); // via Asok (1 transfer, 1640 s) or Siam + Sala Daeng (2, 1530 s)
        assertEquals(2, routes.size());
        assertEquals(0, MyApplication.selectedIndex);
        assertEquals(1, routes.get(0).transfers);
        assertTrue(routes.get(0).rawRoute.contains("303"));
        assertEquals(1640, routes.get(0).routeTime);
        assertEquals(2, routes.get(1).transfers);
        assertEquals(1530, routes.get(1).routeTime);

        routes = plan("101", "306"); // 2 transfers in 1370 s beat 1 transfer in 1800 s
        assertEquals(2, routes.size());
        assertEquals(2, routes.get(0).transfers);
        assertEquals(1370, routes.get(0).routeTime);
        assertEquals(1, routes.get(1).transfers);
    }

    /** Station-count brackets per zone (BTS 1, MRT 2), an interchange counted once, the summed two-zone rule. */
    @Test
    public void fares() {
        assertEquals("17.00 THB", plan("101", "102").get(0).price);
        assertEquals("25.00 THB", plan("101", "103").get(0).price);
        assertEquals("19.00 THB", plan("301", "303").get(0).price);
        assertEquals("62.00 THB", plan("101", "305").get(0).price); // 8 BTS (43) + 3 MRT (19)
    }

    /** A closed station ("d": 1) is never a transfer target: the route goes round it. */
    @Test
    public void closedStation() throws Exception {
        MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("202").put("d", 1);
        List<Route> routes = plan("101", "206");
        assertEquals(1, routes.size());
        assertEquals("[101, 102, 103, 104, 105, 106, 107, 108, 303, 304, 305, 306, 307, 204, 205, 206]",
                routes.get(0).rawRoute.toString());
        assertEquals(2, routes.get(0).transfers);
    }

    /** The destination's interchange platforms follow its own "tunnel", not the origin's. */
    @Test
    public void destinationPlatformsWithTunnelAtOrigin() throws Exception {
        MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject("108").put("tunnel", 1);
        Route route = plan("108", "202").get(0); // Asok -> Siam, whose Sukhumvit line platform will do
        assertEquals("[108, 107, 106, 105, 104]", route.rawRoute.toString());
        assertEquals(0, route.transfers);
    }

    /** The same station, two platforms of one interchange, an unknown id: no route, nothing selected. */
    @Test
    public void noRoute() {
        for (String[] pair : new String[][] {{"104", "104"}, {"104", "202"}, {"101", "999"}, {"999", "101"}}) {
            assertTrue(plan(pair[0], pair[1]).isEmpty());
            assertEquals(-1, MyApplication.selectedIndex);
        }
    }
}
