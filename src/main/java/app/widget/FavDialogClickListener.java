/*
 * Routes dialog button clicks to one of two static handlers on the widget settings fragment,
 * chosen by the fixed mode. The dialog and the clicked button index are passed through unchanged.
 */
package app.widget;

import android.content.DialogInterface;

import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3;

/**
 * Dialog click listener of the widget settings fragment; the mode selects the handler.
 */
public final class FavDialogClickListener implements DialogInterface.OnClickListener {
	public final int mode;

	public final WidgetFavActivity4x3.WidgetSettingsFragment owner;

	public FavDialogClickListener(WidgetFavActivity4x3.WidgetSettingsFragment owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface p0, int p1) {
		// Only mode 0 reaches the positive handler; every other mode value reaches the negative
		// one.
		switch (mode) {
			case 0: WidgetFavActivity4x3.WidgetSettingsFragment.onPermissionDialogPositive(owner, p0, p1);
					break;
			default: WidgetFavActivity4x3.WidgetSettingsFragment.onPermissionDialogNegative(owner, p0, p1);
		}
	}
}
