/*
 * Gives WeatherWidgetProvider the tag and broadcast action names for the 4x3 widget, and each
 * overridden getter returns the matching constant declared here. Every action starts with
 * "WidgetProvider4x3.", which keeps these strings apart from those of the 4x1, 4x2 and clock
 * providers.
 */
package com.zalrelio.weatherxs.widget;

import app.widget.WeatherWidgetProvider;

public final class WidgetProvider4x3 extends WeatherWidgetProvider {
    public static final String ACTION_RELOAD = "WidgetProvider4x3.RELOAD";
    /**
     * Only the prefix differs from the 4x1 and 4x2 setup actions, so the three sizes' setup
     * strings never collide.
     */
    public static final String ACTION_SETUP_WIDGET = "WidgetProvider4x3.SETUP";
    public static final String ACTION_START_APP = "WidgetProvider4x3.START_APP";
    /**
     * There are five distinct start-app actions, D0 through D4, each with its own getter; the
     * clock providers declare none of these.
     */
    public static final String ACTION_START_APP_D0 = "WidgetProvider4x3.START_APP_D0";
    public static final String ACTION_START_APP_D1 = "WidgetProvider4x3.START_APP_D1";
    public static final String ACTION_START_APP_D2 = "WidgetProvider4x3.START_APP_D2";
    public static final String ACTION_START_APP_D3 = "WidgetProvider4x3.START_APP_D3";
    public static final String ACTION_START_APP_D4 = "WidgetProvider4x3.START_APP_D4";
    public static final String ACTION_SET_ALARM = "WidgetProvider4x3.SET_ALARM";
    public static final String ACTION_SHOW_REFRESH_INFO = "WidgetProvider4x3.SHOW_REFRESH_INFO";
    public static final String ACTION_HIDE_REFRESH_INFO = "WidgetProvider4x3.HIDE_REFRESH_INFO";
    /**
     * Companion has no members beyond a private constructor.
     */
    public static final Companion Companion = new Companion();

    @Override
    public String getTAG() {
        // The tag is a literal that matches the class's simple name, so renaming the class leaves
        // it unchanged.
        return "WidgetProvider4x3";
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
    public String get_ACTION_START_APP_D0() {
        return ACTION_START_APP_D0;
    }

    @Override
    public String get_ACTION_START_APP_D1() {
        return ACTION_START_APP_D1;
    }

    @Override
    public String get_ACTION_START_APP_D2() {
        return ACTION_START_APP_D2;
    }

    @Override
    public String get_ACTION_START_APP_D3() {
        return ACTION_START_APP_D3;
    }

    @Override
    public String get_ACTION_START_APP_D4() {
        return ACTION_START_APP_D4;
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
