// Stand-in for com.google.android.gms.maps.model.TileProvider (play-services-maps).
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    /** Called on a background thread; null: no tile yet (asked again later), NO_TILE: nothing to draw there. */
    Tile getTile(int x, int y, int zoom);
}
