/*
 * Shows the station scheme named by the "id" extra as a zoomable tiled image, titled with the
 * station's localized name. The image size comes from the station's "sw" and "sh" values, or stays
 * at 2000 × 1344 when the lookup fails. Four URL templates are passed with factors that halve from
 * 1 to 0.125 while their folders go from 1000 to 125, and each template has two integer
 * placeholders. The view starts at the point 1000, 672, which is the centre of the default size.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.bangkok.R;

import lib.map.tiles.TileView;

import org.json.JSONException;
import org.json.JSONObject;

public class SchemeActivity extends BaseActivity {

    TileView tileView;

    /**
     * The call goes through the view's message queue, so it runs on the UI thread after onCreate
     * returns and the view has been added to the layout.
     */
    public void centerOnPoint(final double x, final double y) {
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
        setContentView(R.layout.activity_scheme);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle(R.string.scheme);

        tileView = new TileView(this);
        tileView.setId(R.id.tileview_id);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content);
        frameLayout.addView(tileView);

        tileView.setMinimumScaleMode(TileView.MinimumScaleMode.FIT);

        tileView.setScaleRange(0f, 6f);


        String id = getIntent().getStringExtra("id");

        JSONObject station = null;

        int width = 2000, height = 1344;

        // A missing station, name or size field throws JSONException. Any field read before the
        // failure keeps its new value, and the rest keep their defaults; the title stays the
        // scheme string unless the name was read.
        try {
            station = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(id);
            this.setTitle(app.getLocalizedString(station, "station_name"));

            width = station.getInt("sw");
            height = station.getInt("sh");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        tileView.setSize(width, height);

        // The station id is inserted into each path, so every station has its own set of tiles.
        tileView.addDetailLevel(1, "https://tiles.example/uploads/metro/schemes/"+id+"/1000/%d_%d.jpg");
        tileView.addDetailLevel(0.5f, "https://tiles.example/uploads/metro/schemes/"+id+"/500/%d_%d.jpg");
        tileView.addDetailLevel(0.25f, "https://tiles.example/uploads/metro/schemes/"+id+"/250/%d_%d.jpg");
        tileView.addDetailLevel(0.125f, "https://tiles.example/uploads/metro/schemes/"+id+"/125/%d_%d.jpg");

        tileView.setBitmapProvider(new UrlTemplateBitmapLoader());

        tileView.setScale(0);

        tileView.setShouldRenderWhilePanning(true);

        tileView.setShouldLoopScale(false);

        tileView.setMarkerAnchorPoints(-0.5f, -1.0f);

        centerOnPoint(1000, 672);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
