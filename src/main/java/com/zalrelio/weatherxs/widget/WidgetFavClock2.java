/*
 * Configuration screen for the second clock widget, built on WidgetFavActivity4x3. Its overrides
 * store mode 5 for the widget id and broadcast the setup action to WidgetProviderClock2.
 */
package com.zalrelio.weatherxs.widget;

import android.content.Intent;
import android.content.SharedPreferences;

public final class WidgetFavClock2 extends WidgetFavActivity4x3 {


    @Override
    public void _$_clearFindViewByIdCache() {
    }

    private final String TAG = WidgetFavClock2.class.getSimpleName();

    @Override
    public String getTAG() {
        return this.TAG;
    }

    @Override
    public void savePrefs(SharedPreferences settings, int mAppWidgetId) {
        SharedPreferences.Editor editor = settings.edit();
        // One key per widget: id 17 writes widget_mode_17 = 5, the same value getWidgetSize
        // returns.
        editor.putInt("widget_mode_" + mAppWidgetId, 5).apply();
    }

    @Override
    public void sendSetupWidgetIntent(int mAppWidgetId) {
        Intent uri = new Intent(this, WidgetProviderClock2.class);
        // Unlike the 4x1 and 4x2 actions, this one carries the full package prefix. It matches
        // WidgetProviderClock2.ACTION_SETUP_WIDGET and must change with it.
        uri.setAction("com.zalrelio.weatherxs.widget.WidgetProviderC2.SETUP");
        uri.putExtra("appWidgetId", mAppWidgetId);
        this.sendBroadcast(uri);
    }

    @Override
    public int getWidgetSize() {
        return 5;
    }
}
