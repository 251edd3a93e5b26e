// TEMPORARY placeholder, not a library stand-in: stands for com.zalrelio.weatherxs.MainActivity (src/main/java,
// not yet in build/sources.txt) with the one member WeatherPreferencesFragment reads. Delete this file when
// MainActivity.kt joins the build.
package com.zalrelio.weatherxs

class MainActivity {
    companion object {
        var alertsEnabled = true
    }
}
