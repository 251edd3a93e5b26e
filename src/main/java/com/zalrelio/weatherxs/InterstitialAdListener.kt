/*
 * Reacts to an interstitial ad finishing loading. It marks the ad ready on MainActivity. When the
 * app opening count is at least twice the activity's minimum, it also posts a show check to the
 * activity's handler, so the check runs no sooner than 4 seconds after loadTime.
 */
package com.zalrelio.weatherxs

import com.google.android.gms.ads.AdListener
import app.weather.Logger

internal class InterstitialAdListener(private val activity: MainActivity, private val appOpening: Int, private val loadTime: Long) : AdListener() {
    override fun onAdLoaded() {
        activity.interstitialIsReady= true

        if(appOpening>=activity.interstitialMinOpening*2) {
            if(Logger.LOG)
                Logger.d(activity.TAG, "interstitial forced appOpening:"+appOpening+"  > interstitialMinOpening*2  interstitialMinOpening="+activity.interstitialMinOpening)
            //show interstitial inmediately if it was loaded more than 4 seconds
            val millis: Long = 4000L
            // Example: a load finishing 1500 ms after loadTime gives diff 1500, so the check is
            // posted 2500 ms later; diff 5000 posts it at once.
            val diff: Long = System.currentTimeMillis()-loadTime

            if (diff< millis)
                activity.handler.postDelayed({ activity.checkShowInterstitial() }, (millis-diff))
            else
                activity.handler.post { activity.checkShowInterstitial() }
        }
        if(Logger.LOG)
            Logger.d(activity.TAG, "interstitial IS READY")
    }
}
