/*
 * Autocomplete adapter for station names. Its filter scans every station of every line in the
 * metro data, preferring stations whose name or English name starts with the typed text and
 * falling back to those that only contain it. publishResults replaces the adapter's items with
 * that list. getView shows each station's name in its line colour and skips rebinding a recycled
 * row whose tag shows it already holds the same position under the same filter text.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dordafen.metro.bangkok.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StationSearchAdapter extends ArrayAdapter<JSONObject> {

    private int layoutRes;
    public MyApplication app;
    /**
     * Holder of the row being bound in getView, reassigned on every call.
     */
    StationViewHolder holder;

    /**
     * Filter text of the last published results; getView appends it to the position to build row
     * tags.
     */
    String lastPrefix = "<";
    Filter filter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {
            // Gives the text placed in the field when a suggestion is chosen.
            return app.getCleanedString((JSONObject)resultValue, "station_name");
        }

        // Runs on the filter's worker thread. Example: with text "sa", stations whose names start
        // with "sa" are returned, and only if there are none are those containing "sa" used. Empty
        // text adds every named station to containsMatches alone, so all of them are returned.
        @Override
        protected FilterResults performFiltering(CharSequence s) {
            Log.d("filter", "performFiltering start "+s.toString());
            FilterResults results = new FilterResults();

            String prefix = s.toString().toLowerCase();
            ArrayList<JSONObject> containsMatches = new ArrayList<>();
            ArrayList<JSONObject> prefixMatches = new ArrayList<>();

            try {
                for(int il=0; il<MyApplication.metroData.getJSONArray("jlines").length(); il++) {
                    JSONObject jLine = MyApplication.metroData.getJSONArray("jlines").getJSONObject(il);
                    for(int is=0; is<jLine.getJSONArray("stations").length(); is++) {
                        JSONObject station = jLine.getJSONArray("stations").getJSONObject(is);
                        // Stations with an empty name are never offered.
                        if(station.getString("station_name").length()>0) {
                            // names as shown, without the scheme's line-break marks
                            String name = station.getString("station_name").replace("/|", "/").replace("|", " ").toLowerCase();
                            String nameEn = station.getString("station_name_en").replace("/|", "/").replace("|", " ").toLowerCase();
                            if(prefix != null && prefix.length() > 0 && (name.indexOf(prefix) == 0 || nameEn.indexOf(prefix) == 0))
                                prefixMatches.add(station);
                            if(prefix == null || prefix.length() == 0 || name.contains(prefix) || nameEn.contains(prefix))
                                containsMatches.add(station);
                        }
                    }
                }
                if (prefixMatches.size() > 0) {
                    results.values = prefixMatches;
                    results.count = prefixMatches.size();
                } else {
                    results.values = containsMatches;
                    results.count = containsMatches.size();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Metro data that cannot be read yields an empty result.
                return new FilterResults();
            }

            Log.d("filter", "performFiltering end "+s.toString());
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Recorded before the items change, so getView's tags reflect the new text.
            lastPrefix = constraint.toString().toLowerCase();
            // An empty result leaves no suggestions.
            clear();
            if (results.count > 0) {
                for (JSONObject result : (ArrayList<JSONObject>)results.values) {
                    add(result);
                }
            }
            Log.d("filter", "publishResults end "+constraint.toString());
        }
    };


    public StationSearchAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        this.layoutRes = layoutRes;
        app = (MyApplication)getContext().getApplicationContext();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: position 3 under text "sa" gives tag "3sa"; a recycled row with that tag is
        // returned untouched.
        String tag = position+lastPrefix;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutRes, null);
            holder = new StationViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.station_name);
            convertView.setTag(holder);
        } else {
            holder = (StationViewHolder)convertView.getTag();
            if(holder.tag.equals(tag)) {
                Log.d("filter","reuse: "+tag);
                return convertView;
            }
        }

        try {
            JSONObject station = getItem(position);
            holder.tag = tag;
            holder.nameView.setText(app.getCleanedString(station, "station_name"));
            // The colour is the line_color hex of the station's line, prefixed with # for
            // Color.parseColor.
            JSONObject line = MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(station.getString("line_id"));
            holder.nameView.setTextColor(Color.parseColor("#"+line.getString("line_color")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * tag holds the position-plus-text key built in getView.
     */
    static class StationViewHolder {
        private TextView nameView;
        public String tag;
    }
}
