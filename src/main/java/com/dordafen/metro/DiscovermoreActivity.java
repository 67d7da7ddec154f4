/*
 * Shows a zoomable world map built from tile sets, with one pin for each entry of the metroData
 * "map" array whose x and y are positive. Each pin carries its array index as a string tag; the
 * shared tap listener parses that tag back, re-reads the entry, centres on it and opens a callout
 * with localized texts. When the entry has an "android" value, the callout's button opens that
 * id's store listing.
 */
package com.dordafen.metro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.bangkok.R;

import lib.map.tiles.TileView;
import lib.map.tiles.markers.MarkerLayout.MarkerTapListener;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscovermoreActivity extends BaseActivity {

    TileView tileView;

    /**
     * One listener serves every pin; it is set on the marker layout, not on each view.
     */
    private MarkerTapListener markerTapListener = new MarkerTapListener() {
        @Override
        public void onMarkerTap(View view, int x, int y) {

            // Callouts are added with no tag, so taps on them end here.
            if (view.getTag() == null) return; // a callout, not a pin

            try {
                // The tag is the index string set in onCreate, so it points back into the same
                // "map" array.
                int markerIndex = Integer.parseInt((String)view.getTag());

                JSONObject json = MyApplication.metroData.getJSONArray("map").getJSONObject(markerIndex);

                tileView.moveToAndCenter(json.getDouble("x"), json.getDouble("y"));

                final CalloutView callout = new CalloutView(view.getContext());


                // Anchors -0.5 and -1.0 put the callout's bottom centre on the pin's point.
                tileView.addMarker(callout, json.getInt("x"), json.getInt("y"), -0.5f, -1.0f);
                callout.animateIn();

                callout.setTitle(app.getLocalizedString(json, "atext1"));
                callout.setSubtitle(app.getLocalizedString(json, "atext2"));

                // An empty id hides the extra button below.
                String androidUrl = "";
                if (json.has("android")) {
                    androidUrl = json.getString("android");
                }

                // An effectively final copy is needed for the anonymous click listener.
                final String capturedId = androidUrl;


                callout.fromButton.setVisibility(View.GONE);
                callout.toButton.setVisibility(View.GONE);

                callout.extraButton.setVisibility((androidUrl.length() > 0) ? View.VISIBLE : View.GONE);
                callout.extraButton.setText("  "+getText(R.string.discover_more)+"  ");

                callout.extraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Tries the market scheme first; if no app handles it,
                        // ActivityNotFoundException falls back to the https store page.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + capturedId)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + capturedId)));
                        }

                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                // Lets the button row stretch to the callout's full width.
                callout.buttonContainer.setLayoutParams(params);


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Posting defers the move until the tile view has been attached and laid out, so centring uses
     * its real size.
     */
    public void centerOn(final double x, final double y) {
        tileView.post(new Runnable() {
            @Override
            public void run() {
                tileView.moveToAndCenter(x, y);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovermore);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.discover_more);

        tileView = new TileView(this);
        tileView.setId(R.id.tileview_id);
        FrameLayout fr = (FrameLayout) findViewById(R.id.content);
        fr.addView(tileView);


        // The map is 4096 by 2428 px; each detail level names the tile set used near that scale,
        // and starting at scale 0 shows the whole map at its smallest.
        tileView.setScaleRange(0f, 4f);
        tileView.setSize(4096, 2428);
        tileView.addDetailLevel(1f, "tiles/worldmap/1000/%d_%d.png");
        tileView.addDetailLevel(0.5f, "tiles/worldmap/500/%d_%d.png");
        tileView.addDetailLevel(0.25f, "tiles/worldmap/250/%d_%d.png");
        tileView.addDetailLevel(0.125f, "tiles/worldmap/125/%d_%d.png");


        tileView.setScale(0f);


        tileView.setShouldRenderWhilePanning(true);
        tileView.setShouldLoopScale(false);

        tileView.setMarkerAnchorPoints(-0.5f, -1.0f);


        // Half of 4096 and 2428, i.e. the map centre.
        centerOn(2048f, 1214f);


        try {
            for (int i = 0; i < MyApplication.metroData.getJSONArray("map").length(); i++) {

                JSONObject json = MyApplication.metroData.getJSONArray("map").getJSONObject(i);

                final int x = json.getInt("x");
                final int y = json.getInt("y");

                // Entries with x or y not above zero get no pin, but the loop index still
                // advances, so tags stay equal to array positions.
                if (x > 0 && y > 0) {

                    ImageView marker1 = new ImageView(this);

                    marker1.setTag(""+i);

                    marker1.setImageResource(R.drawable.metro_icon);

                    tileView.getMarkerLayout().setMarkerTapListener(markerTapListener);
                    // Null anchors fall back to the defaults set by setMarkerAnchorPoints above.
                    tileView.addMarker(marker1, x, y, null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        // The toolbar's up arrow simply closes this screen.
        if (i == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
