// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps): a marker image that is never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
