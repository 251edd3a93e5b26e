/*
 * Robolectric tests of the weather data path against a local test server from Backend. They cover
 * reply caching, the fallback from an unknown geoid to coordinates, units and the hour shift in
 * WeatherForecast, independence from the device's time zone, and BackendSettings after errors.
 * Each test gets its own server, and the static hours delta is reset afterwards.
 */
package app.settings

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.geo.LocationManager2
import app.geo.LocationManager2.Location2
import app.weather.WeatherForecast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class WeatherDataTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = Backend.start()

    @Before
    fun load() = Backend.loadSettings(app)

    @After
    fun stop() {
        WeatherForecast.setHoursDelta(0)
        server.stop()
    }

    @Test
    fun unchangedDataKeepsTheCachedReplyAndAFailedServerFallsBackToIt() {
        // fetch is expected to give 1 while the server answers and 2 once it is stopped. In every
        // case the temperature read afterwards stays the same.
        assertEquals(1, Backend.fetch(app, "London"))
        val temp = WeatherData.getInstance("London").getWeatherValue("observation", "temp_c")
        // same hash: the server answers OK:0 and the cached data stays in use
        assertEquals(1, Backend.fetch(app, "London"))
        assertEquals(temp, WeatherData.getInstance("London").getWeatherValue("observation", "temp_c"))
        server.stop()
        assertEquals(2, Backend.fetch(app, "London"))
        assertEquals(temp, WeatherData.getInstance("London").getWeatherValue("observation", "temp_c"))
    }

    @Test
    fun anUnknownGeoidFallsBackToTheCoordinates() {
        val place = Location2().apply {
            // The server does not know this geoid, so the reply must come from the coordinates
            // near Paris, and those give geoid 2988507.
            setLocationName("Near Paris"); setType(Location2.TYPE_FAV); setLocationGeoID(999999999)
            setGeoPos(48.86, 2.35); setTimeZone("Europe/Paris")
        }
        LocationManager2.getInstance().addLocation("Near Paris", place)
        assertEquals(1, Backend.fetch(app, "Near Paris"))
        assertEquals("2988507", WeatherData.getInstance("Near Paris").getWeatherValue("geoid", "location_id"))
    }

    @Test
    fun imperialUnitsAndTheHoursAheadShift() {
        assertEquals(1, Backend.fetch(app, "New York"))
        LocationManager2.getInstance().setUseMetric(false)
        val imperial = WeatherForecast(app, "New York")
        assertEquals(Backend.value(app, 5128581, "hourly10day", "temp_english") + "°F", imperial.tempTxt)
        assertEquals(Backend.value(app, 5128581, "forecast10day", "high_fahrenheit") + "°F", imperial.maxTempTxt)

        LocationManager2.getInstance().setUseMetric(true)
        // With a delta of 3 and metric units, the first hourly temperature must equal what
        // Backend.value gives for temp_metric when called with 3.
        WeatherForecast.setHoursDelta(3)
        val ahead = WeatherForecast(app, "New York")
        assertEquals(Backend.value(app, 5128581, "hourly10day", "temp_metric", 3).toInt(), ahead.hourlyTempArray[0])
    }

    @Test
    fun thePlacesNightLengthAndRemainingTimeDoNotDependOnTheDevicesZone() {
        assertEquals(1, Backend.fetch(app, "New York"))
        val deviceZone = TimeZone.getDefault()
        // The default time zone is global to the JVM, so the finally block restores it even when
        // an assertion fails.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
            val there = WeatherForecast(app, "New York")
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
            val abroad = WeatherForecast(app, "New York")
            assertNotEquals("-", there.nightDurationTime)
            assertEquals(there.nightDurationTime, abroad.nightDurationTime)
            assertEquals(there.dayRemainingTime + there.nightRemainingTime, abroad.dayRemainingTime + abroad.nightRemainingTime)
        } finally {
            TimeZone.setDefault(deviceZone)
        }
    }

    @Test
    fun afterTwoConnectionErrorsTheThirdBackendIsAskedAsTheOthers() {
        val backend = BackendSettings(app, BackendSettings.DST_APP)
        val first = backend.backendURL
        backend.notifyErrorConnection()
        backend.notifyErrorConnection()
        // After two error reports in a row, the URL is still the first one.
        assertEquals(first, backend.backendURL)
    }
}
