/*
 * Handles a dialog being cancelled for MainActivity: kind 0 goes to the permission dialog handler
 * and any other kind to the load error handler, each receiving the stored activity and the dialog.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalrelio.weatherxs.MainActivity;

public final class MainDialogCancelListener implements DialogInterface.OnCancelListener {
    // Selects which MainActivity cancel handler runs.
    public final int kind;
    public final MainActivity activity;

    public MainDialogCancelListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0: MainActivity.onPermissionDialogDismiss(activity, dialog); break;
            default: MainActivity.onLoadErrorDialogCancel(activity, dialog); break;
        }
    }
}
