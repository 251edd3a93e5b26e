package app.weather;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Screen and drawing helpers shared by the views and adapters. */
public final class DisplayUtils {

    private DisplayUtils() { }

    /** Density-independent pixels to pixels of this device's screen. */
    public static int DIPtoPX(int dip) {
        return Math.round(dip * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Maps value from the range [inMin, inMax] linearly onto [outMin, outMax] (not clamped). */
    public static float remap(float value, float inMin, float inMax, float outMin, float outMax) {
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /**
     * value moved down by the part of range that scale leaves out: range * (base - scale) + value.
     * With base 1 a layer or star drawn at value for the open toolbar (scale 1) slides down by the
     * whole range as the toolbar collapses (scale 0).
     */
    public static float scaleOffset(float base, float scale, float range, float value) {
        return range * (base - scale) + value;
    }

    /** A colour from alpha, red, green and blue fractions in 0..1. */
    public static int buildARGBCol(float a, float r, float g, float b) {
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
