/*
 * Packages one of twenty MainActivity tasks as a Runnable so it can be posted or delayed. The
 * constructor records the kind, and run maps it to a static MainActivity method that receives the
 * stored activity. The tasks cover snackbars, the loading animation, toolbar titles and arc, the
 * ad view, interstitial checks and dialogs.
 */
package app.callbacks;

import com.zalrelio.weatherxs.MainActivity;

public final class MainRunnable implements Runnable {
    // Selects which MainActivity task runs.
    public final int kind;
    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        // All branches store the same activity; only run reads the kind.
        switch (kind) {
            case 0: this.activity = activity; break;
            case 1: this.activity = activity; break;
            case 2: this.activity = activity; break;
            case 3: this.activity = activity; break;
            case 4: this.activity = activity; break;
            case 5: this.activity = activity; break;
            case 6: this.activity = activity; break;
            case 7: this.activity = activity; break;
            case 8: this.activity = activity; break;
            case 9: this.activity = activity; break;
            case 10: this.activity = activity; break;
            case 11: this.activity = activity; break;
            case 12: this.activity = activity; break;
            case 13: this.activity = activity; break;
            case 14: this.activity = activity; break;
            case 15: this.activity = activity; break;
            case 16: this.activity = activity; break;
            case 17: this.activity = activity; break;
            case 18: this.activity = activity; break;
            case 19: this.activity = activity; break;
            default: this.activity = activity; break;
        }
    }

    @Override
    public final void run() {
        // Callers select a task by its number, so renumbering a case changes what every existing
        // caller triggers.
        switch (kind) {
            case 0: MainActivity.showLoadErrorSnackbar(activity); break;
            case 1: MainActivity.showFavAddedSnackbar(activity); break;
            case 2: MainActivity.sendInitRefreshBroadcast(activity); break;
            case 3: MainActivity.showLocationNotDetectedDialog(activity); break;
            // Kinds 4 to 6 drive the loading animation: show it, run the delayed-shown step, and
            // hide it.
            case 4: MainActivity.showLoadingAnim(activity); break;
            case 5: MainActivity.onDelayedLoadingShown(activity); break;
            case 6: MainActivity.hideLoadingAnim(activity); break;
            // Kinds 7 to 10 set the toolbar title for the home, forecast, radar and favourites
            // screens in turn.
            case 7: MainActivity.setHomeTitleTimeMode(activity); break;
            case 8: MainActivity.setForecastTitle(activity); break;
            case 9: MainActivity.setRadarTitle(activity); break;
            case 10: MainActivity.setFavoritesTitle(activity); break;
            case 11: MainActivity.onResumeAlertsRefresh(activity); break;
            case 12: MainActivity.resetToolbarArc(activity); break;
            case 13: MainActivity.collapseToolbarIfNeeded(activity); break;
            case 14: MainActivity.onHomeScreenReady(activity); break;
            case 15: MainActivity.destroyAdView(activity); break;
            case 16: MainActivity.onProPurchasedDialog(activity); break;
            case 17: MainActivity.showNetworkUnavailableSnackbar(activity); break;
            // Kind 18 runs the interstitial check. Kind 19, and any negative or larger value, runs
            // it through the second entry point.
            case 18: MainActivity.InterstitialAdListener.invokeCheckShowInterstitial(activity); break;
            default: MainActivity.InterstitialAdListener.invokeCheckShowInterstitialAgain(activity); break;
        }
    }
}
