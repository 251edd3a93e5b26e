/*
 * Defers a step for one of four view or fragment types as a Runnable. The constructor's parameter
 * type sets the kind, and run casts the target back and runs that type's step: scrolling a graph
 * to its start, computing a swipe distance, redrawing a widget layout, or handling a posted
 * spinner.
 */
package app.callbacks;

import com.zalrelio.weatherxs.HomeFragment;
import app.weather.data.MapViewModel;
import com.zalrelio.weatherxs.ui.ObservableHorizontalScrollView;
import com.zalrelio.weatherxs.ui.SwipeMapRelativeLayout;
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3.WidgetSettingsFragment;

import app.widget.WeatherWidgetFragment;

public final class ScrollRunnable implements Runnable {
    // Selects which target's task runs; set by the constructor used.
    public final int kind;
    public final Object target;

    public ScrollRunnable(ObservableHorizontalScrollView target) {
        this.kind = 0;
        this.target = target;
    }

    public ScrollRunnable(SwipeMapRelativeLayout target) {
        this.kind = 1;
        this.target = target;
    }

    public ScrollRunnable(WeatherWidgetFragment target) {
        this.kind = 2;
        this.target = target;
    }

    public ScrollRunnable(WidgetSettingsFragment target) {
        this.kind = 3;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: HomeFragment.Companion.scrollGraphToStart((ObservableHorizontalScrollView) target); break;
            // Passes the layout's width, read when the task runs, together with MapViewModel's
            // total animation frame count.
            case 1: ((SwipeMapRelativeLayout) target).clacSwipeDist(((SwipeMapRelativeLayout) target).getWidth(), MapViewModel.Companion.getAnimTotalFrames()); break;
            case 2: WeatherWidgetFragment.runRedrawLayout((WeatherWidgetFragment) target); break;
            default: WidgetSettingsFragment.onSpinnerPosted((WidgetSettingsFragment) target); break;
        }
    }
}
