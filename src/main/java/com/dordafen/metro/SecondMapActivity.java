/*
 * Shows the station from the "active_station" extra on a Google map fragment, moving the camera to
 * its coordinates at zoom 17 once the map is ready. When no network is available, it also builds a
 * mapsforge view from the offline.map file in app storage and shows it centred on the same station
 * at zoom 17. The station lookup is the same JSON path in both branches. The home button returns
 * RESULT_OK with an empty "fav" extra.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.dordafen.metro.bangkok.R;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

public class SecondMapActivity extends BaseActivity {

    private com.google.android.gms.maps.GoogleMap googleMap;
    private MapView mapView = null;
    TileRendererLayer rendererLayer;

    /**
     * Adds a mapsforge view only when the offline file exists. Otherwise mapView stays null and
     * only the Google map is used.
     */
    void setUpOfflineMap() {
        File mapFile = new File(getFilesDir().getPath(), "offline.map");

        long size = mapFile.length();

        // File.length() returns 0 for a missing file, so a missing or empty file returns early, as
        // does a file longer than Integer.MAX_VALUE bytes.
        if(size < 1 || size > Integer.MAX_VALUE)
            return;

        // The mapsforge graphic factory must exist before a MapView is created.
        AndroidGraphicFactory.createInstance(app);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.maps);

        mapView = new MapView(this);
        frameLayout.addView(mapView);

        mapView.setZoomLevelMin((byte) 8);

        try {
            mapView.setClickable(true);
            mapView.getMapScaleBar().setVisible(false);
            mapView.setBuiltInZoomControls(true);

            // The tile cache is sized from the display's tile size, a screen ratio of 1 and the
            // frame buffer's overdraw factor.
            TileCache tileCache = AndroidUtil.createTileCache(this, "mapcache",
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    mapView.getModel().frameBufferModel.getOverdrawFactor());

            MapFile map = new MapFile(mapFile);

            // The overrides return true so that taps and long presses stop at this layer; taps
            // still reach the default handling first.
            rendererLayer = new TileRendererLayer(tileCache, map, mapView.getModel().mapViewPosition,
                    AndroidGraphicFactory.INSTANCE) {
                @Override
                public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    super.onTap(tapLatLong, layerXY, tapXY);

                    return true;
                }

                @Override
                public boolean onLongPress(LatLong tapLatLong, Point layerXY, Point tapXY) {
                    return true;
                }
            };

            rendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
            mapView.getLayerManager().getLayers().add(rendererLayer);

        } catch (Exception ex) {
            ex.printStackTrace();
            frameLayout.removeView(mapView);
            mapView.destroyAll();
            mapView = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.botmap);

        // The listener stores the map and positions it from the station's "lat" and "lon". A
        // missing station code or coordinate throws JSONException, and the camera is then left
        // where it was.
        new MapReadyLoader(mapFragment, new MapReadyLoader.MapReadyListener() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

                SecondMapActivity.this.googleMap = googleMap;

                String stationCode = getIntent().getStringExtra("active_station");

                try {
                    JSONObject stationData = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationCode);
                    double lat = stationData.getDouble("lat");
                    double lon = stationData.getDouble("lon");
                    if(googleMap != null) {
                        googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 17.0f));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // This branch runs only offline. If the file check leaves mapView null, nothing more
        // happens and the Google map stays visible.
        if (!app.isNetworkAvailable(this)) {
            if(mapView == null)
                setUpOfflineMap();

            if(mapView != null) {
                String stationCode = getIntent().getStringExtra("active_station");
                try {
                    JSONObject stationData = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(stationCode);
                    double lat = stationData.getDouble("lat");
                    double lon = stationData.getDouble("lon");
                    mapView.setCenter(new LatLong(lat, lon));
                    mapView.setZoomLevel((byte) 17);
                    mapView.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            if(mapView != null)
                mapView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.destroyAll();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The empty "fav" extra goes back with RESULT_OK to whichever activity started
                // this one for a result.
                Intent intent = new Intent();
                intent.putExtra("fav", "");
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
