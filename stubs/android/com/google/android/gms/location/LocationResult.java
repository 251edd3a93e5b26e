// Stands in for Google Play services' com.google.android.gms.location.LocationResult (read back from the broadcast).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.List;

public class LocationResult {
    static final String EXTRA_LOCATIONS = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult extractResult(Intent intent) {
        if (intent == null) return null;
        // Reads a Location list under this key, where Play services puts a parcelled
        // LocationResult.
        List<Location> list = intent.getParcelableArrayListExtra(EXTRA_LOCATIONS);
        if (list == null || list.isEmpty()) return null;
        return new LocationResult(list);
    }

    public Location getLastLocation() {
        return locations.get(locations.size() - 1);
    }
}
