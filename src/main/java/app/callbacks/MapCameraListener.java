/*
 * Serves both as a value consumer and as the map's camera-idle listener for MapFragment. The kind
 * decides where values passed to b go, while onCameraIdle marks the fragment idle whatever the
 * kind.
 */
package app.callbacks;

import com.zalrelio.weatherxs.MapFragment;
import com.google.android.gms.maps.GoogleMap;

import app.weather.data.MapViewModel;
import y0.o_2;

public final class MapCameraListener implements o_2, GoogleMap.OnCameraIdleListener {
    // Selects which MapFragment callback receives the observed value.
    public final int kind;
    public final MapFragment fragment;

    public MapCameraListener(MapFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void b(Object v) {
        switch (kind) {
            // Kind 0 expects an Integer progress value; any other kind expects a tiles load
            // status.
            case 0: MapFragment.updateProgressCircle(fragment, (Integer) v); break;
            default: MapFragment.onTilesStatusChanged(fragment, (MapViewModel.LoadStatus) v); break;
        }
    }

    @Override
    public void onCameraIdle() {
        MapFragment.markCameraIdle(fragment);
    }
}
