/*
 * Forwards a dialog button press, with the dialog and the index of the pressed button, to one of
 * two static WeatherPreferencesFragment handlers chosen by kind.
 */
package app.callbacks;

import android.content.DialogInterface;

public final class DialogClickDelegate implements DialogInterface.OnClickListener {
    // Selects which preferences dialog handler runs.
    public final int kind;
    public final WeatherPreferencesFragment owner;

    public DialogClickDelegate(WeatherPreferencesFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: WeatherPreferencesFragment.requestLocationPermissions(owner, dialog, which); break;
            // Any kind other than 0 goes to selectFirstFavOnTabSettings.
            default: WeatherPreferencesFragment.selectFirstFavOnTabSettings(owner, dialog, which); break;
        }
    }
}
