/*
 * Robolectric tests of how LocationManager2 saves and loads locations through the default shared
 * preferences, which are cleared before each test. They check that a first load seeds two
 * favourites and that a save followed by a reload keeps only some location types, in type order.
 */
package app.geo

import android.content.Context
import android.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.geo.LocationManager2.Location2
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationManager2Test {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val manager = LocationManager2.getDifferentProcessInstance()

    private fun location(name: String, type: Int, geoId: Long) = Location2().apply {
        setLocationName(name); setType(type); setLocationGeoID(geoId); setTimeZone("Europe/Paris")
        setGeoPos(48.85, 2.35); setLocationCountryCode("FR"); setLocationCountry("France")
    }

    /**
     * commit writes at once, before the test runs; let { } makes the function return Unit, since
     * JUnit needs a void method.
     */
    @Before
    fun clearPrefs() = prefs.edit().clear().commit().let { }

    @Test
    fun firstLoadSeedsLondonAndNewYorkAsFavourites() {
        manager.loadAllLocations(prefs)
        val favs = manager.allFavorites
        assertEquals(listOf("London", "New York"), favs.map { it.locationName })
        assertEquals(listOf(2643743L, 5128581L), favs.map { it.locGeoID })
        assertEquals("America/New_York", favs[1].getTimeZone(context))
    }

    @Test
    fun savedLocationsComeBackOrderedByTypeWithOneAutoLocation() {
        manager.addLocation("Paris", location("Paris", Location2.TYPE_FAV, 2988507))
        manager.addLocation("Here", location("Here", Location2.TYPE_AUTO_GPS, 1))
        manager.addLocation("There", location("There", Location2.TYPE_AUTO_LBS, 2))
        manager.addLocation("Lyon", location("Lyon", Location2.TYPE_LAST_SELECTION, 2996944))
        manager.addLocation("Found", location("Found", Location2.TYPE_SEARCH_RESULTS, 3))
        manager.saveAllLocations(context, prefs, false)

        val reloaded = LocationManager2.getDifferentProcessInstance()
        reloaded.loadAllLocations(prefs)
        // Of the five saved locations, only the GPS auto location, the last selection and the
        // favourite come back, in that order; the LBS auto location and the search result are
        // gone.
        assertEquals(listOf("Here", "Lyon", "Paris"), reloaded.listULocationCopy.map { it.locationName })
        val paris = reloaded.getLocation("Paris")
        assertEquals(Location2.TYPE_FAV, paris.type)
        assertEquals("FR", paris.locationCountryCode)
        assertEquals(48.85, paris.latitude, 1e-9)

        // Saving with true leaves out the last selection, so the reload has only Here and Paris.
        manager.saveAllLocations(context, prefs, true)
        reloaded.loadAllLocations(prefs)
        assertEquals(listOf("Here", "Paris"), reloaded.listULocationCopy.map { it.locationName })
    }
}
