/*
 * Carries a deferred call together with its single argument so it can run later as a Runnable.
 * Four constructors, told apart by their parameter types, each fix a kind. Run casts owner and arg
 * back to those types and calls the matching static method: showing search results or starting a
 * fade-in on the favourites fragment, requesting a location, or drawing hour text on the toolbar
 * background.
 */
package app.callbacks;

import android.content.Context;
import android.view.animation.AlphaAnimation;

import com.zalrelio.weatherxs.CitiesFavsFragment;
import com.zalrelio.weatherxs.ui.ToolbarArcBackground;

import java.util.ArrayList;

import app.weather.GeoLocator;

public final class DeferredRunnable implements Runnable {
    // Selects which deferred task runs; set by the constructor used.
    public final int kind;
    /**
     * Owner and arg are stored as Object; the kind is what keeps their later casts matching the
     * types the constructor took.
     */
    public final Object owner;
    public final Object arg;

    public DeferredRunnable(CitiesFavsFragment owner, AlphaAnimation arg) {
        this.kind = 1;
        this.owner = owner;
        this.arg = arg;
    }

    public DeferredRunnable(CitiesFavsFragment owner, ArrayList arg) {
        this.kind = 0;
        this.owner = owner;
        this.arg = arg;
    }

    public DeferredRunnable(Context owner, GeoLocator arg) {
        this.kind = 2;
        this.owner = owner;
        this.arg = arg;
    }

    public DeferredRunnable(ToolbarArcBackground owner, String arg) {
        this.kind = 3;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: CitiesFavsFragment.showSearchResults((CitiesFavsFragment) owner, (ArrayList) arg); break;
            case 1: CitiesFavsFragment.startFadeIn((CitiesFavsFragment) owner, (AlphaAnimation) arg); break;
            case 2: GeoLocator.requestLocation((Context) owner, (GeoLocator) arg); break;
            default: ToolbarArcBackground.runDrawTextHour((ToolbarArcBackground) owner, (String) arg); break;
        }
    }
}
