package app.callbacks;

import com.zalrelio.weatherxs.HomeFragment;

/**
 * Posted HomeFragment task chosen by kind. Callers pass the number directly.
 */
public final class HomeRunnable implements Runnable {
    // Selects which HomeFragment task runs.
    public final int kind;
    public final HomeFragment fragment;

    public HomeRunnable(HomeFragment fragment, int kind) {
        this.kind = kind;
        // Every branch stores the same fragment, so the stored reference never depends on kind.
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
        // Kinds 4 and 5 both refresh the day selector, through different nested listener types.
        // Any value above 4 takes the scroll listener's path.
        switch (kind) {
            case 0: HomeFragment.scrollDaySelectorToStart(fragment); break;
            case 1: HomeFragment.runAutoScrollLoop(fragment); break;
            case 2: HomeFragment.startLayoutAnimation(fragment); break;
            case 3: HomeFragment.showLayoutAfterAnimation(fragment); break;
            case 4: HomeFragment.DaySelectorTouchListener.refreshDaySelector(fragment); break;
            default: HomeFragment.DaySelectorScrollListener.refreshDaySelector(fragment); break;
        }
    }
}
