/*
 * Dispatches map-screen button clicks by kind: 0 toggles the radar overlay, 1 the satellite
 * overlay, and any other value cycles the zoom level, each handler receiving the fragment and the
 * view.
 */
package app.callbacks;

import android.view.View;

import com.zalrelio.weatherxs.MapFragment;

public final class MapClickListener implements View.OnClickListener {
    // Selects which MapFragment click handler runs.
    public final int kind;
    public final MapFragment fragment;

    public MapClickListener(MapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: MapFragment.toggleRadarOverlay(fragment, v); break;
            case 1: MapFragment.toggleSatOverlay(fragment, v); break;
            default: MapFragment.cycleZoomLevel(fragment, v); break;
        }
    }
}
