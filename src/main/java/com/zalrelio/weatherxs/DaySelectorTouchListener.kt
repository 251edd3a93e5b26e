/*
 * Watches touches on the day selector without consuming them. While the next-hours view is hidden,
 * each touch event that passes through tells MainActivity to start the day selector and posts a
 * refresh of the adapter.
 */
package com.zalrelio.weatherxs

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ViewIds
import com.zalrelio.weatherxs.ui.ToolbarArcBackground
import app.forecast.ui.HourlyForecastAdapter
import app.weather.Logger

class DaySelectorTouchListener(val fragment: HomeFragment) : RecyclerView.OnItemTouchListener {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (!ToolbarArcBackground.displayNextHours) {
            // The activity is null when the fragment is detached, and then only the log line runs.
            if (fragment.activity != null) {
                (fragment.activity as MainActivity).notifyStartDaySelector()
                // refresh the day selector unless an update is in progress
                fragment.rootView.findViewById<RecyclerView>(ViewIds.daySelector).post {
                    if (!HourlyForecastAdapter.disabledForUpdate) {
                        val viewAdapter = fragment.rootView.findViewById<RecyclerView>(ViewIds.daySelector).adapter
                        viewAdapter?.notifyDataSetChanged()
                    }
                }
            }
            if (Logger.LOG) Logger.d(fragment.TAG, "daySelector onInterceptTouchEvent")
        }

        // Because this never intercepts, scrolling is left to the RecyclerView and onTouchEvent is
        // not called.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
