package com.zalrelio.weatherxs.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.view.View
import app.forecast.ui.HourlyForecastAdapter
import app.geo.LocationManager2
import app.layers.WeatherLayer
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.WeatherForecast
import app.weather.data.PlaceInfoProvider
import app.weather.data.WeatherViewModel
import com.zalrelio.weatherxs.R
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.cos

class ToolbarArcBackground(context: Context) : View(context) {
    private var scale = 0f
    private var dispDataProvider: WeatherForecast? = null
    private val TAG = ToolbarArcBackground::class.java.canonicalName
    private val maxCars: Int
    private lateinit var arrCars: Array<WeatherLayer?>
    private lateinit var arrCarsMirrored: BooleanArray
    private lateinit var arrCarsAnimTime: LongArray
    private val maxBoats: Int
    private lateinit var arrBoats: Array<WeatherLayer?>
    private lateinit var arrBoatsMirrored: BooleanArray
    private lateinit var arrBoatsAnimTime: LongArray
    private val matrixFlipH = Matrix()
    private var showCarsAnim = false
    private var showBoatsAnim = false
    private var displayEndMsg = false
    private var displayRain = false
    private var displaySnow = false
    lateinit private var calendar: Calendar
    lateinit private var ovalPaint: Paint

    private fun drawCarsBoats(canvas: Canvas) {
        val time = System.currentTimeMillis()
        if(showCarsAnim) {
            // draw cars
            if (maxCars > 0) {
                for (i in 0..maxCars-1) {
                    val layer = arrCars[i]
                    if (layer != null) {
                        // A layer stays hidden until its start time has passed.
                        if (!arrCarsMirrored[i] && time > arrCarsAnimTime[i]) {
                            arrCars[i]?.draw(canvas)
                        }
                    }
                }
            }
            // draw mirrored cars
            canvas.save()
            // setMatrix replaces the current matrix. save/restore bring the previous one back, so
            // all mirrored layers share one flip pass.
            canvas.setMatrix(matrixFlipH)
            if (maxCars > 0) {
                for (i in 0..maxCars-1) {
                    val layer = arrCars[i]
                    if (layer != null) {
                        if (arrCarsMirrored[i] && time > arrCarsAnimTime[i]) {
                            arrCars[i]?.draw(canvas)
                        }
                    }
                }
            }
            canvas.restore()
        }
        if(showBoatsAnim) {
            // draw boats
            if (maxBoats > 0) {
                for (i in 0..maxBoats-1) {
                    val layer = arrBoats[i]
                    if (layer != null) {
                        if (!arrBoatsMirrored[i] && time > arrBoatsAnimTime[i]) {
                            arrBoats[i]?.draw(canvas)
                        }
                    }
                }
            }
            // draw mirrored boats
            canvas.save()
            canvas.setMatrix(matrixFlipH)
            if (maxBoats > 0) {
                for (i in 0..maxBoats-1) {
                    val layer = arrBoats[i]
                    if (layer != null) {
                        if (arrBoatsMirrored[i] && time > arrBoatsAnimTime[i]) {
                            arrBoats[i]?.draw(canvas)
                        }
                    }
                }
            }
            canvas.restore()
        }
    }

