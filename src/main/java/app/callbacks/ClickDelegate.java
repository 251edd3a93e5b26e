/*
 * Lets one View.OnClickListener type serve four screens. Each constructor stores its target as an
 * Object and fixes a kind, and onClick casts the target back to that type before calling its
 * handler.
 */
package app.callbacks;

import android.view.View;

import com.zalrelio.weatherxs.AboutActivity;
import com.zalrelio.weatherxs.AlertsDetailActivity;
import com.zalrelio.weatherxs.FeedbackActivity;
import com.zalrelio.weatherxs.HomeFragment;

public final class ClickDelegate implements View.OnClickListener {
    // Selects which target's click handler runs; set by the constructor used.
    public final int kind;
    /**
     * The field is typed only as Object, so the kind set beside it is what keeps the later cast in
     * onClick matching.
     */
    public final Object target;

    public ClickDelegate(HomeFragment target) {
        this.kind = 3;
        this.target = target;
    }

    public ClickDelegate(AboutActivity target) {
        this.kind = 0;
        this.target = target;
    }

    public ClickDelegate(AlertsDetailActivity target) {
        this.kind = 1;
        this.target = target;
    }

    public ClickDelegate(FeedbackActivity target) {
        this.kind = 2;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // There is no default branch, but the constructors only ever set kinds 0 to 3, so every
        // instance reaches a case.
        switch (kind) {
            case 3: ((HomeFragment) target).onAlertsCardClick(v); break;
            case 0: AboutActivity.handleNavigationClick((AboutActivity) target, v); break;
            case 1: AlertsDetailActivity.handleNavigationClick((AlertsDetailActivity) target, v); break;
            case 2: FeedbackActivity.handleNavigationClick((FeedbackActivity) target, v); break;
        }
    }
}
