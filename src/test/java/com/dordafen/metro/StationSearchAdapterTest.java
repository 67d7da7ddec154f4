package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dordafen.metro.bangkok.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** The search fields' filter: prefix matches when there are any, else substring matches, of the names as shown (Thai or English); empty lists all. */
public class StationSearchAdapterTest extends AppTestBase {
    @Test
    public void prefixMatchesWinElseContainsThaiOrEnglish() throws Exception {
        StationSearchAdapter adapter = new StationSearchAdapter(RuntimeEnvironment.getApplication(), R.layout.instant_row);
        assertEquals("[104, 202, 307]", ids(adapter, "SI")); // Siam twice, Si Lom; not Queen Sirikit (contains only)
        assertEquals("[105, 307]", ids(adapter, "lom")); // no prefix match: Chit Lom, Si Lom
        assertEquals("[207, 303]", ids(adapter, "สุ")); // Thai prefix
        assertEquals("[303]", ids(adapter, "ขุม")); // Thai, contained only
        assertEquals("[304]", ids(adapter, "sirikit national convention")); // the name as shown, across its line break
        assertEquals(27, ids(adapter, "").split(",").length);
        assertEquals("[]", ids(adapter, "xyz"));
    }

    /** A row redrawn while new results wait to be published is bound again once they are. */
    @Test
    public void rowsRedrawnBeforePublishingAreBoundAgain() throws Exception {
        StationSearchAdapter adapter = new StationSearchAdapter(RuntimeEnvironment.getApplication(), R.layout.instant_row);
        ids(adapter, "si");
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, parent); // Siam
        Object results = ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "performFiltering", ClassParameter.from(CharSequence.class, "lom"));
        adapter.getView(0, row, parent); // the list redrawn before the results are published
        ReflectionHelpers.callInstanceMethod(adapter.getFilter(), "publishResults", ClassParameter.from(CharSequence.class, "lom"),
                new ClassParameter(Class.forName("android.widget.Filter$FilterResults"), results));
        TextView name = adapter.getView(0, row, parent).findViewById(R.id.station_name);
        assertEquals(adapter.app.getCleanedString(adapter.getItem(0), "station_name"), name.getText().toString()); // Chit Lom
    }

    private static String ids(StationSearchAdapter adapter, String typed) throws Exception {
        boolean[] done = {false};
        adapter.getFilter().filter(typed, count -> done[0] = true);
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(5);
            idle(1);
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(adapter.getItem(i).getString("station_id"));
        return ids.toString();
    }
}
