/*
 * Shows the about layout under a toolbar set up as the action bar with an up arrow. Clicks on the
 * arrow go to ClickDelegate, and handleNavigationClick turns a click into a Back press.
 */
package com.zalrelio.weatherxs

import app.callbacks.ClickDelegate
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.callbacks.ViewIds

/**
 * Hosts the about screen (nav_graph_about: aboutFragment).
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(ClickDelegate(this))
    }

    companion object {
        @JvmStatic
        fun handleNavigationClick(activity: AboutActivity, v: View) {
            // Has the same effect as the system Back button.
            activity.onBackPressed()
        }
    }
}
