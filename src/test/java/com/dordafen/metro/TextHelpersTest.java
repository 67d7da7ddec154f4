package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** MyApplication's localised names (Thai native, English, fallback for other languages) and distances. */
public class TextHelpersTest extends AppTestBase {

    @Test
    public void localisedNamesAndDistances() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        JSONObject stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
        JSONObject siam = stations.getJSONObject("104");
        JSONObject qsncc = stations.getJSONObject("304");

        app.setLanguage("th");
        assertEquals("สยาม", app.getLocalizedString(siam, "station_name"));
        assertEquals("ศูนย์การประชุม แห่งชาติสิริกิติ์", app.getCleanedString(qsncc, "station_name"));
        // Under Thai, getEnglishString gives the English name; under English and German it gives
        // an empty string.
        assertEquals("Queen Sirikit National Convention Centre", app.getEnglishString(qsncc, "station_name"));

        app.setLanguage("en");
        assertEquals("Siam", app.getCleanedString(siam, "station_name"));
        assertEquals("", app.getEnglishString(siam, "station_name"));

        app.setLanguage("de"); // no German names: English
        assertEquals("MRT Blue Line", app.getCleanedString(MyApplication.metroData.getJSONObject("metro")
                .getJSONObject("lines").getJSONObject("3"), "line_name"));
        assertEquals("", app.getEnglishString(siam, "station_name"));

        // 849.6 is rounded to whole metres, 850 m; 1540 is shown in kilometres with one decimal,
        // 1.5 km.
        assertEquals("850 m", app.formatDistance(849.6));
        assertEquals("1.5 km", app.formatDistance(1540));
    }
}
