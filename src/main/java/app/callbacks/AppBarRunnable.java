/*
 * Wraps an app bar expand or collapse in a Runnable, which calls a static MainActivity method with
 * the stored bar and activity.
 */
package app.callbacks;

import com.zalrelio.weatherxs.MainActivity;
import com.google.android.material.appbar.AppBarLayout;

public final class AppBarRunnable implements Runnable {
    // Selects expand or collapse; set by the constructor used.
    public final int kind;
    public final AppBarLayout appBar;
    public final MainActivity activity;

    /**
     * Only the parameter order tells the two constructors apart: passing the bar first gives kind
     * 0, the expand path.
     */
    public AppBarRunnable(AppBarLayout appBar, MainActivity activity) {
        this.kind = 0;
        this.appBar = appBar;
        this.activity = activity;
    }

    /**
     * Passing the activity first gives kind 1, which run sends to the collapse path.
     */
    public AppBarRunnable(MainActivity activity, AppBarLayout appBar) {
        this.kind = 1;
        this.activity = activity;
        this.appBar = appBar;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: MainActivity.expandAppBar(appBar, activity); break;
            default: MainActivity.collapseAppBar(activity, appBar); break;
        }
    }
}
