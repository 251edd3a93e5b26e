/*
 * Gives WeatherWidgetProvider the tag and action names for the second clock widget, and each
 * overridden getter returns its constant. It declares six actions with no START_APP_D0 to D4
 * variants. Every name carries the full package prefix and uses WidgetProviderC2 rather than the
 * class name.
 */
package com.zalrelio.weatherxs.widget;

import app.widget.WeatherWidgetProvider;

public final class WidgetProviderClock2 extends WeatherWidgetProvider {
    public static final String ACTION_RELOAD = "com.zalrelio.weatherxs.widget.WidgetProviderC2.RELOAD";
    /**
     * WidgetFavClock2.sendSetupWidgetIntent broadcasts this exact string, so the two must change
     * together.
     */
    public static final String ACTION_SETUP_WIDGET = "com.zalrelio.weatherxs.widget.WidgetProviderC2.SETUP";
    public static final String ACTION_START_APP = "com.zalrelio.weatherxs.widget.WidgetProviderC2.START_APP";
    public static final String ACTION_SET_ALARM = "com.zalrelio.weatherxs.widget.WidgetProviderC2.SET_ALARM";
    public static final String ACTION_SHOW_REFRESH_INFO = "com.zalrelio.weatherxs.widget.WidgetProviderC2.SHOW_REFRESH_INFO";
    public static final String ACTION_HIDE_REFRESH_INFO = "com.zalrelio.weatherxs.widget.WidgetProviderC2.HIDE_REFRESH_INFO";
    /**
     * Companion has no members beyond a private constructor.
     */
    public static final Companion Companion = new Companion();

    @Override
    public String getTAG() {
        // The tag follows the class name, while the action strings use the shorter
        // WidgetProviderC2.
        return "WidgetProviderClock2";
    }

    @Override
    public String get_ACTION_RELOAD() {
        return ACTION_RELOAD;
    }

    @Override
    public String get_ACTION_SETUP_WIDGET() {
        return ACTION_SETUP_WIDGET;
    }

    @Override
    public String get_ACTION_START_APP() {
        return ACTION_START_APP;
    }

    @Override
    public String get_ACTION_SET_ALARM() {
        return ACTION_SET_ALARM;
    }

    @Override
    public String get_ACTION_SHOW_REFRESH_INFO() {
        return ACTION_SHOW_REFRESH_INFO;
    }

    @Override
    public String get_ACTION_HIDE_REFRESH_INFO() {
        return ACTION_HIDE_REFRESH_INFO;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
