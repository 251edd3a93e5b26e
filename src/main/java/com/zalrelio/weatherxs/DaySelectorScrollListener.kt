/*
 * Maps horizontal scrolling of the next-hours view onto an hour index from 0 to 23 plus a
 * fractional factor toward the next hour. Both are held in static fields of HourlyForecastAdapter,
 * and the scroll percentage is kept on the fragment. When the index changes, a full refresh of the
 * day selector's adapter is posted.
 */
package com.zalrelio.weatherxs

import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ViewIds
import com.zalrelio.weatherxs.ui.ToolbarArcBackground
import app.forecast.ui.HourlyForecastAdapter
import app.weather.Logger

class DaySelectorScrollListener(val fragment: HomeFragment)
    : RecyclerView.OnScrollListener() {

    /**
     * On scroll listener to properly update the selected item (and indicator)
     * for the next hours screen
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        if (!ToolbarArcBackground.displayNextHours || HourlyForecastAdapter.disabledForUpdate) {
            return
        }

        val offset = recyclerView.computeHorizontalScrollOffset()
        val extent  = recyclerView.computeHorizontalScrollExtent()
        val range = recyclerView.computeHorizontalScrollRange()

        // Scroll position as 0–100 percent. Nothing to compute while the content does not
        // overflow.
        if (range <= extent) return
        // The guard above also keeps range - extent from being zero in this division.
        fragment.curScrollPct = 100.0f * offset / (range - extent)

        // 0 to 100 percent spans 24 hours: 52 percent gives 12.48, so hour 12, and 100 percent
        // gives 24, which is clamped to the last hour, 23.
        var selected = (fragment.curScrollPct * 0.24f).toInt()
        if (23 <= selected) selected = 23

        // The part left over, 0.48 in that example, is the progress toward the next hour.
        HourlyForecastAdapter.nextItemFactor = (fragment.curScrollPct * 0.24f) - selected.toFloat()

        if (Logger.LOG) Logger.d(fragment.TAG, "curScrollPct=${fragment.curScrollPct} width=${fragment.rootView.findViewById<RecyclerView>(ViewIds.daySelector).width} selected=${selected} factor=${HourlyForecastAdapter.nextItemFactor}")

        // At 100 percent the factor would be 1.0, so it is held at 0.99.
        if ((selected == 23) && (HourlyForecastAdapter.nextItemFactor > 0.99f)) HourlyForecastAdapter.nextItemFactor = 0.99f
        if (selected != HourlyForecastAdapter.curSelected) {
            HourlyForecastAdapter.curSelected = selected

            // refresh the day selector unless an update is in progress
            fragment.rootView.findViewById<RecyclerView>(ViewIds.daySelector).post {
                // This is checked again when the posted block runs, because an update may have
                // started after the block was posted.
                if (!HourlyForecastAdapter.disabledForUpdate) {
                    val viewAdapter = fragment.rootView.findViewById<RecyclerView>(ViewIds.daySelector).adapter
                    viewAdapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
