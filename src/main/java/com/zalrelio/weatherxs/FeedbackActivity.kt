package com.zalrelio.weatherxs

import app.callbacks.ClickDelegate
import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import app.callbacks.ViewIds

/**
 * Hosts the feedback screens (nav_graph_feedback: feedbackFragment -> shareAppFragment). MainActivity starts it
 * for a result: RESULT_OK asks MainActivity to start the pro purchase.
 */
class FeedbackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(ClickDelegate(this))
    }

    // The purchase itself runs in MainActivity (onActivityResult, REQUEST_BUY_PRO).
    fun clickedBuyPro() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    fun shareApp() {
        Navigation.findNavController(this, ViewIds.nav_host_fragment_container)
            .navigate(ViewIds.action_feedbackFragment_to_shareAppFragment)
    }

    companion object {
        // Back from the share screen to the feedback screen, and from there back to MainActivity.
        @JvmStatic
        fun handleNavigationClick(activity: FeedbackActivity, v: View) {
            activity.onBackPressed()
        }
    }
}
