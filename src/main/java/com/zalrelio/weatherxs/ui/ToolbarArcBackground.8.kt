package com.zalrelio.weatherxs.ui

import android.content.Context
import android.view.View
import app.weather.data.PlaceInfoProvider
import app.geo.LocationManager2
import layers.WeatherLayer
import app.settings.WeatherData
import app.weather.ui.ToolbarArcTask
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.WeatherForecast
import java.text.DateFormat
import java.util.Calendar
import java.util.TimeZone

// Toolbar background view drawing the sun/moon arc and the animated cars.
class ToolbarArcBackground : View {

    /**
     * These flags are shared by every instance.
     */
    companion object {
        var displayNextHours = false
        var forceExit = false
        var disabled = false
    }

    private val TAG: String = "ToolbarArcBackground"

    var displayEndMsg = false
        private set
    var titleMessage: String? = null
        private set
    private var firstInitDone = false
    private var debugLayersAnim = false
    private var backIsGrey = false
    private var backIsGreyNextHour = false
    var timeMode = false
        private set
    private var scale: Float = 0.toFloat()
    private var curHourColFrac: Float = 0.toFloat()
    private var shiftGreyCol: Float = 0.toFloat()
    private var timeScale: Float = 0.toFloat()
    private var lastTimeScale: Float = 0.toFloat()
    private var objAnimPosScale: Float = 0.toFloat()
    private var updateView: Boolean = false

    private lateinit var carAnimDefArray: IntArray
    private lateinit var arrCarsAnimTime: LongArray
    private lateinit var arrCarsMirrored: BooleanArray
    private lateinit var arrCarsXpos: FloatArray
    private lateinit var arrCarsYpos: FloatArray

    private lateinit var arrCars: Array<WeatherLayer?>
    private lateinit var hoursRangeAnimCars: IntRange

    private val hourFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    private var dispDataProvider: WeatherForecast? = null

    private lateinit var calendar: Calendar
    private var isNight: Boolean = false
    private var dayDurationMins: Int = 0
    private var dayDurationMinsFrac: Int = 0
    private var nightDurationMins: Int = 0
    private var nightDurationMinsFrac: Int = 0
    private var arcAngleIcoSunMoon: Int = 0

    constructor(context: Context) : super(context) {
    }

    private fun updateCarAnim(carnum: Int) {
        // A car stays where it is until its scheduled start time has passed.
        if (arrCarsAnimTime[carnum] > System.currentTimeMillis()) return
        val direct = arrCarsMirrored[carnum]
        val w = carAnimDefArray[0]
        val h = carAnimDefArray[1]
        val speed = if (debugLayersAnim) 4 else carAnimDefArray[6]
        val delay = if (debugLayersAnim) 1 else carAnimDefArray[7]

        // Step per call is the path length divided by speed*1000, times 40. For example, a 400 px
        // path with speed 4 moves 400 / 4000 * 40 = 4 px per call.
        val inc = (carAnimDefArray[4] - carAnimDefArray[2]).toFloat() / (speed * 1000.0f) * 40.0f
        val incy = (carAnimDefArray[5] - carAnimDefArray[3]).toFloat() / (speed * 1000.0f) * 40.0f
        if (arrCarsXpos[carnum] < carAnimDefArray[4].toFloat()) {
            arrCarsXpos[carnum] += inc
            arrCarsYpos[carnum] += incy

            val xpos = arrCarsXpos[carnum].toInt()
            var ypos = arrCarsYpos[carnum].toInt()
            if (direct) ypos += (objAnimPosScale * DisplayUtils.DIPtoPX(10)).toInt()

            // The drawn box spans ypos+h to ypos+2h, one car height below ypos.
            arrCars[carnum]?.setBounds(xpos, ypos + h, xpos + w, ypos + h * 2)

        } else {
            val fromH = hoursRangeAnimCars.first
            val toH = hoursRangeAnimCars.last
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            if (fromH <= hour && hour <= toH) {
                    // Each car starts one car width further left than the one before, so the cars
                    // line up without overlapping.
                    arrCarsXpos[carnum] = (carAnimDefArray[2] - (carAnimDefArray[0] * carnum)).toFloat()
                    arrCarsYpos[carnum] = carAnimDefArray[3].toFloat()
                    // Car 0 restarts 22 s plus delay seconds from now. Every other car starts
                    // carnum seconds after car 0, so car 0's time must already be reset when this
                    // runs for the others.
                    arrCarsAnimTime[carnum] = if (carnum == 0) System.currentTimeMillis() + 22000 + delay * 1000 else arrCarsAnimTime[0] + carnum * 1000
                    // Direction flips on every pass. When mirrored, the car is drawn 10 dp lower
                    // (scaled), as set above.
                    arrCarsMirrored[carnum] = !direct
            } else {
                // Outside the hour range, the car is parked at twice the view width instead of
                // being restarted.
                arrCarsXpos[carnum] = getWidth()*2.toFloat()
            }
        }
    }

    fun disableDisplayNextHourMode() {
        displayNextHours = false
        WeatherForecast.setHoursDelta(0)
    }

    fun disableDisplayNextHourModeImmediate() {
        displayNextHours = false
        WeatherForecast.setHoursDelta(0)
        forceExit = true
    }