    /// animating next hours message - start or end msg
    private var textMessageYpos = 0f
    private var textMessageXSize = 0
    private var textMessageYSize = 0
    private var textMessageAnimSpeed = 0f
    private var lastDrawTime: Long = 0
    private val textMessagePaint = Paint()
    private fun drawTextNextHours(canvas: Canvas){
        // The end message animates until it comes within 10 dp of the bottom. The start message
        // must also stay below -10 dp from the top.
        if(if (displayEndMsg) textMessageYpos < height - DisplayUtils.DIPtoPX(10)
                else textMessageYpos < height - DisplayUtils.DIPtoPX(10) && textMessageYpos > DisplayUtils.DIPtoPX(-10)) {
            textMessageYpos = if (displayEndMsg) height * interpolate(-cos(textMessageAnimSpeed)) else height * interpolate(cos(textMessageAnimSpeed))
            val curTime = System.currentTimeMillis()
            val deltaTime = curTime - lastDrawTime
            // Frames longer than 16 ms advance by a fixed 0.02. Shorter frames scale with elapsed
            // time, so a 16 ms frame also gives 16 * 0.00125 = 0.02.
            textMessageAnimSpeed += if (deltaTime > 16L) 0.02f else deltaTime * 0.00125f
            lastDrawTime = System.currentTimeMillis()
            val padding = 1.15f
            val w = textMessageXSize / 2.0f * padding
            val h = textMessageYSize * padding
            val x = width / 2.0f
            // center text
            val textHeight = (textMessagePaint.descent() + textMessagePaint.ascent()) / 2.0f
            // Fully transparent at the bottom edge and fully opaque at mid-height, clamped to
            // 0..255.
            val alpha = DisplayUtils.remap(textMessageYpos, height.toFloat(), height / 2.0f, 0f, 255f).toInt().coerceIn(0, 255)
            ovalPaint.alpha = alpha
            canvas.drawRoundRect(x - w, textMessageYpos - h, x + w, textMessageYpos + h, 10f, 10f, ovalPaint)
            val text = if (displayEndMsg) context.getString(R.string.next_hours_end) else context.getString(R.string.next_hours_start)
            textMessagePaint.color = Color.WHITE
            textMessagePaint.alpha = alpha
            canvas.drawText(text, width / 2.0f, textMessageYpos - textHeight, textMessagePaint)
            // ovalPaint is shared, so its opacity is restored after the fade.
            ovalPaint.alpha = 255
            // Keeps requesting frames while the message is moving.
            post { invalidate() }
        } else {
            if(displayEndMsg) {
                displayEndMsg = false
                if(Logger.LOG) Logger.d(TAG, "displayEndMsg end")
            } else {
                // pick forecast for next hours in thread
                if (nextEventsThread == null && dispDataProvider != null) {
                    // Only one worker thread is started while nextEventsThread is non-null. It
                    // sets the field back to null when its loop ends normally.
                    nextEventsThread = Thread { runDrawTextHourStep36() }
                    nextEventsThread?.start()
                }
            }
        }
    }

    /**
     * These fields are shared by every instance of the view and by the worker thread.
     */
    companion object {
        private var displayNextHours = false
        private var forceExit = false
        private var manualMode = false

        private var curScrollMins = 0
        private var totalScrollMins = 0
    }

    // thread for getting next events
    private var nextEventsThread: Thread? = null
    private var wLayersCurCond: String? = null

    private var viewModel: WeatherViewModel? = null

