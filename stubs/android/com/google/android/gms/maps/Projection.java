// Stand-in for com.google.android.gms.maps.Projection (play-services-maps): the region the stand-in camera shows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    /** The viewport (the map fragment's size in dp) around the camera target, in web-mercator pixels at the camera zoom. */
    public VisibleRegion getVisibleRegion() {
        double[] r = map.viewportPixels(map.getCameraPosition().zoom);  // left, top, right, bottom
        double world = GoogleMap.worldSize(map.getCameraPosition().zoom);
        LatLng farLeft = GoogleMap.toLatLng(r[0], r[1], world), farRight = GoogleMap.toLatLng(r[2], r[1], world);
        LatLng nearLeft = GoogleMap.toLatLng(r[0], r[3], world), nearRight = GoogleMap.toLatLng(r[2], r[3], world);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }
}
