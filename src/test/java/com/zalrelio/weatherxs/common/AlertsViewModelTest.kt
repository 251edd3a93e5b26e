/*
 * Robolectric tests of AlertsViewModel against a local backend: ordering and content of London's
 * alerts, their display in AlertsDetailActivity, a place without alerts, hiding moderate alerts
 * through a preference, and a place outside the given alert areas. load() runs one request through
 * a fresh view model and returns its final status. The alerts themselves are read from the
 * companion's alertsList, which the detail activity also displays.
 */
package com.zalrelio.weatherxs.common

import android.app.Application
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.zalrelio.weatherxs.AlertsDetailActivity
import com.zalrelio.weatherxs.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testsupport.Backend
import java.time.Duration
import java.time.OffsetDateTime

@RunWith(RobolectricTestRunner::class)
class AlertsViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test instance starts its own server, and stop() shuts it down after the test.
     */
    private val server = Backend.start()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun settings() {
        // the stand-in speaks http only, and the alerts request does not fall back from https by itself
        prefs.edit().putBoolean("AUseDefaultHTTPS", false).commit()
        Backend.loadSettings(app)
    }

    @After
    fun stop() = server.stop()

    /**
     * A new view model is created on every call. The coordinates passed are London's, and an empty
     * areas string is the default. The status stays null until the request ends, so it is polled
     * until set.
     */
    private fun load(geoid: Long, areas: String = ""): AlertsViewModel.Status? {
        val viewModel = AlertsViewModel(app)
        viewModel.loadAlerts(areas, app, geoid, 51.5, -0.12)
        Backend.idleUntil { viewModel.status.value != null }
        return viewModel.status.value
    }

    @Test
    fun theAlertsOfThePlaceAreListedSevereFirstOnTheAlertsScreen() {
        assertEquals(AlertsViewModel.Status.SUCCESS, load(2643743))
        // Destructuring takes the first two entries; the size check on the next line makes sure
        // there are exactly two.
        val (storm, wind) = AlertsViewModel.alertsList
        assertEquals(2, AlertsViewModel.alertsList.size)
        // the server sends the moderate wind first; the severe thunderstorm comes first in the list
        assertEquals(listOf(3, 3), listOf(storm.severity, storm.awareness_type))
        assertEquals(listOf(2, 1), listOf(wind.severity, wind.awareness_type))
        assertEquals("Severe thunderstorm warning for London", storm.headline)
        assertEquals("London", storm.areaDesc)
        assertEquals("Stay indoors and keep away from exposed places.", storm.instruction)
        assertEquals("", wind.instruction)
        // The storm lasts 8 hours, and the wind alert starts 7 hours before the storm.
        assertEquals(Duration.ofHours(8), Duration.between(OffsetDateTime.parse(storm.date_onset), OffsetDateTime.parse(storm.date_expires)))
        assertEquals(Duration.ofHours(7), Duration.between(OffsetDateTime.parse(wind.date_onset), OffsetDateTime.parse(storm.date_onset)))

        // The activity lists the same static alertsList, so it shows the alerts just loaded.
        val activity = Robolectric.buildActivity(AlertsDetailActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // A RecyclerView creates its row views only when measured and laid out. The view is given
        // 1080 by 4000 pixels, which leaves room for both rows.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        fun text(row: Int, id: Int) = list.getChildAt(row).findViewById<TextView>(id)
        assertEquals(2, list.childCount)
        assertEquals(storm.headline, text(0, R.id.tv_headline).text.toString())
        assertEquals(app.getString(R.string.alert_severity_severe), text(0, R.id.tv_severity).text.toString())
        assertEquals(wind.headline, text(1, R.id.tv_headline).text.toString())
        // no instruction: its label is hidden with it
        assertEquals(View.GONE, text(1, R.id.tv_action_label).visibility)
        assertEquals(View.VISIBLE, text(0, R.id.tv_action_label).visibility)
    }

    @Test
    fun aPlaceWithoutAlertsYieldsNone() {
        // For this other geoid the server has no alerts, and the view model reports NOT_FOUND with
        // an empty list.
        assertEquals(AlertsViewModel.Status.NOT_FOUND, load(2988507))
        assertEquals(0, AlertsViewModel.alertsList.size)
    }

    @Test
    fun moderateAlertsCanBeHidden() {
        // With "2" stored for this preference, only the severe alert (severity 3) stays in the
        // list.
        prefs.edit().putString("prefWeatherAlerts", "2").commit()
        assertEquals(AlertsViewModel.Status.SUCCESS, load(2643743))
        assertEquals(listOf(3), AlertsViewModel.alertsList.map { it.severity })
    }

    @Test
    fun outsideTheAlertAreasNothingIsAsked() {
        // one square around Paris (lon,lat pairs); London lies outside it
        assertEquals(AlertsViewModel.Status.OFFLINE, load(2643743, "2,48,3,48,3,49,2,49"))
        assertEquals(0, AlertsViewModel.alertsList.size)
    }
}
