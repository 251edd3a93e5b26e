/*
 * Checks that the fixed ids in ViewIds and both StringResources tables equal the ids in the
 * packaged resources. It inflates a layout and finds its list by the fixed id, then resolves
 * strings, including an AppCompat one, through the tables and compares them with the R lookups.
 */
package com.zalrelio.weatherxs

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import com.zalrelio.weatherxs.ui.MyExpandableListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The code reads view and string ids through fixed constants: the packaged resources must carry the same numbers. */
@RunWith(RobolectricTestRunner::class)
class FixedIdsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun viewIdFromViewIdsFindsTheInflatedView() {
        val root = LayoutInflater.from(context).inflate(R.layout.next_days_list, FrameLayout(context), true)
        // The check is on the type, so a fixed id that pointed at another view in the layout would
        // fail.
        assertTrue(root.findViewById<android.view.View>(ViewIds.expandableListView) is MyExpandableListView)
    }

    @Test
    fun stringIdsFromBothStringResourcesResolve() {
        // The literal "Today" relies on the default English resources, since this class sets no
        // locale qualifier.
        assertEquals("Today", context.getString(app.weather.resources.StringResources.today))
        assertEquals(context.getString(R.string.ok), context.getString(app.weather.StringResources.ok))
        // a library string pinned by the same table
        assertEquals(context.getString(androidx.appcompat.R.string.abc_action_mode_done),
            context.getString(app.weather.StringResources.abc_action_mode_done))
    }
}
