package com.zalrelio.weatherxs.ui

import android.content.Context
import android.view.View
import core.IDisplayData
import app.weather.Logger
import app.settings.WeatherData
import layers.WeatherLayer
import location.UserLocation
import app.weather.data.WeatherViewModel
import java.util.Calendar
import java.util.HashMap

public class ToolbarArcBackground(context: Context) : View(context) {

    private lateinit var dispDataProvider: IDisplayData

    /**
     * A null time means current conditions; otherwise the condition, grey state and cloud cover
     * come from the hourly forecast for that hour.
     */
    public fun setWeatherCondition(displayDataProvider: IDisplayData, placeInfo: String, time: Calendar?) {
        if (disabled) return

        try {
            dispDataProvider = displayDataProvider

            // Current weather condition icon
            var curCond = displayDataProvider.getCurIco()
            if (Logger.LOG) {
                Logger.d(
                    TAG, "setWeatherCondition curCond:" + curCond +
                            " placeInfo=" + placeInfo +
                            " for Geoid:" + UserLocation.getInstance().curLocation.locGeoID +
                            " futureTime?:" + (time != null) +
                            " layerFrontRnd=" + layerFrontRnd
                )
            }

            val storeCurrent: WeatherData = WeatherData.getInstance(
                UserLocation.getInstance().curLocation.locationName
            )
            if ((time != null)) {
                val futureHour = time.get(Calendar.HOUR_OF_DAY)
                val futureDay = time.get(Calendar.DAY_OF_MONTH)
                // Calendar.MONTH is zero-based, so January is 0 and is stored as "1".
                val futureMonth = time.get(Calendar.MONTH) + 1
                val futureYear = time.get(Calendar.YEAR)

                val map_key_values = HashMap<String, String>()
                map_key_values.put("fcttime_year", futureYear.toString())
                map_key_values.put("fcttime_month", futureMonth.toString())
                map_key_values.put("fcttime_mday", futureDay.toString())
                map_key_values.put("fcttime_hour", futureHour.toString())

                // Condition icon of the requested hour replaces the current one
                curCond = storeCurrent.getWeatherValueByCriteria(
                    "hourly10day", "icon", map_key_values, map_key_values
                )

                val bBackIsGreyTemp = isGreyCond(curCond)
                val precipValStr = storeCurrent.getWeatherValueByCriteria(
                    "hourly10day", "pop", map_key_values, map_key_values
                )

                // Precipitation probability in percent
                val precipVal = precipValStr.toInt()

                // Get the sky condition
                val skyValStr = storeCurrent.getWeatherValueByCriteria(
                    "hourly10day", "sky", map_key_values, map_key_values
                )
                // The field takes the forecast hour's sky value here, while the else branch takes
                // the provider's current cloud cover.
                cloudCover = skyValStr.toInt()
                val skyCover = cloudCover

                // Each threshold is inclusive and any single condition is enough: with
                // thresholdPctPrec at 50, a pop of exactly 50 turns the background grey.
                backIsGrey = (precipVal >= thresholdPctPrec) || bBackIsGreyTemp || (skyCover >= thresholdPctCloudCover)
            } else {
                val bBackIsGreyTemp = isGreyCond(curCond)
                cloudCover = displayDataProvider.getCloudCoverValue()
                // grey when precipitation probability >= thresholdPctPrec %
                // or grey condition or cloud cover >= thresholdPctCloudCover %
                val snParam = (
                        displayDataProvider.getProbPrecPct() >= thresholdPctPrec
                        ) || bBackIsGreyTemp || cloudCover >= thresholdPctCloudCover
                backIsGrey = snParam
            }
            val descString = WeatherData.getWeatherDescFromID(
                getContext(),
                curCond,
                true
            )

            curWeatherTxt = descString

            // Calculate next hour condition
            // If the time was null, we are in the current conditions
            var cYrHourCalendar: Calendar = if (time != null) time.clone() as Calendar else displayDataProvider.getCurCalendar()

            // Adding the hour is done before reading the fields so that rollovers carry over:
            // 23:00 on Dec 31 becomes 00:00 on Jan 1 of the next year, and all four keys change
            // together.
            cYrHourCalendar.add(Calendar.HOUR, 1)
            val futureHour = cYrHourCalendar.get(Calendar.HOUR_OF_DAY)
            val futureDay = cYrHourCalendar.get(Calendar.DAY_OF_MONTH)
            val futureMonth = cYrHourCalendar.get(Calendar.MONTH) + 1
            val futureYear = cYrHourCalendar.get(Calendar.YEAR)


            val map_key_values = HashMap<String, String>()
            map_key_values.put("fcttime_year", futureYear.toString())
            map_key_values.put("fcttime_month", futureMonth.toString())
            map_key_values.put("fcttime_mday", futureDay.toString())
            map_key_values.put("fcttime_hour", futureHour.toString())

            val nextHourCond: String = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "icon", map_key_values, map_key_values
            )
            val bBackIsGreyTemp = isGreyCond(nextHourCond)
            val precipValStr = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "pop", map_key_values, map_key_values
            )
            val precipVal = precipValStr.toInt()
            val skyValStr = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "sky", map_key_values, map_key_values
            )
            val skyCover = skyValStr.toInt()
            backIsGreyNextHour = (precipVal >= thresholdPctPrec) || bBackIsGreyTemp || (skyCover >= thresholdPctCloudCover)

            // Next hour condition icon name
            val nextHourWeatherIcon: String = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "icon", map_key_values, map_key_values
            )
            // Throws when the icon string is shorter than four characters; the catch below then
            // skips the layer, animation and label updates. Any fourth character other than "0"
            // marks snow for the next hour.
            val snow = nextHourWeatherIcon.substring(3, 4)
            snowNextHour = (snow != "0")

            // comparison of previous layers condition and new layers condition
            var cloudOrShowerNbrh =
                (wLayersCurCond == "" || curCond == "") && (wLayersCurCond != curCond)

            // when both conditions are set, only the second character of the icon is compared
            if ((!cloudOrShowerNbrh) && (wLayersCurCond != "" && curCond != "")) {
                // Only the second character of each condition is compared; substring(0) returns
                // the same one-character string. A change from or to an empty condition was
                // already counted as different above.
                cloudOrShowerNbrh = (wLayersCurCond.substring(1, 2).substring(0) != curCond.substring(1, 2).substring(0))
            }

            // cloudOrShowerNbrh is computed before this call, so it reflects the layer condition
            // as it stood beforehand.
            initLayers(curCond, placeInfo, displayDataProvider.getWindDirValue(), displayDataProvider.getBeaufortForce())

            if ((time != null)) {
                if (cloudOrShowerNbrh) {
                    // if thread is running (the animation) then interrupt it
                    if (cloudFadeAnim != null) {
                        // interrupt only requests a stop and does not wait; a new thread may start
                        // while the old one is still finishing.
                        cloudFadeAnim!!.interrupt()
                    }
                    fadeColAnim = 0.0f
                    // if (is the same clouds layer) then don't change
                    if (layerBUF0 != layerSky || layerBUF1 != layerSky2) {
                        // The fade thread is started only when the displayed layers differ from
                        // the sky layers, with fadeColAnim reset to 0 first.
                        cloudFadeAnim = Thread { cloudFadeAnimation() }

                        cloudFadeAnim!!.start()
                    }
                }
            } else {
                curHourColFrac = 0f
                shiftGreyCol = 0f
                shiftSnowCol = 0f

                prevDrawRainStatus = false
                prevDrawSnowStatus = false

                // if thread is running (the animation) then interrupt it
                if (cloudFadeAnim != null) {
                    cloudFadeAnim!!.interrupt()
                }

                // If we are in the current condition, restore layers to the initial [and complete] state
                cloudFadeAnim = null
                // Returning to current conditions drops any fade and shows both sky layers at full
                // weatherMaxAlpha.
                wLayersAlpha = 1.0f
                changeWLayers = false

                layerBUF0 = layerSky
                layerBUF1 = layerSky2
                // reset layer alpha
                layerBUF0?.setAlpha(((weatherMaxAlpha * 1.0f)).toInt())
                layerBUF1?.setAlpha(((weatherMaxAlpha * wLayersAlpha)).toInt())
            }
            // A remaining day time of "-" means night: the left label is blanked and the right one
            // shows the next sunrise.
            if ((displayDataProvider.getDayRemainingTime() == "-")) {
                // night
                labelTimeLeftSide = ""
                labelTimeRightSide = displayDataProvider.getSunrise()
            } else {
                // day
                labelTimeLeftSide = displayDataProvider.getSunrise()
                labelTimeRightSide = displayDataProvider.getSunset()
            }
            // redraw right away only for the current conditions outside next hour mode
            if(!displayNextHours && (time ==null)) {
                // Forecast hours and next hour mode never redraw from here.
                invalidate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // toggles the next hours display mode
    public fun switchDisplayNextHourMode(vm: WeatherViewModel, anim: Boolean): Boolean {
        if (disabled) return false

        if (Logger.LOG) {
            Logger.d(TAG, "setDisplayNextHourMode")
        }
        // The return value is the new mode, so false means either refused or leaving next hours
        // mode.
        var toogle = !displayNextHours
        // refuse to enter next hours mode while the scale is not 1
        if (toogle && scale != 1f) {
            if (Logger.LOG) {
                Logger.d(TAG, "setDisplayNextHourMode do nothing")
            }
            return false
        }
        displayNextHours = toogle
        if (displayNextHours) {
            // The view model is replaced only on entering the mode; leaving keeps the previous
            // reference.
            viewModel = vm
            if (anim) {
                initTextMsgAnim(true)
            }
        }

        // must be in UI thread
        invalidate()
        return toogle
    }

    private var cloudCover: Int = 0
    private var cloudFadeAnim: Thread? = null
    private var curHourColFrac = 0.0f
    private var shiftGreyCol = 0.0f
    private var shiftSnowCol = 0.0f
    private var prevDrawRainStatus = false
    private var prevDrawSnowStatus = false

    private var layerBUF0: WeatherLayer? = null
    private var layerBUF1: WeatherLayer? = null
    private var layerSky: WeatherLayer? = null
    private var layerSky2: WeatherLayer? = null

    private var wLayersCurCond: String = ""
    private var wLayersAlpha = 0.0f

    private var fadeColAnim = 0.0f
    /**
     * Starting at 0, entering next hours mode is refused until scale is exactly 1.
     */
    private var scale = 0.0f
    private var viewModel: WeatherViewModel? = null

    private var changeWLayers = false
    private var backIsGrey = false
    private var backIsGreyNextHour = false
    private var snowNextHour = false
    private var layerFrontRnd = 0
    private var curWeatherTxt: String = ""
    private var labelTimeLeftSide: String = ""
    private var labelTimeRightSide: String = ""
    private val thresholdPctPrec: Int
    private val thresholdPctCloudCover: Int
    private val weatherMaxAlpha: Float

    companion object {
        /**
         * These flags are shared by every instance of the view.
         */
        var curScrollMins: Int = 0
        var disabled: Boolean = false
        var displayNextHours: Boolean = false
        var forceExit: Boolean = false
        var manualMode: Boolean = false
        var outofmem: Boolean = false
        var totalScrollMins: Int = 0
    }

    enum class LayerType {
        SKY,
        CITY,
        HILL,
        FRONT_CITY_NIGHT,
        FRONT_CITY_RAIN,
        FRONT_CITY_SNOW
    }

    private val TAG: String

}
