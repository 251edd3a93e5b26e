/*
 * Forwards a dialog button press either to the favourites fragment or to the 4x3 widget activity.
 * The constructor that ran sets the kind, and onClick casts the stored target back and passes on
 * the dialog and the button index.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.zalrelio.weatherxs.CitiesFavsFragment;
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3;

public final class FavDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which target's dialog handler runs; set by the constructor used.
    public final int kind;
    public final Object target;

    public FavDialogClickListener(CitiesFavsFragment target) {
        this.kind = 0;
        this.target = target;
    }

    public FavDialogClickListener(WidgetFavActivity4x3 target) {
        this.kind = 1;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: CitiesFavsFragment.onFavsDialogClick((CitiesFavsFragment) target, dialog, which); break;
            // Reached only with kind 1, which only the widget activity constructor sets.
            default: WidgetFavActivity4x3.onCreateDialogClick((WidgetFavActivity4x3) target, dialog, which); break;
        }
    }
}
