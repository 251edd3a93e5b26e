/*
 * Tests FeedbackActivity's buttons. The report button sends a mailto ACTION_SENDTO whose body
 * carries version and time-zone lines. The review button navigates to the share screen. The
 * get-pro button returns RESULT_OK and finishes. With the paid flag set, the pro button is hidden
 * and a thanks text is shown.
 */
package com.zalrelio.weatherxs

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun feedback(): FeedbackActivity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()

    @Test
    fun reportSendsAMailWithTheAppVersionAndDeviceTimeZone() {
        // a mail app on the device
        val mail = ComponentName("example.mail", "example.mail.Compose")
        // The filter matches ACTION_SENDTO with the default category and the mailto scheme, the
        // same action and data the report intent carries below.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        val activity = feedback()

        activity.findViewById<Button>(ViewIds.bt_issue).performClick()

        val mailIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mailIntent.action)
        assertEquals("mailto:", mailIntent.dataString)
        val body = mailIntent.getStringExtra(Intent.EXTRA_TEXT)!!
        // Passing the body as the message shows the whole mail text when a line is missing.
        assertTrue(body, body.contains("AppVersion: 1.0\n"))
        assertTrue(body, body.contains("Version: free\n"))
        assertTrue(body, body.contains("DeviceTimezone: " + TimeZone.getDefault().displayName + " Offset="))
        // Requires a GeoID line, possibly empty, directly followed by a CityTimezone line.
        assertTrue(body, body.contains(Regex("\nGeoID: [^\n]*\nCityTimezone: ")))
    }

    @Test
    fun getProReturnsOkToMainActivityAndReviewOpensTheShareScreen() {
        val activity = feedback()
        activity.findViewById<Button>(ViewIds.bt_review).performClick()
        // The review button moves the activity's nav host to shareAppFragment.
        assertEquals(ViewIds.shareAppFragment,
            androidx.navigation.Navigation.findNavController(activity, ViewIds.nav_host_fragment_container).currentDestination!!.id)

        // A fresh activity is started for the get-pro button; the result code is read from its
        // shadow.
        val second = feedback()
        second.findViewById<Button>(ViewIds.bt_get_pro).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        assertTrue(second.isFinishing)
    }

    @Test
    fun aPaidUserIsNotOfferedPro() {
        // paid state set by the test alone (only a real purchase sets it in the app)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("haspaid", true).commit()
        val activity = feedback()
        // A paid user gets no get-pro button, and why_pro shows the get_pro_thanks string instead.
        assertEquals(View.GONE, activity.findViewById<Button>(ViewIds.bt_get_pro).visibility)
        assertEquals(app.getString(R.string.get_pro_thanks), activity.findViewById<TextView>(ViewIds.why_pro).text.toString())
    }
}
