/*
 * Tests CitiesFavsFragment inside MainActivity in the en-GB locale, with a geocoder shadow whose
 * answers each test sets. The @Before block turns off HTTPS, loads the backend settings and
 * updates the database. The server runs from construction to @After. Tests cover favourite rows
 * with server temperatures, the sort order after edits, row icon rebinding, name searches against
 * geocoder and database, and adding and deleting places. show() attaches the fragment and rows()
 * lays out its RecyclerView to read the name and temperature of each visible row.
 */
package com.zalrelio.weatherxs

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.view.View.MeasureSpec
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import app.forecast.ui.CityFavAdapter
import app.geo.GeoAddress
import app.geo.LocationManager2
import app.weather.data.WeatherViewModel
import app.weather.db.WeatherDbHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import testsupport.Backend
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB", shadows = [CitiesFavsFragmentTest.HostGeocoder::class])
class CitiesFavsFragmentTest {
    /** The host's geocoder: it knows the places of [known] (none unless a test says). */
    @Implements(Geocoder::class)
    class HostGeocoder {
        /**
         * Matching is a case-sensitive prefix test on locality and max is ignored, so "Par"
         * returns every known address starting with it, such as "Paris 15e".
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int): List<Address> = known.filter { it.locality.startsWith(name) }

        companion object { var known = listOf<Address>() }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = Backend.start()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * A getter, so each use calls getInstance() again rather than keeping one reference.
     */
    private val locations get() = LocationManager2.getInstance()

    @Before
    fun settings() {
        // the stand-in speaks http only, and the favourites' request does not fall back from https by itself
        prefs.edit().putBoolean("AUseDefaultHTTPS", false).commit()
        Backend.loadSettings(app)  // favourites London and New York
        WeatherDbHelper(app).updateDataBase()  // as the app's first start does (WeatherViewModel.initDB)
        // Resets the geocoder list left by an earlier test in this class.
        HostGeocoder.known = listOf()
    }

    @After
    fun stop() = server.stop()

    /**
     * notifyLocalized runs on the activity-scoped view model before the fragment is added.
     * commitNow attaches the fragment synchronously, so its views exist when show() returns.
     */
    private fun show(localized: Boolean = false): CitiesFavsFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        if (localized) ViewModelProvider(activity)[WeatherViewModel::class.java].notifyLocalized()
        val fragment = CitiesFavsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** The rows shown: name to the temperature text ("" when the row shows none). */
    private fun rows(fragment: CitiesFavsFragment): List<Pair<String, String>> {
        val list = fragment.recyclerView
        // Rows exist as children only after measure and layout. The fixed 1080 by 4000 size gives
        // room for every row these tests expect, and childCount counts only rows laid out.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val weather = row.findViewById<View>(ViewIds.curCondition).visibility == View.VISIBLE
            row.findViewById<TextView>(ViewIds.content).text.toString() to
                if (weather) row.findViewById<TextView>(ViewIds.temp).text.toString() else ""
        }
    }

    /**
     * Reads the observation temp_c the server holds for the geoid and adds the degree sign,
     * matching the row's text.
     */
    private fun temp(geoid: Long) = Backend.value(app, geoid, "observation", "temp_c") + "°"

    private fun favourites() = locations.allFavorites.map { it.locationName }

    @Test
    fun theFavouritesShowTheCurrentTemperatureTheServerComputed() {
        val fragment = show()
        // The first row, the localize-me entry, has no temperature, so two filled rows means both
        // favourites have arrived.
        Backend.idleUntil { rows(fragment).count { it.second != "" } == 2 }
        assertEquals(listOf(app.getString(R.string.accessibility_bt_localize_me) to "", "London" to temp(2643743),
            "New York" to temp(5128581)), rows(fragment))
    }

    @Test
    fun aFavouriteAddedLaterGetsItsWeatherWhenFetchedOnesFollowIt() {
        // Alphabetical sorting places Berlin before London in the rebuilt list.
        prefs.edit().putBoolean("cities_sort_alpha", true).commit()
        val fragment = show()
        Backend.idleUntil { rows(fragment).count { it.second != "" } == 2 }
        locations.addLocation("Berlin", LocationManager2.Location2().apply {
            type = 4; locationName = "Berlin"; setLocationGeoID(2950159); setGeoPos(52.52, 13.41); locationCountryCode = "DE" })
        // removing New York rebuilds the list: Berlin (new), then London (fetched already)
        fragment.deleteLocation(GeoAddress().apply { mType = 4; mFormattedAddress = "New York"; mGeoID = "5128581" })
        Backend.idleUntil { rows(fragment).any { it == "Berlin" to temp(2950159) } }
        // subList(1, 3) skips row 0, the localize-me row, and takes the two favourites.
        assertEquals(listOf("Berlin" to temp(2950159), "London" to temp(2643743)), rows(fragment).subList(1, 3))
    }

