// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps): Google Play services do not run here.
// It keeps the camera, the settings and the markers, and draws no map. Like the real map it asks each visible tile
// overlay's TileProvider, on a background thread, for the web-mercator tiles (x, y at the whole zoom) that the camera
// covers in a viewport of the map fragment's size; a null tile is asked again later, other tiles are kept until
// clearTileCache. A camera move ends at once: the idle listener is called on the main thread once the map is on screen.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final long RETRY_MS = 500;

    private final SupportMapFragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService tileThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "map-stand-in-tiles");
        t.setDaemon(true);
        return t;
    });
    private final UiSettings uiSettings = new UiSettings();
    private final List<TileOverlay> overlays = new CopyOnWriteArrayList<>();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private OnCameraIdleListener idleListener;
    private int mapType = 1;
    private float minZoom = 2f;
    private boolean buildingsEnabled = true, indoorEnabled = true, trafficEnabled;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void animateCamera(CameraUpdate update) {
        CameraPosition p = update.position;
        camera = new CameraPosition(p.target, Math.max(minZoom, Math.min(21f, p.zoom)), p.tilt, p.bearing);
        afterRender(() -> {
            if (idleListener != null) idleListener.onCameraIdle();
            for (TileOverlay o : overlays) requestTiles(o);
        });
    }

    /** Runs r on the main thread once the map's view is on screen (the real map's camera settles after it renders). */
    void afterRender(Runnable r) {
        View v = fragment.getView();
        if (v == null) {
            main.postDelayed(() -> afterRender(r), 100);
        } else if (v.isAttachedToWindow()) {
            main.post(r);
        } else {
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    view.removeOnAttachStateChangeListener(this);
                    main.post(r);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {}
            });
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }

    public Projection getProjection() { return new Projection(this); }

    public UiSettings getUiSettings() { return uiSettings; }

    public int getMapType() { return mapType; }

    public void setMapType(int type) { mapType = type; }

    public void setMinZoomPreference(float zoom) { minZoom = zoom; }

    public boolean isBuildingsEnabled() { return buildingsEnabled; }

    public void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }

    public boolean isIndoorEnabled() { return indoorEnabled; }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isTrafficEnabled() { return trafficEnabled; }

    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }

    public void addMarker(MarkerOptions options) { markers.add(options); }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        overlays.add(overlay);
        requestTiles(overlay);
        return overlay;
    }

    /** Not in the real API: the overlays on the map, in the order they were added (what a test can look at). */
    public List<TileOverlay> getTileOverlays() { return overlays; }

    /** Called by TileOverlay (remove, setVisible, clearTileCache). */
    public void onOverlayChanged(TileOverlay overlay, boolean removed) {
        if (removed) overlays.remove(overlay);
        else requestTiles(overlay);
    }

    /** On the next main-thread turn (the real map renders after the caller's changes), asks the overlay's missing tiles. */
    private void requestTiles(TileOverlay overlay) {
        main.post(() -> {
            if (!overlay.isVisible() || !overlays.contains(overlay)) return;
            int zoom = (int) Math.floor(camera.zoom);
            int n = 1 << zoom;
            double[] r = viewportPixels(zoom);
            int minX = clamp((int) Math.floor(r[0] / 256), n), maxX = clamp((int) Math.floor(r[2] / 256), n);
            int minY = clamp((int) Math.floor(r[1] / 256), n), maxY = clamp((int) Math.floor(r[3] / 256), n);
            tileThread.execute(() -> {
                boolean missing = false;
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        String key = x + "_" + y + "_" + zoom;
                        if (overlay.tiles().containsKey(key)) continue;
                        Tile tile = overlay.getTileProvider().getTile(x, y, zoom);
                        if (tile != null) overlay.tiles().put(key, tile);
                        else missing = true;
                    }
                }
                if (missing) tileThread.schedule(() -> requestTiles(overlay), RETRY_MS, TimeUnit.MILLISECONDS);
            });
        });
    }

    private static int clamp(int v, int n) { return Math.max(0, Math.min(n - 1, v)); }

    static double worldSize(float zoom) { return 256 * Math.pow(2, zoom); }

    /** left, top, right, bottom of the viewport in world pixels at this zoom (the fragment's size in dp, 320x480 before layout). */
    double[] viewportPixels(float zoom) {
        View v = fragment.getView();
        float density = (v != null ? v.getResources() : android.content.res.Resources.getSystem()).getDisplayMetrics().density;
        double w = v != null && v.getWidth() > 0 ? v.getWidth() / density : 320;
        double h = v != null && v.getHeight() > 0 ? v.getHeight() / density : 480;
        double world = worldSize(zoom);
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, camera.target.latitude)));
        double cx = (camera.target.longitude + 180) / 360 * world;
        double cy = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
        return new double[] {cx - w / 2, Math.max(0, cy - h / 2), cx + w / 2, Math.min(world - 1e-6, cy + h / 2)};
    }

    static LatLng toLatLng(double px, double py, double world) {
        double lon = px / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world))));
        return new LatLng(lat, lon);
    }
}
