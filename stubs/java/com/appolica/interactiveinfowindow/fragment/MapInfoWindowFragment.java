/*
 * Small replacement of the interactive-info-window library's MapInfoWindowFragment: hosts a SupportMapFragment
 * (child fragment) with the InfoWindowManager's window container over it.
 */
package com.appolica.interactiveinfowindow.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.appolica.interactiveinfowindow.InfoWindowManager;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

public class MapInfoWindowFragment extends Fragment {
    private static final int MAP_ID = View.generateViewId();

    private InfoWindowManager infoWindowManager;
    private SupportMapFragment mapFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        infoWindowManager = new InfoWindowManager(getChildFragmentManager());
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(MAP_ID);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction().add(MAP_ID, mapFragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout map = new FrameLayout(inflater.getContext());
        map.setId(MAP_ID);
        root.addView(map, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        infoWindowManager.onParentViewCreated(root);
        return root;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mapFragment.getMapAsync(map -> {
            infoWindowManager.onMapReady(map);
            callback.onMapReady(map);
        });
    }

    public InfoWindowManager infoWindowManager() {
        return infoWindowManager;
    }
}
