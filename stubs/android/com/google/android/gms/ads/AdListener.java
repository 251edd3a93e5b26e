// Stand-in for play-services-ads' com.google.android.gms.ads.AdListener: no ad network is reachable here,
// so the stand-in ads only ever report a failed load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
