// Stand-in for the Google Mobile Ads Consent SDK's com.google.ads.consent.ConsentInformation (consent-library,
// not served here): the consent server is not reachable, and the user is taken as outside the EEA.
package com.google.ads.consent;

import android.content.Context;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
