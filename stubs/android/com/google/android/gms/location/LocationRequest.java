// Stands in for Google Play services' com.google.android.gms.location.LocationRequest (the members the app sets).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval;
    private long maxWaitTime;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public long getInterval() { return interval; }
    /**
     * These setters check nothing here; the real setInterval and setSmallestDisplacement reject
     * negative values with IllegalArgumentException.
     */
    public LocationRequest setInterval(long interval) { this.interval = interval; return this; }
    public long getMaxWaitTime() { return maxWaitTime; }
    public LocationRequest setMaxWaitTime(long maxWaitTime) { this.maxWaitTime = maxWaitTime; return this; }
    public int getPriority() { return priority; }
    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }
    public float getSmallestDisplacement() { return smallestDisplacement; }
    public LocationRequest setSmallestDisplacement(float smallestDisplacement) { this.smallestDisplacement = smallestDisplacement; return this; }
}
