/*
 * Defers one HomeFragment step as a Runnable: scrolling or auto-scrolling the day selector,
 * starting or finishing the layout animation, or refreshing the day selector's adapter. The kind
 * chosen at construction picks the step, and every step acts on the stored fragment.
 */
package app.callbacks;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrelio.weatherxs.HomeFragment;

import app.forecast.ui.HourlyForecastAdapter;

public final class HomeRunnable implements Runnable {
    // Selects which HomeFragment task runs.
    public final int kind;
    public final HomeFragment fragment;

    public HomeRunnable(HomeFragment fragment, int kind) {
        this.kind = kind;
        // Every branch stores the same fragment; only run reads the kind.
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
        // Kinds 4 and 5 both refresh the day selector, as the touch and scroll listeners do.
        // Any value above 4 takes the scroll listener's path.
        switch (kind) {
            case 0: fragment.scrollDaySelectorToStart(); break;
            case 1: fragment.autoScrollDaySelector(); break;
            case 2: fragment.startLayoutAnimation(); break;
            case 3: fragment.showLayoutAfterAnimation(); break;
            default:
                // Looks the selector up in the fragment's root view each time, so it uses
                // whichever adapter is attached when the task runs.
                RecyclerView.Adapter adapter = ((RecyclerView) fragment.rootView.findViewById(ViewIds.daySelector)).getAdapter();
                // Skips the refresh while the hourly adapter's update flag is set, and also when
                // no adapter is attached.
                if (!HourlyForecastAdapter.disabledForUpdate && adapter != null) adapter.notifyDataSetChanged();
                break;
        }
    }
}
