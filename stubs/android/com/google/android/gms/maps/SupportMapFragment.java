// Stand-in for com.google.android.gms.maps.SupportMapFragment (play-services-maps): Google Play services do not run
// here, so the real fragment never answers getMapAsync. This one shows an empty view and hands out a stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back on the main thread once the map is on screen (as the real fragment does once the map is ready). */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) map = new GoogleMap(this);
        map.afterRender(() -> callback.onMapReady(map));
    }
}
