/*
 * Wraps one of six CitiesFavsFragment refresh steps in a Runnable so a caller can defer it. The
 * kind chosen at construction selects the step, and each step receives only the stored fragment.
 */
package app.callbacks;

import com.zalrelio.weatherxs.CitiesFavsFragment;

public final class CitiesFavsRunnable implements Runnable {
    // Selects which CitiesFavsFragment task runs.
    public final int kind;
    public final CitiesFavsFragment fragment;

    public CitiesFavsRunnable(CitiesFavsFragment fragment, int kind) {
        this.kind = kind;
        // Each branch stores the same fragment, so the kind affects only which step run takes
        // later.
        switch (kind) {
            case 0: this.fragment = fragment; break;
            case 1: this.fragment = fragment; break;
            case 2: this.fragment = fragment; break;
            case 3: this.fragment = fragment; break;
            case 4: this.fragment = fragment; break;
            default: this.fragment = fragment; break;
        }
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: CitiesFavsFragment.refreshAfterAddCurrent(fragment); break;
            case 1: CitiesFavsFragment.refreshAfterSortChange(fragment); break;
            case 2: CitiesFavsFragment.refreshAfterDelete(fragment); break;
            case 3: CitiesFavsFragment.refreshAfterHistoryClear(fragment); break;
            case 4: CitiesFavsFragment.FavWeatherFetchTask.refreshWeatherAdapter(fragment); break;
            // Kind 5 and any value outside 0 to 4 end here, refreshing after a collapse.
            default: CitiesFavsFragment.CollapseListener.refreshAfterCollapse(fragment); break;
        }
    }
}
