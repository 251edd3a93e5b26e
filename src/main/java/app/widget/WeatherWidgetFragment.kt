/*
 * Draws a preview of the weather widget layouts inside a fragment, using the same appearance
 * options the widget offers. onCreateView reads the widget kind and the location from the fragment
 * arguments, inflates one of the standard or clock layouts, prepares a WeatherData instance keyed
 * by the city, and fills the layout at once. When cached data exists, or a later fetch succeeds,
 * redrawLayout posts to the handler, inflates a fresh layout from the current fields and fills it
 * again. updateLayout fills the one-to-three-line layouts and updateLayoutSimpleClock fills the
 * clock layouts; both finish by applying the colour, alpha and font-size fields. Setters only
 * store values, so callers change fields first and then trigger redrawLayout.
 */
package app.widget

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextClock
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.geo.LocationManager2
import app.settings.SettingsLoader
import app.settings.WeatherData
import app.weather.Logger
import com.zalrelio.weatherxs.R
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

/**
 * State comes from two places: values read from the arguments in onCreateView (city, country,
 * timezone, location type, widget kind) and appearance fields written by the setters. Both update
 * methods read the fields at draw time, so each redraw reflects the latest setter calls.
 */
class WeatherWidgetFragment : Fragment() {
    /**
     * City from the "city" argument. It is shown as "city, country", and its hashCode forms the
     * WeatherData id, so onCreateView and redrawLayout reach the same data only while this value
     * stays unchanged.
     */
    var mCitiy: String? = null
    /**
     * Style passed to getIcoStyled: 1 to 5 choose the "stN_" drawable families and 6 the "white_"
     * one, while any other value yields no icon. onCreateView overwrites it from the
     * "colorICOStyle" argument.
     */
    var mColorIcoStyle = 0
    var mCountryCode: String? = null
    /**
     * Date patterns chosen by the system 24-hour setting. They are declared without initializers,
     * so the init block at the end of the class must assign both.
     */
    private val FORMAT_12_HOURS: String
    private val FORMAT_24_HOURS: String
    /**
     * Key into WidgetFavActivity4x3.Widget_clock_format. The looked-up value is passed as the
     * flags argument of DateUtils.formatDateTime for the date line.
     */
    var mClockDateFormat = 0
    /**
     * When true, the update methods read the system's formatted next-alarm string and show the
     * alarm row if that string is non-empty.
     */
    var mDisplayNextAlarm = false
    private var mInflater: LayoutInflater? = null
    /**
     * Location type from the arguments. The value 4 makes both the date calendar and the TextClock
     * use the location's timezone instead of the device one.
     */
    var mLocType = 0
    /**
     * Timezone id from the "timezone" argument. It is only used when mLocType is 4 and
     * mNewTimeZone is null.
     */
    var mTimeZone: String? = null
    /**
     * When non-null, this replaces mTimeZone in both update methods; setting it back to null
     * restores the argument value.
     */
    var mNewTimeZone: String? = null
    /**
     * Read only for layouts of three lines or fewer. True shows the clock row and hides the rain
     * chance, humidity and small spacer, and it also skips the lookups for those two values.
     */
    var mShowClock = false
    /**
     * With rounded corners, true applies the rounded top-bar drawable. With square corners, true
     * gives a black bar whose alpha follows mBackgroundAlpha, and false makes the bar transparent.
     */
    var mDarkTopBar = false
    /**
     * Widget kind from the "widgetLINES" argument. Values of 3 or less select the weather layouts
     * drawn by updateLayout; 4 and 5 select the two clock layouts drawn by
     * updateLayoutSimpleClock.
     */
    var mWidgetLINES = 0
    var TAG: String = WeatherWidgetFragment::class.java.simpleName

    /**
     * Together, the gradient and corner flags pick one of four layout variants for each widget
     * kind. They also decide which background image view receives the colour filter.
     */
    var mUseGradient = true
    var mSeparatorBar = true
    var mRoundCorner = true
    /**
     * Colour ints whose own alpha byte is discarded; the matching alpha field supplies it instead.
     * -0x1 has all bits set, so the RGB part starts at 0xFFFFFF.
     */
    var mBackgroundColor = -0x1
    /**
     * Alpha values are expected in the range 0 to 255. They are shifted into the top byte of the
     * colour, and the background alpha is also passed to setImageAlpha.
     */
    var mBackgroundAlpha = 255
    var mTextAlpha = 255
    /**
     * Only the value 1 has an effect: it swaps each chosen layout for its "_thin" variant.
     */
    var mFontType = 0
    /**
     * Only the value 1 has an effect: it applies the "bigger_widget_*" dimensions to the text
     * views after the data is filled.
     */
    var mFontSize = 0
    var mTextColor = -0x1

    /**
     * Icon opacity from 0 to 255, turned into a View alpha in the update methods. The value 255
     * keeps the alpha at exactly 1.
     */
    var mIconsAlpha = 255

    /**
     * Created in onCreateView on the thread that builds the view, so redrawLayout posts its work
     * to that thread. Calling redrawLayout before onCreateView throws, because the property is not
     * yet initialised and the post call sits outside its try.
     */
    private lateinit var mHandler: Handler

    /**
     * Turns an icon name into a drawable id. It adds the style's family prefix and resolves the
     * result through WeatherData.getDrawableResourceByIdentifier; for example, style 2 and name
     * "rain" look up "st2_rain". Styles outside 1 to 6 skip every branch and return 0, which most
     * callers treat as no icon.
     */
    private fun getIcoStyled(iStyle: Int, icoName: String): Int {
        var ico = 0
        if (iStyle == 1) {
            ico = WeatherData.getDrawableResourceByIdentifier(
                activity,
                "st1_$icoName"
            )
        }
        if (iStyle == 2) {
            ico = WeatherData.getDrawableResourceByIdentifier(
                activity,
                "st2_$icoName"
            )
        }
        if (iStyle == 3) {
            ico = WeatherData.getDrawableResourceByIdentifier(
                activity,
                "st3_$icoName"
            )
        }
        if (iStyle == 4) {
            ico = WeatherData.getDrawableResourceByIdentifier(
                activity,
                "st4_$icoName"
            )
        }
        if (iStyle == 5) {
            ico = WeatherData.getDrawableResourceByIdentifier(
                activity,
                "st5_$icoName"
            )
        }
        if (iStyle == 6) {
            ico = WeatherData.getDrawableResourceByIdentifier(
                activity,
                "white_$icoName"
            )
        }
        return ico
    }

    /**
     * Reads the user's 12/24-hour system preference through the activity context. Each update
     * method calls it twice per draw: once to pick the pattern and once to decide the am/pm
     * marker.
     */
    private fun is24HourMode(context: Context?): Boolean {
        return DateFormat.is24HourFormat(context)
    }

    /**
     * Passed to WeatherData.fetchData in onCreateView. It redraws only when the load reports no
     * error, whether or not the data came from cache, and it ignores connection notices.
     */
    inner class DataLoadListener : WeatherData.WeatherListener {
        override fun notifyDataLoaded(_stateError: Boolean, _fromCache: Boolean) {
            if (!_stateError) {
                redrawLayout()
            }
        }

        override fun notifyUserConnecProblem(notProblem: Boolean) {}
    }

