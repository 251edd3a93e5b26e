/*
 * Robolectric tests of the share screen in FeedbackActivity. shareScreen() navigates there and
 * checks the destination; each test then clicks one button and inspects the intent the activity
 * started. The generic share must send the app's web link through a chooser. The rate button, when
 * the in-app review cannot start, must fall back to opening the store page.
 */
package com.zalrelio.weatherxs

import android.app.Application
import android.content.Intent
import android.widget.Button
import androidx.navigation.Navigation
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testsupport.Backend

@RunWith(RobolectricTestRunner::class)
class ShareAppFragmentTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * shareApp() navigates through the nav controller, and the navigation runs only once the main
     * looper is idled. The destination is checked before any button is looked up.
     */
    private fun shareScreen(): FeedbackActivity {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        activity.shareApp()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ViewIds.shareAppFragment,
            Navigation.findNavController(activity, ViewIds.nav_host_fragment_container).currentDestination!!.id)
        return activity
    }

    @Test
    fun genericShareSendsTheAppLink() {
        val activity = shareScreen()
        activity.findViewById<Button>(ViewIds.bt_share_generic).performClick()

        // nextStartedActivity removes the intent it returns, so each started activity is read only
        // once.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(app.getString(R.string.app_web_url), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rateFallsBackToTheStoreLinkWhenTheReviewFlowFails() {
        // no Play Store here: its in-app review service cannot be bound, so the review request fails
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE")
        val activity = shareScreen()
        activity.findViewById<Button>(ViewIds.bt_review).performClick()

        var rate: Intent? = null
        // The review request fails asynchronously, so the test polls for up to 10000 for the
        // fallback; nextStartedActivity stays null until the activity launches it.
        Backend.idleUntil(10000) { rate = shadowOf(activity).nextStartedActivity; rate != null }
        assertEquals(Intent.ACTION_VIEW, rate!!.action)
        // The store page is addressed by the app's package name.
        assertEquals("market://details?id=com.zalrelio.weatherxs", rate!!.dataString)
    }
}
