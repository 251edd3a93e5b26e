package app.weather

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import app.geo.LocationManager2
import app.settings.WeatherData

/**
 * Holds the values of one forecast, mostly as strings. The text getters return "" without a
 * context, and the time getters return "-" when a time is unset or cannot be parsed.
 */
class WeatherForecast {

    lateinit var moonPhase: String
    lateinit var moonIllumination: String
    private var moonAge: Int = 0
    private lateinit var moonrise: String
    private lateinit var moonset: String

    private val TAG: String
    lateinit var locCal: Calendar
    private lateinit var min_temp: String
    private lateinit var max_temp: String
    private lateinit var humidity: String
    private lateinit var humidityAvg: String
    private lateinit var humidityMin: String
    private lateinit var humidityMax: String
    private lateinit var windSpeed: String
    private lateinit var windSpeedKmh: String
    private lateinit var windDir: String
    private lateinit var maxWindSpeed: String
    private lateinit var indexUV: String
    private var useMetric: Boolean = false

    private val hourMinFormat: SimpleDateFormat
    private val hourMinAmPmFormat: DateFormat

    private var sunrise_hour: Int = 0
    private var sunrise_min: Int = 0
    private var sunset_hour: Int = 0
    private var sunset_min: Int = 0

    fun getDayDurationTime (): String {
        try {
            var curLocCal: Calendar = Calendar.getInstance ()
            curLocCal.set (Calendar.HOUR_OF_DAY, sunrise_hour)
            curLocCal.set (Calendar.MINUTE, sunrise_min)
            curLocCal.set (Calendar.SECOND, 0)
            var curLocCal2: Calendar = Calendar.getInstance ()
            curLocCal2.set (Calendar.HOUR_OF_DAY, sunset_hour)
            curLocCal2.set (Calendar.MINUTE, sunset_min)
            curLocCal2.set (Calendar.SECOND, 0)
            // Both calendars carry the same date, so the difference is the length of the day. A
            // sunrise at 6:45 and a sunset at 19:30 give 12 h 45 min.
            var dayhour: Long = curLocCal2.timeInMillis - curLocCal.timeInMillis
            var hour:Long = TimeUnit.HOURS.convert (dayhour, TimeUnit.MILLISECONDS)
            // The % 60 keeps only the minutes left over after whole hours.
            var minute:Long = TimeUnit.MINUTES.convert (dayhour, TimeUnit.MILLISECONDS) % 60
            // The calendar is reused only to carry the duration's hours and minutes into
            // hourMinFormat. Its date plays no part in the text.
            curLocCal2.set (Calendar.HOUR_OF_DAY, hour.toInt ())
            curLocCal2.set (Calendar.MINUTE, minute.toInt ())
            return hourMinFormat.format (curLocCal2.time)
        } catch (e: Exception) {
            return "-"
        }
    }

    fun getDayRemainingTime (): String {
        try {
            var weather: WeatherData = WeatherData.getInstance (locationName)
            var loc = LocationManager2.getInstance ().getLocation (locationName)
            var curLocCalWithMin: Calendar = weather.checkPossibleDatesRetrieval (WeatherData.getCalendar(context, loc))
            // Both calendars use the location's zone, so the sunrise and sunset hours compare
            // correctly against the location's current time.
            var tmpCalSunset: Calendar = Calendar.getInstance (curLocCalWithMin.timeZone)
            tmpCalSunset.set (Calendar.HOUR_OF_DAY, sunset_hour)
            tmpCalSunset.set (Calendar.MINUTE, sunset_min)
            tmpCalSunset.set (Calendar.SECOND, 0)

            var tmpCalSunrise: Calendar = Calendar.getInstance (curLocCalWithMin.timeZone)
            tmpCalSunrise.set (Calendar.HOUR_OF_DAY, sunrise_hour)
            tmpCalSunrise.set (Calendar.MINUTE, sunrise_min)
            tmpCalSunrise.set (Calendar.SECOND, 0)

            if (Logger.LOG) Logger.d (TAG,
                "curLocCalWithMin.timeInMillis=" + curLocCalWithMin.timeInMillis +
                " tmpCalSunset.timeInMillis=" + tmpCalSunset.timeInMillis +
                " sunset hour " + sunset_hour + ":" + sunset_min + " " )

            // Only between sunrise and sunset
            if (curLocCalWithMin.timeInMillis <= tmpCalSunset.timeInMillis
                    && curLocCalWithMin.timeInMillis >= tmpCalSunrise.timeInMillis) {
                // Remaining daylight is sunset minus now. With sunset at 19:30 and now at 15:10,
                // that is 4 h 20 min.
                var dayhour: Long = tmpCalSunset.timeInMillis - curLocCalWithMin.timeInMillis
                var hour:Long = TimeUnit.HOURS.convert (dayhour, TimeUnit.MILLISECONDS)
                var minute:Long = TimeUnit.MINUTES.convert (dayhour, TimeUnit.MILLISECONDS) % 60
                tmpCalSunset.set (Calendar.HOUR_OF_DAY, hour.toInt ())
                tmpCalSunset.set (Calendar.MINUTE, minute.toInt ())
                return hourMinFormat.format (tmpCalSunset.time)
            }
        } catch (e: Exception) {
        }
        return "-"
    }



