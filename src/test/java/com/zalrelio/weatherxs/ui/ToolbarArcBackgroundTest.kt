/*
 * Robolectric tests that render ToolbarArcBackground into bitmaps and sample its pixels.
 * londonForecast() builds a two-day hourly London forecast, with sunrise at 6:00 and sunset at
 * 18:00, from rows laid out by the app's own JSON definition. It loads that forecast through
 * SettingsLoader, LocationManager2 and WeatherData into a WeatherForecast. sky() then lays out a
 * fully open view for a chosen hour and waits for its cloud fade to end. The tests check the sky
 * colour per hour and the moving rain at night, the next-hours toggle, and which cloud, thunder
 * and precipitation layers each condition code selects. Static flags on ToolbarArcBackground and
 * WeatherForecast outlive a test, so @After resets them.
 */
package com.zalrelio.weatherxs.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.preference.PreferenceManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.geo.LocationManager2
import app.settings.SettingsLoader
import app.settings.WeatherData
import app.weather.DisplayUtils
import app.weather.WeatherForecast
import app.weather.data.PlaceInfoProvider
import app.weather.data.WeatherViewModel
import com.zalrelio.weatherxs.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ToolbarArcBackgroundTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val zone = TimeZone.getTimeZone("Europe/London")
    /**
     * These sizes are used both for the view's layout and for every bitmap drawn from it.
     */
    private val w = 1080
    private val h = 400

    /**
     * These are companion or static fields shared by every view, so a test that changes them would
     * otherwise affect the next.
     */
    @After
    fun resetSharedFlags() {
        ToolbarArcBackground.displayNextHours = false
        ToolbarArcBackground.manualMode = false
        WeatherForecast.hoursDelta = 0
    }

    /**
     * The date is today in London time; seconds are zeroed but milliseconds are kept.
     */
    private fun today(hour: Int, minute: Int): Calendar = Calendar.getInstance(zone).apply {
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0)
    }

    /**
     * The forecast for London as the app builds it: settings from def_settings.xml through SettingsLoader,
     * backend data (today and tomorrow, hour by hour, with the icon [iconAt] gives for each hour; sunrise 6:00,
     * sunset 18:00) in WeatherData's cache, then WeatherForecast.
     */
    private fun londonForecast(iconAt: (Int) -> String): WeatherForecast {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val settings = context.getString(R.string.def_json_settings)
        SettingsLoader.clean()  // a new application each test: WeatherData must take its preferences
        SettingsLoader.initInstance(prefs, settings)
        // For each section, this object maps a field name to its column index in a data row.
        val def = JSONObject(settings).getJSONObject("wunderground_definition")
        // Builds one ';'-joined row that has a "0" in every column and the given values at their
        // columns. Names the section does not define are dropped. For example, fields
        // {"a":1,"b":0} with values {"a":5} give "0;5".
        fun row(section: String, values: Map<String, Any>): String {
            val fields = def.getJSONObject(section)
            val row = MutableList(fields.length()) { "0" }
            for (name in fields.keys()) values[name]?.let { row[fields.getInt(name)] = it.toString() }
            return row.joinToString(";")
        }
        val start = today(0, 0)
        // 48 rows, one per hour from today 0:00, cover today and tomorrow.
        val hourly = (0 until 48).map { i ->
            val t = (start.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, i) }
            val hour = t.get(Calendar.HOUR_OF_DAY)
            // The third character of a code is the precipitation rate, so "n430" is wet and "d000"
            // is dry. Wet hours get full sky cover and a 90% chance of precipitation.
            val wet = iconAt(hour).substring(2, 3) != "0"
            // Calendar months count from 0, so 1 is added.
            row("hourly10day", mapOf("fcttime_year" to t.get(Calendar.YEAR), "fcttime_month" to t.get(Calendar.MONTH) + 1,
                "fcttime_mday" to t.get(Calendar.DAY_OF_MONTH), "fcttime_hour" to hour, "icon" to iconAt(hour),
                "temp_metric" to 12, "wspd_metric" to 10, "wdir_dir" to "W", "sky" to (if (wet) 100 else 0),
                "pop" to (if (wet) 90 else 0), "humidity" to 70))
        }
        val daily = (0 until 10).map { i ->
            val t = (start.clone() as Calendar).apply { add(Calendar.DATE, i) }
            row("forecast10day", mapOf("date_year" to t.get(Calendar.YEAR), "date_month" to t.get(Calendar.MONTH) + 1,
                "date_day" to t.get(Calendar.DAY_OF_MONTH), "icon" to "d000", "high_celsius" to 15, "low_celsius" to 5))
        }
        // Builds one comma-joined value per forecast day; for example, tenTimes(6) gives
        // "6,6,6,6,6,6,6,6,6,6".
        val tenTimes = { v: Int -> List(10) { v }.joinToString(",") }
        // Sections are joined with "~". The hourly and daily rows are ';'-joined into a single run
        // per section.
        val data = listOf(
            row("geoid", mapOf("location_id" to 2643743, "latitude" to 51.50853, "longitude" to -0.12574)),
            row("observation", mapOf("icon" to "d000", "wind_dir" to "W", "local_tz_long" to zone.id)),
            row("astronomy", mapOf("sunrise_hour" to 6, "sunrise_minute" to 0, "sunset_hour" to 18, "sunset_minute" to 0,
                "cal_sunrise_hour" to tenTimes(6), "cal_sunrise_minute" to tenTimes(0),
                "cal_sunset_hour" to tenTimes(18), "cal_sunset_minute" to tenTimes(0))),
            row("almanac", emptyMap()),
            hourly.joinToString(";"),
            daily.joinToString(";")).joinToString("~")

        // London is registered and made current before WeatherData and WeatherForecast look it up
        // by name.
        val london = LocationManager2.Location2().apply {
            setLocationName("London"); setType(4); setLocationGeoID(2643743); setTimeZone(zone.id)
            setGeoPos(51.50853, -0.12574); setLocationCountryCode("GB")
        }
        LocationManager2.getInstance().addLocation("London", london)
        LocationManager2.getInstance().setCurLocation("London")
        WeatherData.createDataLocName("London")
        // The data is stored under "data_values_" followed by the name's hashCode, and
        // getDataFromCache on the next line loads it.
        prefs.edit().putString("data_values_" + "London".hashCode(), data).commit()
        WeatherData.getInstance("London").getDataFromCache(null)
        return WeatherForecast(context, "London")
    }

    /** A laid out, fully open toolbar sky showing the forecast for the given hour. */
    private fun sky(forecast: WeatherForecast, time: Calendar): ToolbarArcBackground {
        // The view is laid out to w by h before drawing, and scale 1f stands for the fully open
        // toolbar. Sunrise and sunset are taken from day 0 of the forecast.
        val view = ToolbarArcBackground(context, Robolectric.buildAttributeSet().build())
        view.layout(0, 0, w, h)
        view.setScale(1f)
        view.initCalendar(time, forecast.getSunriseHour(0), forecast.getSunriseMin(0), forecast.getSunsetHour(0), forecast.getSunsetMin(0))
        view.setWeatherCondition(forecast, PlaceInfoProvider.getPlaceInfo(context, 2643743), time)
        // Drawing before the fade thread ends could catch the layers at a passing alpha.
        awaitCloudFade(view)
        return view
    }

    /** Waits for the fade thread that setWeatherCondition may start (it sets the sky layers' alpha) to end. */
    private fun awaitCloudFade(view: ToolbarArcBackground) {
        (ToolbarArcBackground::class.java.getDeclaredField("cloudFadeAnim").apply { isAccessible = true }.get(view) as Thread?)?.join()
    }

    private fun drawn(view: View): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    // sky left of the scenery, where the sky gradient (top to 10 dp above the bottom) reaches its middle stop
    private val skyY get() = (h - DisplayUtils.DIPtoPX(10)) / 2

    /** Median colour of a small patch of the sky, so that a star drawn there does not count. */
    private fun skyColour(bitmap: Bitmap): Int {
        // The patch is 9 by 9 pixels at x 56 to 64 and y skyY-4 to skyY+4. Each channel's median,
        // at index 40 of 81, is taken separately, so the result need not be any one pixel's
        // colour.
        val px = IntArray(81).also { bitmap.getPixels(it, 0, 9, 56, skyY - 4, 9, 9) }
        fun median(channel: (Int) -> Int) = px.map(channel).sorted()[40]
        return Color.rgb(median(Color::red), median(Color::green), median(Color::blue))
    }

    /**
     * This is the sum of the three channels, from 0 to 765.
     */
    private fun brightness(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)

    /**
     * Counts pixels that differ in rows fromY up to, but not including, toY, across the full
     * width.
     */
    private fun changedPixels(a: Bitmap, b: Bitmap, fromY: Int, toY: Int): Int {
        var n = 0
        for (y in fromY until toY) for (x in 0 until w) if (a.getPixel(x, y) != b.getPixel(x, y)) n++
        return n
    }

    private fun View.callHook(name: String) {
        // The hooks are protected View methods, so they are called by reflection. invoke() still
        // dispatches to the view's own override.
        View::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this)
    }

    @Test
    fun rainAtNightIsDarkAndFallsWhileClearNoonIsBlueAndStill() {
        // Night hours have code n430, overcast with rain; day hours are clear, d000.
        val forecast = londonForecast { hour -> if (hour < 6 || hour >= 18) "n430" else "d000" }
        val noon = sky(forecast, today(12, 30))
        val night = sky(forecast, today(2, 30))

        val noonSky = skyColour(drawn(noon))
        val nightSky = skyColour(drawn(night))
        assertTrue("noon sky is blue: ${Integer.toHexString(noonSky)}", Color.blue(noonSky) > Color.red(noonSky) + 50)
        // The rainy night's channel sum must be more than 200 below noon's.
        assertTrue("rainy night is darker: ${Integer.toHexString(nightSky)}", brightness(nightSky) + 200 < brightness(noonSky))

        // the animation thread runs while the view is attached; only the rain moves (in the band of sky under the clouds)
        for (view in listOf(noon, night)) view.callHook("onAttachedToWindow")
        try {
            val before = listOf(drawn(noon), drawn(night))
            // The sleep gives the animation thread time to draw new frames.
            Thread.sleep(400)
            val after = listOf(drawn(noon), drawn(night))
            // For h = 400 this is rows 184 to 239.
            val band = (0.46 * h).toInt() to (0.6 * h).toInt()
            assertEquals(0, changedPixels(before[0], after[0], band.first, band.second))
            assertTrue(changedPixels(before[1], after[1], band.first, band.second) > 100)
        } finally {
            // Detaching even after a failed assertion stops the view's animation thread.
            for (view in listOf(noon, night)) view.callHook("onDetachedFromWindow")
        }
    }

    @Test
    fun theHourPicksTheGradientSegment() {
        val forecast = londonForecast { hour -> if (hour < 6 || hour >= 18) "n000" else "d000" }
        // daylight 6:00-18:00 is cut in six segments and the night in two: 10:05 starts the third day segment,
        // 0:05 the second night segment
        for ((time, segment) in listOf(today(10, 5) to R.array.gradient_8_12, today(0, 5) to R.array.gradient_0_4)) {
            // Index 1 is the segment's middle stop, which the skyColour patch samples; each
            // channel may be off by up to 8.
            val expected = context.resources.getIntArray(segment)[1]
            val actual = skyColour(drawn(sky(forecast, time)))
            for (channel in listOf(Color::red, Color::green, Color::blue))
                assertTrue("${Integer.toHexString(actual)} vs ${Integer.toHexString(expected)}",
                    abs(channel(actual) - channel(expected)) <= 8)
        }
    }

    @Test
    fun nextHoursModeSwitchesOnAndOffOnlyWhenTheToolbarIsOpen() {
        val forecast = londonForecast { "d000" }
        val view = sky(forecast, today(12, 0))
        val viewModel = WeatherViewModel(ApplicationProvider.getApplicationContext<Application>())

        // Each call toggles the mode while the toolbar is fully open and returns the new state.
        assertTrue(view.switchDisplayNextHourMode(viewModel, false))
        assertTrue(ToolbarArcBackground.displayNextHours)
        assertFalse(view.switchDisplayNextHourMode(viewModel, false))
        assertFalse(ToolbarArcBackground.displayNextHours)

        // At half scale the toolbar is not fully open, so the call returns false and leaves the
        // mode off.
        view.setScale(0.5f)
        assertFalse(view.switchDisplayNextHourMode(viewModel, false))
        assertFalse(ToolbarArcBackground.displayNextHours)

        view.setScale(1f)
        assertTrue(view.switchDisplayNextHourMode(viewModel, false))
        // Disabling also resets the hour offset to 0.
        WeatherForecast.hoursDelta = 3
        view.disableDisplayNextHourMode()
        assertFalse(ToolbarArcBackground.displayNextHours)
        assertEquals(0, WeatherForecast.hoursDelta)
    }

    /**
     * The layer's alpha is set to 255 before drawing at 80 by 40, so the comparison depends on the
     * vector's content and not on its fade.
     */
    private fun pixels(layer: VectorDrawableCompat): IntArray {
        val bitmap = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888)
        layer.setBounds(0, 0, 80, 40)
        layer.alpha = 255
        layer.draw(Canvas(bitmap))
        return IntArray(80 * 40).also { bitmap.getPixels(it, 0, 80, 0, 0, 80, 40) }
    }

    /**
     * Each call inflates a fresh drawable from the resource, which is compared against the layer
     * the view picked.
     */
    private fun drawable(id: Int) = VectorDrawableCompat.create(context.resources, id, null)!!

    @Test
    fun theConditionCodePicksCloudsThunderAndPrecipitation() {
        // icon [d|n][clouds 0-6][rate 0-4][type 0 rain, 1 sleet, 2 snow], one code per hour
        val codes = listOf("d000", "d100", "d400", "d600", "d440", "d322", "d211")
        // show() asks for hour 7 + i, and (7 + i) % 7 = i, so that hour carries codes[i]; for
        // example, 7 + 4 = 11 gives "d440".
        val forecast = londonForecast { hour -> codes[hour % codes.size] }
        val view = sky(forecast, today(7, 0))
        fun show(code: String) {
            view.setWeatherCondition(forecast, "3", today(7 + codes.indexOf(code), 0))
            awaitCloudFade(view)
        }

        show("d000")
        // A clear code leaves both sky layers null and shows no precipitation.
        assertNull(view.layerSky)
        assertNull(view.layerSky2)
        assertFalse(view.displayRain || view.displaySnow)

        for ((code, clouds) in listOf("d100" to R.drawable.ic_clouds_1_almostclear, "d400" to R.drawable.ic_clouds_4_overcast,
                "d600" to R.drawable.ic_clouds_6_fog)) {
            show(code)
            // Pixel equality with the inflated drawable identifies which cloud vector the view
            // chose.
            assertTrue(code, pixels(view.layerSky!!).contentEquals(pixels(drawable(clouds))))
            assertNull(view.layerSky2)
        }

        // Rate 4 rain turns on thunder and rain together and sets the thunder vector as the second
        // layer.
        show("d440")
        assertTrue(pixels(view.layerSky2!!).contentEquals(pixels(drawable(R.drawable.ic_thunder))))
        assertTrue(view.displayThunder && view.displayRain && !view.displaySnow)

        // Type 2 shows snow without rain or thunder, and the second layer is cleared.
        show("d322")
        assertTrue(view.displaySnow && !view.displayRain && !view.displayThunder)
        assertNull(view.layerSky2)

        // Type 1, sleet, keeps a cloud layer and shows snow, not rain.
        show("d211")
        assertNotNull(view.layerSky)
        assertTrue(view.displaySnow && !view.displayRain)
    }
}
