// Stand-in for the app's own src/main/java/com/zalrelio/weatherxs/MainActivity.kt until that file joins
// the build (another issue brings it): only what CitiesFavsFragment calls on its host. Delete this file
// when MainActivity.kt is listed in build/sources.txt.
package com.zalrelio.weatherxs

import androidx.appcompat.app.AppCompatActivity
import app.geo.GeoAddress

class MainActivity : AppCompatActivity(), CitiesFavsFragment.CityFavActionListener {
    fun getTransitionAnim(): Boolean = false

    fun notifyAddedToFav() {}

    override fun onCityFavListInteraction(adress: GeoAddress?) {}
}