    /**
     * Fills the standard weather layouts. It first sets visibility and background colours, then
     * the date, the am/pm marker and the next alarm. Next, inside one try block, it looks up every
     * weather value for the current hour and date; any exception there silently ends that block
     * and leaves the remaining views as inflated. Text colour, icon alpha and font sizes come
     * after that block, so they still apply when data is missing. A value of 1 for lines shows the
     * hourly temperature and five-day strip, 2 shows current details and the next-hour outlook,
     * and 3 shows all of them.
     */
    private fun updateLayout(
        view: View,
        data: WeatherData,
        iconStyle: Int,
        lines: Int,
        locType: Int,
        timeZone: String?,
        city: String?,
        countryCode: String?,
        locId: String
    ) {
        // The parameter is shadowed so that a pending mNewTimeZone wins over the timezone taken
        // from the arguments.
        var timeZone = timeZone
        if (mNewTimeZone != null) {
            timeZone = mNewTimeZone
        }
        // On every draw, the content container is shown and the reload view is hidden, whatever
        // state the layout was inflated in.
        view.findViewById<View>(R.id.core).visibility = View.VISIBLE
        view.findViewById<View>(R.id.reload).visibility = View.GONE

        // With rounded corners the top bar changes only when mDarkTopBar is set; otherwise it
        // keeps what the layout defines.
        if (mRoundCorner) {
            if (mDarkTopBar) {
                view.findViewById<View>(R.id.widget_top_bar)
                    .setBackgroundResource(R.drawable.widget_rounded_top_bar)
            }
        } else {
            // fully transparent background still gets an opaque black top bar
            var backcolor = -0x1000000
            // A nonzero alpha gives a black bar at that alpha with zero RGB; for example, alpha 64
            // gives 0x40000000. The colour is applied only when mDarkTopBar is set, and otherwise
            // the bar becomes fully transparent.
            if (mBackgroundAlpha != 0) {
                backcolor = mBackgroundAlpha shl 24 and 0xFFFFFF.inv()
            }
            view.findViewById<View>(R.id.widget_top_bar)
                .setBackgroundColor(if (mDarkTopBar) backcolor else 0)
        }
        val pref = PreferenceManager.getDefaultSharedPreferences(
            activity
        )
        // This keeps the RGB of mBackgroundColor and puts mBackgroundAlpha into the top byte; for
        // example, colour 0xFF336699 with alpha 128 gives 0x80336699.
        val newbackcolor =
            mBackgroundColor and 0xFFFFFF or (mBackgroundAlpha shl 24 and 0xFFFFFF.inv())
        // Rounded layouts tint rounded_background directly, or tint the backcol overlay instead
        // when the gradient is on. Square layouts always tint square_background and also reveal
        // backcol when the gradient is on, without tinting it.
        if (mRoundCorner) {
            if (!mUseGradient) {
                view.findViewById<ImageView>(R.id.rounded_background).setColorFilter(newbackcolor)
                view.findViewById<ImageView>(R.id.rounded_background)
                    .setImageAlpha(mBackgroundAlpha)
            } else {
                view.findViewById<View>(R.id.backcol).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.backcol).setColorFilter(newbackcolor)
                view.findViewById<ImageView>(R.id.backcol).setImageAlpha(mBackgroundAlpha)
            }
        } else {
            if (mUseGradient) {
                view.findViewById<View>(R.id.backcol).visibility = View.VISIBLE
            }
            view.findViewById<ImageView>(R.id.square_background).setColorFilter(newbackcolor)
            view.findViewById<ImageView>(R.id.square_background)
                .setImageAlpha(mBackgroundAlpha)
        }
        var US_time_fmt = false
        try {
            // A US locale flips the temperature order to high before low, both here and in the
            // five-day strip. Any exception while reading the locale keeps the non-US order.
            US_time_fmt = resources.configuration.locale.country == "US"
        } catch (e: Exception) {
        } //if no locale set  or country not set
        // Index 0 is the locale's AM marker and index 1 the PM marker, both lowercased. ampm
        // starts as AM and is switched to PM below when the calendar says so.
        val s = DateFormatSymbols().amPmStrings
        var ampm = s[0].lowercase(Locale.getDefault())
        val d = s[1].lowercase(Locale.getDefault())
        var c1: Calendar
        // c1 is the reference time for the whole draw: the date text, every forecast lookup and
        // the day/night choice all read it.
        c1 =
            if (locType == 4) { //event calendar use time from city timezone
                Calendar.getInstance(TimeZone.getTimeZone(timeZone))
            } else {
                Calendar.getInstance()
            }
        val timestamp = DateFormat.format(
            if (is24HourMode(
                    activity
                )
            ) FORMAT_24_HOURS else FORMAT_12_HOURS, c1
        )
        // Calendar.AM_PM is 0 before noon, so any nonzero value selects the PM marker. In 24-hour
        // mode the marker is cleared, and the ampm view is hidden further down.
        if (!is24HourMode(activity)) {
            if (c1[Calendar.AM_PM] != 0) {
                ampm = d
            }
        } else {
            ampm = ""
        }
        // Only the layouts of up to three lines carry the clock row and its alternatives, and
        // mShowClock swaps them as a group.
        if (lines <= 3) {
            view.findViewById<View>(R.id.clock_layout).setVisibility(if (mShowClock) View.VISIBLE else View.GONE)
            view.findViewById<View>(R.id.layout_small_space)
                .setVisibility(if (mShowClock) View.GONE else View.VISIBLE)
            view.findViewById<View>(R.id.prop_rain).setVisibility(if (mShowClock) View.GONE else View.VISIBLE)
            view.findViewById<View>(R.id.humidity).setVisibility(if (mShowClock) View.GONE else View.VISIBLE)
        }
        val timeClock = view.findViewById<TextClock>(R.id.time)
        // TextClock keeps its own time, so only its timezone is set here. It follows the same
        // choice as c1: the location's zone for type 4 and the device zone otherwise.
        timeClock.timeZone =
            if (locType == 4) timeZone else TimeZone.getDefault().id
        var nextAlarm: String? = null
        // Any failure while reading the system setting is treated as no alarm.
        if (mDisplayNextAlarm) {
            try {
                nextAlarm = Settings.System.getString(
                    activity!!.contentResolver,
                    Settings.System.NEXT_ALARM_FORMATTED
                )
            } catch (e: Exception) {
                nextAlarm = null
            }
        }
        // An empty string counts as no alarm and hides the alarm row. Both branches format the
        // same date from c1, using the flags selected by mClockDateFormat.
        if (nextAlarm != null && nextAlarm != "") {
            view.findViewById<TextView>(R.id.next_alarm).text = nextAlarm
            view.findViewById<View>(R.id.alarm).visibility = View.VISIBLE
            val fmt = WidgetFavActivity4x3.Widget_clock_format[mClockDateFormat]
            val textDate = DateUtils.formatDateTime(
                context, c1.timeInMillis,
                fmt
            )
            view.findViewById<TextView>(R.id.cur_date).text = textDate
        } else {
            view.findViewById<View>(R.id.alarm).visibility = View.GONE
            val fmt = WidgetFavActivity4x3.Widget_clock_format[mClockDateFormat]
            val textDate = DateUtils.formatDateTime(
                context, c1.timeInMillis,
                fmt
            )
            view.findViewById<TextView>(R.id.cur_date).text = textDate
        }
        // GONE is used here so that, in 24-hour mode, the marker leaves no gap beside the clock.
        if (ampm != "") {
            view.findViewById<TextView>(R.id.ampm).text = ampm
            view.findViewById<View>(R.id.ampm).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.ampm).text = ""
            view.findViewById<View>(R.id.ampm).visibility = View.GONE
        }
        try {
            // Everything from here to the matching catch shares one try block. A failed lookup, a
            // bad preference or a non-numeric value ends the data part of the draw without any
            // logging.
            view.findViewById<TextView>(R.id.city).text = "$city, $countryCode"
            // "prefTemp" equal to "1", which is also the default, means metric: the Celsius and
            // metric keys are used for every temperature, wind and feels-like lookup below.
            val units_temp = pref.getString("prefTemp", "1") == "1"
            // "prefWind" must hold a number, because toInt throws on anything else and ends the
            // data section.
            val units_wind = pref.getString("prefWind", "1")!!.toInt()
            // The date keys below come from whatever checkPossibleDatesRetrieval returns rather
            // than from the raw clock time, so forecasts are looked up for that moment.
            c1 = data.checkPossibleDatesRetrieval(c1)
            val hh = c1[Calendar.HOUR_OF_DAY]
            val curDay = c1[Calendar.DAY_OF_MONTH]
            val iCurrentMonth = c1[Calendar.MONTH] + 1
            val iCurrentYear = c1[Calendar.YEAR]
            // Hourly lookups match on year, month, day and hour. The month is 1-based, so a
            // Calendar.MONTH of 2 becomes "3". The _ref map holds the same date without the hour
            // and is passed as the second criteria map.
            val wunderParams = HashMap<String, String>()
            wunderParams["fcttime_year"] = iCurrentYear.toString()
            wunderParams["fcttime_month"] = iCurrentMonth.toString()
            wunderParams["fcttime_mday"] = curDay.toString()
            wunderParams["fcttime_hour"] = hh.toString()
            val wunderParams_ref = HashMap<String, String>()
            wunderParams_ref["fcttime_year"] = iCurrentYear.toString()
            wunderParams_ref["fcttime_month"] = iCurrentMonth.toString()
            wunderParams_ref["fcttime_mday"] = curDay.toString()

            //get max and min
            val wunderForParams = HashMap<String, String>()
            // Daily forecast lookups match on day, month and year. This same map is rewritten by
            // the five-day loop further down.
            wunderForParams["date_day"] = curDay.toString()
            wunderForParams["date_month"] = iCurrentMonth.toString()
            wunderForParams["date_year"] = iCurrentYear.toString()
            // t1 is the day's high and t2 the day's low, in the unit chosen by prefTemp.
            val t1 = data.getWeatherValueByCriteria(
                "forecast10day",
                if (units_temp) "high_celsius" else "high_fahrenheit",
                wunderForParams,
                null
            )
            val t2 = data.getWeatherValueByCriteria(
                "forecast10day",
                if (units_temp) "low_celsius" else "low_fahrenheit",
                wunderForParams,
                null
            )

            // The single-line layout shows the current hour's temperature in the min/max slot
            // instead of the day's range.
            if (lines == 1) {
                val hourTemp = data.getWeatherValueByCriteria(
                    "hourly10day",
                    if (units_temp) "temp_metric" else "temp_english",
                    wunderParams,
                    wunderParams_ref
                )
                view.findViewById<TextView>(R.id.min_max_temp).text = "$hourTemp°"
            } else {
                // The order matches the five-day strip: US shows high | low, and other locales
                // show low | high. Both values go through WeatherData.getTempFormatted.
                if (US_time_fmt) {
                    view.findViewById<TextView>(R.id.min_max_temp).text =
                        WeatherData.getTempFormatted(t1, units_temp) + " | " + WeatherData.getTempFormatted(
                            t2,
                            units_temp
                        )
                } else {
                    view.findViewById<TextView>(R.id.min_max_temp).text =
                        WeatherData.getTempFormatted(t2, units_temp) + " | " + WeatherData.getTempFormatted(
                            t1,
                            units_temp
                        )
                }
            }
            // Icon for the current hour. When no hourly entry yields a value, it falls back to the
            // current observation's icon.
            var ico = data.getWeatherValueByCriteria(
                "hourly10day",
                "icon",
                wunderParams,
                wunderParams_ref
            )
            if (ico == null) ico = data.getWeatherValue(
                "observation",
                "icon"
            )
            // The base sunrise and sunset times come from the astronomy block. Non-numeric values
            // throw here, outside the inner try, and end the whole data section.
            var sunset_hour = data.getWeatherValue(
                "astronomy",
                "sunset_hour"
            ).toInt()
            var sunset_minute = data.getWeatherValue(
                "astronomy",
                "sunset_minute"
            ).toInt()
            var sunrise_hour = data.getWeatherValue(
                "astronomy",
                "sunrise_hour"
            ).toInt()
            var sunrise_minute = data.getWeatherValue(
                "astronomy",
                "sunrise_minute"
            ).toInt()
            // per-day sunrise/sunset lists, comma separated, indexed by days from the first forecast day
            try {
                val cal_sunrise_Hour = data.getWeatherValue(
                    "astronomy",
                    "cal_sunrise_hour"
                )
                val cal_sunrise_Minute = data.getWeatherValue(
                    "astronomy",
                    "cal_sunrise_minute"
                )
                var diffdays = 0
                // For example, with cal_sunrise_hour "6,6,7" and diffdays 2, sunrise_hour becomes
                // 7. A diffdays of -1 keeps the single astronomy values. An index past the end of
                // a list throws into the empty catch, which keeps any value already overridden
                // before the throw.
                if (cal_sunrise_Hour != "") {
                    diffdays = WeatherData.getDiffDaysFromFirstWundergroundDay(
                        c1,
                        data,
                        locId
                    )
                    if (diffdays != -1) {
                        sunrise_hour = cal_sunrise_Hour.split(",").toTypedArray()[diffdays].toInt()
                        sunrise_minute = cal_sunrise_Minute.split(",").toTypedArray()[diffdays].toInt()
                    }
                }
                val cal_sunset_Hour = data.getWeatherValue(
                    "astronomy",
                    "cal_sunset_hour"
                )
                val cal_sunset_Minute = data.getWeatherValue(
                    "astronomy",
                    "cal_sunset_minute"
                )
                if (cal_sunset_Hour != "" && diffdays != -1) {
                    sunset_hour = cal_sunset_Hour.split(",").toTypedArray()[diffdays].toInt()
                    sunset_minute = cal_sunset_Minute.split(",").toTypedArray()[diffdays].toInt()
                }
            } catch (e: Exception) {
            }
            // c1 is tested against the chosen sunrise and sunset. The result decides whether the
            // day or night variant of the icon name is styled and described.
            val isNight = WeatherData.isNight(
                c1,
                sunrise_hour,
                sunrise_minute,
                sunset_hour,
                sunset_minute
            )
            // From here on, ico holds the day- or night-adjusted name. It is used for the
            // description and as the reference icon in the next-hour search.
            if (isNight) ico = WeatherData.getForecaNightIco(ico) else ico =
                WeatherData.getForecaDayIco(ico)
            val ICO = getIcoStyled(
                mColorIcoStyle,
                ico
            )
            // Current details (icon, description, temperature, wind and feels-like) belong to the
            // two- and three-line layouts; any other line count hides time_layout.
            if (lines == 2 || lines == 3) {
                view.findViewById<View>(R.id.time_layout).visibility = View.VISIBLE
                // ICO is 0 when the style is unknown or no drawable matched. In that case both the
                // inflated icon and the description are left untouched.
                if (ICO > 0) {
                    view.findViewById<ImageView>(R.id.ico).setImageResource(ICO)
                    val txt = WeatherData.getShortWeatherDescFromID(
                        activity,
                        ico
                    )
                    view.findViewById<TextView>(R.id.weather_txt).text = txt
                }
                var temp = data.getWeatherValueByCriteria(
                    "hourly10day",
                    if (units_temp) "temp_metric" else "temp_english",
                    wunderParams,
                    wunderParams_ref
                )
                // When no hourly temperature matches, the observed temperature in the chosen unit
                // is shown instead.
                if (temp == null) temp = data.getWeatherValue(
                    "observation",
                    if (units_temp) "temp_c" else "temp_f"
                )
                view.findViewById<TextView>(R.id.temp).text = "$temp°"
                // Rain chance and humidity are filled only when their views are visible, which is
                // when the clock row is not shown.
                if (!mShowClock) {
                    //get chance of rain
                    var POP = data.getWeatherValueByCriteria(
                        "hourly10day",
                        "pop",
                        wunderParams,
                        wunderParams_ref
                    )
                    // If the hourly precipitation chance is missing, the day's forecast value is
                    // used. Either value is then formatted as a percentage by getPCTvalue.
                    if (POP == null) POP = data.getWeatherValueByCriteria(
                        "forecast10day",
                        "pop",
                        wunderForParams,
                        null
                    )
                    view.findViewById<TextView>(R.id.prop_rain)
                        .setText(getString(R.string.chance_of_rain) + ": " + WeatherData.getPCTvalue(POP))
                    var humidity = data.getWeatherValueByCriteria(
                        "hourly10day",
                        "humidity",
                        wunderParams,
                        wunderParams_ref
                    )
                    if (humidity == null) humidity = data.getWeatherValue(
                        "observation",
                        "relative_humidity"
                    )
                    view.findViewById<TextView>(R.id.humidity).setText(
                        getString(R.string.humidity)
                                + ": " + WeatherData.getPCTvalue(humidity)
                    )
                }
                //get wind
                var wind_dir = data.getWeatherValueByCriteria(
                    "hourly10day",
                    "wdir_dir",
                    wunderParams,
                    wunderParams_ref
                )
                // Wind direction falls back to the observation and is then shortened by
                // getShortWindDir. Wind speed has no fallback and is formatted using both the
                // temperature unit flag and the prefWind value.
                if (wind_dir == null) wind_dir =
                    data.getWeatherValue("observation", "wind_dir")
                wind_dir = WeatherData.getShortWindDir(activity, wind_dir)
                var wind = data.getWeatherValueByCriteria(
                    "hourly10day",
                    if (units_temp) "wspd_metric" else "wspd_english",
                    wunderParams,
                    wunderParams_ref
                )
                wind = WeatherData.getSpeedFormatted(activity, wind, units_temp, units_wind)
                view.findViewById<TextView>(R.id.wind).text =
                    getString(R.string.wind) + ": " + wind_dir + " " + wind
                //get feeling
                var feel = data.getWeatherValueByCriteria(
                    "hourly10day",
                    if (units_temp) "feelslike_metric" else "feelslike_english",
                    wunderParams,
                    wunderParams_ref
                )
                if (feel == null) feel = data.getWeatherValue(
                    "observation",
                    if (units_temp) "feelslike_c" else "feelslike_f"
                )
                // An empty text is set when neither the hourly nor the observation source supplies
                // a feels-like value.
                if (feel != null) {
                    view.findViewById<TextView>(R.id.feel).text =
                        getString(R.string.sensation) + ": " + WeatherData.getTempFormatted(
                            feel,
                            units_temp
                        )
                } else {
                    view.findViewById<TextView>(R.id.feel).text = ""
                }
            } else {
                view.findViewById<View>(R.id.time_layout).visibility = View.GONE
            }
            // Next-hour outlook. getNextForecastByCriteria fills the keys of the map it is given.
            // It is called once with false and once with true, into separate maps, and the true
            // result is preferred whenever its icon is non-empty.
            if ((lines == 2 || lines == 3)) {
                //get next hourly ico
                val nextHourWunderParams = HashMap<String, String>()
                nextHourWunderParams["fcttime_year"] = iCurrentYear.toString()
                nextHourWunderParams["fcttime_month"] = iCurrentMonth.toString()
                nextHourWunderParams["fcttime_mday"] = curDay.toString()
                // All four keys are seeded with empty strings. An empty icon after a call is how
                // the code tells that the lookup found nothing.
                var nextHourValues =
                    HashMap<String, String>()
                nextHourValues["icon"] = ""
                nextHourValues["fcttime_hour"] = ""
                nextHourValues["temp_metric"] = ""
                nextHourValues["temp_english"] = ""
                val nextHourValuesCopy = HashMap(nextHourValues)
                data.getNextForecastByCriteria(
                    "hourly10day",
                    "icon",
                    wunderParams,
                    ico,
                    nextHourValues,
                    nextHourWunderParams,
                    false
                )
                data.getNextForecastByCriteria(
                    "hourly10day",
                    "icon",
                    wunderParams,
                    ico,
                    nextHourValuesCopy,
                    nextHourWunderParams,
                    true
                )
                var nextIco: String?
                val firstNextIco = nextHourValues["icon"]
                // When the hour-specific search finds nothing, the search is repeated with only
                // the date as criteria. A result from that second search is then checked against
                // the current hour below.
                if (firstNextIco != null && firstNextIco != "") {
                    if (!nextHourValuesCopy["icon"].equals("")) {
                        nextHourValues = nextHourValuesCopy
                    }
                    nextIco = nextHourValues["icon"]
                } else {
                    data.getNextForecastByCriteria(
                        "hourly10day",
                        "icon",
                        nextHourWunderParams,
                        ico,
                        nextHourValues,
                        nextHourWunderParams,
                        false
                    )
                    data.getNextForecastByCriteria(
                        "hourly10day",
                        "icon",
                        nextHourWunderParams,
                        ico,
                        nextHourValuesCopy,
                        nextHourWunderParams,
                        true
                    )
                    if (!nextHourValuesCopy["icon"].equals("")) {
                        nextHourValues = nextHourValuesCopy
                    }
                    nextIco = nextHourValues["icon"]
                    //next hour lies before the current hour => use the fallback
                    try {
                        // A missing or non-numeric hour throws into the empty catch and keeps the
                        // icon.
                        if (nextHourValues["fcttime_hour"]!!.toInt() < hh) {
                            nextIco = null
                        }
                    } catch (e: Exception) {
                    }
                }
                // A usable next icon shows its hour, temperature and description. Otherwise the
                // else branch describes the rest of the day using the day's high.
                if (nextIco != null && nextIco != "") {
                    if (Logger.LOG) Logger.e(TAG, "[update] hourly next ico use ico:$nextIco")
                    val hourlyNextHour = nextHourValues["fcttime_hour"]!!
                    // c2 copies c1's instant and zone and changes only the hour, so the day/night
                    // test uses the forecast hour on c1's date. Minutes are zeroed unless the hour
                    // is 23: hour 14 gives 14:00, while hour 23 keeps c1's minutes.
                    val c2 = Calendar.getInstance(c1.timeZone)
                    c2.time = c1.time
                    c2.set(Calendar.HOUR_OF_DAY, hourlyNextHour.toInt())
                    if (c2[Calendar.HOUR_OF_DAY] < 23) {
                        c2.set(Calendar.MINUTE, 0)
                    }
                    val nextDayNightIco = if (WeatherData.isNight(
                            c2,
                            sunrise_hour,
                            sunrise_minute,
                            sunset_hour,
                            sunset_minute
                        )
                    ) WeatherData.getForecaNightIco(nextIco) else WeatherData.getForecaDayIco(nextIco)
                    val nextICO = getIcoStyled(
                        mColorIcoStyle,
                        nextDayNightIco
                    )
                    // The temperature comes from the same map as the icon, so the icon and the
                    // temperature refer to the same forecast hour.
                    val nextTemp = nextHourValues[if (units_temp) "temp_metric" else "temp_english"]
                    try {
                        if (nextICO > 0) {
                            view.findViewById<ImageView>(R.id.next_ico).setImageResource(nextICO)
                        }
                        // The "#1" placeholder in from_x_hour is replaced by the hour as formatted
                        // by WeatherData.getFormattedHour with minute 0. A failure here is
                        // printed, and any views already set keep their new values.
                        view.findViewById<TextView>(R.id.next_event_time).text =
                            activity!!.getString(R.string.from_x_hour).replace(
                                Regex("#1"),
                                WeatherData.getFormattedHour(activity, hourlyNextHour.toInt(), 0)
                            )
                        view.findViewById<TextView>(R.id.next_event).text =
                            "$nextTemp° " + WeatherData.getShortWeatherDescFromID(activity, nextDayNightIco)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // no usable hourly forecast: show the rest of the day with today's high
                    val highTemp = data.getWeatherValueByCriteria(
                        "forecast10day",
                        if (units_temp) "high_celsius" else "high_fahrenheit",
                        wunderForParams,
                        null
                    )
                    try {
                        if (Logger.LOG) Logger.e(TAG, "***hourly next ico use fallback")
                        // c2 moves ahead one hour and snaps to the full hour unless it is already
                        // in hour 23. So 22:40 is tested as 23:00, while 23:15 is tested as is;
                        // either way c2 stays on c1's date.
                        val c2 = Calendar.getInstance(c1.timeZone)
                        c2.time = c1.time
                        if (c2[Calendar.HOUR_OF_DAY] < 23) {
                            c2.add(Calendar.HOUR_OF_DAY, 1)
                            c2.set(Calendar.MINUTE, 0)
                        }
                        // Night at that time selects the evening label and the night icon variant;
                        // otherwise the day label and the day variant are used.
                        if (WeatherData.isNight(c2, sunrise_hour, sunrise_minute, sunset_hour, sunset_minute)) {
                            ico = WeatherData.getForecaNightIco(ico)
                            view.findViewById<TextView>(R.id.next_event_time).text =
                                requireContext().getString(R.string.remainder_of_evening)
                        } else {
                            ico = WeatherData.getForecaDayIco(ico)
                            view.findViewById<TextView>(R.id.next_event_time).text =
                                requireContext().getString(R.string.remainder_of_day)
                        }
                        val nextICO = getIcoStyled(mColorIcoStyle, ico)
                        if (nextICO > 0) {
                            view.findViewById<ImageView>(R.id.next_ico).setImageResource(nextICO)
                        }
                        view.findViewById<TextView>(R.id.next_event).text =
                            "$highTemp° " + WeatherData.getShortWeatherDescFromID(activity, ico)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            //five days forecast
            if (lines == 1 || lines == 3) {
                // The five-day strip is shown for one- and three-line layouts. Its separator
                // appears only in the three-line layout, and only when mSeparatorBar is set.
                view.findViewById<View>(R.id.five_days_layout).visibility = View.VISIBLE
                view.findViewById<View>(R.id.five_days_sep).visibility =
                    if (lines != 1 && mSeparatorBar) View.VISIBLE else View.GONE
                // Each pass reads the date from c1 and then moves c1 forward one day, so entries
                // start at c1's date and roll across month ends; day 30 of a 31-day month gives
                // 30, 31, 1, 2, 3. After the loop, c1 is five days ahead and wunderForParams holds
                // the last day, so code added later must not read them as today.
                for (i in 0..4) {
                    val day = c1[Calendar.DAY_OF_MONTH]
                    val month = c1[Calendar.MONTH] + 1
                    val year = c1[Calendar.YEAR]
                    wunderForParams["date_day"] = day.toString()
                    wunderForParams["date_month"] = month.toString()
                    wunderForParams["date_year"] = year.toString()
                    val high = data.getWeatherValueByCriteria(
                        "forecast10day",
                        if (units_temp) "high_celsius" else "high_fahrenheit",
                        wunderForParams,
                        null
                    )
                    val low = data.getWeatherValueByCriteria(
                        "forecast10day",
                        if (units_temp) "low_celsius" else "low_fahrenheit",
                        wunderForParams,
                        null
                    )
                    val shortDayName = WeatherData.getShortDayName(day, month, year)
                    val dayIco = data.getWeatherValueByCriteria(
                        "forecast10day",
                        "icon",
                        wunderForParams,
                        null
                    )
                    val dayICO = getIcoStyled(mColorIcoStyle, dayIco)
                    val dayId: Int
                    val icoId: Int
                    val tempId: Int
                    // Each index selects its own day, icon and temperature view ids.
                    when (i) {
                        0 -> {
                            dayId = R.id.day_0
                            icoId = R.id.ico_0
                            tempId = R.id.temp_0
                        }
                        1 -> {
                            dayId = R.id.day_1
                            icoId = R.id.ico_1
                            tempId = R.id.temp_1
                        }
                        2 -> {
                            dayId = R.id.day_2
                            icoId = R.id.ico_2
                            tempId = R.id.temp_2
                        }
                        3 -> {
                            dayId = R.id.day_3
                            icoId = R.id.ico_3
                            tempId = R.id.temp_3
                        }
                        4 -> {
                            dayId = R.id.day_4
                            icoId = R.id.ico_4
                            tempId = R.id.temp_4
                        }
                        else -> {
                            dayId = 0
                            icoId = 0
                            tempId = 0
                        }
                    }
                    view.findViewById<TextView>(dayId).text = shortDayName.uppercase(Locale.getDefault())
                    // This uses the same locale order as the min/max line: "high° | low°" for US
                    // and "low° | high°" elsewhere.
                    view.findViewById<TextView>(tempId).text =
                        if (US_time_fmt) "$high° | $low°" else "$low° | $high°"
                    view.findViewById<ImageView>(icoId).setImageResource(dayICO)
                    c1.add(Calendar.DAY_OF_MONTH, 1)
                }
            } else {
                view.findViewById<View>(R.id.five_days_layout).visibility = View.GONE
                view.findViewById<View>(R.id.five_days_sep).visibility = View.GONE
            }
        } catch (e: Exception) {
        }

        // The text colour is built like the background colour: RGB from mTextColor and alpha from
        // mTextAlpha, so 0xFFFFFFFF with alpha 200 gives 0xC8FFFFFF. deepChangeTextColor applies
        // it to every TextView under widget_background, so that view must exist in each layout.
        val textColor = mTextColor and 0xFFFFFF or (mTextAlpha shl 24 and 0xFFFFFF.inv())
        deepChangeTextColor(view.findViewById<View>(R.id.widget_background) as LinearLayout, textColor)

        // These image buttons are tinted with the same colour, so they match the text.
        view.findViewById<ImageView>(R.id.showReloadInfo).setColorFilter(textColor)
        view.findViewById<ImageView>(R.id.reloadImg).setColorFilter(textColor)
        view.findViewById<ImageView>(R.id.settings).setColorFilter(textColor)

        var alpf = 1f
        // Alpha 128 gives about 0.502. A value of 255 skips the multiplication, so the icons stay
        // fully opaque.
        if (mIconsAlpha != 255) alpf = 0.003921569f * mIconsAlpha
        // If a layout lacks one of these views, findViewById returns null and the assignment
        // throws; the catch ends only this group. ico and alarm are set outside any try, so every
        // layout drawn here must contain them.
        try {
            view.findViewById<View>(R.id.ico_0).alpha = alpf
            view.findViewById<View>(R.id.ico_1).alpha = alpf
            view.findViewById<View>(R.id.ico_2).alpha = alpf
            view.findViewById<View>(R.id.ico_3).alpha = alpf
            view.findViewById<View>(R.id.ico_4).alpha = alpf
        } catch (e: Exception) {
        }
        view.findViewById<View>(R.id.ico).alpha = alpf
        try {
            view.findViewById<View>(R.id.next_ico).alpha = alpf
        } catch (e: Exception) {
        }
        view.findViewById<View>(R.id.alarm).alpha = alpf
        try {
            view.findViewById<View>(R.id.showReloadInfo).alpha = alpf
        } catch (e: Exception) {
        }
        try {
            view.findViewById<View>(R.id.reloadImg).alpha = alpf
        } catch (e: Exception) {
        }
        try {
            view.findViewById<View>(R.id.settings).alpha = alpf
        } catch (e: Exception) {
        }

        // Only font size 1 changes anything. getDimensionPixelSize already returns pixels, so
        // COMPLEX_UNIT_PX applies them unscaled. All resizes share one try, so the first view
        // missing from a layout stops every resize after it.
        try {
            if (mFontSize == 1) {
                view.findViewById<TextView>(R.id.ampm)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.day_0)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.temp_0)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.day_1)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.temp_1)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.day_2)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.temp_2)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.day_3)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.temp_3)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.day_4)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.temp_4)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.weather_txt)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_weather_text_size).toFloat()
                    )
                view.findViewById<TextView>(R.id.temp)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_temp_text_size).toFloat()
                    )
                view.findViewById<TextView>(R.id.city)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat()
                    )
                view.findViewById<TextView>(R.id.min_max_temp)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat()
                    )
                view.findViewById<TextView>(R.id.cur_date)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat()
                    )

                view.findViewById<TextView>(R.id.next_alarm)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat()
                    )
                view.findViewById<TextView>(R.id.next_event_time)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat()
                    )
                view.findViewById<TextView>(R.id.next_event)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat()
                    )

                view.findViewById<TextView>(R.id.feel).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat())
                view.findViewById<TextView>(R.id.wind).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat())
                view.findViewById<TextView>(R.id.info_line).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_size).toFloat())

                view.findViewById<TextView>(R.id.time).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_time).toFloat())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the clock layouts. The background, date, next alarm and am/pm marker follow the same
     * rules as in updateLayout. After that, only the current icon, description and temperature are
     * looked up; there is no top bar, reload view, forecast strip or next-hour logic. Text colour,
     * icon alpha and the font-size change are again applied after the data try block.
     */
    private fun updateLayoutSimpleClock(
        view: View,
        data: WeatherData,
        iconStyle: Int,
        lines: Int,
        locType: Int,
        timeZone: String?,
        city: String?,
        countryCode: String?,
        locId: String
    ) {
        var timeZone = timeZone
        view.findViewById<View>(R.id.core).visibility = View.VISIBLE
        // As in updateLayout, a pending mNewTimeZone replaces the timezone from the arguments.
        if(mNewTimeZone != null) timeZone = mNewTimeZone

        val pref = PreferenceManager.getDefaultSharedPreferences(
            activity
        )
        // Same background composition and choice of tinted view as in updateLayout.
        val newbackcolor =
            mBackgroundColor and 0xFFFFFF or (mBackgroundAlpha shl 24 and 0xFFFFFF.inv())
        if (mRoundCorner) {
            if (!mUseGradient) {
                view.findViewById<ImageView>(R.id.rounded_background).setColorFilter(newbackcolor)
                view.findViewById<ImageView>(R.id.rounded_background)
                    .setImageAlpha(mBackgroundAlpha)
            } else {
                view.findViewById<View>(R.id.backcol).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.backcol).setColorFilter(newbackcolor)
                view.findViewById<ImageView>(R.id.backcol).setImageAlpha(mBackgroundAlpha)
            }
        } else {
            if (mUseGradient) {
                view.findViewById<View>(R.id.backcol).visibility = View.VISIBLE
            }
            view.findViewById<ImageView>(R.id.square_background).setColorFilter(newbackcolor)
            view.findViewById<ImageView>(R.id.square_background)
                .setImageAlpha(mBackgroundAlpha)
        }

        var US_time_fmt = false
        try {
            US_time_fmt = resources.configuration.locale.country == "US"
        } catch (e: Exception) {
        } //if no locale set  or country not set

        val s = DateFormatSymbols().amPmStrings
        var ampm = s[0].lowercase(Locale.getDefault())
        val d = s[1].lowercase(Locale.getDefault())
        var c1: Calendar
        c1 =
            if (locType == 4) { //event calendar use time from city timezone
                Calendar.getInstance(TimeZone.getTimeZone(timeZone))
            } else {
                Calendar.getInstance()
            }
        val timestamp =
            DateFormat.format(
                if (is24HourMode(
                        activity
                    )
                ) FORMAT_24_HOURS else FORMAT_12_HOURS, c1
            )
        if (!is24HourMode(activity)) {
            if (c1[Calendar.AM_PM] != 0) {
                ampm = d
            }
        } else {
            ampm = ""
        }
        // Same rule as for c1: the location's zone is used only for type 4.
        view.findViewById<TextClock>(R.id.time).timeZone =
            if (locType != 4) TimeZone.getDefault().id else timeZone
        var nextAlarm: String? = null
        if (mDisplayNextAlarm) {
            nextAlarm = try {
                Settings.System.getString(
                    activity!!.contentResolver,
                    Settings.System.NEXT_ALARM_FORMATTED
                )
            } catch (e: Exception) {
                null
            }
        }
        if (nextAlarm != null && nextAlarm != "") {
            view.findViewById<TextView>(R.id.next_alarm).text = nextAlarm
            view.findViewById<View>(R.id.alarm).visibility = View.VISIBLE
            val textDate = DateUtils.formatDateTime(
                context, c1.timeInMillis,
                WidgetFavActivity4x3.Widget_clock_format[mClockDateFormat]
            )
            view.findViewById<TextView>(R.id.cur_date).text = textDate
        } else {
            view.findViewById<View>(R.id.alarm).visibility = View.GONE
            val textDate = DateUtils.formatDateTime(
                context, c1.timeInMillis,
                WidgetFavActivity4x3.Widget_clock_format[mClockDateFormat]
            )
            view.findViewById<TextView>(R.id.cur_date).text = textDate
        }
        // INVISIBLE, unlike GONE in updateLayout, keeps the marker's space, so in 24-hour mode the
        // clock does not move sideways.
        if (ampm != "") {
            view.findViewById<TextView>(R.id.ampm).text = ampm
            view.findViewById<View>(R.id.ampm).visibility = View.VISIBLE
        } else {
            view.findViewById<TextView>(R.id.ampm).text = ""
            view.findViewById<View>(R.id.ampm).visibility = View.INVISIBLE
        }
        //current icon and temp
        try {
            view.findViewById<TextView>(R.id.city).text = "$city, $countryCode"

            val units_temp = pref.getString("prefTemp", "1") == "1"
            // As in updateLayout, the calendar returned here supplies every date key used by the
            // lookups below.
            c1 = data.checkPossibleDatesRetrieval(c1)
            val hh = c1[Calendar.HOUR_OF_DAY]
            val curDay = c1[Calendar.DAY_OF_MONTH]
            val iCurrentMonth = c1[Calendar.MONTH] + 1
            val iCurrentYear = c1[Calendar.YEAR]
            val wunderParams = HashMap<String, String>()
            wunderParams["fcttime_year"] = iCurrentYear.toString()
            wunderParams["fcttime_month"] = iCurrentMonth.toString()
            wunderParams["fcttime_mday"] = curDay.toString()
            wunderParams["fcttime_hour"] = hh.toString()
            val wunderParams_ref = HashMap<String, String>()
            wunderParams_ref["fcttime_year"] = iCurrentYear.toString()
            wunderParams_ref["fcttime_month"] = iCurrentMonth.toString()
            wunderParams_ref["fcttime_mday"] = curDay.toString()
            //get max and min
            val wunderForParams = HashMap<String, String>()
            wunderForParams["date_day"] = curDay.toString()
            wunderForParams["date_month"] = iCurrentMonth.toString()
            wunderForParams["date_year"] = iCurrentYear.toString()
            val t1 = data.getWeatherValueByCriteria(
                "forecast10day",
                if (units_temp) "high_celsius" else "high_fahrenheit",
                wunderForParams,
                null
            )
            val t2 = data.getWeatherValueByCriteria(
                "forecast10day",
                if (units_temp) "low_celsius" else "low_fahrenheit",
                wunderForParams,
                null
            )
            //get icon day
            var ico = data.getWeatherValueByCriteria(
                "hourly10day",
                "icon",
                wunderParams,
                wunderParams_ref
            )
            if (ico == null) {
                ico = data.getWeatherValue("observation", "icon")
            }
            var sunset_hour = data.getWeatherValue(
                "astronomy",
                "sunset_hour"
            ).toInt()
            var sunset_minute = data.getWeatherValue(
                "astronomy",
                "sunset_minute"
            ).toInt()
            var sunrise_hour = data.getWeatherValue(
                "astronomy",
                "sunrise_hour"
            ).toInt()
            var sunrise_minute = data.getWeatherValue(
                "astronomy",
                "sunrise_minute"
            ).toInt()
            // per-day sunrise/sunset lists, comma separated, indexed by days from the first forecast day
            try {
                val cal_sunrise_Hour = data.getWeatherValue(
                    "astronomy",
                    "cal_sunrise_hour"
                )
                val cal_sunrise_Minute = data.getWeatherValue(
                    "astronomy",
                    "cal_sunrise_minute"
                )
                var diffdays = 0
                if (cal_sunrise_Hour != "") {
                    diffdays = WeatherData.getDiffDaysFromFirstWundergroundDay(
                        c1,
                        data,
                        locId
                    )
                    if (diffdays != -1) {
                        sunrise_hour = cal_sunrise_Hour.split(",").toTypedArray()[diffdays].toInt()
                        sunrise_minute = cal_sunrise_Minute.split(",").toTypedArray()[diffdays].toInt()
                    }
                }
                val cal_sunset_Hour = data.getWeatherValue(
                    "astronomy",
                    "cal_sunset_hour"
                )
                val cal_sunset_Minute = data.getWeatherValue(
                    "astronomy",
                    "cal_sunset_minute"
                )
                if (cal_sunset_Hour != "" && diffdays != -1) {
                    sunset_hour = cal_sunset_Hour.split(",").toTypedArray()[diffdays].toInt()
                    sunset_minute = cal_sunset_Minute.split(",").toTypedArray()[diffdays].toInt()
                }
            } catch (e: Exception) {
            }
            val isNight = WeatherData.isNight(
                c1,
                sunrise_hour,
                sunrise_minute,
                sunset_hour,
                sunset_minute
            )
            if (isNight) {
                ico = WeatherData.getForecaNightIco(ico)
            } else {
                ico = WeatherData.getForecaDayIco(ico)
            }
            val ICO = getIcoStyled(
                mColorIcoStyle,
                ico
            )
            // With no styled drawable, both the inflated icon and the description are left
            // untouched.
            if (ICO > 0) {
                view.findViewById<ImageView>(R.id.ico).setImageResource(ICO)
                val txt = WeatherData.getShortWeatherDescFromID(
                    activity,
                    ico
                )
                view.findViewById<TextView>(R.id.weather_txt).text = txt
            }
            var temp = data.getWeatherValueByCriteria(
                "hourly10day",
                if (units_temp) "temp_metric" else "temp_english",
                wunderParams,
                wunderParams_ref
            )
            if (temp == null) temp = data.getWeatherValue(
                "observation",
                if (units_temp) "temp_c" else "temp_f"
            )
            view.findViewById<TextView>(R.id.temp).text = "$temp°"
        } catch (e: Exception) {
        }
        // Same colour composition as updateLayout; every TextView under widget_background receives
        // it.
        val textColor =
            (mTextColor and 0xFFFFFF) or (mTextAlpha shl 24 and 0xFFFFFF.inv())
        deepChangeTextColor(view.findViewById<View>(R.id.widget_background) as LinearLayout,textColor
        )


        var alpf = 1f
        // The same alpha conversion, applied only to the current icon and the alarm row, because
        // the clock layouts have no other faded icons.
        if (mIconsAlpha != 255) alpf = 0.003921569f * mIconsAlpha

        view.findViewById<View>(R.id.ico).alpha = alpf
        view.findViewById<View>(R.id.alarm).alpha = alpf
        try {
            if (mFontSize == 1) {
                view.findViewById<TextView>(R.id.time)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(if (lines == 5) R.dimen.widget_text_time else R.dimen.bigger_widget_text_time).toFloat()
                    )
                view.findViewById<TextView>(R.id.weather_txt)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
                view.findViewById<TextView>(R.id.city)
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        context!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_small).toFloat()
                    )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Walks the view tree depth-first and sets the colour on every TextView, including subclasses
     * such as TextClock and Button. Nested ViewGroups are entered recursively, other views are
     * left alone, and an empty group does nothing.
     */
    fun deepChangeTextColor(parentLayout: ViewGroup, color: Int) {
        val numberOfChildren = parentLayout.childCount
        if (numberOfChildren > 0) {
            var i = 0
            while (i < numberOfChildren) {
                val view: View = parentLayout.getChildAt(i)
                if (view is TextView) {
                    view.setTextColor(color)
                } else if (view is ViewGroup) {
                    deepChangeTextColor(view, color)
                }
                i++
            }
        }
    }

    /**
     * Order matters here. The handler and the widget kind are set first, then the layout is chosen
     * from fields the setters may have changed beforehand, and only then are the location
     * arguments read. Every argument read uses !!, so a fragment created without arguments throws
     * here.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        mInflater = inflater
        // Handler() without arguments binds to the looper of the current thread, which during
        // onCreateView is the main thread.
        mHandler = Handler()
        mWidgetLINES = arguments!!.getInt("widgetLINES")
        if (Logger.LOG) Logger.e(TAG, "mWidgetLINES=$mWidgetLINES")
        var layout = 0
        // Values of 3 or less, including 0, map to the weather layouts; 4 and 5 map to the first
        // and second clock layouts.
        if (mWidgetLINES <= 3) {
            layout = if (mUseGradient) {
                if (mRoundCorner) R.layout.layout_widget_rounded_gradient else R.layout.layout_widget_square_gradient
            } else {
                if (mRoundCorner) R.layout.layout_widget_rounded_opaque else R.layout.layout_widget_square_opaque
            }
        } else if (mWidgetLINES == 4) {
            layout = if (mUseGradient) {
                if (mRoundCorner) R.layout.layout_widget_clock1_rounded_gradient else R.layout.layout_widget_clock1_square_gradient
            } else {
                if (mRoundCorner) R.layout.layout_widget_clock1_rounded_opaque else R.layout.layout_widget_clock1_square_opaque
            }
        } else if (mWidgetLINES == 5) {
            layout = if (mUseGradient) {
                if (mRoundCorner) R.layout.layout_widget_clock2_rounded_gradient else R.layout.layout_widget_clock2_square_gradient
            } else {
                if (mRoundCorner) R.layout.layout_widget_clock2_rounded_opaque else R.layout.layout_widget_clock2_square_opaque
            }
        } else layout = 0
        // Each base layout has a thin counterpart. The else branch keeps the chosen id unchanged.
        if(mFontType == 1) {
            layout = when (layout) {
                R.layout.layout_widget_clock1_rounded_gradient -> R.layout.layout_widget_clock1_rounded_gradient_thin
                R.layout.layout_widget_clock1_rounded_opaque -> R.layout.layout_widget_clock1_rounded_opaque_thin
                R.layout.layout_widget_clock1_square_gradient -> R.layout.layout_widget_clock1_square_gradient_thin
                R.layout.layout_widget_clock1_square_opaque -> R.layout.layout_widget_clock1_square_opaque_thin
                R.layout.layout_widget_clock2_rounded_gradient -> R.layout.layout_widget_clock2_rounded_gradient_thin
                R.layout.layout_widget_clock2_rounded_opaque -> R.layout.layout_widget_clock2_rounded_opaque_thin
                R.layout.layout_widget_clock2_square_gradient -> R.layout.layout_widget_clock2_square_gradient_thin
                R.layout.layout_widget_clock2_square_opaque -> R.layout.layout_widget_clock2_square_opaque_thin
                R.layout.layout_widget_rounded_gradient -> R.layout.layout_widget_rounded_gradient_thin
                R.layout.layout_widget_rounded_opaque -> R.layout.layout_widget_rounded_opaque_thin
                R.layout.layout_widget_square_gradient -> R.layout.layout_widget_square_gradient_thin
                R.layout.layout_widget_square_opaque -> R.layout.layout_widget_square_opaque_thin
                else -> layout
            }
        }
        // The layout is inflated against the container with attachToRoot false, as onCreateView
        // requires, so the fragment manager attaches it.
        val v = inflater.inflate(layout, container, false)
        // Reading colorICOStyle here overwrites any setIconStyle call made before onCreateView.
        mColorIcoStyle = arguments!!.getInt("colorICOStyle")
        mCitiy = arguments!!.getString("city")
        mCountryCode = arguments!!.getString("countryCode")
        mTimeZone = arguments!!.getString("timezone")
        mLocType = arguments!!.getInt("locType")
        val lat = arguments!!.getDouble("lat")
        val lon = arguments!!.getDouble("lon")
        val geoid = arguments!!.getLong("geoid")
        // The Location2 passed to fetchData uses the device timezone, not the "timezone" argument.
        val location = LocationManager2.Location2()
        location.setLocationName(mCitiy)
        location.setType(mLocType)
        location.setGeoPos(lat, lon)
        location.setLocationGeoID(geoid)
        location.setLocationCountryCode(mCountryCode)
        location.setTimeZone(TimeZone.getDefault().id)

        try {
            // SettingsLoader is initialised from the default preferences and the default JSON
            // settings string before any WeatherData call below.
            SettingsLoader.initInstance(
                PreferenceManager.getDefaultSharedPreferences(
                    activity
                ), getString(R.string.def_json_settings)
            )

            // The id comes from the city's hashCode, or from 0 when there is no city, so a null
            // city gives "preview_0". redrawLayout builds the id the same way, and the two must
            // stay in step to address the same data.
            val widgetLocId = "preview_" + if (mCitiy != null) mCitiy.hashCode() else 0

            WeatherData.createDataLocName(widgetLocId)

            // With cached data, redrawLayout is posted and runs after this method returns, once
            // the fragment's view is set. Without cached data, fetchData receives a
            // DataLoadListener, whose success callback triggers the same redraw.
            if (WeatherData.getInstance(widgetLocId).reloadDataFromCache()) {
                if (Logger.LOG) Logger.e(
                    TAG,
                    "widgetLocID=$widgetLocId reload from cache=true"
                )
                redrawLayout()
            } else {
                if (Logger.LOG) Logger.e(
                    TAG,
                    "widgetLocID=$widgetLocId reload from cache=false"
                )
                // The application context is handed to the fetch rather than the activity.
                WeatherData.getInstance(widgetLocId).fetchData(
                    activity!!.applicationContext, DataLoadListener(),
                    location
                )
            }
            // Fills v right away with whatever the WeatherData instance currently holds, so the
            // preview shows content before any posted redraw. If anything here throws, the
            // exception is printed and v is still returned.
            if (mWidgetLINES <= 3) {
                val w = WeatherData.getInstance(widgetLocId)
                updateLayout(
                    v,
                    w,
                    mColorIcoStyle,
                    mWidgetLINES,
                    mLocType,
                    mTimeZone,
                    mCitiy,
                    mCountryCode,
                    widgetLocId
                )
            } else {
                val w = WeatherData.getInstance(widgetLocId)
                updateLayoutSimpleClock(
                    v,
                    w,
                    mColorIcoStyle,
                    mWidgetLINES,
                    mLocType,
                    mTimeZone,
                    mCitiy,
                    mCountryCode,
                    widgetLocId
                )
            }
        } catch (e1: Exception) {
            e1.printStackTrace()
        }
        return v
    }

    /**
     * Rebuilds the preview on the handler's thread. It clears the fragment's root view, inflates a
     * fresh layout from the current fields and fills it. The root is the view onCreateView
     * returned, so after the first redraw the new layout sits inside that first layout. A fragment
     * without a view throws inside the try, and the redraw is only printed.
     */
    fun redrawLayout() {
        mHandler.post {
            try {
                val uniqueWgId = mCitiy

                // This must match the id formula in onCreateView, or the redraw would read a
                // different WeatherData instance.
                val widgetLocId =  "preview_" + (if (uniqueWgId != null) uniqueWgId.hashCode() else 0)
                // The cast and the later !! assume the fragment still has its view; otherwise the
                // exception is caught below.
                val root = view as ViewGroup?
                root!!.removeAllViews()
                if (Logger.LOG) Logger.e(
                    TAG, "widgetLocID=" + widgetLocId + " REDRAW LAYOUT lines=" + mWidgetLINES + " mRoundCorner=" + mRoundCorner
                )
                // Widget kinds outside 1 to 5, other than values of 3 or less, add nothing,
                // leaving the root empty after removeAllViews.
                if (mWidgetLINES <= 3) {
                    var layout =
                        if (mUseGradient) R.layout.layout_widget_square_gradient else R.layout.layout_widget_square_opaque
                    if (mRoundCorner) {
                        layout =
                            if (mUseGradient) R.layout.layout_widget_rounded_gradient else R.layout.layout_widget_rounded_opaque
                    }
                    if(mFontType == 1) {
                        layout = when (layout) {
                            R.layout.layout_widget_rounded_gradient -> R.layout.layout_widget_rounded_gradient_thin
                            R.layout.layout_widget_rounded_opaque -> R.layout.layout_widget_rounded_opaque_thin
                            R.layout.layout_widget_square_gradient -> R.layout.layout_widget_square_gradient_thin
                            R.layout.layout_widget_square_opaque -> R.layout.layout_widget_square_opaque_thin
                            else  -> layout
                        }
                    }
                    // The layout is inflated with a null parent, so addView gives it the root's
                    // default layout params.
                    val view = activity!!.layoutInflater.inflate(layout, null)
                    root.addView(view)
                    val w = WeatherData.getInstance(widgetLocId)
                    updateLayout(
                        view, w, mColorIcoStyle, mWidgetLINES, mLocType,
                        mTimeZone, mCitiy, mCountryCode, widgetLocId
                    )
                } else if (mWidgetLINES == 4 || mWidgetLINES == 5) {
                    var clock_layout = 0
                    if (mWidgetLINES == 4) {
                        clock_layout =
                            if (mUseGradient) R.layout.layout_widget_clock1_square_gradient else R.layout.layout_widget_clock1_square_opaque
                        if (mRoundCorner) {
                            clock_layout =
                                if (mUseGradient) R.layout.layout_widget_clock1_rounded_gradient else R.layout.layout_widget_clock1_rounded_opaque
                        }
                    }
                    if (mWidgetLINES == 5) {
                        clock_layout =
                            if (mUseGradient) R.layout.layout_widget_clock2_square_gradient else R.layout.layout_widget_clock2_square_opaque
                        if (mRoundCorner) {
                            clock_layout =
                                if (mUseGradient) R.layout.layout_widget_clock2_rounded_gradient else R.layout.layout_widget_clock2_rounded_opaque
                        }
                    }
                    if(mFontType == 1) {
                        clock_layout = when (clock_layout) {
                            R.layout.layout_widget_clock1_rounded_gradient -> R.layout.layout_widget_clock1_rounded_gradient_thin
                            R.layout.layout_widget_clock1_rounded_opaque -> R.layout.layout_widget_clock1_rounded_opaque_thin
                            R.layout.layout_widget_clock1_square_gradient -> R.layout.layout_widget_clock1_square_gradient_thin
                            R.layout.layout_widget_clock1_square_opaque -> R.layout.layout_widget_clock1_square_opaque_thin
                            R.layout.layout_widget_clock2_rounded_gradient -> R.layout.layout_widget_clock2_rounded_gradient_thin
                            R.layout.layout_widget_clock2_rounded_opaque -> R.layout.layout_widget_clock2_rounded_opaque_thin
                            R.layout.layout_widget_clock2_square_gradient -> R.layout.layout_widget_clock2_square_gradient_thin
                            R.layout.layout_widget_clock2_square_opaque -> R.layout.layout_widget_clock2_square_opaque_thin
                            else  -> clock_layout
                        }
                    }
                    // The clock layout is chosen the same way as in onCreateView, from the current
                    // gradient, corner and font-type fields.
                    val view = activity!!.layoutInflater.inflate(clock_layout, null)
                    root.addView(view)
                    val w = WeatherData.getInstance(widgetLocId)
                    updateLayoutSimpleClock(
                        view,
                        w,
                        mColorIcoStyle,
                        mWidgetLINES,
                        mLocType,
                        mTimeZone,
                        mCitiy,
                        mCountryCode,
                        widgetLocId
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every setter below only stores its value and redraws nothing. Gradient, corner and font-type
     * values set before onCreateView pick the first layout; changes made later take effect at the
     * next redrawLayout.
     */
    fun setBackgroundAlpha(alpha: Int) {
        mBackgroundAlpha = alpha
    }

    fun setBackgroundColor(color: Int) {
        mBackgroundColor = color
    }

    /**
     * The value must be a key accepted by Widget_clock_format, because the lookup happens outside
     * any try in both update methods.
     */
    fun setClockDateFormat(format: Int) {
        mClockDateFormat = format
    }

    fun setDarkTopBar(dark: Boolean) {
        mDarkTopBar = dark
    }

    fun setDisplayNextAlarm(display: Boolean) {
        mDisplayNextAlarm = display
    }

    fun setFontSize(size: Int) {
        mFontSize = size
    }

    /**
     * Only the value 1 selects the thin layouts.
     */
    fun setFontType(type: Int) {
        mFontType = type
    }

    /**
     * A call made before onCreateView is overwritten by the "colorICOStyle" argument.
     */
    fun setIconStyle(style: Int) {
        mColorIcoStyle = style
    }

    /**
     * Expected range is 0 to 255; 255 means fully opaque icons.
     */
    fun setIconsAlpha(alpha: Int) {
        mIconsAlpha = alpha
    }

    /**
     * Passing null makes the update methods fall back to the timezone from the arguments. The zone
     * only affects the calendar and clock for location type 4.
     */
    fun setNewTimeZone(timeZone: String?) {
        mNewTimeZone = timeZone
    }

    /**
     * Changes both the layout chosen on redraw and the top-bar handling in updateLayout.
     */
    fun setRoundCorner(round: Boolean) {
        mRoundCorner = round
    }

    fun setSeparatorBar(show: Boolean) {
        mSeparatorBar = show
    }

    /**
     * Affects only the layouts of three lines or fewer.
     */
    fun setShowClock(show: Boolean) {
        mShowClock = show
    }

    fun setTextAlpha(alpha: Int) {
        mTextAlpha = alpha
    }

    fun setTextColor(color: Int) {
        mTextColor = color
    }

    fun setUseGradient(use: Boolean) {
        mUseGradient = use
    }

    /**
     * Assigns the two date patterns declared without initializers above; both update methods read
     * them when formatting c1.
     */
    init {
        FORMAT_12_HOURS = "h:mm"
        FORMAT_24_HOURS = "kk:mm"
    }

    companion object {
        // Entry point of app.callbacks.ScrollRunnable
        @JvmStatic fun runRedrawLayout(fragment: WeatherWidgetFragment) = fragment.redrawLayout()
    }
}