    @Test
    fun aFavouriteWithNoWeatherYetShowsTheStarOnARowThatShowedAHistoryEntry() {
        val fragment = show()
        // Position 0 is a type 3 entry and position 1 a type 4 favourite. Binding one holder to
        // both in turn checks that the icon left from the first bind is replaced.
        val adapter = CityFavAdapter(fragment, arrayListOf(GeoAddress().apply { mType = 3; mFormattedAddress = "Paris" },
            GeoAddress().apply { mType = 4; mFormattedAddress = "Berlin"; mGeoID = "2950159" }), null, 0, ColorDrawable())
        val row = adapter.onCreateViewHolder(fragment.recyclerView, 0)
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        // getDrawable returns a new object on each call, so the check compares the shared
        // constantState rather than the drawables themselves.
        assertSame(row.mFavTypeIco.context.getDrawable(R.drawable.ic_fav_star_black_24dp)!!.constantState, row.mFavTypeIco.drawable.constantState)
    }

    @Test
    fun aSearchByNameFindsCitiesInTheLocalDatabase() {
        val fragment = show()
        fragment.searchAddress("Par")
        Backend.idleUntil { rows(fragment).any { it.first == "Paris" } }
        // rows() maps children in order, so its index is also the child index in the RecyclerView.
        val paris = fragment.recyclerView.getChildAt(rows(fragment).indexOfFirst { it.first == "Paris" })
        assertEquals("FR", paris.findViewById<TextView>(ViewIds.country_code).text.toString())
        // Results appear through a different adapter from curAdapter, the favourites' one.
        assertTrue(fragment.recyclerView.adapter !== fragment.curAdapter)
    }

    @Test
    fun theGeocodersAnswerComesBeforeTheDatabase() {
        HostGeocoder.known = listOf(Address(Locale.FRANCE).apply {
            locality = "Paris 15e"; latitude = 48.84; longitude = 2.29; countryCode = "FR" })
        val fragment = show()
        fragment.searchAddress("Par")
        Backend.idleUntil { rows(fragment).any { it.first == "Paris 15e" } }
        // Only the geocoder's entry is listed; the database's Paris, found by the previous test,
        // does not appear.
        assertEquals(listOf("Paris 15e"), rows(fragment).map { it.first })
    }

    @Test
    fun theCurrentPlaceIsAddedAndAFavouriteRemoved() {
        // Paris is added as type 1, and show(localized = true) makes it the row offering the add
        // icon at position 0.
        locations.addLocation("Paris", LocationManager2.Location2().apply {
            type = 1; locationName = "Paris"; setLocationGeoID(2988507); setGeoPos(48.85, 2.35); locationCountryCode = "FR" })
        val fragment = show(localized = true)
        Backend.idleUntil { rows(fragment).isNotEmpty() }
        // the current place's row offers the add icon
        fragment.recyclerView.getChildAt(0).findViewById<ImageView>(ViewIds.iv_add_loc).performClick()
        Backend.idleUntil { "Paris" in favourites() }
        assertEquals(setOf("London", "New York", "Paris"), favourites().toSet())

        // London is made current before New York is deleted.
        locations.setCurLocation("London")
        fragment.deleteLocation(GeoAddress().apply { mType = 4; mFormattedAddress = "New York"; mGeoID = "5128581" })
        assertEquals(setOf("London", "Paris"), favourites().toSet())
        // the removed favourite goes to the search history
        Backend.idleUntil { rows(fragment).any { it.first == "New York" } }
        // The search history is read from the "historic_search" preference string.
        assertTrue(prefs.getString("historic_search", "")!!.contains("New York"))
    }

    @Test
    fun leavingAnEmptiedListDoesNotCrash() {
        val fragment = show(localized = true)  // localized, and no current-place row: London is a favourite
        for (name in listOf("London", "New York"))
            fragment.deleteLocation(GeoAddress().apply { mType = 4; mFormattedAddress = name })
        // then the history rows they became (the list: a header and the history)
        for (left in listOf(2, 1)) {
            Backend.idleUntil { rows(fragment).size == left + 1 }
            fragment.deleteLocation(fragment.recyclerView.getChildAt(1).tag as GeoAddress)
        }
        Backend.idleUntil { rows(fragment).isEmpty() }
        assertEquals(0, rows(fragment).size)
        assertEquals(listOf<String>(), favourites())
        // Removing the fragment after its list is empty is the step this test must survive.
        fragment.parentFragmentManager.beginTransaction().remove(fragment).commitNow()
    }

    @Test
    fun anEmptyOrUnmatchedSearchKeepsTheFavourites() {
        val fragment = show()
        // A MenuBuilder lets onCreateOptionsMenu inflate the menu outside an action bar, so the
        // SearchView can be driven directly.
        val menu = MenuBuilder(fragment.requireContext())
        fragment.onCreateOptionsMenu(menu, fragment.requireActivity().menuInflater)
        val search = menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("Lon", false)
        search.setQuery("", false)  // cancels the pending search
        fragment.searchAddress("Xqzw")
        // A real-time sleep and an idle whose condition never holds let any delayed search run to
        // completion. Only then are the adapter and rows checked.
        Thread.sleep(1200)
        Backend.idleUntil(1000) { false }
        assertSame(fragment.curAdapter, fragment.recyclerView.adapter)
        // Row 1 is the first favourite, after the localize-me row.
        assertEquals("London", rows(fragment)[1].first)
    }
}
