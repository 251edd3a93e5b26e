// Stands in for Google Play services' FusedLocationProviderClient: answers from Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Delivers the device's last known location (if LocationManager has one) to the PendingIntent at once. */
    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        // Ignores the request and sends only once; the real client keeps sending at its interval
        // until removed.
        Location last = lastKnown();
        if (last == null) return;
        ArrayList<Location> list = new ArrayList<>();
        list.add(last);
        Intent fillIn = new Intent();
        fillIn.putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, list);
        try {
            callbackIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /**
     * Empty here; the real client stops the updates sent to this PendingIntent.
     */
    public void removeLocationUpdates(PendingIntent callbackIntent) {
    }

    private Location lastKnown() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException ignored) {
            }
        }
        return best;
    }
}
