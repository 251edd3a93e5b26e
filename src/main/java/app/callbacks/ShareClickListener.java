/*
 * Dispatches clicks on the share screen to five static ShareAppFragment handlers, each receiving
 * the stored fragment and the clicked view; kinds 0 to 3 pick one handler each, and 4 or any other
 * value picks the generic share.
 */
package app.callbacks;

import android.view.View;

import com.zalrelio.weatherxs.ShareAppFragment;

public final class ShareClickListener implements View.OnClickListener {
    // Selects which ShareAppFragment click handler runs.
    public final int kind;
    public final ShareAppFragment fragment;

    public ShareClickListener(ShareAppFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: ShareAppFragment.onReviewClick(fragment, v); break;
            case 1: ShareAppFragment.onFacebookClick(fragment, v); break;
            case 2: ShareAppFragment.onTwitterClick(fragment, v); break;
            case 3: ShareAppFragment.onShareByEmailClick(fragment, v); break;
            default: ShareAppFragment.onGenericShareClick(fragment, v); break;
        }
    }
}
