/*
 * Handles dialog button presses for several screens whose handlers need no instance. Each static
 * listener fixes one kind, and onClick passes the dialog and the button index straight to a static
 * method. Because the listeners hold no state beyond that kind, each shared instance can be
 * attached to any number of dialogs.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalrelio.weatherxs.AlertsDetailFragment;
import com.zalrelio.weatherxs.CitiesFavsFragment;
import com.zalrelio.weatherxs.MainActivity;
import com.zalrelio.weatherxs.MapFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    // Selects which dialog handler runs.
    public final int kind;

    public DialogClickListener(int kind) {
        this.kind = kind;
    }

    /**
     * There is one shared instance per handler. The number given to each must match its case in
     * onClick; changing one without the other routes clicks to another screen's handler.
     */
    public static final DialogClickListener alertsDetailListener = new DialogClickListener(0);
    public static final DialogClickListener citiesFavsListener = new DialogClickListener(1);
    public static final DialogClickListener citiesFavsSecondListener = new DialogClickListener(2);
    public static final DialogClickListener locationDialogCancelListener = new DialogClickListener(3);
    public static final DialogClickListener proThanksListener = new DialogClickListener(4);
    public static final DialogClickListener mapListener = new DialogClickListener(5);

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: AlertsDetailFragment.onDisclaimerClick(dialog, which); break;
            case 1: CitiesFavsFragment.onDeleteHelpConfirmed(dialog, which); break;
            case 2: CitiesFavsFragment.onClearHistoryCancelled(dialog, which); break;
            case 3: MainActivity.onLocationDialogCancel(dialog, which); break;
            case 4: MainActivity.onProThanksDialogClick(dialog, which); break;
            default: MapFragment.onInfoDialogOk(dialog, which); break;
        }
    }
}