    private lateinit var dewpoint: String
    fun getDewPointTxt (): String {
        // Each text getter returns "" when there is no context, because the formatting helpers and
        // string resources need one.
        context?.run {
            var dewPointTxt: String = WeatherData.getTempFormattedByRegion (dewpoint!!, useMetric) //dewpoint is temperature units
            return dewPointTxt
        }
        return ""
    }

    fun getFeelTemp (): Int {
        // parseInt accepts only a whole number, so a value such as "21.5" throws
        // NumberFormatException. Unlike the text getters, this does not check for a context.
        var t: Int = Integer.parseInt (feel_temp!!)
        return t
    }

    fun getFeelTempTxt (): String {
        context?.run {
            var feelTempTxt: String = WeatherData.getTempFormattedByRegion (feel_temp!!, useMetric)
            return feelTempTxt
        }
        return ""
    }

    private lateinit var feel_temp: String


    var firstHourlyHour: Int = 0

    var firstHourlyDay: Int = 0

    var firstHourlyMonth: Int = 0

    var firstHourlyYear: Int = 0
    lateinit var hourlyHumidityArray: Array<Int>
    lateinit var hourlyIcoArray: Array<String>
    lateinit var hourlyNebulosityArray: Array<Int>
    lateinit var hourlyPressureArray: Array<Double>
    lateinit var hourlyRainArray: Array<Float>
    lateinit var hourlyTempArray: Array<Int>
    lateinit var hourlyWindArray: Array<Int>
    lateinit var hourlyWindDegArray: Array<Int>
    lateinit var hourlyprobPrecArray: Array<Int>


    fun getHumidityAvg (): String {
        context?.run {
            return context.getString (R.string.text_value_pct, humidityAvg)
        }
        return ""
    }


    fun getHumidityMax (): String {
        context?.run {
            var humidityMaxTxt: String = context.getString (R.string.text_value_pct, humidityMax)
            return humidityMaxTxt
        }
        return ""
    }

    fun getHumidityMin (): String {
        context?.run {
            return context.getString (R.string.text_value_pct, humidityMin)
        }
        return ""
    }

    /** Humidity is a %, needs adding the % sign. */
    fun getHumidityPct (): String {
        context?.run {
            return context.getString (R.string.text_value_pct, humidity)
        }
        return ""
    }

    /** Resource id of the current icon. */
    fun getIcoResourceID (): Int {
        return getIcoResourceID (getCurIco ())
    }



    val indexUVTxt: String
        get () {
            context?.run {
                return indexUV!!
            }
            return ""
        }

    val longWindDir: String
        get () {
            context?.run {
                // toInt on the String throws if windSpeed is not a whole number.
                var humanWindTxt: String = WeatherData.WindForceScale.getHumanWindScaleText (context, windSpeed!!.toInt (), useMetric)
                var longWindDirTxt: String = context.getString (R.string.text_three_values, humanWindTxt, windSpeedKmh, WeatherData.getLongWindDir (context, windDir))
                return longWindDirTxt
            }
            return ""
        }

    val maxTempTxt: String
        get () {
            context?.run {
                var maxTempTxt: String = WeatherData.getTempFormattedByRegion (max_temp!!, useMetric)
                return maxTempTxt
            }
            return ""
        }

    fun getMaxWindSpeed (): String {
        return getSpeedFromUnit (maxWindSpeed!!)
    }

    val minTempTxt: String
        get () {
            context?.run {
                var minTempTxt: String = WeatherData.getTempFormattedByRegion (min_temp!!, useMetric)
                return minTempTxt
            }
            return ""
        }

    fun getMoonAge (): Int {
        return moonAge
    }

    val moonDays: String
        get () {
            context?.run {
                var moonTxt: String
                // Only 1 and 2 get their own unit text. Every other age, including 0, uses days_3.
                when (moonAge) {
                    1 -> {
                        moonTxt = context.getString (R.string.text_two_values, moonAge.toString (), context.getString (R.string.day_1))
                    }
                    2 -> {
                        moonTxt = context.getString (R.string.text_two_values, moonAge.toString (), context.getString (R.string.days_2))
                    }
                    else -> {
                        moonTxt = context.getString (R.string.text_two_values, moonAge.toString (), context.getString (R.string.days_3))
                    }
                }
                return moonTxt
            }
            return ""
        }


