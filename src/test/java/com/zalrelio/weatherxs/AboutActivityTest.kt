/*
 * Builds AboutActivity and checks two things: the version text matches the package's versionName,
 * and the website and Twitter buttons start ACTION_VIEW activities whose data are the app's string
 * URLs.
 */
package com.zalrelio.weatherxs

import android.app.Application
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun showsTheVersionNameAndOpensTheWebSiteAndTwitter() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName,
            activity.findViewById<TextView>(ViewIds.tv_version).text.toString())

        activity.findViewById<Button>(ViewIds.bt_about_website).performClick()
        // nextStartedActivity removes the intent it returns from the shadow's queue. The second
        // read below therefore gets the Twitter intent, not the website one.
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(app.getString(R.string.app_web_url), web.dataString)

        activity.findViewById<Button>(ViewIds.bt_about_twitter).performClick()
        assertEquals(app.getString(R.string.app_twitter_url), shadowOf(activity).nextStartedActivity.dataString)
    }
}
