/*
 * Lists the saved favourite routes in a RecyclerView and returns the tapped one to a MainFav
 * activity. onCreateViewHolder rebuilds the data array from the MyApplication.favorites object,
 * copying each entry with its key added and sorting by the "n" field. onBindViewHolder parses an
 * entry into a Route and fills the row with station names in their line colours, distance, time,
 * price and a diagram. The route key becomes the row's tag, which the click listener puts in the
 * "fav" result extra before finishing the activity, so the context passed in must be a MainFav.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.bangkok.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoriteViewHolder> {

    private MyApplication app;
    /**
     * Favourites as a sorted array, each copy carrying its "key"; filled only in
     * onCreateViewHolder, which RecyclerView calls before binding any row.
     */
    private JSONArray data;
    private final View.OnClickListener clickListener = new FavoriteClickListener();
    private Context activityContext;

    /**
     * One shared listener serves every row and reads the route key from the tag set in
     * onBindViewHolder.
     */
    private class FavoriteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            MainFav activity = (MainFav)activityContext;
            data.putExtra("fav", v.getTag().toString());
            activity.setResult(MainFav.RESULT_OK, data);
            activity.finish();
        }
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView from, to, time, distance, price;
        public DiagramView diagram;

        public FavoriteViewHolder(View v) {
            super(v);
            itemView = v;
            from = v.findViewById(R.id.from);
            to = itemView.findViewById(R.id.to);
            TextView vArr = itemView.findViewById(R.id.arr);
            diagram = itemView.findViewById(R.id.diagram);
            distance = itemView.findViewById(R.id.vDist);
            time = itemView.findViewById(R.id.vTime);
            price = itemView.findViewById(R.id.vPrice);
        }
    }

    public FavoritesAdapter(Context activityContext) {
        this.activityContext = activityContext;
    }

    /**
     * Returns a new array ordered by the long value of field, largest first, with a missing field
     * counted as 0; e.g. values 3, absent, 7 come out as 7, 3, absent. A value that getLong cannot
     * read makes that comparison return 0. Collections.sort is stable, so equal values keep their
     * input order.
     */
    public static JSONArray sortByField(JSONArray data, final String field) throws JSONException {
        List<JSONObject> jsonValues = new ArrayList<JSONObject>();

        for (int i = 0; i < data.length(); i++) {
            jsonValues.add(data.getJSONObject(i));
        }
        if (jsonValues.size() > 0) {
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                public int compare(JSONObject a, JSONObject b) {
                    long valA = 0;
                    long valB = 0;
                    try {
                        valA = a.has(field) ? a.getLong(field) : 0;
                        valB = b.has(field) ? b.getLong(field) : 0;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return 0;
                    }
                    return Long.compare(valB, valA);// compare()
                }
            });// sort()
        }

        return new JSONArray(jsonValues);

    }

    @Override
    public int getItemCount() {
        return MyApplication.favorites.length();
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        final Route route = new Route();

        try {
            route.parseJson(data.getJSONObject(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.from.setText(app.getCleanedString(route.from, "station_name"));
        try {
            // Each colour is the line_color hex of the station's line in the metro data, with #
            // added for Color.parseColor.
            holder.from.setTextColor(Color.parseColor("#"+MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(route.from.getString("line_id")).getString("line_color")));
            holder.to.setTextColor(Color.parseColor("#"+MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(route.to.getString("line_id")).getString("line_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        holder.itemView.setTag(route.key);
        holder.to.setText(app.getCleanedString(route.to, "station_name"));
        // String.format uses the default locale, which BaseActivity.applyLanguage sets, so the
        // decimal separator follows the chosen language; 12.34 becomes "12.3 km".
        holder.distance.setText(String.format("%.1f km",route.distanceKm));
        holder.time.setText(route.time);
        holder.price.setText(route.price);
        holder.diagram.setData(route);
        holder.diagram.reversed = true;
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        app = (MyApplication)parent.getContext().getApplicationContext();
        data = new JSONArray();

        // Any failure is swallowed, leaving data with the entries added so far, or unsorted if
        // only the sort failed.
        try {
            Iterator<?> keys = MyApplication.favorites.keys();
            while(keys.hasNext()) {
                String key = (String)keys.next();
                // Parsing the string form gives an independent copy, so putting "key" does not
                // change the stored favourite.
                JSONObject tmp = new JSONObject(MyApplication.favorites.getJSONObject(key).toString());
                tmp.put("key", key);
                data.put(tmp);
            }
            data = sortByField(data, "n");
        } catch (Exception e) {
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_layout, parent, false);
        v.setOnClickListener(clickListener);
        return new FavoriteViewHolder(v);
    }

}