    val moonPhaseName: String
        get () {
            context?.run {
                var moonPhaseName: String = WeatherData.getMoonName (context, moonPhase)
                return moonPhaseName
            }
            return ""
        }


/*
getMoonTimeFactor returns factor multiplied by the part of the moonrise to moonset span
that has already passed, or -1 when the current time is outside that span.
 */
    fun getMoonTimeFactor (factor: Float): Float {

        var weather: WeatherData = WeatherData.getInstance (locationName)
        var loc = LocationManager2.getInstance ().getLocation (locationName)
        var curLocCalWithMin: Calendar = weather.checkPossibleDatesRetrieval (WeatherData.getCalendar(context, loc))

        var tmpCalMoonrise: Calendar = Calendar.getInstance ()
        // The zone is set before the hour and minute fields, so moonrise is read as a clock time
        // at the location, not in the device's zone. Swapping these lines shifts the time by the
        // zone offset.
        tmpCalMoonrise.timeZone = curLocCalWithMin.timeZone
        // This expects moonrise as "H:mm". A missing ":" or a non-numeric part throws here, and
        // this method catches nothing. An unset moonrise or moonset also throws.
        tmpCalMoonrise.set (Calendar.HOUR_OF_DAY, moonrise!!.split (":")[0].toInt ())
        tmpCalMoonrise.set (Calendar.MINUTE, moonrise!!.split (":")[1].toInt ())

        var tmpCalMoonset: Calendar = Calendar.getInstance ()
        tmpCalMoonset.timeZone = curLocCalWithMin.timeZone
        tmpCalMoonset.set (Calendar.HOUR_OF_DAY, moonset!!.split (":")[0].toInt ())
        tmpCalMoonset.set (Calendar.MINUTE, moonset!!.split (":")[1].toInt ())

        //Next day is expected
        if (tmpCalMoonset.timeInMillis < tmpCalMoonrise.timeInMillis) {
            // When moonset is earlier than moonrise, it belongs to the following day. Without
            // this, the span would be negative and no current time could fall inside it.
            tmpCalMoonset.add (Calendar.DATE, 1)
        }

        // curLoc is in between moonrise and moonset
        if (curLocCalWithMin.timeInMillis >= tmpCalMoonrise.timeInMillis
            && curLocCalWithMin.timeInMillis <= tmpCalMoonset.timeInMillis) {
            var totalMoontime: Long = tmpCalMoonset.timeInMillis - tmpCalMoonrise.timeInMillis
            var totalMoontimeInMinutes = TimeUnit.MINUTES.convert (totalMoontime, TimeUnit.MILLISECONDS)
            //Elapsed part of the moon's time above the horizon, scaled by factor
            var curMoontime: Long = tmpCalMoonset.timeInMillis - curLocCalWithMin.timeInMillis
            var curMoontimeInMinutes = TimeUnit.MINUTES.convert (curMoontime, TimeUnit.MILLISECONDS)
            // The result is factor times elapsed minutes over total minutes. For a moonrise at
            // 20:00, a moonset at 04:00 the next day and a current time of 22:00, the total is
            // 480, the remaining time is 360, and the result is factor * 120 / 480 = factor *
            // 0.25. If moonrise equals moonset, the total is 0 and the float division gives NaN
            // instead of throwing.
            return factor / totalMoontimeInMinutes * (totalMoontimeInMinutes - curMoontimeInMinutes)
        } else {
            return -1f
        }
    }

    fun getMoonrise (): String {
        var tmpCal: Calendar = Calendar.getInstance ()
        try {
            // An unset lateinit value returns "-" here instead of throwing. A malformed time
            // string is caught below and also gives "-".
            if (this::moonrise.isInitialized) {
                tmpCal.set (Calendar.HOUR_OF_DAY, moonrise!!.split (":")[0].toInt ())
                tmpCal.set (Calendar.MINUTE, moonrise!!.split (":")[1].toInt ())
                return hourMinAmPmFormat.format (tmpCal.time)
            }
        } catch (e: Exception) {
            e.printStackTrace ()
        }
        return  "-"
    }

    fun getMoonset (): String {
        var tmpCal: Calendar = Calendar.getInstance ()
        try {
            if (this::moonset.isInitialized) {
                tmpCal.set (Calendar.HOUR_OF_DAY, moonset!!.split (":")[0].toInt ())
                tmpCal.set (Calendar.MINUTE, moonset!!.split (":")[1].toInt ())
                return hourMinAmPmFormat.format (tmpCal.time)
            }
        } catch (e: Exception) {
            e.printStackTrace ()
        }
        return  "-"
    }
}
