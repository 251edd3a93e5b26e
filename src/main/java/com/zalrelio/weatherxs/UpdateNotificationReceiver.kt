/*
 * Builds, refreshes or removes an ongoing, low-priority weather notification whenever a broadcast
 * with ACTION_UPDATE_DATA arrives. onReceive reads the preferences and does one of two things: for
 * an "init" request it queues a unique background fetch worker, and otherwise it rebuilds the
 * chosen location from the stored "notification_selected_adr" string and calls buildNotification.
 * buildNotification opens the cached WeatherData kept under an alias made from that location. It
 * takes the current hour's temperature, wind, rain chance and icon, then searches the hourly
 * forecast for the next icon to show. Finally it posts the notification with a colour-filtered
 * large icon, or cancels it. The fields set in onReceive carry all state, so buildNotification
 * only works after onReceive has filled them.
 */
package com.zalrelio.weatherxs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import app.geo.LocationManager2
import app.settings.WeatherData
import app.weather.Logger
import com.zalrelio.weatherxs.widget.BackgroundFetchDataWorker
import java.util.Calendar
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * The fields are filled by onReceive before buildNotification reads them; none of them is set
 * anywhere else.
 */
class UpdateNotificationReceiver : BroadcastReceiver() {

    private var mContext: Context? = null
    private var mPrefs: SharedPreferences? = null
    /**
     * Location the notification describes. Its name and country code form the WeatherData alias,
     * and its type decides whether the location's own time zone is used.
     */
    private var mCurLoc: LocationManager2.Location2? = null
    /**
     * True when the "prefTemp" preference is "1". It selects the metric or the english keys for
     * temperature and wind, and the °C or °F suffix.
     */
    private var mUseMetric: Boolean = false
    private val TAG = "UpdateNotificationReceiver"
    /**
     * Parsed from "prefWind" and passed unchanged to WeatherData.getSpeedFormatted.
     */
    private var mWindSpeedType: Int = 1
    /**
     * Fixed id used by both notify and cancel, so each update replaces the same notification
     * rather than adding another.
     */
    private val notifID = -1094837777

    companion object {
        /**
         * onReceive ignores broadcasts with any other action or with no action.
         */
        const val ACTION_UPDATE_DATA = "com.zalrelio.weatherxs.UpdateNotificationReceiver.update"
    }

