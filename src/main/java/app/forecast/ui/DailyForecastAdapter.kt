/*
 * Binds each day of a WeatherForecast to an expandable list. Each day is one group row with icon,
 * name, conditions, temperatures, wind and precipitation risk, and it has exactly one child row
 * with feel temperature, UV, humidity, rain or snow, sunrise and sunset. Both views reuse the
 * given convertView or inflate a layout, then pick a background from backgroundShouldBeGray and
 * the parity of the day index, so neighbouring days alternate shades. getGroupView reassigns the
 * four shared colour fields from the current night-mode setting each time it runs, and
 * getChildView reads those fields as last set.
 */
package app.forecast.ui

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import app.callbacks.ViewIds
import app.settings.WeatherData
import app.weather.DisplayUtils
import app.weather.WeatherForecast
import com.zalrelio.weatherxs.R

class DailyForecastAdapter(private val context: Context, private val displayDataProvider: WeatherForecast) :
    BaseExpandableListAdapter() {

    /**
     * Starting colours from DisplayUtils; getGroupView overwrites all four on every call, so these
     * matter only for a child view drawn before any group view.
     */
    private var colDay1 = DisplayUtils.buildARGBCol(0.90f, 0.0f, 0.6f, 0.8f)
    private var colDay2 = DisplayUtils.buildARGBCol(0.70f, 0.0f, 0.6f, 0.8f)
    private var colGrey1 = DisplayUtils.buildARGBCol(0.90f, 0.5f, 0.6f, 0.7f)
    private var colGrey2 = DisplayUtils.buildARGBCol(0.70f, 0.5f, 0.6f, 0.7f)

    /**
     * Remapped icon keys that make a day grey whatever its precipitation probability.
     */
    private val condList = listOf("chanceflurries", "chancesleet", "chancesnow", "chancetstorms", "cloudy",
                                  "flurries", "sleet", "rain", "snow", "tstorms")

    // Rainy or stormy days get a grey row; "chancerain" alone ignores the precipitation probability
    private fun backgroundShouldBeGray(groupPosition: Int): Boolean {
        // The day's icon resource ID is turned into text and remapped to a key that can be
        // compared with condList and "chancerain".
        val forecaTOWURemap = WeatherData.ForecaWuIconMap.getForecaTOWURemap(
            displayDataProvider.getIcoResourceID(displayDataProvider.dailyIcoArray[groupPosition]).toString())
        val POP = displayDataProvider.getDailyProbPrecipitation(groupPosition)
        // Example: key "chancerain" with POP 80 gives POP1 0, and since "chancerain" is not in
        // condList the row keeps the day colours; key "cloudy" with POP 10 turns grey through
        // condList.
        val POP1 = if (forecaTOWURemap == "chancerain") 0 else POP
        return POP1 >= 50 || condList.contains(forecaTOWURemap)
    }

    /**
     * getChildView reads everything by groupPosition, so the item and ID returned here are
     * constant.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return ""
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 1
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup?): View {
        var newConverView = convertView

        if (newConverView == null) {
            val infalInflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // A null parent means the inflater applies no layout params from the layout's root.
            newConverView = infalInflater.inflate(R.layout.next_days_row_expanded, null)
        }

        newConverView!!.findViewById<TextView>(ViewIds.tv_feel).text =
            displayDataProvider.getDailyFeelTemp(groupPosition)
        newConverView.findViewById<TextView>(ViewIds.tv_uv_label).text =
            displayDataProvider.getDailyIndexUV(groupPosition)
        newConverView.findViewById<TextView>(ViewIds.tv_humidity).text =
            displayDataProvider.getDailyHumidity(groupPosition)

        // Any positive snow amount takes precedence over rain. Both branches set the icon and the
        // text, so a recycled view never keeps the other branch's content.
        if (0f < displayDataProvider.getDailySnow(groupPosition)) {
            newConverView.findViewById<ImageView>(ViewIds.iv_rain_snow)
                .setImageResource(R.drawable.ic_wico_snow)
            newConverView.findViewById<TextView>(ViewIds.tv_rain_snow).text =
                displayDataProvider.getDailySnowText(groupPosition)
        }
        else {
            newConverView.findViewById<ImageView>(ViewIds.iv_rain_snow)
                .setImageResource(R.drawable.ic_wico_drop)
            newConverView.findViewById<TextView>(ViewIds.tv_rain_snow).text =
                displayDataProvider.getDailyRainString(groupPosition)
        }

        newConverView.findViewById<TextView>(ViewIds.tv_sunrise).text =
            displayDataProvider.getDailySunrise(groupPosition)
        newConverView.findViewById<TextView>(ViewIds.tv_sunset).text =
            displayDataProvider.getDailySunset(groupPosition)

        // Even days take the first colour of the pair and odd days the second; for example, day 3
        // on a grey day gets colGrey2.
        if (backgroundShouldBeGray(groupPosition))
            newConverView.setBackgroundColor(if (groupPosition % 2 == 0) colGrey1 else colGrey2)
        else
            newConverView.setBackgroundColor(if (groupPosition % 2 == 0) colDay1 else colDay2)
        newConverView.elevation = 0.0f
        return newConverView
    }

    /**
     * Every day expands to exactly one detail row.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }

    override fun getGroup(groupPosition: Int): Any {
        return ""
    }

    override fun getGroupCount(): Int {
        // One group per forecast day.
        return displayDataProvider.dailySize
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?,
                              parent: ViewGroup?): View {

        // Night mode is checked on every bind, so a configuration change takes effect the next
        // time rows are drawn.
        if (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES) {
            colDay1 = 0xFF225EA2.toInt()
            colDay2 = 0xFF296AB4.toInt()
            colGrey1 = 0xFF335784.toInt()
            colGrey2 = 0xFF3E679A.toInt()
        } else {
            colDay1 = 0xFF1B78BE.toInt()
            colDay2 = 0xFF0A8CD7.toInt()
            colGrey1 = 0xFF5578A0.toInt()
            colGrey2 = 0xFF6487B4.toInt()
        }

        var mConverView = convertView

        if (mConverView == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater
            mConverView = inflater.inflate(R.layout.next_days_row, null)
        }

        // Until the forecast reports init done, a recycled row keeps its earlier icon and text and
        // a new row keeps the layout defaults; the arrow and background below are set either way.
        if (displayDataProvider.isInitDone) {
            mConverView!!.findViewById<ImageView>(ViewIds.iv_ico).setImageResource(
                displayDataProvider.getIcoResourceID(
                    displayDataProvider.dailyIcoArray[groupPosition]
                )
            )
            mConverView.findViewById<TextView>(ViewIds.tv_day).text =
                displayDataProvider.dailyShortNamesArray[groupPosition]

            mConverView.findViewById<TextView>(ViewIds.tv_cond).text =
                displayDataProvider.getDailyWeatherTxt(groupPosition)
            mConverView.findViewById<TextView>(ViewIds.tv_temp_max).text =
                displayDataProvider.getDailyMaxTempTxt(groupPosition)
            mConverView.findViewById<TextView>(ViewIds.tv_temp_min).text =
                displayDataProvider.getDailyMinTempTxt(groupPosition)

            mConverView.findViewById<TextView>(ViewIds.tv_wind).text =
                displayDataProvider.getDailyWind(groupPosition)
            mConverView.findViewById<TextView>(ViewIds.tv_pop).text =
                displayDataProvider.getDailyRiskPrecipitation(groupPosition)
        }

        // The arrow points up while the day is expanded and down while it is collapsed.
        mConverView!!.findViewById<ImageView>(ViewIds.iv_expand)
            .setImageResource(if (isExpanded) R.drawable.ic_expand_less_black_24dp 
                        else R.drawable.ic_expand_more_black_24dp)

        if (backgroundShouldBeGray(groupPosition))
            mConverView.setBackgroundColor(if (groupPosition % 2 == 0) colGrey1 else colGrey2)
        else
            mConverView.setBackgroundColor(if (groupPosition % 2 == 0) colDay1 else colDay2)
        mConverView.elevation = 0.0f
        return mConverView
    }

    /**
     * Group IDs are plain positions, so they are not reported as stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
