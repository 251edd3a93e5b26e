package com.zalrelio.weatherxs.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.geo.GeoSettings
import app.weather.Logger
import app.widget.PrefRemover
import app.widget.WeatherWidgetFragment
import com.zalrelio.weatherxs.R
import com.google.android.material.tabs.TabLayout
import base.BaseWidgetActivity

open class WidgetFavActivity4x3 : BaseWidgetActivity() {
    /**
     * Open so that subclasses log under their own tag.
     */
    open val TAG = "WidgetFavActivity4x3"
    private lateinit var mFragmentPreview: WeatherWidgetFragment
    private lateinit var mWidgetSettingsFragment: WidgetSettingsFragment
    private lateinit var mWidgetColorFragment: WidgetColorFragment
    private lateinit var mWidgetClockFragment: WidgetClockFragment
    private lateinit var mWidgetFontFragment: WidgetFontFragment
    private var mHandler: Handler? = null
    private var mNewTimeZone: String? = null
    private var mAppWidgetId = 0
    private lateinit var mPrefs: SharedPreferences
    private lateinit var mPager: ViewPagerWrapContent
    private lateinit var mPagerAdapter: ScreenPagerAdapter
    private lateinit var mResultValue: Intent

    fun onCancelSettings(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    fun onColorPick(v: View) {

        if (v.id == R.id.colorBackgroundSelector) {
            var curc = mWidgetColorFragment.getBackrgoundPickedColor()
            // The default background is swapped for a different starting color before the picker
            // opens.
            if (curc == DEF_widget_backcol) curc = -0x808081
            colorpicker.ColorPickerDialog(this, curc, mWidgetColorFragment, R.id.colorBackgroundSelector).show()
        }

        if (v.id == R.id.textColorSelector) {
            val curc = mWidgetColorFragment.getTextPickedColor()
            colorpicker.ColorPickerDialog(this, curc, mWidgetColorFragment, R.id.textColorSelector).show()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_fav_selector)

        mHandler = Handler()
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        mPager = findViewById(R.id.widget_fav_pager)

        val tabLayout: TabLayout = findViewById(R.id.tabLayoutWidgetConfig)
        tabLayout.setupWithViewPager(mPager)


        try {
            val intent = intent
            val extras = intent.extras
            if (extras != null) {
                // A missing key yields INVALID_APPWIDGET_ID, and null extras leave the field at 0,
                // so both cases fall through to the finish() below.
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID)
            }

            if (Logger.LOG) Logger.d(TAG, "create mAppWidgetId=$mAppWidgetId")

            mResultValue = Intent()
            mResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            // Mark the result cancelled first, so any early exit (back press, finish, crash) tells
            // the host not to place the widget.
            setResult(RESULT_CANCELED, mResultValue)

            // finish() does not end onCreate, so the fragment setup below still runs for an
            // invalid id.
            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish()
            }

            mFragmentPreview = WeatherWidgetFragment()

            mWidgetSettingsFragment = WidgetSettingsFragment()
            mWidgetSettingsFragment.initFragPreview(mFragmentPreview)
            mWidgetSettingsFragment.setWidgetLines(getWidgetSize())
            mWidgetSettingsFragment.setWidgetID(mAppWidgetId)

            mWidgetColorFragment = WidgetColorFragment()
            mWidgetColorFragment.initFragPreview(mWidgetSettingsFragment, mFragmentPreview)
            mWidgetColorFragment.setWidgetID(mAppWidgetId)

            mWidgetClockFragment = WidgetClockFragment()
            mWidgetClockFragment.initFragPreview(mFragmentPreview)
            mWidgetClockFragment.setWidgetID(mAppWidgetId)

            mWidgetFontFragment = WidgetFontFragment()
            mWidgetFontFragment.initFragPreview(mFragmentPreview)
            mWidgetFontFragment.setWidgetID(mAppWidgetId)

            if (extras != null) {
                // Only the key's presence counts; its value is ignored.
                val ask_perm = if (extras.containsKey("ask_perm")) true else false
                if (ask_perm) {
                    mWidgetSettingsFragment.setAskPerm()
                }
            }


            mPagerAdapter = ScreenPagerAdapter(supportFragmentManager)
            mPager.setAdapter(mPagerAdapter)
            // A limit of 4 keeps all four tabs (TAB_SETTINGS to TAB_Font) alive, so their state
            // survives tab switches and reloadPrefs() reaches each one.
            mPager.setOffscreenPageLimit(4)

            // The preview always renders this fixed demo location, never the user's own. locType 4
            // is the type whose time zone reaches the clock tab.
            val args = Bundle()
            args.putInt("colorICOStyle", mWidgetSettingsFragment.getCurIcoStyle())
            args.putInt("widgetLINES", getWidgetSize())
            args.putString("city", getString(R.string.demo_city))
            args.putString("countryCode", "XX")
            args.putString("timezone", "Europe/London")
            args.putInt("locType", 4)
            args.putDouble("lat", 51.5073509)
            args.putDouble("lon", -0.1277583)
            args.putLong("geoid", GeoSettings.london_geoid)

            mFragmentPreview.arguments = args

            // After recreation the fragment manager restores the earlier preview, so it is only
            // added on a fresh start.
            if (savedInstanceState == null) {
                if (!mFragmentPreview.isAdded) {
                    supportFragmentManager.beginTransaction()
                            .add(R.id.container, mFragmentPreview).commit()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }


        val connMgr = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // With no active network, the dialog cannot be dismissed. Its only button closes the
        // activity, and the result stays RESULT_CANCELED.
        if (networkInfo == null || !networkInfo.isConnected) {

            val alertDialogBuilder = AlertDialog.Builder(this, R.style.MyDialog)

            alertDialogBuilder.setMessage(R.string.net_not_available)
                    .setPositiveButton(R.string.cancel) { _, _ -> finish() }
                    .setCancelable(false)

            try {
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The font default is computed once and stored. onDefaultSettings removes the key, so the
        // next onCreate computes it again.
        if (!mPrefs.contains("widget_has_big_font")) {
            try {
                val metrics = resources.displayMetrics

                // For example, 2400 by 1080 pixels gives about 2.22. A resource value of 18 gives
                // iar 1.8, so the ratio check passes. The screenHeightDp minimum must also hold.
                val aspectRatio = Math.abs(metrics.heightPixels.toFloat() / metrics.widthPixels)
                val iar = resources.getInteger(R.integer.widget_bigger_font_min_height_ratio) / 10f

                var shallUse = if (resources.configuration.screenHeightDp >= resources.getInteger(R.integer.widget_bigger_font_min_heightDP) && aspectRatio >= iar) true else false
                mPrefs.edit().putBoolean("widget_has_big_font", shallUse).apply()
                if (Logger.LOG) Logger.d(TAG, " Set default font size value, use bigger font:" + shallUse)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears the shared widget keys and, for a real widget id, the same keys with that id's
     * suffix. It then reloads every tab and the preview.
     */
    fun onDefaultSettings(@Suppress("UNUSED_PARAMETER") view: View) {

        val edit = mPrefs.edit()

        edit.remove("widget_top_bar")
        edit.remove("widget_gradient")
        edit.remove("widget_sep_bar")
        edit.remove("widget_round_corner")
        edit.remove("widget_default_color")
        edit.remove("widget_ico_style")
        edit.remove("widget_def_favlist_pos")
        edit.remove("widget_backcol")
        edit.remove("widget_transparency")
        edit.remove("widget_textcol")
        edit.remove("widget_txt_transparency")
        edit.remove("widget_icons_transparency")
        edit.remove("widget_clock_action")
        edit.remove("widget_clock_date_format")
        edit.remove("widget_day_shortcut")
        edit.remove("widget_font_type")
        edit.remove("widget_has_big_font")

        // 0 is INVALID_APPWIDGET_ID, so per-widget keys are only removed for a real widget.
        if (mAppWidgetId != 0) {
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_top_bar_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_gradient_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_sep_bar_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_round_corner_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_default_color_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_ico_style_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_def_favlist_pos_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_backcol_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_transparency_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_textcol_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_txt_transparency_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_icons_transparency_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_clock_action_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_clock_date_format_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_day_shortcut_", edit)
            // The time zone and the next-alarm and clock display keys exist only per widget, with
            // no shared counterpart.
            PrefRemover.removeWidgetKey(mAppWidgetId, "tz_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_font_type_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_has_big_font_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_display_next_alarm_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_display_clock_", edit)
        }

        edit.remove("PackageName")
        edit.remove("ClassName")

        // apply() updates the in-memory preferences at once, so the reloadPrefs() calls below
        // already see the removals.
        edit.apply()

        mWidgetSettingsFragment.reloadPrefs()
        mWidgetColorFragment.reloadPrefs()
        mWidgetClockFragment.reloadPrefs()
        mWidgetFontFragment.reloadPrefs()

        updatePreview()
    }

    companion object {
        val DEF_widget_clock_action = 0
        val DEF_widget_clock_date_format = 0
        // DateUtils format flags
        val Widget_clock_format0 = 20
        val Widget_clock_format1 = 16
        val Widget_clock_format2 = 18
        val Widget_clock_format3 = 524310

        /**
         * Indexed by the stored date format value. DEF_widget_clock_date_format 0 selects
         * Widget_clock_format0.
         */
        val Widget_clock_format = intArrayOf(Widget_clock_format0, Widget_clock_format1, Widget_clock_format2, Widget_clock_format3)
        val DEF_widget_gradient = true
        val DEF_widget_sep_bar = false
        val DEF_widget_default_color = true
        val DEF_widget_round_corner = true
        val DEF_widget_ico_style = 1
        val DEF_widget_backcol = 0xFF000000.toInt()
        val DEF_widget_transparency = 0
        val DEF_widget_textcol = -0x1
        val DEF_widget_txt_transparency = 255
        val DEF_widget_icons_transparency = 255
        val DEF_widget_top_bar = false
        val DEF_widget_day_shortcut = false
        val DEF_widget_font_type = 0
        val DEF_widget_display_next_alarm = true
        val DEF_widget_display_clock = true

        const val APP_ICO_ST1 = 1
        const val APP_ICO_ST2 = 2
        const val APP_ICO_ST3 = 3
        const val APP_ICO_ST4 = 4
        const val APP_ICO_ST5 = 5
        const val APP_ICO_ST6 = 6

        const val TAB_SETTINGS = 0
        const val TAB_COLOR = 1
        const val TAB_CLOCK = 2
        const val TAB_Font = 3

        // Only location type 4 passes the new time zone on to the clock tab
        private fun refreshTimeZonesFor(activity: WidgetFavActivity4x3, mDemoCount: Int, newTimeZone: String?) {
            activity.mWidgetClockFragment.refreshTimeZonesList(if (mDemoCount == 4) newTimeZone else null)
        }
    }
}
