package app.weather.data

import android.content.Context
import app.weather.WeatherForecast

/** The forecasts built for display, one per location name, until new data clears them. */
object WeatherDataCache {
    private val forecasts = HashMap<String, WeatherForecast>()

    /** The location's forecast, built from its loaded weather data on first use. */
    @JvmStatic
    @Synchronized
    fun getDisplayDataProvider(context: Context, locationName: String): WeatherForecast {
        val cached = forecasts[locationName]
        if (cached != null && cached.isInitDone) return cached
        val forecast = WeatherForecast(context.applicationContext, locationName)
        forecasts[locationName] = forecast
        return forecast
    }

    @JvmStatic
    @Synchronized
    fun isDisplayDataProviderReady(locationName: String): Boolean = forecasts[locationName]?.isInitDone == true

    @JvmStatic
    @Synchronized
    fun clearCache() = forecasts.clear()
}
