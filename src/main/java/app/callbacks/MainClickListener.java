/*
 * Routes a click to MainActivity's clock toggle or its retry-load handler, passing the stored
 * activity and the clicked view; kind 0 selects the toggle and any other value selects the retry.
 */
package app.callbacks;

import android.view.View;

import com.zalrelio.weatherxs.MainActivity;

public final class MainClickListener implements View.OnClickListener {
    // Selects which MainActivity click handler runs.
    public final int kind;
    public final MainActivity activity;

    public MainClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: MainActivity.onClockToggleClick(activity, v); break;
            default: MainActivity.onRetryLoadClick(activity, v); break;
        }
    }
}
