package app.forecast.ui;

/**
 * Stand-in for src/main/java/app/forecast/ui/HourlyForecastAdapter.java until that file joins the
 * build: only the hour selection it shares with ToolbarArcBackground (the hour picked in the strip
 * and how far into it, 0..1). Delete this file when the real class is listed in build/sources.txt
 * (its curSelected and nextItemFactor must then be public static).
 */
public final class HourlyForecastAdapter {
    public static int curSelected;
    public static float nextItemFactor;
}
