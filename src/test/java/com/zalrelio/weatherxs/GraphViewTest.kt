/*
 * Tests GraphView's measured width in day and hour modes, and what it draws into a bitmap. load()
 * feeds initFullDataSet 240 hourly and 10 daily series that are constant apart from the
 * temperatures. Each test sets the screen width and hour mode first. drawn() then lays the view
 * out at 1080 by 400 and reads back every pixel.
 */
package com.zalrelio.weatherxs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GraphViewTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun measuredWidth(graph: GraphView): Int {
        graph.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST))
        return graph.measuredWidth
    }

    @Test
    fun widthCoversNineDaysOrTheHoursPastTheScreen() {
        val graph = GraphView(context, Robolectric.buildAttributeSet().build())
        graph.setScreenWidth(1080)
        graph.setHourMode(false)
        val dayWidth = measuredWidth(graph)
        // The day-mode width divided by 9 gives one column. The assertion then requires the width
        // to be an exact multiple of 9.
        val column = dayWidth / 9
        assertEquals(9 * column, dayWidth)
        graph.setHourMode(true)
        // 234 hourly columns, less the visible ones (3 off screen + the screen) and one more
        assertEquals((234 - 4 - (3 + 1080 / column)) * column, measuredWidth(graph))
    }

    private fun drawn(graph: GraphView): IntArray {
        graph.layout(0, 0, 1080, 400)
        val bitmap = Bitmap.createBitmap(1080, 400, Bitmap.Config.ARGB_8888)
        graph.draw(Canvas(bitmap))
        val pixels = IntArray(1080 * 400)
        bitmap.getPixels(pixels, 0, 1080, 0, 0, 1080, 400)
        return pixels
    }

    private fun GraphView.load(hourlyTemps: List<Int>) {
        val hours = 240
        val now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/London"))
        // Calendar field numbers 1, 2, 5 and 11 are YEAR, MONTH, DAY_OF_MONTH and HOUR_OF_DAY.
        // MONTH is zero-based, hence the +1.
        initFullDataSet("Europe/London", now.get(1), now.get(2) + 1, now.get(5), now.get(11),
            List(hours) { "d200" }, hourlyTemps, List(20) { 5 + it % 10 },
            List(hours) { 12 }, List(hours) { 180 }, List(10) { 20 }, List(10) { 90 },
            List(hours) { 50 }, List(10) { 50 }, List(hours) { 70 }, List(10) { 70 },
            List(hours) { 0.5f }, List(10) { 2f }, List(hours) { 1013.0 }, List(10) { 1012.0 },
            List(hours) { 30 }, List(10) { 40 }, List(10) { "d000" })
    }

    @Test
    fun drawsNothingUntilTheDataSetArrives() {
        val graph = GraphView(context, Robolectric.buildAttributeSet().build())
        graph.setScreenWidth(1080)
        graph.setHourMode(true)
        // Before any data, every pixel stays fully transparent zero.
        assertEquals(0, drawn(graph).count { it != 0 })

        graph.load(List(240) { 10 + it % 8 })
        // Hourly temperatures cycle from 10 to 17. More than 1000 painted pixels shows the graph
        // drew, and the default display mode is the temperature graph.
        assertTrue(drawn(graph).count { it != 0 } > 1000)
        assertFalse(graph.displayMode != GraphView.GRAPH_MODE_TEMP)
    }

    @Test
    fun aFreezingDaysTemperatureFillRunsFromBlueToDarkNotToWhite() {
        val graph = GraphView(context, Robolectric.buildAttributeSet().build())
        graph.setScreenWidth(1080)
        graph.setHourMode(true)
        // Temperatures cycle from -8 to -3, all below freezing.
        graph.load(List(240) { -8 + it % 6 })
        // pale yellow-white: what a negative blue value makes of the fill's top colour
        val paleYellow = drawn(graph).count { Color.red(it) > 240 && Color.green(it) > 240 && Color.blue(it) < 230 }
        assertEquals(0, paleYellow)
    }
}
