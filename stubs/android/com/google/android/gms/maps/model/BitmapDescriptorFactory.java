// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_AZURE = 210.0f;

    private BitmapDescriptorFactory() {}

    /**
     * Real one throws before initialization.
     */
    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue); }
}
