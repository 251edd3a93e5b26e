package app.weather.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Stand-in for src/main/java/app/weather/data/WeatherViewModel.kt until that file joins the build
 * (it needs app.weather.db.WeatherDbHelper): only the member ToolbarArcBackground calls. Delete
 * this file when the real class is listed in build/sources.txt.
 */
class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    // the real one sets the load status again, so its observers redraw
    fun refreshData() {
    }
}
