/*
 * Bridges two callback styles. Values passed to b go to HomeFragment or NextDaysFragment status
 * handlers, while a finished Task passed to onComplete goes to MainActivity's remote-config
 * handler or ShareAppFragment's review-flow handler. Five constructors set the kind from their
 * parameter types and store owner and arg as Object, and each callback casts them back using that
 * kind.
 */
package app.callbacks;

import com.zalrelio.weatherxs.HomeFragment;
import com.zalrelio.weatherxs.MainActivity;
import com.zalrelio.weatherxs.NextDaysFragment;
import com.zalrelio.weatherxs.ShareAppFragment;
import com.zalrelio.weatherxs.common.AlertsViewModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.weather.data.WeatherViewModel;
import y0.o_2;

public final class TaskCompleteListener implements o_2, OnCompleteListener {
    // Selects which callback runs; set by the constructor used.
    public final int kind;
    public final Object owner;
    public final Object arg;

    public TaskCompleteListener(HomeFragment owner, AlertsViewModel arg) {
        this.kind = 1;
        this.owner = owner;
        this.arg = arg;
    }

    public TaskCompleteListener(HomeFragment owner, WeatherViewModel arg) {
        this.kind = 0;
        this.owner = owner;
        this.arg = arg;
    }

    public TaskCompleteListener(MainActivity owner, m6.e_2 arg) {
        this.kind = 2;
        this.owner = owner;
        this.arg = arg;
    }

    public TaskCompleteListener(NextDaysFragment owner, WeatherViewModel arg) {
        this.kind = 3;
        this.owner = owner;
        this.arg = arg;
    }

    public TaskCompleteListener(z4.a_2 owner, ShareAppFragment arg) {
        this.kind = 4;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void b(Object v) {
        // Kinds 2 and 4 would also fall to default here, and their owners fail the
        // NextDaysFragment cast, so b belongs only to instances built with kinds 0, 1 or 3.
        switch (kind) {
            case 0: HomeFragment.onLocationTimeChanged((HomeFragment) owner, (WeatherViewModel) arg, (Long) v); break;
            case 1: HomeFragment.onAlertsStatusChanged((HomeFragment) owner, (AlertsViewModel) arg, (AlertsViewModel.Status) v); break;
            default: NextDaysFragment.handleStatusChanged((NextDaysFragment) owner, (WeatherViewModel) arg, (WeatherViewModel.LoadStatus) v); break;
        }
    }

    /**
     * Kind 4 is ShareAppFragment's review request, whose owner is the review manager; the others
     * are MainActivity's.
     */
    @Override
    public void onComplete(Task task) {
        switch (kind) {
            case 4: ShareAppFragment.onReviewFlowRequested((ShareAppFragment) arg, (z4.a_2) owner, task); break;
            // Kinds 0, 1 and 3 would land here too and fail the MainActivity cast, so onComplete
            // belongs only to kinds 2 and 4.
            default: MainActivity.onRemoteConfigFetched((MainActivity) owner, (m6.e_2) arg, task); break;
        }
    }
}