    /**
     * Gathers values from WeatherData in two phases. Any failure in the first phase (alias, time,
     * sunrise and sunset) returns before the notification is posted or cancelled. Failures in the
     * second phase are swallowed by its outer catch, and failures in the single parts of the text
     * only leave that part empty.
     */
    private fun buildNotification() {
        if (Logger.LOG) Logger.e(TAG, "buildNotification")

        var icoInfo = ""
        var icoDesc = ""
        var rainInfo: String? = ""
        var hour: Int
        var day: Int
        var month: Int
        var year: Int

        var sunriseHour: Int
        var sunriseMinute: Int
        var sunsetHour: Int
        var sunsetMinute: Int

        var providerName: String
        var weatherData: WeatherData

        var calInstance: Calendar

        try {
            // The alias selects which cached WeatherData instance is read, so a location whose
            // name or country code changed reads a different instance.
            providerName = getDataProviderAliasName(mCurLoc!!)
            weatherData = WeatherData.getInstance(providerName)
            val timezone: String? = weatherData.getWeatherValue("observation", "local_tz_long")
            val locID = weatherData.getWeatherValue("geoid", "location_id")

            // A location id that is not a number throws here and ends the method through the outer
            // catch, with no notification.
            val locidTmpValue = locID.toLong()
            if (locidTmpValue > 0)
            {
                try {
                    // Only favourite locations store their id, which onReceive reads back into
                    // mCurLoc on the next broadcast.
                    if (mCurLoc!!.type == LocationManager2.Location2.TYPE_FAV) {
                        val editor: SharedPreferences.Editor = mPrefs!!.edit()
                        editor.putString("notification_geoid", "" + locidTmpValue).apply()
                    }
                }
                catch (e: Exception) {
                    //nothing
                }
            }

            calInstance = Calendar.getInstance()

            // Favourites are timed in the zone reported by the observation; other locations, or an
            // empty zone, keep the device's default zone.
            if (mCurLoc!!.type == LocationManager2.Location2.TYPE_FAV) {
                if (timezone != null && timezone != "") {
                    calInstance.timeZone = TimeZone.getTimeZone(timezone)
                }
            }

            // The calendar may be replaced here, so hour, day, month and year are read only after
            // this call.
            calInstance = weatherData.checkPossibleDatesRetrieval(calInstance)
            hour = calInstance[Calendar.HOUR_OF_DAY]
            day = calInstance[Calendar.DAY_OF_MONTH]
            // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12: March yields 2 and is
            // stored as 3.
            month = calInstance[Calendar.MONTH] + 1
            year = calInstance[Calendar.YEAR]

            // These single astronomy values are the defaults; the per-day lists below replace them
            // when they can be read.
            sunsetHour = (weatherData.getWeatherValue("astronomy", "sunset_hour")).toInt()
            sunsetMinute = (weatherData.getWeatherValue("astronomy", "sunset_minute")).toInt()
            sunriseHour = (weatherData.getWeatherValue("astronomy", "sunrise_hour")).toInt()
            sunriseMinute = (weatherData.getWeatherValue("astronomy", "sunrise_minute")).toInt()

            // calendar based sunrise and sunset values, kept as far as they could be read
            try {
                val cal_sunrise_hour: String? = weatherData.getWeatherValue("astronomy", "cal_sunrise_hour")
                val cal_sunrise_minute: String? = weatherData.getWeatherValue("astronomy", "cal_sunrise_minute")
                // dayDiffer indexes the comma-separated per-day lists. With a list "6,6,7" and
                // dayDiffer 2, sunriseHour becomes 7. If an index is out of range, the inner catch
                // keeps whatever was already replaced, so sunrise can be updated while sunset
                // keeps its default.
                var dayDiffer = 0
                if (cal_sunrise_hour != "")
                {
                    dayDiffer = WeatherData.getDiffDaysFromFirstWundergroundDay(calInstance, weatherData, providerName)
                    if (dayDiffer != -1)
                    {
                        val sunrise_hours: Array<String> = cal_sunrise_hour!!.split(Regex(",")).toTypedArray()
                        sunriseHour = sunrise_hours[dayDiffer].toInt()
                        val sunrise_minutes: Array<String> = cal_sunrise_minute!!.split(Regex(",")).toTypedArray()
                        sunriseMinute = sunrise_minutes[dayDiffer].toInt()
                    }
                }
                val cal_sunset_hour: String? = weatherData.getWeatherValue("astronomy", "cal_sunset_hour")
                val cal_sunset_minute: String? = weatherData.getWeatherValue("astronomy", "cal_sunset_minute")
                // The sunset lists are used only when the day offset is known, so a missing day
                // never picks a wrong column.
                if (cal_sunset_hour != "" && dayDiffer != -1)
                {
                    val sunset_hours: Array<String> = cal_sunset_hour!!.split(Regex(",")).toTypedArray()
                    sunsetHour = sunset_hours[dayDiffer].toInt()
                    val sunset_minutes: Array<String> = cal_sunset_minute!!.split(Regex(",")).toTypedArray()
                    sunsetMinute = sunset_minutes[dayDiffer].toInt()
                }
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            return
        }

        try {
            // Three sets of criteria are built: one matching the exact hour, one matching the
            // whole day in the hourly data, and one matching the day in the daily forecast, which
            // uses "date_" keys.
            val conditionParameter = java.util.HashMap<String, String>()
            conditionParameter["fcttime_year"] = java.lang.String.valueOf(year)
            conditionParameter["fcttime_month"] = java.lang.String.valueOf(month)
            conditionParameter["fcttime_mday"] = java.lang.String.valueOf(day)
            conditionParameter["fcttime_hour"] = java.lang.String.valueOf(hour)

            val conditionForecastDay = java.util.HashMap<String, String>()
            conditionForecastDay["fcttime_year"] = java.lang.String.valueOf(year)
            conditionForecastDay["fcttime_month"] = java.lang.String.valueOf(month)
            conditionForecastDay["fcttime_mday"] = java.lang.String.valueOf(day)

            val conditionForecastDayDaily = java.util.HashMap<String, String>()
            conditionForecastDayDaily["date_year"] = java.lang.String.valueOf(year)
            conditionForecastDayDaily["date_month"] = java.lang.String.valueOf(month)
            conditionForecastDayDaily["date_day"] = java.lang.String.valueOf(day)

            // Wind direction and icon fall back to the current observation when the hourly lookup
            // finds nothing; wind speed has no fallback.
            var wind_value: String? = weatherData.getWeatherValueByCriteria("hourly10day", if (mUseMetric) "wspd_metric" else "wspd_english", conditionParameter, conditionForecastDay)
            var forecastDirection: String? = weatherData.getWeatherValueByCriteria("hourly10day", "wdir_dir", conditionParameter, conditionForecastDay)
            if (forecastDirection == null) forecastDirection = weatherData.getWeatherValue("observation", "wind_dir")
            var ico: String? = weatherData.getWeatherValueByCriteria("hourly10day", "icon", conditionParameter, conditionForecastDay)
            if (ico == null) ico = weatherData.getWeatherValue("observation", "icon")

            if (Logger.LOG) Logger.e(TAG, "hour=" + hour + " sunsetHour=" + sunsetHour + " sunriseHour=" + sunriseHour)
            var forecaDayIco = ""
            // The same icon code is turned into its night or its day variant, depending on whether
            // the computed time falls between sunset and sunrise. The drawable is then looked up
            // under "st1_" plus that code.
            forecaDayIco = if (WeatherData.isNight(calInstance, sunriseHour, sunriseMinute, sunsetHour, sunsetMinute)) {
                WeatherData.getForecaNightIco(ico)
            } else {
                WeatherData.getForecaDayIco(ico)
            }
            val icoResourceId = WeatherData.getDrawableResourceByIdentifier(mContext, "st1_$forecaDayIco")

                // retrieve temperature value reached from the location
                var temp_value = weatherData.getWeatherValueByCriteria("hourly10day", if (mUseMetric) "temp_metric" else "temp_english", conditionParameter, conditionForecastDay)

                // With no hourly temperature, the observed temperature in the chosen unit is used
                // instead.
                if (temp_value == null) {
                    temp_value = if (mUseMetric) weatherData.getWeatherValue("observation", "temp_c") else weatherData.getWeatherValue("observation", "temp_f")
                }

                val showFeelsLike = mPrefs!!.getBoolean("pref_notif_temp_type", false)

                // Feels-like replaces the temperature with no fallback, and the title then leaves
                // out the daily maximum.
                if (showFeelsLike) {
                    temp_value = weatherData.getWeatherValueByCriteria(
                        "hourly10day",
                        if (mUseMetric) "feelslike_metric" else "feelslike_english",
                        conditionParameter,
                        conditionForecastDay
                    )
                }

                //channel id suffix of the low priority notification
                val notifStr = "_low"

                // The channel id is the app name plus "_low". Creating and deleting the channel
                // below both rely on this exact id.
                val channelId = mContext!!.getString(R.string.weatherxs_app_name) + notifStr

                val wind = mContext!!.resources.getString(R.string.wind) + " " + WeatherData.getShortWindDir(
                    mContext,
                    forecastDirection
                ) + " " + WeatherData.getSpeedFormatted(mContext, wind_value, mUseMetric, mWindSpeedType)

                val chance_of_rain = weatherData.getWeatherValueByCriteria("hourly10day", "pop", conditionParameter, conditionForecastDay)
                val high_value = weatherData.getWeatherValueByCriteria("forecast10day", if (mUseMetric) "high_celsius" else "high_fahrenheit", conditionForecastDayDaily, null)

                var text: String?
                text = if (showFeelsLike) {
                    WeatherData.getShortWeatherDescFromID(mContext, forecaDayIco) +
                            " " +
                            WeatherData.getTempFormatted(temp_value, mUseMetric)
                } else {
                    WeatherData.getShortWeatherDescFromID(mContext, forecaDayIco) +
                            " " +
                            WeatherData.getTempFormatted(temp_value, mUseMetric) +
                            " " +
                            mContext!!.getString(R.string.max) +
                            ": " +
                            WeatherData.getTempFormatted(high_value, mUseMetric)
                }

                //check chance of rain
                var tmpDouble = 0
                try {
                    tmpDouble = (chance_of_rain!!).toInt()
                } catch (e: java.lang.Exception) {
                    //nothing to do
                }
                if (chance_of_rain != null) {
                    rainInfo = mContext!!.resources.getString(R.string.chance_of_rain) + ": " + WeatherData.getPCTvalue(chance_of_rain)
                }
                if (tmpDouble == 0) rainInfo = null

                //Forecast today
                val condParameter = java.util.HashMap<String, String>()
                condParameter["fcttime_year"] = java.lang.String.valueOf(year)
                condParameter["fcttime_month"] = java.lang.String.valueOf(month)
                condParameter["fcttime_mday"] = java.lang.String.valueOf(day)

                // These maps receive their results: getNextForecastByCriteria fills icon, hour and
                // both temperatures into them. Both maps start with the same empty keys, so an
                // empty "icon" means nothing was found.
                val conditionValue = HashMap<String, String>()
                conditionValue["icon"] = ""
                conditionValue["fcttime_hour"] = ""
                conditionValue["temp_metric"] = ""
                conditionValue["temp_english"] = ""
                val conditionValueNeg = HashMap<String, String>(conditionValue)

                //try to find a icon
                weatherData.getNextForecastByCriteria("hourly10day", "icon", conditionParameter, forecaDayIco, conditionValue, condParameter, false)
                weatherData.getNextForecastByCriteria("hourly10day", "icon", conditionParameter, forecaDayIco, conditionValueNeg, condParameter, true)

                var valueNext = conditionValue
                var hourlyNextIco: String?
                val forecastNextIco: String? = conditionValue["icon"]
                // When the hour-based search found an icon, the result of the "true" search takes
                // precedence whenever its icon is not empty.
                if (forecastNextIco != null && forecastNextIco != "") {
                    if (conditionValueNeg["icon"] != "") valueNext = conditionValueNeg
                    hourlyNextIco = valueNext["icon"]
                } else {
                    //nothing found from the current hour, search again from the day only
                    weatherData.getNextForecastByCriteria("hourly10day", "icon", condParameter, forecaDayIco, conditionValue, condParameter, false)
                    weatherData.getNextForecastByCriteria("hourly10day", "icon", condParameter, forecaDayIco, conditionValueNeg, condParameter, true)
                    if (conditionValueNeg["icon"] != "") valueNext = conditionValueNeg
                    hourlyNextIco = valueNext["icon"]
                    //an icon of an hour already passed is not used
                    try {
                        if (valueNext["fcttime_hour"]!!.toInt() < hour) hourlyNextIco = null
                    } catch (e: java.lang.Exception) {
                    }
                }

                    //use the forecast hourly next ico
                    if (hourlyNextIco != null && hourlyNextIco != "") {
                        if (Logger.LOG) Logger.e(TAG, "[update] hourly next ico use ico:$hourlyNextIco for the notification")
                        val fctTime = valueNext["fcttime_hour"]
                        val fH = fctTime!!.toInt()
                        val lastICO = Calendar.getInstance(calInstance.timeZone)
                        lastICO.time = calInstance.time

                        lastICO[Calendar.HOUR_OF_DAY] = fH
                        if (lastICO[Calendar.HOUR_OF_DAY] < 23) {
                            lastICO[Calendar.MINUTE] = 0
                        }

                        val hourIco = if (WeatherData.isNight(lastICO, sunriseHour, sunriseMinute, sunsetHour, sunsetMinute)) {
                            WeatherData.getForecaNightIco(hourlyNextIco)
                        } else {
                            WeatherData.getForecaDayIco(hourlyNextIco)
                        }
                        val hourTemp = valueNext[if (mUseMetric) "temp_metric" else "temp_english"]
                        try {
                            // The "#1" placeholder in the from_x_hour text is replaced with the
                            // formatted forecast hour. The description then gets the forecast
                            // temperature and the unit suffix.
                            val str = mContext!!.getString(R.string.from_x_hour)
                            val m = Pattern.compile("#1")
                            val dataRes = fctTime.toInt()
                            val hour2 = WeatherData.getFormattedHour(mContext, dataRes, 0)
                            icoInfo = m.matcher(str).replaceAll(hour2)
                            icoDesc = WeatherData.getShortWeatherDescFromID(mContext, hourIco) + ", " + hourTemp + if (mUseMetric) "°C" else "°F"
                        } catch (e: java.lang.Exception) {
                            //ignore issue
                            e.printStackTrace()
                        }
                    } else {
                        // With no later icon, the current icon is shown with a "rest of evening"
                        // or a "rest of day" label. Which one is chosen depends on the next full
                        // hour: 20:40 is checked as 21:00, while at 23 the current time is kept.
                        var icoToShow: String
                        try {
                            if (Logger.LOG) Logger.e(TAG, "***hourly next ico use fallback")
                            val lastICO = Calendar.getInstance(calInstance.timeZone)
                            lastICO.time = calInstance.time

                            if (lastICO[Calendar.HOUR_OF_DAY] < 23) {
                                lastICO.add(Calendar.HOUR_OF_DAY, 1)
                                lastICO[Calendar.MINUTE] = 0
                            }

                            if (WeatherData.isNight(lastICO, sunriseHour, sunriseMinute, sunsetHour, sunsetMinute)) {
                                icoInfo = mContext!!.getString(R.string.remainder_of_evening)
                                icoToShow = WeatherData.getForecaNightIco(forecaDayIco)
                            } else {
                                icoInfo = mContext!!.getString(R.string.remainder_of_day)
                                icoToShow = WeatherData.getForecaDayIco(forecaDayIco)
                            }
                            icoDesc = WeatherData.getShortWeatherDescFromID(mContext, icoToShow)
                        } catch (e: java.lang.Exception) {
                            //ignore issue
                            e.printStackTrace()
                        }
                    }
            // Tapping opens MainActivity with the location name. Request code 0 and
            // FLAG_UPDATE_CURRENT make each update overwrite the extras of the same pending
            // intent.
            val notificationIntent = Intent(mContext, MainActivity::class.java)
            notificationIntent.putExtra("init_city", mCurLoc!!.locationName)
            val resultPendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // The small icon is picked by drawable name from the whole-degree temperature: "-3.6"
            // becomes -3, giving "notif_min_3", and "21" gives "notif_21". A missing or
            // unparseable value, or a resource that does not exist, leaves 0, which falls back to
            // the launcher icon.
            var temp_small_ico: Int = 0
            try {
                val temp_int = (temp_value!!).toDouble().toInt()
                if (temp_int < 0) {
                    temp_small_ico = mContext!!.resources.getIdentifier("notif_min_" + temp_int * -1, "drawable", mContext!!.packageName)
                } else {
                    temp_small_ico = mContext!!.resources.getIdentifier("notif_" + temp_int, "drawable", mContext!!.packageName)
                }
            } catch (e: java.lang.Exception) {
            }

            if (temp_small_ico == 0) {
                temp_small_ico = R.mipmap.ic_launcher
            }

            if (mPrefs!!.getBoolean("pref_notif_enabled", false)) {
                val bigTextStyle = NotificationCompat.BigTextStyle()

                // Expanded text: a "currently" heading, an optional rain line, then the wind line,
                // followed by the next-icon label and its description.
                var sb = StringBuilder()
                sb.append(mContext!!.getString(R.string.currently))
                sb.append(": ")
                sb.append("\n")
                if (rainInfo != null) {
                    sb.append(rainInfo)
                    sb.append("\n")
                }
                sb.append(wind).append("\n").append(icoInfo).append(" ").append(icoDesc)
                bigTextStyle.bigText(sb.toString())

                val mNotificationManager = mContext!!.getSystemService("notification") as NotificationManager

                // On Android O and above, the channel is deleted and recreated on every update, so
                // it always carries IMPORTANCE_LOW and no badge, whatever it held before.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.deleteNotificationChannel(channelId)
                    val name = mContext!!.getString(R.string.temperature_label)
                    val description = mContext!!.getString(R.string.weather_into_notif_bar)

                    val importance: Int = NotificationManager.IMPORTANCE_LOW
                    val mChannel = NotificationChannel(channelId, name, importance)
                    mChannel.setShowBadge(false)
                    mChannel.description = description
                    mNotificationManager.createNotificationChannel(mChannel)
                }

                if (Logger.LOG) Logger.e(TAG, "chanceRainInfo=$rainInfo")
                var b: NotificationCompat.Builder

                b = NotificationCompat.Builder(mContext!!, channelId)
                b.setSmallIcon(temp_small_ico)

                // The weather drawable is decoded and passed through getIcoBitmap before it
                // becomes the large icon.
                val iconBitmap = BitmapFactory.decodeResource(
                    mContext!!.resources,
                    icoResourceId
                )
                b.setLargeIcon(getIcoBitmap(iconBitmap))
                // Ongoing keeps the notification from being swiped away. setWhen(0) uses a fixed
                // timestamp in place of the posting time.
                b.setOngoing(true)

                b.setCategory(NotificationCompat.CATEGORY_TRANSPORT)

                b.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                b.setContentTitle(text)
                // The collapsed line shows the rain chance when there is one, and the wind
                // otherwise.
                b.setContentText(if (rainInfo != null) rainInfo else wind)
                b.setSubText(mCurLoc!!.locationName)

                b.setStyle(bigTextStyle)
                b.setPriority(NotificationCompat.PRIORITY_LOW)

                b.setContentIntent(resultPendingIntent)
                b.setWhen(0)

                val n: Notification = b.build()

                if (mPrefs!!.getBoolean("pref_notif_enabled", false)) {
                    mNotificationManager.notify(notifID, n)
                }
            }
            else {
                //delete notif
                val mNotificationManager = mContext!!.getSystemService("notification") as NotificationManager
                mNotificationManager.cancel(notifID)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotificationManager.deleteNotificationChannel(channelId)
                    if (Logger.LOG)
                    {
                        Logger.e(TAG, "NotificationDataReceiver deleteNotificationChannel:$channelId")
                    }
                }
            }

        } catch (e: java.lang.Exception) {
            //if exception during the notif, not the end of the world...
        }
    }

    /**
     * Example: a location name whose hash code is 12345, with country code "DE", gives
     * "worker_12345-DE". Two locations with equal names and country codes share the same alias.
     */
    private fun getDataProviderAliasName(curLoc: LocationManager2.Location2): String
    {
        return ("worker_" + curLoc.locationName.hashCode() + "-" + curLoc.locationCountryCode)
    }

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the same size through a colour-matrix filter
     * with anti-aliasing, filtering and dithering enabled. Returns null if any step throws.
     */
    private fun getIcoBitmap(iconBitmap: Bitmap): Bitmap? {
        try {
            val finalIcon = Bitmap.createBitmap(
                iconBitmap.width,
                iconBitmap.height, Bitmap.Config.ARGB_8888
            )
            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = true
            val canvas = Canvas(finalIcon)
            val r = Rect(0, 0, iconBitmap.width, iconBitmap.height)
            // Read as a 4x5 matrix, each of red, green and blue is multiplied by 0.9 and then
            // offset by 1, while alpha is left unchanged.
            val finalBlendCA = floatArrayOf(.9f, .0f, .0f, .0f, 1f, .0f, .9f, .0f, .0f, 1f, .0f, .0f, .9f, .0f, 1f, .0f, .0f, .0f, 1f, .0f)

            val blackWhiteCA = ColorMatrix(finalBlendCA)
            paint.colorFilter = ColorMatrixColorFilter(blackWhiteCA)
            canvas.drawBitmap(iconBitmap, r, r, paint)
            return finalIcon
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Work is done only when the notification is enabled and an address has been chosen; otherwise
     * the method returns at once, without cancelling anything.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            if (intent.action != null && intent.action == ACTION_UPDATE_DATA) {
                if (Logger.LOG) Logger.e(TAG, "onReceive action=" + if (intent.action == null) "null" else intent.action)
                mContext = context
                mPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                if (mPrefs == null || !mPrefs!!.getBoolean("pref_notif_enabled", false) || mPrefs!!.getString("notification_selected_adr", "") == "") {
                    if (Logger.LOG) Logger.e(TAG, "notification is disabled return")
                    return
                } else {
                    val adr = mPrefs!!.getString("notification_selected_adr", "")
                    // An "init" broadcast only queues a BackgroundFetchDataWorker and returns. The
                    // unique name with REPLACE means a pending request is replaced, not
                    // duplicated. autoLocOnly is true when the stored address contains "auto_gps".
                    if (intent.hasExtra("init")) {
                        if (Logger.LOG) Logger.e(TAG, "init adr=[" + adr + "]")
                        val TagAutoGPS = mPrefs!!.getString("notification_selected_adr", "")!!.contains("auto_gps")
                        val mData = HashMap<String, Any>()
                        mData["autoLocOnly"] = TagAutoGPS

                        val request = OneTimeWorkRequestBuilder<BackgroundFetchDataWorker>()
                            .setInputData(Data.Builder().putAll(mData).build())
                            .build()

                        WorkManager.getInstance(context)
                            .enqueueUniqueWork("OneTimeWorkRequest", ExistingWorkPolicy.REPLACE, request)
                        return
                    }

                    // "prefTemp" equal to "1" means metric. "prefWind" must hold an integer
                    // string, since it is parsed directly into mWindSpeedType.
                    mUseMetric = mPrefs!!.getString("prefTemp", "1") == "1"
                    val wind_speed_prefs = mPrefs!!.getString("prefWind", "1")
                    mWindSpeedType = wind_speed_prefs!!.toInt()
                    mCurLoc = LocationManager2.Location2()

                    if (Logger.LOG) Logger.e(TAG, "****** get cur cond geoid=[" + adr + "]")

                    //restore the geoid saved by the last notification update
                    try {
                        // Restores the id saved by the last favourite update and marks the
                        // location as a favourite. An empty or missing value throws in toLong and
                        // is skipped, leaving the new location without an id or type.
                        val l = mPrefs!!.getString("notification_geoid", "")
                        mCurLoc!!.setLocationGeoID(l!!.toLong())
                        mCurLoc!!.setType(LocationManager2.Location2.TYPE_FAV)
                    } catch (e2: Exception) {
                    }

                    if (adr == "auto_gps") {
                        val cname = mPrefs!!.getString(BackgroundFetchDataWorker.WORKER_AUTO_LOC_NAME, "")
                        if (cname != null && cname != "") {
                            mCurLoc!!.locationName = cname
                            if (Logger.LOG) Logger.d(TAG, "loadLocationFromPrefs set worker geoloc name:$cname")
                        }
                    } else {
                        val values = adr!!.split("\u00a6")
                        mCurLoc!!.setType(values[0].toInt())
                        mCurLoc!!.locationName = values[1]
                        if (values[2] != "") {
                            mCurLoc!!.setGeoPos(values[2].toDouble(), values[3].toDouble())
                        }
                        mCurLoc!!.locationCountryCode = values[4]
                        mCurLoc!!.locationCountry = values[5]
                    }
                    buildNotification()
                    if (Logger.LOG) Logger.e(TAG, "onReceive end")
                }
            }
        }
    }
}
