/*
 * Drives WeatherViewModel.loadDataLoc for London against the local backend and checks three
 * things: the load status, the display data built from the stored reply, and the time zone written
 * back onto the location. Settings, the current location and the WeatherData entry are prepared
 * before the view model loads. The expected numbers are read back from the server with
 * Backend.value, keyed by geoid 2643743. The server starts when the test instance is built and
 * stops in @After.
 */
package app.weather.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.geo.LocationManager2
import app.settings.WeatherData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Backend

@RunWith(RobolectricTestRunner::class)
class WeatherViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = Backend.start()

    @After
    fun stop() = server.stop()

    @Test
    fun loadsTheServersWeatherForAPlaceIntoItsForecast() {
        Backend.loadSettings(app)
        // The location object is fetched first and passed to loadDataLoc. The name is also made
        // current and given a WeatherData entry before the view model is created.
        val london = LocationManager2.getInstance().getLocation("London")
        LocationManager2.getInstance().setCurLocation("London")
        WeatherData.createDataLocName("London")
        val viewModel = WeatherViewModel(app)
        viewModel.loadDataLoc(london)
        // status stays null until the load ends, so any non-null value ends the wait; the
        // assertion then requires SUCCESS.
        Backend.idleUntil { viewModel.status.value != null }
        assertEquals(WeatherViewModel.LoadStatus.SUCCESS, viewModel.status.value)

        // Clearing the cache first means the provider checked below is obtained after the load,
        // not kept from before it.
        WeatherDataCache.clearCache()
        val forecast = WeatherDataCache.getDisplayDataProvider(app, "London")!!
        assertTrue(forecast.isInitDone)
        assertTrue(WeatherDataCache.isDisplayDataProviderReady("London"))
        // current hour, then today's high and low, as the server computed them for London
        assertEquals(Backend.value(app, 2643743, "hourly10day", "temp_metric") + "°", forecast.tempTxt)
        assertEquals(Backend.value(app, 2643743, "forecast10day", "high_celsius") + "°", forecast.maxTempTxt)
        assertEquals(Backend.value(app, 2643743, "forecast10day", "low_celsius") + "°", forecast.minTempTxt)
        // The first six hourly temperatures, index 0 to 5, are taken from the server as integers
        // and compared with the start of hourlyTempArray.
        assertArrayEquals((0 until 6).map { Backend.value(app, 2643743, "hourly10day", "temp_metric", it).toInt() }.toTypedArray(),
            forecast.hourlyTempArray.copyOfRange(0, 6))
        // the reply's time zone is stored on the location
        assertEquals("Europe/London", LocationManager2.getInstance().getLocation("London").timeZone)
    }
}