    private fun runDrawTextHourStep36(){
        try {
            val curPlaceName = PlaceInfoProvider.getPlaceInfo(context, LocationManager2.getInstance().curLocation.locGeoID)
            val tmpCal = Calendar.getInstance(TimeZone.getTimeZone(LocationManager2.getInstance().curLocation.getTimeZone(context)))
            val tmpCalStart = tmpCal[Calendar.HOUR_OF_DAY]
            var hoursSelected = tmpCalStart
            val tmpCalEnd = tmpCal.clone() as Calendar
            curScrollMins = tmpCal[Calendar.MINUTE]
            // Minutes left in a 24-hour window from now, e.g. 14:20 gives 1440 - 20 = 1420.
            totalScrollMins = 24 * 60 - curScrollMins
            // minutes as a fraction of an hour
            HourlyForecastAdapter.nextItemFactor = curScrollMins * 0.016666668f
            var prevManualMode = false
            // thread loop for updating calendar time based on the selected hour
            while (scale == 1.0f && displayNextHours) {
                if(!manualMode) {
                    val newCal = tmpCalEnd.clone() as Calendar
                    newCal[Calendar.MINUTE] = 0
                    // Each pass starts from a fresh clone of the start time at minute 0, so
                    // offsets never add up across passes. E.g. start 14:xx, curSelected 3,
                    // nextItemFactor 0.5 gives 17:30.
                    newCal.add(
                        Calendar.HOUR_OF_DAY,
                        HourlyForecastAdapter.curSelected
                    )
                    newCal.add(
                        Calendar.MINUTE,
                        (60 * HourlyForecastAdapter.nextItemFactor).toInt()
                    )
                    curScrollMins++
                    var endOfCalendar = false
                    // Stops near the end of the last hour, at 54 minutes or more into hour index
                    // 23.
                    if (HourlyForecastAdapter.curSelected == 23 && HourlyForecastAdapter.nextItemFactor >= 0.90f) {
                        endOfCalendar = true
                    }
                    if ((endOfCalendar || newCal[Calendar.HOUR_OF_DAY] != hoursSelected)) {
                        if (endOfCalendar) {
                            initTextMsgAnim(false)
                            break
                        }
                        hoursSelected = newCal[Calendar.HOUR_OF_DAY]
                        if(Logger.LOG) Logger.d(TAG, "set new condition hour changed:" + hoursSelected + " pt=" + curPlaceName)
                        // handler for updating weather conditions
                        this.handler.post { runDrawTextHourStep31(curPlaceName, newCal) }
                    }
                    // handler for updating new calendar day in weather conditions
                    this.handler.post { runDrawTextHourStep32(newCal) }
                }
                val curManualMode = manualMode
                // Switching between automatic and manual scrolling restarts the minute counter.
                if(curManualMode != prevManualMode) {
                    curScrollMins = 0
                    prevManualMode = curManualMode
                }
                if(curManualMode) {
                    val newCal = tmpCalEnd.clone() as Calendar
                    newCal[Calendar.MINUTE] = 0
                    newCal.add(Calendar.HOUR_OF_DAY, HourlyForecastAdapter.curSelected)
                    newCal.add(Calendar.MINUTE, (60 * HourlyForecastAdapter.nextItemFactor).toInt())
                    if (HourlyForecastAdapter.curSelected != hoursSelected) {
                        hoursSelected = HourlyForecastAdapter.curSelected
                        // handler for updating weather conditions
                        this.handler.post { runDrawTextHourStep33(curPlaceName, newCal) }
                    }
                    // handler for updating new calendar day in weather conditions
                    this.handler.post { runDrawTextHourStep34(newCal) }
                }
                // Manual mode polls twice as often. In automatic mode curScrollMins advances once
                // per 80 ms tick.
                Thread.sleep(if(manualMode) 40L else 80L)
            }
            // Shared static state is reset so the next run starts again from the current hour.
            displayNextHours = false
            manualMode = false
            HourlyForecastAdapter.curSelected = 0
            HourlyForecastAdapter.nextItemFactor = 0f
            curScrollMins = 0
            // reset current day calendar
            val curCal: Calendar =
                Calendar.getInstance(TimeZone.getTimeZone(LocationManager2.getInstance().curLocation.getTimeZone(context)))
            initCalendar(
                curCal,
                dispDataProvider!!.getSunriseHour(0),
                dispDataProvider!!.getSunriseMin(0),
                dispDataProvider!!.getSunsetHour(0),
                dispDataProvider!!.getSunsetMin(0)
            )
            // Undoes the per-hour increments made in runDrawTextHourStep31.
            WeatherForecast.hoursDelta = 0
            // update weather conditions
            displayRain = false
            displaySnow = false
            wLayersCurCond = ""
            this.handler.post { runDrawTextHourStep35(curPlaceName) }
            nextEventsThread = null
            if(Logger.LOG) Logger.d(TAG, "end of nextEventsThread")
        } catch (e: java.lang.Exception){
            if(Logger.LOG) Logger.e(TAG, "nextEventsThread error:" + e.message)
        }
    }

    private fun runDrawTextHourStep35(pt: String){
        setWeatherCondition(dispDataProvider!!, pt, null)
        // When forceExit is set, the refresh is skipped, but the flag is always cleared for the
        // next run.
        if (!forceExit) {
            viewModel?.refreshData()
            viewModel = null
        }
        forceExit = false
    }

    private fun runDrawTextHourStep34(tmpCal: Calendar){
        initCalendar(
            tmpCal,
            dispDataProvider!!.getSunriseHour(0),
            dispDataProvider!!.getSunriseMin(0),
            dispDataProvider!!.getSunsetHour(0),
            dispDataProvider!!.getSunsetMin(0))
    }

    private fun runDrawTextHourStep33(pt: String, tmpCal: Calendar){
        setWeatherCondition(dispDataProvider!!, pt, tmpCal)
    }

    private fun runDrawTextHourStep32(tmpCal: Calendar){
        initCalendar(
            tmpCal,
            dispDataProvider!!.getSunriseHour(0),
            dispDataProvider!!.getSunriseMin(0),
            dispDataProvider!!.getSunsetHour(0),
            dispDataProvider!!.getSunsetMin(0))
    }

    private fun runDrawTextHourStep31(pt: String, time: Calendar) {
        setWeatherCondition(dispDataProvider!!, pt, time)
        // Counts one step for each hour change. It is reset to 0 when the thread loop ends.
        WeatherForecast.hoursDelta = WeatherForecast.hoursDelta + 1
        viewModel?.refreshData()
    }
}
