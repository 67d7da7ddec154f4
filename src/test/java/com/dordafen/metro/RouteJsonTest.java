/*
 * Plans every route from 101 to 305 and round-trips each through toJsonString and parseJsonString,
 * and through MyApplication.favorites parsed back from its string form. Once the empty key entry
 * is stripped, the rebuilt JSON must match the saved text. Transfers, price, step count and the
 * destination id must also survive.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

/** A planned route survives the JSON round trips of the saved state (MainIntroActivity) and of favourites. */
public class RouteJsonTest extends AppTestBase {
    /**
     * The text, trailing comma included, stripped from rebuilt JSON so it can be compared with the
     * original.
     */
    static final String NO_KEY = "\"key\":\"\",";

    @Test
    public void roundTrips() throws Exception {
        for (Route route : RoutePlannerTest.plan("101", "305")) {
            String saved = route.toJsonString();
            Route restored = new Route();
            restored.parseJsonString(saved);
            assertEquals(saved, restored.toJsonString().replace(NO_KEY, "")); // an unset key comes back as ""
            assertEquals(route.transfers, restored.transfers);
            assertEquals(route.price, restored.price);
            assertEquals(route.steps.size(), restored.steps.size());

            // Every route is stored under the same favourite key, so each pass overwrites the
            // previous one and reads back only the current route.
            MyApplication.favorites.put("101-305-0", route.toJson());
            Route favorite = new Route();
            favorite.parseJson(new JSONObject(MyApplication.favorites.toString()).getJSONObject("101-305-0"));
            assertEquals(saved, favorite.toJsonString().replace(NO_KEY, ""));
            assertEquals("305", favorite.to.getString("station_id"));
        }
    }
}
