/*
 * Reacts to a permission dialog being cancelled on either the preferences screen or the widget
 * settings screen. The constructor's parameter type fixes the kind, and onCancel casts the stored
 * target back to that type.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3.WidgetSettingsFragment;

public final class FavDialogCancelListener implements DialogInterface.OnCancelListener {
    // Selects which target's cancel handler runs; set by the constructor used.
    public final int kind;
    public final Object target;

    public FavDialogCancelListener(WeatherPreferencesFragment target) {
        this.kind = 0;
        this.target = target;
    }

    public FavDialogCancelListener(WidgetSettingsFragment target) {
        this.kind = 1;
        this.target = target;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0: WeatherPreferencesFragment.onPermissionDialogDismissed((WeatherPreferencesFragment) target, dialog); break;
            // Kind 1 comes only from the widget settings constructor, so this cast matches.
            default: WidgetSettingsFragment.onPermissionDialogDismissed((WidgetSettingsFragment) target, dialog); break;
        }
    }
}
