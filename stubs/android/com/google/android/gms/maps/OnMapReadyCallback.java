// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (play-services-maps): Google Play services do not run here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
