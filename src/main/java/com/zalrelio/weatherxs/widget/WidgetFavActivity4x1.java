/*
 * Configuration screen for the 4x1 widget, built on WidgetFavActivity4x3. Its overrides store mode
 * 1 for the widget id and broadcast the setup action to WidgetProvider4x1.
 */
package com.zalrelio.weatherxs.widget;

import android.content.Intent;
import android.content.SharedPreferences;

public final class WidgetFavActivity4x1 extends WidgetFavActivity4x3 {

    @Override
    public void _$_clearFindViewByIdCache() {
    }

    private final String TAG = WidgetFavActivity4x1.class.getSimpleName();

    @Override
    public String getTAG() {
        return this.TAG;
    }

    @Override
    public void savePrefs(SharedPreferences settings, int mAppWidgetId) {
        SharedPreferences.Editor editor = settings.edit();
        // One key per widget: id 17 writes widget_mode_17 = 1, the same value getWidgetSize
        // returns.
        editor.putInt("widget_mode_" + mAppWidgetId, 1).apply();
    }

    @Override
    public void sendSetupWidgetIntent(int mAppWidgetId) {
        Intent uri = new Intent(this, WidgetProvider4x1.class);
        // Matches WidgetProvider4x1.ACTION_SETUP_WIDGET, so the two strings must change together.
        uri.setAction("WidgetProvider4x1.SETUP");
        uri.putExtra("appWidgetId", mAppWidgetId);
        this.sendBroadcast(uri);
    }

    @Override
    public int getWidgetSize() {
        return 1;
    }
}
