/*
 * Sets a Remote Config settings builder's minimum fetch interval to 60*60*24 = 86,400 seconds, one
 * day.
 */
package com.zalrelio.weatherxs

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object FetchIntervalConfigurer : Function1<FirebaseRemoteConfigSettings.Builder, Unit> {
    override fun invoke(builder: FirebaseRemoteConfigSettings.Builder) {
        builder.minimumFetchIntervalInSeconds= 60L*60L*24L
    }
}
