/*
 * Routes a view click to one of two static AboutFragment handlers, passing along the stored
 * fragment and the clicked view, with the kind fixed at construction picking the handler.
 */
package app.callbacks;

import android.view.View;

import com.zalrelio.weatherxs.AboutFragment;

public final class AboutClickListener implements View.OnClickListener {
    // Selects which AboutFragment click handler runs.
    public final int kind;
    public final AboutFragment fragment;

    public AboutClickListener(AboutFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: AboutFragment.openWebsite(fragment, v); break;
            // Any kind other than 0 takes this second handler.
            default: AboutFragment.openTwitter(fragment, v); break;
        }
    }
}
