/*
 * Dispatches clicks on the feedback screen to one of three static FeedbackFragment handlers,
 * passing the stored fragment and the clicked view, with the kind choosing the handler.
 */
package app.callbacks;

import android.view.View;

import com.zalrelio.weatherxs.FeedbackFragment;

public final class FeedbackClickListener implements View.OnClickListener {
    // Selects which FeedbackFragment click handler runs.
    public final int kind;
    public final FeedbackFragment fragment;

    public FeedbackClickListener(FeedbackFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: FeedbackFragment.onBuyProClicked(fragment, v); break;
            case 1: FeedbackFragment.onShareAppClicked(fragment, v); break;
            // Kind 2, and any value other than 0 or 1, reaches the report handler.
            default: FeedbackFragment.onReportClicked(fragment, v); break;
        }
    }
}
