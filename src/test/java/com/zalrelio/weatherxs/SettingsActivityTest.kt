/*
 * Robolectric tests of the settings screen. The unit and theme lists are checked for their effect
 * on the cached forecast text and on the "pref_modified" flag. The location disclosure dialog is
 * checked for the permissions it requests and for what cancelling it does. The advertising
 * category is checked to be absent. Each test starts a backend in its constructor and stops it
 * afterwards, loads the default settings, and then builds SettingsActivity, whose preference
 * fragment the helpers reach by view id.
 */
package com.zalrelio.weatherxs

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import android.content.Intent
import androidx.preference.ListPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import app.callbacks.WeatherPreferencesFragment
import app.weather.data.WeatherDataCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testsupport.Backend

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val server = Backend.start()

    @After
    fun stop() = server.stop()

    /**
     * The activity is taken through setup() so the preference fragment exists, then the fragment
     * is returned from the container with id ViewIds.settings.
     */
    private fun settings(intent: Intent = Intent(app, SettingsActivity::class.java)): WeatherPreferencesFragment {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        return activity.supportFragmentManager.findFragmentById(ViewIds.settings) as WeatherPreferencesFragment
    }

    /** What the list dialog does when the user picks an entry. */
    private fun choose(list: ListPreference, value: String) {
        // The preference's change listener runs first and may refuse the value; only an accepted
        // value is stored, which is what fires the app's follow-up work.
        if (list.callChangeListener(value)) list.value = value
    }

    @Test
    fun choosingFahrenheitTurnsTheHomeTemperaturesToFahrenheit() {
        Backend.loadSettings(app)
        assertEquals(1, Backend.fetch(app, "London"))
        // Clearing the cache makes the display provider rebuild its text from the stored data, so
        // the test sees the unit currently in effect.
        WeatherDataCache.clearCache()
        // 2643743 is the geoid London carries in these tests; the expected text is the backend's
        // metric temperature plus a degree sign, with no unit letter.
        assertEquals(Backend.value(app, 2643743, "hourly10day", "temp_metric") + "°",
            WeatherDataCache.getDisplayDataProvider(app, "London")!!.tempTxt)

        val fragment = settings()
        // "2" is the Fahrenheit entry, as the °F summary checked below confirms.
        choose(fragment.findPreference<ListPreference>("prefTemp")!!, "2")

        // The cache is cleared again, otherwise the Celsius strings built earlier would be reused.
        WeatherDataCache.clearCache()
        val forecast = WeatherDataCache.getDisplayDataProvider(app, "London")!!
        assertEquals(Backend.value(app, 2643743, "hourly10day", "temp_english") + "°F", forecast.tempTxt)
        assertEquals(Backend.value(app, 2643743, "forecast10day", "high_fahrenheit") + "°F", forecast.maxTempTxt)
        // MainActivity applies the change on resume: 1 = reload the data, 2 = theme changed, restart
        assertEquals(1, prefs.getInt("pref_modified", 0))
        assertEquals("°F", fragment.findPreference<ListPreference>("prefTemp")!!.summary)

        choose(fragment.findPreference<ListPreference>("prefTheme")!!, "3")
        assertEquals(2, prefs.getInt("pref_modified", 0))
    }

    @Test
    fun askPermExtraOpensTheLocationDisclosureAndItsButtonAsksForLocation() {
        Backend.loadSettings(app)
        // The "ask_perm" extra makes the activity open the location disclosure as soon as it
        // starts.
        val intent = Intent(app, SettingsActivity::class.java).putExtra("ask_perm", true)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's follow-up work is posted to the main looper, so the looper is idled before
        // the permission request is read.
        shadowOf(Looper.getMainLooper()).idle()
        // from Android 11 on, background location is asked on its own, once foreground location is granted
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // With foreground location granted, a second activity shows the disclosure again, and this
        // time it asks only for background location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val again = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            shadowOf(again).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun cancellingTheLocationDisclosureSelectsTheFirstFavouriteForTheNotification() {
        Backend.loadSettings(app)
        // Notifications are switched on before the screen is built.
        prefs.edit().putBoolean("pref_notif_enabled", true).commit()
        val list = settings().findPreference<ListPreference>("pref_notif_city")!!
        choose(list, "0")  // the device's place: the disclosure asks for the location permissions
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Cancelling puts the list back on "1", the first favourite, which is London in the loaded
        // settings.
        assertEquals("1", list.value)
        // The notification's stored address follows that choice.
        assertTrue(prefs.getString("notification_selected_adr", "")!!.contains("London"))
    }

    @Test
    fun theAdsChoiceIsOfferedOnlyInTheEeaToUnpaidUsers() {
        Backend.loadSettings(app)
        // the consent stand-in answers "outside the EEA"
        assertNull(settings().findPreference<PreferenceCategory>("prefAdvCategory"))
    }
}
