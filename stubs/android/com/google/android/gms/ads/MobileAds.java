// Stand-in for play-services-ads' com.google.android.gms.ads.MobileAds: initialisation completes at once
// (there is no ad SDK to start).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus() { });
    }

    public static void setAppMuted(boolean muted) {
    }
}
