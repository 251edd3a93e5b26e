// TEMPORARY stand-in for the app's own src/main/java/com/zalrelio/weatherxs/MainActivity.kt until that file joins
// the build: only what CitiesFavsFragment and WeatherPreferencesFragment use. Delete it then.
package com.zalrelio.weatherxs

import androidx.appcompat.app.AppCompatActivity
import app.geo.GeoAddress

class MainActivity : AppCompatActivity(), CitiesFavsFragment.CityFavActionListener {
    fun getTransitionAnim(): Boolean = false

    fun notifyAddedToFav() {}

    override fun onCityFavListInteraction(adress: GeoAddress?) {}

    companion object {
        var alertsEnabled = true
    }
}
