/*
 * Checks how FlightAdapter labels and colours a flight from its StatusCode and DelayAmount, and
 * how its search filter narrows the rows. The flight helper builds each fixture as JSON. The row
 * helper renders a position through a fresh view holder and joins the status text, the colour in
 * hex without alpha, the city and the gate into one string. In both tests position 0 is a banner,
 * so flight rows start at 1 and the item count is one more than the flights shown.
 */
package com.dordafen.metro;

import static org.junit.Assert.*;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** FlightAdapter's rules: the status label and colour from StatusCode and DelayAmount, and the search filter. */
public class FlightAdapterTest extends AppTestBase {

    /** A flight BKK -> to whose StatusCode and DelayAmount are given as "S25" (Scheduled, 25 minutes late). */
    static JSONObject flight(String status, String to, String name, String codeshare) throws JSONException {
        // Departure and arrival share these times and an empty gate value, which every expected
        // row shows as "-".
        String times = "{ScheduledTime:{'@attributes':{Time:'7:40 AM',Time24:'07:40'}},Gate:{'@attributes':{Value:''}}}";
        // The status string is used twice: its first character becomes StatusCode and the rest
        // DelayAmount, and the whole string is the flight number, so "S25" gives code S, delay 25
        // and flight XX S25.
        return new JSONObject("{AirlineCode:XX,FlightNumber:'" + status + "',StatusCode:'" + status.charAt(0)
                + "',DelayAmount:" + status.substring(1) + ",Departure_Airport:BKK,Departure_Airport_name:Bangkok,"
                + "Arrival_Airport:" + to + ",Arrival_Airport_name:'" + name + "',codeshare:[" + codeshare + "],"
                + "Departure:" + times + ",Arrival:" + times + "}");
    }

    /** The row at position as "status #colour city gate". */
    static String row(FlightAdapter adapter, int position) {
        // View type 0 under a throwaway parent gives a holder that can be bound outside any
        // RecyclerView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.bindViewHolder(holder, position);
        FlightAdapter.FlightViewHolder row = (FlightAdapter.FlightViewHolder) holder;
        // The text colour is ARGB; for an opaque colour toHexString gives eight digits and
        // substring(2) drops the alpha, so 0xffff0000 reads "ff0000".
        return row.statusView.getText() + " #" + Integer.toHexString(row.statusView.getCurrentTextColor()).substring(2)
                + " " + row.cityView.getText() + " " + row.gateView.getText();
    }

    @Test
    public void statusAndDelay() throws JSONException {
        // Pairs with shown by index. "S25", scheduled but 25 minutes late, reads Delayed in red,
        // while "S5" stays Scheduled in the normal colour. The unknown "Z0" also reads Scheduled,
        // and the lowercase "a0" and "d12" read Landed and Departed.
        String[] codes = {"S25", "S5", "A6", "L18", "C30", "N0", "a0", "A0", "Z0", "d12"};
        String[] shown = {"Delayed 25 min #ff0000", "Scheduled #2f3a57", "Delayed 6 min #ff0000", "Landed 18 min #ff0000",
                "Canceled #ff0000", "Not operational #ff0000", "Landed #2f3a57", "En route #2f3a57", "Scheduled #2f3a57",
                "Departed 12 min #ff0000"};
        JSONArray flights = new JSONArray();
        for (String code : codes) flights.put(flight(code, "HKG", "Hong Kong", ""));
        // A flight with a blank StatusCode is expected to read Scheduled.
        flights.put(flight("S0", "HKG", "Hong Kong", "").put("StatusCode", "")); // no status yet
        FlightAdapter adapter = new FlightAdapter(RuntimeEnvironment.getApplication(), flights, false);
        // One banner, ten coded flights and the blank one: 12 items.
        assertEquals(1 + codes.length + 1, adapter.getItemCount()); // the banner first
        // Each code is the assertion message, so a failure names the status that rendered wrongly.
        for (int i = 0; i < codes.length; i++) assertEquals(codes[i], shown[i] + " Hong Kong -", row(adapter, i + 1));
        assertEquals("Scheduled #2f3a57 Hong Kong -", row(adapter, 1 + codes.length));
        // With the arrivals flag set, the city column shows the departure airport's name, Bangkok,
        // instead of the destination.
        adapter.updateData(flights, true); // arrivals show where the flight comes from
        assertEquals("Delayed 25 min #ff0000 Bangkok -", row(adapter, 1));
    }

    @Test
    public void filter() throws JSONException {
        // Only the Hong Kong flight carries a codeshare, "LH 7918".
        JSONArray flights = new JSONArray().put(flight("S0", "HKG", "Hong Kong", "'LH 7918'")).put(flight("S0", "SIN", "Singapore", ""));
        FlightAdapter adapter = new FlightAdapter(RuntimeEnvironment.getApplication(), flights, false);
        // Both flights depart BKK, so "" and "bkk" match two; "hkg" and "singa" match one each by
        // code or name; "lh 7918" and "7918" match the codeshare; "zzz" matches none.
        String[] queries = {"", "bkk", "hkg", "singa", "lh 7918", "7918", "zzz"};
        int[] found = {2, 2, 1, 1, 1, 1, 0};
        for (int i = 0; i < queries.length; i++) {
            adapter.applyFilter(queries[i]);
            assertEquals(queries[i], 1 + found[i], adapter.getItemCount());
        }
        adapter.applyFilter("singa");
        // New data keeps the last query, leaving the banner and the Singapore row.
        adapter.updateData(flights, false); // new data keeps the search
        assertEquals("Scheduled #2f3a57 Singapore -", row(adapter, 1));
        assertEquals(2, adapter.getItemCount());
    }
}