    // ---------------------------------------------------------------------
    fun initCalendar(cal: Calendar, start_hour: Int, start_min: Int, end_hour: Int, end_min: Int) {

        if (disabled) return

        calendar = cal

        val timeZone = calendar.timeZone

        hourFormat.timeZone = timeZone

        val curHour = calendar.get(Calendar.HOUR_OF_DAY)

        // cal dans la fourchette alors jour sinon Nuit
        isNight = WeatherData.isNight(cal, start_hour, start_min, end_hour, end_min)

        val calDawn = Calendar.getInstance(timeZone)
        calDawn.set(Calendar.HOUR_OF_DAY, end_hour)
        calDawn.set(Calendar.MINUTE, end_min)
        calDawn.set(Calendar.SECOND, 0)

        val calSun = Calendar.getInstance(timeZone)
        calSun.set(Calendar.HOUR_OF_DAY, start_hour)
        calSun.set(Calendar.MINUTE, start_min)
        calSun.set(Calendar.SECOND, 0)
        // When the start hour is later than the end hour, start moves to the previous day so the
        // duration stays positive.
        if (start_hour > end_hour) calSun.add(Calendar.DATE, -1)

        // Example: start 06:30 and end 20:00 give 810 day minutes and 1440 - 810 = 630 night
        // minutes.
        val dayDuration = (calDawn.time.time - calSun.time.time) / 1000f / 60
        dayDurationMins = dayDuration.toInt()
        nightDurationMins = 1440 - dayDurationMins
        nightDurationMinsFrac = 0
        dayDurationMinsFrac = 0
        if (isNight) {
            val calSun3 = calendar.clone() as Calendar
            calSun3.set(Calendar.HOUR_OF_DAY, start_hour)
            calSun3.set(Calendar.MINUTE, start_min)
            calSun3.set(Calendar.SECOND, 0)
            // Once past the start hour, the next start is tomorrow.
            calSun3.add(Calendar.DATE, if (curHour > start_hour) 1 else 0)

            // Minutes left until the next start. The fraction is the minutes already elapsed: 630
            // - 120 = 510 gives timeScale 0.81.
            val durEnd = (calSun3.time.time - cal.time.time) / 1000 / 60
            nightDurationMinsFrac = nightDurationMins - durEnd.toInt()

            timeScale = 1.0f / nightDurationMins * nightDurationMinsFrac
        } else {
            val calSun2 = calendar.clone() as Calendar
            calSun2.set(Calendar.HOUR_OF_DAY, end_hour)
            calSun2.set(Calendar.MINUTE, end_min)
            calSun2.set(Calendar.SECOND, 0)
            calSun.add(Calendar.DATE, if (curHour > end_hour) 1 else 0)

            // Minutes left until the end time. For example, 810 - 300 = 510 gives timeScale of
            // about 0.63.
            val durEnd = (calSun2.time.time - cal.time.time) / 1000 / 60
            dayDurationMinsFrac = dayDurationMins - durEnd.toInt()

            timeScale = 1.0f / dayDurationMins * dayDurationMinsFrac
        }
        // Maps the elapsed fraction onto a 0 to 180 degree arc. For example, 0.81 gives 145
        // degrees.
        arcAngleIcoSunMoon = (timeScale * 180).toInt()

        if (Logger.LOG) Logger.d(TAG, "init initCalendar curHour:"+curHour+" min:"+calendar.get(Calendar.MINUTE)+ "  isnight=" + isNight + " dayDurationMins=" + dayDurationMins + " dayFrac:" + dayDurationMinsFrac + " nightDurationMins=" + nightDurationMins + "  nightFrac=" + nightDurationMinsFrac + "  backgroundIsGrey=" + backIsGrey + " backIsGreyNextHour=" + backIsGreyNextHour + " curHourColFrac=" + curHourColFrac + " shiftGreyCol=" + shiftGreyCol)
        // Resetting lastTimeScale makes the next pass treat the scale as changed.
        lastTimeScale = 0.0f
        firstInitDone = true

        post(ToolbarArcTask(this, 5))

    }

    fun isReduced(): Boolean {
        // This is an exact float comparison, so any scale not exactly 1.0 counts as reduced.
        return !(scale == 1.0f)
    }

    fun notifyDataUpdated() {
        if (disabled) return

        if (Logger.LOG) Logger.d(TAG, "notifyDataUpdated")

        // Skips the refresh while the next-hours mode or the end message is shown.
        if (!displayNextHours && !displayEndMsg) {
            // Any failure, including the !! on a null dispDataProvider, is swallowed and leaves
            // the previous state in place.
            try {
                val timeZone = TimeZone
                    .getTimeZone(LocationManager2.getInstance().curLocation.getTimeZone(context))

                val placeInfo =
                    PlaceInfoProvider.getPlaceInfo(context, LocationManager2.getInstance().curLocation.locGeoID)
                val timeZone_Calendar = Calendar.getInstance(timeZone)

                val start_hour = dispDataProvider!!.getSunriseHour(0)
                val start_min = dispDataProvider!!.getSunriseMin(0)
                val end_hour = dispDataProvider!!.getSunsetHour(0)
                val end_min = dispDataProvider!!.getSunsetMin(0)
                initCalendar(timeZone_Calendar, start_hour, start_min, end_hour, end_min)
                setWeatherCondition(dispDataProvider!!, placeInfo, timeZone_Calendar)

            } catch (ignored: Exception) {
            }

        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (disabled) return

        if (Logger.LOG) Logger.d(TAG, "onAttachedToWindow")

        // This is set before the thread starts, so the task sees it as true.
        updateView = true
        val t = Thread(ToolbarArcTask(this, 6))
        t.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        updateView = false

        if (Logger.LOG) Logger.d(TAG, "onDetachedFromWindow")
    }

}
