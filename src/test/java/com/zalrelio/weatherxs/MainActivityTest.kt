/*
 * Starts MainActivity against the local weather server and checks several screens. It covers the
 * action-bar place, the current temperature and condition, ads for unpaid users, the dark theme
 * and bottom navigation. It also covers the ten-day list, the error dialog with no location or
 * network, and the init_city extra. @Before turns HTTPS off, clears static activity state and sets
 * up Firebase. It also grants location permissions and plants a current GPS position near Paris.
 * start() launches and waits for the first data load, and @After stops the server when one was
 * started.
 */
package com.zalrelio.weatherxs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import app.settings.WeatherData
import com.google.android.gms.ads.AdView
import com.google.firebase.provider.FirebaseInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testsupport.Backend
import testsupport.HostGeocoder
import weatherserver.WeatherServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rGB", shadows = [HostGeocoder::class])
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var server: WeatherServer? = null

    @Before
    fun host() {
        // the stand-in speaks http only
        prefs.edit().putBoolean("AUseDefaultHTTPS", false).commit()
        forgetEarlierActivities()
        // The Firebase init provider is set up before any activity, so the app's Firebase calls
        // find it initialised.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        HostGeocoder.place = "Paris"  // (London carries two alerts: their endless fade cycle never lets the host idle)
        // The position carries the current time, so it is as recent as a live reading.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.8534; longitude = 2.3488; time = System.currentTimeMillis() })
    }

    @After
    fun stop() { server?.stop() }

    /** As in a new process: no Home view kept from an earlier test's activity, and none for AppCompat to restyle on a theme change. */
    private fun forgetEarlierActivities() {
        MainActivity.homeFragViewCache = null
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
    }

    /** Starts the activity that the intent names; by default the package's launch intent, as a device's launcher does. */
    private fun start(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup().get()
        // After dataLoadedOnce, an idle whose condition never holds lets the remaining posted work
        // run before assertions.
        Backend.idleUntil { activity.dataLoadedOnce }
        Backend.idleUntil(1000) { false }
        return activity
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun startShowsTheDevicePlaceWithTheServersWeather() {
        server = Backend.start()
        val activity = start()
        // trim() drops padding around the title text.
        assertEquals("Paris", activity.supportActionBar!!.title.toString().trim())
        assertEquals(Backend.value(app, 2988507, "hourly10day", "temp_metric") + "°", text(activity, ViewIds.tv_cur_temp))
        assertEquals(WeatherData.getWeatherDescFromID(app, Backend.value(app, 2988507, "hourly10day", "icon"), true),
            text(activity, ViewIds.tv_cur_cond))
        // unpaid: billing is unavailable here, so the ad path runs
        assertFalse(prefs.getBoolean("haspaid", false))
        assertTrue((0 until activity.findViewById<FrameLayout>(ViewIds.ad_view_container).childCount)
            .any { activity.findViewById<FrameLayout>(ViewIds.ad_view_container).getChildAt(it) is AdView })
    }

    @Test
    fun theDarkThemeCreatesMainActivityOnceWithDarkCards() {
        // Theme value "3" is the one this test expects to be dark.
        prefs.edit().putString("prefTheme", "3").commit()
        server = Backend.start()
        // Counting creations catches a recreate on theme change, which would make the count 2.
        var created = 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity is MainActivity) created++ }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        try {
            val card = start().findViewById<CardView>(ViewIds.AlertsCardView).cardBackgroundColor.defaultColor
            assertEquals(1, created)
            // Dark means the channel sum stays under 192, so each channel averages below 0x40; the
            // hex colour is shown on failure.
            assertTrue(Integer.toHexString(card), Color.red(card) + Color.green(card) + Color.blue(card) < 3 * 0x40)
        } finally {
            // Resetting delegates and the default night mode keeps the dark theme from reaching
            // later tests.
            forgetEarlierActivities()
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED)
        }
    }

    @Test
    fun aPaidStateHidesTheAds() {
        prefs.edit().putBoolean("haspaid", true).commit()  // test-only paid state
        server = Backend.start()
        val activity = start()
        assertFalse((0 until activity.findViewById<FrameLayout>(ViewIds.ad_view_container).childCount)
            .any { activity.findViewById<FrameLayout>(ViewIds.ad_view_container).getChildAt(it) is AdView })
    }

    @Test
    fun theBottomNavigationOpensEachScreenAndNextDaysListsTenDays() {
        server = Backend.start()
        val activity = start()
        val nav = Navigation.findNavController(activity, ViewIds.nav_host_fragment)
        // Home is visited last, so the checks below see Home after the others have been shown.
        for (id in listOf(ViewIds.nextDaysNavFragment, ViewIds.radarNavFragment, ViewIds.locationsNavFragment, ViewIds.homeNavFragment)) {
            activity.findViewById<View>(id).performClick()
            Backend.idleUntil(500) { false }
            assertEquals(id, nav.currentDestination!!.id)
        }
        // back on Home, its content fades in again with the place's values
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val home = activity.findViewById<View>(ViewIds.homeLayout)
        assertTrue(home.isShown)
        assertEquals(1f, home.alpha)
        assertEquals(Backend.value(app, 2988507, "hourly10day", "temp_metric") + "°", text(activity, ViewIds.tv_cur_temp))
        activity.findViewById<View>(ViewIds.nextDaysNavFragment).performClick()
        Backend.idleUntil(500) { false }
        val list = activity.findViewById<ExpandableListView>(ViewIds.expandableListView)
        assertEquals(10, list.expandableListAdapter.groupCount)
        // Builds the first group's row with no view to reuse and collects its texts.
        val row = list.expandableListAdapter.getGroupView(0, false, null, list)
        val texts = (row as android.view.ViewGroup).let { g -> allTexts(g) }
        assertTrue(texts.toString(), texts.contains(Backend.value(app, 2988507, "forecast10day", "high_celsius") + "°"))
        assertTrue(texts.toString(), texts.contains(Backend.value(app, 2988507, "forecast10day", "low_celsius") + "°"))
        assertTrue(list.expandGroup(0))
        assertTrue(list.isGroupExpanded(0))
    }

    /**
     * Walks a view tree depth-first, collecting TextView texts in child order.
     */
    private fun allTexts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun withoutLocationAndNetworkTheAppSaysSoInsteadOfWaiting() {
        // Location is off and no server is started, so both sources fail.
        shadowOf(locationManager).setLocationEnabled(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Backend.idleUntil { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.loading_error), message.text.toString())
        // When the error dialog appears, the loading animation is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(ViewIds.progressAnimSun).visibility)
    }

    @Test
    fun anInitCityIntentOpensThatCity() {
        server = Backend.start()
        // The init_city extra makes the activity open New York instead of the device's place.
        val activity = start(Intent(app, MainActivity::class.java).putExtra("init_city", "New York"))
        assertEquals("New York", activity.supportActionBar!!.title.toString().trim())
        assertEquals(Backend.value(app, 5128581, "hourly10day", "temp_metric") + "°", text(activity, ViewIds.tv_cur_temp))
    }
}
