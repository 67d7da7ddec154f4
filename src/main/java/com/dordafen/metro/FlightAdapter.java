/*
 * Shows a list of flights from a JSON array in a RecyclerView, with one promotional banner row
 * fixed at adapter position 0 and the flights after it. The constructor and updateData store the
 * full array, then applyFilter copies the matching flights into filteredFlights and notifies the
 * view. onBindViewHolder reads only that filtered array, shifting each position down by one to
 * skip the banner. arrivalsMode decides whether a row shows the origin airport with arrival times
 * or the destination with departure times, and the last filter text is kept so that fresh data is
 * filtered the same way.
 */
package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.bangkok.R;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlightAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The Context this adapter was constructed with; both row binding and the banner click read it.
     */
    private Context context;
    /**
     * allFlights is the unfiltered source; filteredFlights is rebuilt by every applyFilter call
     * and is the only array rows are bound from.
     */
    private JSONArray allFlights, filteredFlights;
    private boolean arrivalsMode;
    /**
     * The last query given to applyFilter, reapplied by updateData when new data arrives.
     */
    private String filterText;

    public FlightAdapter(Context context, JSONArray flights, boolean arrivals) {
        this.arrivalsMode = false;
        this.filterText = "";
        this.context = context;
        allFlights = flights;
        arrivalsMode = arrivals;
        // Runs the filter with an empty query; String.contains of an empty string is always true,
        // so every readable flight is kept and the list starts unfiltered.
        applyFilter("");
    }

    @Override
    public int getItemViewType(int position) {
        if (position==0){
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // One extra slot is reserved for the banner, so 3 filtered flights give a count of 4, and
        // with no filtered array only the banner is shown.
        if (filteredFlights == null) {
            return 1;
        }
        return filteredFlights.length()+1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        int position;
        // Banner rows carry no flight data, so nothing is bound for them.
        if (holder.getItemViewType()== 1){
            BannerViewHolder vh = (BannerViewHolder) holder;
        }
        else {
            try {
                // Adapter position 1 maps to filteredFlights index 0 because the banner occupies
                // position 0.
                position = pos - 1;

                FlightViewHolder vh = (FlightViewHolder) holder;
                // Zebra striping by flight index: indexes 1, 3 and so on get a grey background and
                // even ones are transparent; both branches set a colour so a recycled view never
                // keeps a stale one.
                if (position % 2 != 0) {
                    vh.background.setBackgroundColor(Color.parseColor("#f0f0f0"));
                } else {
                    vh.background.setBackgroundColor(Color.TRANSPARENT);
                }

                vh.itemView.setTag(position + "");

                // Default text colour, replaced by red for cancelled, not-operational or delayed
                // flights.
                String color = "#2f3a57";
                // true for statuses whose delay is not shown
                boolean hideDelay = false;

                String status = context.getResources().getString(R.string.scheduled);
                // Only the first character of StatusCode selects the label, and letter case
                // matters ('a' and 'A' differ); a character not listed, or an empty StatusCode,
                // keeps the Scheduled label set just above.
                String statusCode = filteredFlights.getJSONObject(position).getString("StatusCode");
                switch (statusCode.isEmpty() ? ' ' : statusCode.charAt(0)) {
                    case 'S':
                        status = context.getResources().getString(R.string.scheduled);
                        break;
                    case 'C':
                        status = context.getResources().getString(R.string.canceled);
                        color = "#ff0000";
                        hideDelay = true;
                        break;
                    case 'R':
                        status = context.getResources().getString(R.string.redirected);
                        break;
                    case 'A':
                        status = context.getResources().getString(R.string.en_route);
                        break;
                    case 'L':
                        status = context.getResources().getString(R.string.landed);
                        hideDelay = false;
                        break;
                    case 'D':
                        status = context.getResources().getString(R.string.diverted);
                        break;
                    case 'U':
                        status = context.getResources().getString(R.string.unknown);
                        break;
                    case 'N':
                        status = context.getResources().getString(R.string.not_operational);
                        color = "#ff0000";
                        hideDelay = true;
                        break;
                    case 'a':
                        status = context.getResources().getString(R.string.landed);
                        break;
                    case 'b':
                        status = context.getResources().getString(R.string.boarding);
                        break;
                    case 'c':
                        status = context.getResources().getString(R.string.check_in);
                        break;
                    case 'd':
                        status = context.getResources().getString(R.string.departed);
                        break;
                }

                String time;

                // Picks which attribute of ScheduledTime is displayed, following the app's 24-hour
                // setting.
                if (MyApplication.uses24HourFormat()) {
                    time = "Time24";
                } else {
                    time = "Time";
                }

                float delayMinutes = filteredFlights.getJSONObject(position).getInt("DelayAmount");

                // Worked example: StatusCode starting with 'S' and DelayAmount 12 becomes the
                // Delayed label followed by " 12 " and the minutes suffix, in red; with 'L' the
                // Landed label is kept and the same suffix added; DelayAmount 5 adds nothing
                // because the test is strictly greater than 5.
                if (!hideDelay && delayMinutes > 5) {
                    // Compares against the localized labels, so only Scheduled and En route are
                    // replaced by Delayed; other labels keep their text and just gain the delay
                    // suffix.
                    if (status.equals(context.getResources().getString(R.string.scheduled)) || status.equals(context.getResources().getString(R.string.en_route))) {
                        status = context.getResources().getString(R.string.delayed);
                    }
                    status += " " + (int) delayMinutes + " " + context.getResources().getString(R.string.m);
                    color = "#ff0000";
                }

                // The flight label is the airline code and flight number joined by one space.
                vh.flightView.setText(filteredFlights.getJSONObject(position).getString("AirlineCode") + " " + filteredFlights.getJSONObject(position).getString("FlightNumber"));
                vh.statusView.setText(status);

                JSONObject ob;
                // An arrivals list shows where the flight comes from and takes times from its
                // Arrival block; a departures list shows the destination and uses the Departure
                // block.
                if (arrivalsMode) {
                    vh.cityView.setText(filteredFlights.getJSONObject(position).getString("Departure_Airport_name"));
                    ob = filteredFlights.getJSONObject(position).getJSONObject("Arrival");
                } else {//departure mode
                    vh.cityView.setText(filteredFlights.getJSONObject(position).getString("Arrival_Airport_name"));
                    ob = filteredFlights.getJSONObject(position).getJSONObject("Departure");
                }

                // The airline logo is requested by AirlineCode, and Picasso fills the image view
                // asynchronously.
                Picasso.get().load("https://travel-guide.example/uploads/air/" + filteredFlights.getJSONObject(position).getString("AirlineCode") + ".png").into(vh.airlineImage);
                // The time string sits under ScheduledTime then @attributes, keyed by the
                // attribute name chosen above.
                vh.timeView.setText(ob.getJSONObject("ScheduledTime").getJSONObject("@attributes").getString(time));

                String term = "";
                String gate = "";

                // Terminal and Gate are optional; an absent or empty value is shown as "-". Any
                // exception inside is swallowed, so the colouring below still runs.
                try {
                    if (ob.has("Terminal")) {
                        term = ob.getJSONObject("Terminal").getJSONObject("@attributes").getString("Value");
                    }
                    if (ob.has("Gate")) {
                        gate = ob.getJSONObject("Gate").getJSONObject("@attributes").getString("Value");
                    }

                    if (term.length() == 0) {
                        term = "-";
                    }
                    vh.terminalView.setText(term);
                    if (gate.length() == 0) {
                        gate = "-";
                    }
                    vh.gateView.setText(gate);
                } catch (Exception e) {

                }
                // Applied last so the colour decided by status and delay covers every text field
                // in the row.
                vh.flightView.setTextColor(Color.parseColor(color));
                vh.statusView.setTextColor(Color.parseColor(color));
                vh.cityView.setTextColor(Color.parseColor(color));
                vh.timeView.setTextColor(Color.parseColor(color));

                vh.gateView.setTextColor(Color.parseColor(color));
                vh.terminalView.setTextColor(Color.parseColor(color));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Banner rows are made clickable and open the store listing; flight rows are inflated
        // non-clickable.
        if (viewType== 1){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.airport_row_banner, parent, false);
            BannerViewHolder vh = new BannerViewHolder(view);
            view.setOnClickListener(bannerClickListener);
            view.setClickable(true);
            return vh;
        }
        else{
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.flight_layout, parent, false);
        view.setClickable(false);
        FlightViewHolder vh = new FlightViewHolder(view);

        return vh;
        }
    }

    /**
     * One listener instance is shared by all banner views.
     */
    private final View.OnClickListener bannerClickListener=new MarketLinkClickListener();
    /**
     * Opens the store listing through the market: scheme; if no activity handles it, the
     * ActivityNotFoundException falls back to the same listing as a web URL.
     */
    private class MarketLinkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            try{
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.dordafen.airports")));
            }catch (ActivityNotFoundException anfe){
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.dordafen.airports")));
            }
        }
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder {

        public View bannerView;

        public BannerViewHolder(final View rowView) {
            super(rowView);
            bannerView = rowView;
        }
    }

    /**
     * Looks up the row's child views by id once, so binding does not search the layout each time.
     */
    public static class FlightViewHolder extends RecyclerView.ViewHolder {
        LinearLayout background;
        public View rowView;
        public TextView timeView, cityView, flightView, statusView, gateView, terminalView;
        public ImageView airlineImage;

        public FlightViewHolder(final View rowView) {
            super(rowView);
            this.rowView = rowView;
            background = this.rowView.findViewById(R.id.bg);
            timeView = this.rowView.findViewById(R.id.time);
            cityView = this.rowView.findViewById(R.id.city);
            flightView = this.rowView.findViewById(R.id.flight);
            statusView = this.rowView.findViewById(R.id.status);
            gateView = this.rowView.findViewById(R.id.gate);
            terminalView = this.rowView.findViewById(R.id.term);
            airlineImage = this.rowView.findViewById(R.id.airline_image);
        }
    }

    /**
     * A flight is kept when s occurs in the lowercased Arrival_Airport, Departure_Airport, their
     * names, or any codeshare entry, tested in that order until one matches. Field values are
     * lowercased but s is compared as passed, so "bkk" matches a field value of "BKK" while "BKK"
     * does not.
     */
    public void applyFilter(String s) {
        try {
            // Reset before the null check; with a null allFlights the method returns here with an
            // empty list and without notifying the view.
            filteredFlights = new JSONArray("[]");
            filterText=s;
            if (allFlights==null)
                return;
            for (int i = 0; i < allFlights.length(); i++) {
                JSONObject flight = allFlights.getJSONObject(i);
                boolean matches = flight.getString("Arrival_Airport").toLowerCase().contains(s);
                if (!matches) {
                    matches = flight.getString("Departure_Airport").toLowerCase().contains(s);
                }
                if (!matches) {
                    matches = flight.getString("Arrival_Airport_name").toLowerCase().contains(s);
                }
                if (!matches) {
                    matches = flight.getString("Departure_Airport_name").toLowerCase().contains(s);
                }
                if (!matches) {
                    JSONArray codeshares = flight.getJSONArray("codeshare");
                    for (int j = 0; j < codeshares.length(); j++) {
                        // Stops scanning codeshare entries once one has matched.
                        if (matches) break;
                        matches = codeshares.getString(j).toLowerCase().contains(s);
                    }
                }
                if (matches) {
                    filteredFlights.put(flight);
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the data and mode, then reapplies the current filter text so a search in progress
     * survives a refresh.
     */
    public void updateData(JSONArray flights, boolean arrivals) {
        allFlights = flights;
        arrivalsMode=arrivals;
        applyFilter(filterText);
    }

}
