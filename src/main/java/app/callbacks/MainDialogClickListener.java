/*
 * Forwards button presses from MainActivity's location, permission and load-error dialogs to six
 * static handlers, passing the stored activity, the dialog and the index of the pressed button.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalrelio.weatherxs.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which MainActivity dialog handler runs.
    public final int kind;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kinds 0 to 4 map one to one onto the cases below. Kind 5 and any other value reach the
        // load-error handler, so a new kind needs its own case placed before default.
        switch (kind) {
            case 0: MainActivity.openLocationSettings(activity, dialog, which); break;
            case 1: MainActivity.onNeverShowLocErrorClick(activity, dialog, which); break;
            case 2: MainActivity.onPermissionDialogRequest(activity, dialog, which); break;
            case 3: MainActivity.onPermissionDialogOk(activity, dialog, which); break;
            case 4: MainActivity.onPermissionNeverAskClick(activity, dialog, which); break;
            default: MainActivity.onLoadErrorDialogClick(activity, dialog, which); break;
        }
    }
}
