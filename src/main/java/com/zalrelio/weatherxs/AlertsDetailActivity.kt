package com.zalrelio.weatherxs

import app.callbacks.ClickDelegate
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

/**
 * The alerts screen (nav destination alertsDetailActivity): a toolbar over the NavHost
 * nav_host_fragment_container, whose graph nav_graph_alerts_xml starts at alertsDetailFragment.
 */
class AlertsDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerts_detail)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // the toolbar's back arrow leaves the screen
        toolbar.setNavigationOnClickListener(ClickDelegate(this))
    }

    companion object {
        @JvmStatic
        fun handleNavigationClick(activity: AlertsDetailActivity, v: View) {
            activity.onBackPressed()
        }
    }
}
