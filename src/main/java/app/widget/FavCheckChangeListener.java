/*
 * Routes checkbox changes on the widget settings fragment to one of four static handlers on that
 * fragment, chosen by the fixed mode, so one listener class serves several checkboxes. Each
 * handler gets the owner fragment, the button and the new checked state.
 */
package app.widget;

import android.widget.CompoundButton;

import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3;

/**
 * Checkbox listener of the widget settings fragment; the mode selects the handler.
 */
public final class FavCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	public final int mode;

	public final WidgetFavActivity4x3.WidgetSettingsFragment owner;

	public FavCheckChangeListener(WidgetFavActivity4x3.WidgetSettingsFragment owner, int mode) {
		this.mode = mode;
		this.owner = owner;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Modes 0, 1 and 2 pick their own handlers; any other value, including negatives, falls to
		// the round-corner handler.
		switch (mode) {
			case 0: WidgetFavActivity4x3.WidgetSettingsFragment.onGradientToggled(owner, buttonView, isChecked);
					break;
			case 1: WidgetFavActivity4x3.WidgetSettingsFragment.onDarkTopBarToggled(owner, buttonView, isChecked);
					break;
			case 2: WidgetFavActivity4x3.WidgetSettingsFragment.onSepBarToggled(owner, buttonView, isChecked);
					break;
			default: WidgetFavActivity4x3.WidgetSettingsFragment.onRoundCornerToggled(owner, buttonView, isChecked);
		}
	}
}
