// Stand-in for com.google.android.gms.maps.model.TileOverlay (play-services-maps): keeps the tiles its provider gave
// for the stand-in GoogleMap's camera (nothing is drawn).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private final GoogleMap map;
    private final TileProvider provider;
    private final Map<String, Tile> tiles = new ConcurrentHashMap<>();
    private volatile boolean visible;
    private float zIndex;
    private boolean fadeIn;
    private float transparency;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        provider = options.tileProvider;
        zIndex = options.zIndex;
        visible = options.visible;
        fadeIn = options.fadeIn;
    }

    public void remove() { map.onOverlayChanged(this, true); }

    public void clearTileCache() {
        tiles.clear();
        map.onOverlayChanged(this, false);
    }

    public void setZIndex(float zIndex) { this.zIndex = zIndex; }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (visible) map.onOverlayChanged(this, false);
    }

    public boolean isVisible() { return visible; }

    public void setFadeIn(boolean fadeIn) { this.fadeIn = fadeIn; }

    public void setTransparency(float transparency) { this.transparency = transparency; }

    /** Not in the real API: the provider of this overlay (the stand-in map asks it for tiles). */
    public TileProvider getTileProvider() { return provider; }

    /** Not in the real API: the tiles the provider gave, by "x_y_zoom" (what the real map would draw). */
    public Map<String, Tile> tiles() { return tiles; }
}
