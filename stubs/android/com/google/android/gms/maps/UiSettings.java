// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps): keeps the flags, shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean gesturesEnabled = true;

    UiSettings() {}

    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }

    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }

    /**
     * One flag here; the real call sets each gesture setting.
     */
    public void setAllGesturesEnabled(boolean enabled) { gesturesEnabled = enabled; }
}
