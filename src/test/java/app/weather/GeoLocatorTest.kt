/*
 * Robolectric tests of GeoLocator.getLocation, which reports a GeoAddress through an observable
 * and records in usedHttpLoc whether the HTTP backend supplied it. One test plants a recent GPS
 * position and a geocoder shadow that names it, so the address comes from the device. The other
 * turns location off, so the address must come from the server that Backend.start runs. It then
 * asks again after stopping that server. Backend.loadSettings runs before each test, and every
 * lookup goes through locate().
 */
package app.weather

import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import app.geo.GeoAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testsupport.Backend
import testsupport.HostGeocoder

@RunWith(RobolectricTestRunner::class)
class GeoLocatorTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun load() = Backend.loadSettings(app)

    /**
     * observeForever needs no lifecycle owner, and Backend.idleUntil runs until the observer has
     * stored a value. Any non-null address, even an empty one, ends the wait. usedHttpLoc is read
     * afterwards, once the locator has chosen its source.
     */
    private fun locate(): Pair<GeoAddress?, Boolean> {
        val locator = GeoLocator()
        var found: GeoAddress? = null
        locator.getLocation(app).observeForever { found = it }
        Backend.idleUntil { found != null }
        return found to locator.usedHttpLoc
    }

    @Test
    @Config(shadows = [HostGeocoder::class])
    fun theDevicePositionIsNamedByTheGeocoder() {
        HostGeocoder.place = "Paris"
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.85; longitude = 2.35; time = 1 })
        val (address, byHttp) = locate()
        // The geocoder shadow supplies the formatted name, while mLat keeps the planted latitude
        // as text: 48.85 becomes "48.85".
        assertEquals("Paris", address!!.mFormattedAddress)
        assertEquals("48.85", address.mLat)
        assertFalse(byHttp)
    }

    @Test
    fun withoutALocationSourceTheBackendLocatesTheNetworkAddressElseAnEmptyAddressEndsTheWait() {
        shadowOf(locationManager).setLocationEnabled(false)
        val server = Backend.start()
        // finally stops the server even when locate() throws, so the second lookup below runs with
        // no backend.
        val (address, byHttp) = try { locate() } finally { server.stop() }
        assertEquals("London", address!!.mFormattedAddress)
        assertEquals("2643743", address.mGeoID)
        assertTrue(byHttp)

        // With neither a location source nor a server, the lookup still delivers a non-null
        // address whose mLat is empty, and that value is what ends the wait.
        val (none, _) = locate()
        assertEquals("", none!!.mLat)
    }
}
