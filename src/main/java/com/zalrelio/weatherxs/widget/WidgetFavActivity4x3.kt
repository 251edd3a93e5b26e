/*
 * Runs the configuration screen for a 4x3 home-screen weather widget. An activity shows one live
 * preview fragment above a four-tab pager: settings, colours, clock and font. Each tab fragment
 * loads its starting values from the default SharedPreferences, pushes most changes straight into
 * the shared WeatherWidgetFragment preview, and exposes its current values to the activity.
 * onCreate must give every tab the preview and the widget id before the pager creates their views.
 * On OK, onOkSettings reads the tabs back and writes shared and per-widget keys plus a per-geo-id
 * time zone, then broadcasts a setup intent to WidgetProvider4x3 and returns RESULT_OK.
 */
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
import androidx.appcompat.app.AppCompatActivity
import android.content.pm.PackageManager
import android.widget.TextView
import app.geo.GeoAddress
import android.Manifest
import android.graphics.Color
import android.os.Build
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.geo.LocationManager2
import androidx.fragment.app.FragmentPagerAdapter
import app.widget.FavDialogClickListener
import java.util.ArrayList
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import android.content.Context
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import app.settings.WeatherData
import java.util.Locale
import android.widget.SeekBar
import colorpicker.ColorPickerDialog
import android.text.format.DateUtils
import android.widget.LinearLayout
import java.util.Calendar
import java.util.TimeZone

/**
 * TAG, getWidgetSize, savePrefs and sendSetupWidgetIntent are open, so a subclass can change the
 * line count, the stored mode and the broadcast target while reusing all of the tab logic below.
 */
open class WidgetFavActivity4x3 : AppCompatActivity() {
    open val TAG = "WidgetFavActivity4x3"
    open fun `_$_clearFindViewByIdCache`() {}
    /**
     * The one preview instance shared by all four tabs; every tab writes its changes into it and
     * then calls redrawLayout, so there is never a second preview to keep in step.
     */
    private lateinit var mFragmentPreview: WeatherWidgetFragment
    private lateinit var mWidgetSettingsFragment: WidgetSettingsFragment
    private lateinit var mWidgetColorFragment: WidgetColorFragment
    private lateinit var mWidgetClockFragment: WidgetClockFragment
    private lateinit var mWidgetFontFragment: WidgetFontFragment
    /**
     * Created in onCreate on the main thread; refreshTimeZones posts through it so the clock tab
     * is updated after the current message has finished.
     */
    private lateinit var mHandler: Handler
    /**
     * Time zone picked on the clock tab, or null to keep the location's own zone. Every selection
     * in the settings tab's location spinner resets it to null, and onOkSettings stores it only
     * for an address with a usable geo id.
     */
    private var mNewTimeZone: String? = null
    /**
     * Id of the widget being configured, taken from the launching intent; 0 when the intent
     * carries no extras.
     */
    private var mAppWidgetId = 0
    private lateinit var mPrefs: SharedPreferences
    private lateinit var mPager: ViewPagerWrapContent
    private lateinit var mPagerAdapter: ScreenPagerAdapter
    /**
     * Carries the widget id back to the widget host, first with RESULT_CANCELED and, after a
     * successful save, with RESULT_OK.
     */
    private lateinit var mResultValue: Intent

    /**
     * Finishing here leaves the RESULT_CANCELED result from onCreate in place, so nothing is
     * written and the host treats the configuration as cancelled.
     */
    fun onCancelSettings(@Suppress("UNUSED_PARAMETER") view: View) {
        finish()
    }

    /**
     * Opens the colour picker for whichever selector was tapped, with the colour tab as listener.
     * The selector's view id is also passed as the dialog's selector id, which colorSelected uses
     * to decide which colour to replace.
     */
    fun onColorPick(v: View) {

        if (v.id == R.id.colorBackgroundSelector) {
            var curc = mWidgetColorFragment.backgroundPickedColor
            // While the background still equals DEF_widget_backcol, the picker opens on a fixed
            // starting colour instead of the default; the stored background stays the default
            // until colorSelected replaces it.
            if (curc == DEF_widget_backcol) curc = -0x808081
            colorpicker.ColorPickerDialog(this, curc, mWidgetColorFragment, R.id.colorBackgroundSelector).show()
        }

        if (v.id == R.id.textColorSelector) {
            val curc = mWidgetColorFragment.textPickedColor
            colorpicker.ColorPickerDialog(this, curc, mWidgetColorFragment, R.id.textColorSelector).show()
        }
    }

    /**
     * Sets up the result, the four tabs, the pager and the preview, then checks the network and
     * computes the big-font default once. The tab wiring must run before the pager adapter is
     * created, because the adapter hands out the tab fields as its pages.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.widget_fav_selector)

        mHandler = Handler()
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        mPager = findViewById(R.id.widget_fav_pager)

        val tabLayout: TabLayout = findViewById(R.id.tabLayoutWidgetConfig)
        // Tabs are linked before any adapter exists; TabLayout picks up the adapter set further
        // down and builds its tabs from getPageTitle.
        tabLayout.setupWithViewPager(mPager)


        // Everything from reading the id to adding the preview sits in one try; an exception is
        // only printed, and the network and font checks after it still run.
        try {
            val intent = intent
            val extras = intent.extras
            if (extras != null) {
                // With no extras mAppWidgetId keeps its initial 0, which equals
                // AppWidgetManager.INVALID_APPWIDGET_ID, so the check below ends the activity in
                // that case as well.
                mAppWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID)
            }

            if (Logger.LOG) Logger.d(TAG, "create mAppWidgetId=$mAppWidgetId")

            mResultValue = Intent()
            mResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId)
            // Set as early as possible, so leaving the screen by any path other than a save
            // reports a cancelled configuration to the widget host.
            setResult(RESULT_CANCELED, mResultValue)

            if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // finish() only schedules the close; the remaining setup in this method still runs
                // afterwards.
                finish()
            }

            // After recreation the fragment manager holds the earlier preview and tabs; those are
            // the ones shown, so they are the ones wired below.
            val restored = supportFragmentManager.fragments
            mFragmentPreview = restored.filterIsInstance<WeatherWidgetFragment>().firstOrNull() ?: WeatherWidgetFragment()

            mWidgetSettingsFragment = restored.filterIsInstance<WidgetSettingsFragment>().firstOrNull() ?: WidgetSettingsFragment()
            // Each tab receives the preview and the widget id before its view can be created,
            // because each tab's onCreateView and reloadPrefs use both.
            mWidgetSettingsFragment.initFragPreview(mFragmentPreview)
            // The line count, 3 in this class, decides in the settings tab's reloadPrefs whether
            // the separator and dark top bar options are offered.
            mWidgetSettingsFragment.setWidgetLines(getWidgetSize())
            mWidgetSettingsFragment.setWidgetID(mAppWidgetId)

            mWidgetColorFragment = restored.filterIsInstance<WidgetColorFragment>().firstOrNull() ?: WidgetColorFragment()
            // The colour tab also keeps the settings tab, so that the first real background pick
            // can switch the gradient checkbox off.
            mWidgetColorFragment.initFragPreview(mWidgetSettingsFragment, mFragmentPreview)
            mWidgetColorFragment.setWidgetID(mAppWidgetId)

            mWidgetClockFragment = restored.filterIsInstance<WidgetClockFragment>().firstOrNull() ?: WidgetClockFragment()
            mWidgetClockFragment.initFragPreview(mFragmentPreview)
            mWidgetClockFragment.setWidgetID(mAppWidgetId)

            mWidgetFontFragment = restored.filterIsInstance<WidgetFontFragment>().firstOrNull() ?: WidgetFontFragment()
            mWidgetFontFragment.initFragPreview(mFragmentPreview)
            mWidgetFontFragment.setWidgetID(mAppWidgetId)

            if (extras != null) {
                // Only the presence of the ask_perm key matters, not its value; when present, the
                // settings tab checks the location permissions on its next onResume.
                val ask_perm = if (extras.containsKey("ask_perm")) true else false
                if (ask_perm) {
                    mWidgetSettingsFragment.setAskPerm()
                }
            }


            // The adapter reads the four tab fields in getItem and getCount, so it is created only
            // after all of them have been assigned above.
            mPagerAdapter = ScreenPagerAdapter(supportFragmentManager)
            mPager.setAdapter(mPagerAdapter)
            // With exactly four pages, a limit of 4 asks the pager to keep every tab created, so
            // each tab's views stay available to updatePreview and onOkSettings while the user
            // swipes.
            mPager.setOffscreenPageLimit(4)

            // The preview is always drawn for a fixed demo place rather than the widget's selected
            // location. On a fresh start curIcoStyle is still its initial 1 here, because the
            // settings tab's reloadPrefs has not run yet; locType 4 is the same type getFavList
            // gives to saved favourites.
            val args = Bundle()
            args.putInt("colorICOStyle", mWidgetSettingsFragment.curIcoStyle)
            args.putInt("widgetLINES", getWidgetSize())
            args.putString("city", getString(R.string.demo_city))
            args.putString("countryCode", "XX")
            args.putString("timezone", "Europe/London")
            args.putInt("locType", 4)
            args.putDouble("lat", 51.5073509)
            args.putDouble("lon", -0.1277583)
            args.putLong("geoid", GeoSettings.london_geoid)

            mFragmentPreview.arguments = args

            // Only a fresh start adds the preview to the container; after recreation the fragment
            // manager restores the earlier instance on its own, and the isAdded check prevents a
            // second add.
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
        // Without an active connected network the user gets a dialog that cannot be dismissed by
        // back or outside taps; its only button closes the activity.
        if (networkInfo == null || !networkInfo.isConnected) {

            val alertDialogBuilder = AlertDialog.Builder(this, R.style.MyDialog)

            alertDialogBuilder.setMessage(R.string.net_not_available)
                    .setPositiveButton(R.string.cancel) { _, _ -> finish() }
                    .setCancelable(false)

            // Showing the dialog is guarded separately, so a failure here is only printed and
            // configuration continues.
            try {
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // The shared widget_has_big_font default is computed only while the key is absent.
        // onDefaultSettings removes the key, so the next onCreate computes it again from the
        // current screen.
        if (!mPrefs.contains("widget_has_big_font")) {
            try {
                val metrics = resources.displayMetrics

                // Example: a 1080 x 2340 screen gives 2340 / 1080 = 2.1667, which passes a
                // threshold of 1.8; the bigger font is chosen only if screenHeightDp also reaches
                // the minimum height resource.
                val aspectRatio = Math.abs(metrics.heightPixels.toFloat() / metrics.widthPixels)
                // The ratio resource is stored as an integer ten times the real ratio, so a value
                // of 18 becomes the threshold 1.8.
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
     * Restores defaults by deleting the shared keys and, for a real widget id, the per-widget
     * keys, then asks every tab to reload. With the keys gone, each tab's reloadPrefs falls back
     * to the DEF_ constants, and updatePreview redraws the preview from the reloaded tabs.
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
        edit.remove("widget_display_next_alarm")
        edit.remove("widget_display_clock")

        // Id 0 is what mAppWidgetId keeps when the intent had no extras; per-widget prefixes are
        // passed to PrefRemover only for a non-zero id.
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
            // The time zone key exists only per widget, with no shared counterpart.
            PrefRemover.removeWidgetKey(mAppWidgetId, "tz_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_font_type_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_has_big_font_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_display_next_alarm_", edit)
            PrefRemover.removeWidgetKey(mAppWidgetId, "widget_display_clock_", edit)
        }

        edit.remove("PackageName")
        edit.remove("ClassName")

        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the reloadPrefs calls right below already see the keys as removed.
        edit.apply()

        // Because widget_has_big_font was removed too, the font tab now falls back to false and
        // shows the normal size until the next onCreate computes a new default.
        mWidgetSettingsFragment.reloadPrefs()
        mWidgetColorFragment.reloadPrefs()
        mWidgetClockFragment.reloadPrefs()
        mWidgetFontFragment.reloadPrefs()

        updatePreview()
    }


    /**
     * Saves in two layers. First the shared keys, which every tab reads as the fallback for
     * widgets without settings of their own. Then, when an address is selected, the same values
     * under keys ending in the widget id, together with the address, the geo id and an optional
     * time zone override, before notifying the provider and returning RESULT_OK.
     */
    fun onOkSettings(view: View?) {
        val prefs = mPrefs

        // Every put and both apply calls below act on this one Editor through the with receiver.
        with(prefs.edit()) {
            putBoolean("widget_top_bar", mWidgetSettingsFragment.hasTopBarAttr())
            putBoolean("widget_gradient", mWidgetSettingsFragment.hasGradientAttr())
            putBoolean("widget_sep_bar", mWidgetSettingsFragment.hasSepBarAttr())
            putBoolean("widget_round_corner", mWidgetSettingsFragment.hasRoundCorner())
            putBoolean("widget_default_color", mWidgetSettingsFragment.hasColorStyleAttr())
            putInt("widget_ico_style", mWidgetSettingsFragment.curIcoStyle)
            // The stored value is the spinner position, not the address itself, so it points at
            // the same entry only while the favourites list keeps its order.
            putInt("widget_def_favlist_pos", mWidgetSettingsFragment.getLocSelectedPos())

            putInt("widget_backcol", mWidgetColorFragment.backgroundPickedColor)
            putInt("widget_transparency", mWidgetColorFragment.backgroundCurTransparency)
            putInt("widget_textcol", mWidgetColorFragment.textPickedColor)
            putInt("widget_txt_transparency", mWidgetColorFragment.textCurTransparency)
            putInt("widget_icons_transparency", mWidgetColorFragment.iconsCurTransparency)
            putInt("widget_clock_action", mWidgetClockFragment.defClockAction)
            putInt("widget_clock_date_format", mWidgetClockFragment.defClockDateFormat)
            putInt("widget_font_type", mWidgetFontFragment.getFontType())
            // Font size 1 is the bigger size; it is stored as a boolean, which the font tab's
            // reloadPrefs turns back into 1 or 0.
            putBoolean("widget_has_big_font", mWidgetFontFragment.getFontSize() == 1)

            putBoolean("widget_display_next_alarm", mWidgetClockFragment.displayNextAlarm)
            putBoolean("widget_display_clock", mWidgetClockFragment.displayClock)

            if (Logger.LOG) Logger.d(
                TAG,
                "save widget_clock_action=${mWidgetClockFragment.defClockAction} for widget=$mAppWidgetId"
            )


            // Read before the first apply; getCurAddress indexes mFavList with the spinner's
            // current position.
            val address = mWidgetSettingsFragment.getCurAddress()

            // This first apply commits the shared keys; the per-widget puts below go into the same
            // editor and are committed by the second apply.
            apply()

            if (address != null) {
                if (Logger.LOG) Logger.d(
                    TAG,
                    "selected city:" + address.getAddressToSave()
                )

                if (Logger.LOG) Logger.d(
                    TAG, "selected save mAppWidgetId=$mAppWidgetId"
                )

                // Type 1 is the current-location entry that getFavList puts first. For it the
                // auto_gps_widget_ flag is set for this id; for any other entry that per-widget
                // flag is handed to PrefRemover inside the same editor.
                if (address.mType == 1) {
                    putBoolean("auto_gps_widget_" + mAppWidgetId, true)
                } else {
                    PrefRemover.removeWidgetKey(mAppWidgetId, "auto_gps_widget_", this)
                }
                // widget_<id> is the key that every tab's reloadPrefs checks to decide whether to
                // read the suffixed keys, so writing it makes the next configuration of this
                // widget start from its own settings.
                putString("widget_" + mAppWidgetId, address.getAddressToSave())
                // The colour style flag is written under both widget_color_<id> and
                // widget_default_color_<id>, with the same value from hasColorStyleAttr.
                putBoolean(
                    "widget_color_" + mAppWidgetId,
                    mWidgetSettingsFragment.hasColorStyleAttr()
                )
                putInt(
                    "widget_ico_style_" + mAppWidgetId,
                    mWidgetSettingsFragment.curIcoStyle
                )

                putInt("widget_def_favlist_pos_" + mAppWidgetId, mWidgetSettingsFragment.getLocSelectedPos())

                putBoolean("widget_top_bar_" + mAppWidgetId, mWidgetSettingsFragment.hasTopBarAttr())
                putBoolean("widget_gradient_" + mAppWidgetId, mWidgetSettingsFragment.hasGradientAttr())
                putBoolean("widget_sep_bar_" + mAppWidgetId, mWidgetSettingsFragment.hasSepBarAttr())
                putBoolean("widget_round_corner_" + mAppWidgetId, mWidgetSettingsFragment.hasRoundCorner())
                putBoolean("widget_default_color_" + mAppWidgetId, mWidgetSettingsFragment.hasColorStyleAttr())

                putInt("widget_backcol_" + mAppWidgetId, mWidgetColorFragment.backgroundPickedColor);
                putInt("widget_transparency_" + mAppWidgetId, mWidgetColorFragment.backgroundCurTransparency);

                putInt("widget_textcol_" + mAppWidgetId, mWidgetColorFragment.textPickedColor);

                putInt(
                    "widget_txt_transparency_" + mAppWidgetId,
                    mWidgetColorFragment.textCurTransparency
                )

                putInt(
                    "widget_icons_transparency_" + mAppWidgetId,
                    mWidgetColorFragment.iconsCurTransparency
                )

                putInt(
                    "widget_clock_action_" + mAppWidgetId,
                    mWidgetClockFragment.defClockAction
                )

                putInt(
                    "widget_clock_date_format_" + mAppWidgetId,
                    mWidgetClockFragment.defClockDateFormat
                )

                putInt(
                    "widget_font_type_" + mAppWidgetId,
                    mWidgetFontFragment.getFontType()
                )

                putBoolean(
                    "widget_has_big_font_" + mAppWidgetId,
                    mWidgetFontFragment.getFontSize() == 1
                )

                putBoolean(
                    "widget_display_next_alarm_" + mAppWidgetId,
                    mWidgetClockFragment.displayNextAlarm
                )
                putBoolean(
                    "widget_display_clock_" + mAppWidgetId,
                    mWidgetClockFragment.displayClock
                )

                // A geo id is used only if it is set, not empty and not "0"; getFavList assigns
                // one only to favourites whose locGeoID is non-zero.
                if (address.mGeoID != null && address.mGeoID != "" && address.mGeoID != "0") {
                    putString(
                        "geoid_" + mAppWidgetId,
                        address.mGeoID
                    )

                    if (mNewTimeZone != null) {
                        if (Logger.LOG) Logger.d(
                            TAG, "new timezone is set for mAppWidgetId=" + mAppWidgetId +
                                    " new tz:" + mNewTimeZone + " geoid:" + address.mGeoID
                        )
                        // The override goes into the separate tz_prefs file keyed by geo id, not
                        // by widget id, so every widget that shows that place reads the same zone.
                        this@WidgetFavActivity4x3.getSharedPreferences(
                            "tz_prefs",
                            0
                        ).edit().putString(
                            address.mGeoID,
                            mNewTimeZone
                        ).apply()
                    }
                }
                // mod_tz_<id> is reset to an empty string on each save that has an address.
                putString("mod_tz_" + mAppWidgetId, "")
                apply()
                // The preferences are applied before the broadcast goes out, so the provider's
                // setup for this widget runs after the new values are in memory.
                savePrefs(prefs, mAppWidgetId)
                sendSetupWidgetIntent(mAppWidgetId)

                // Only this path replaces the RESULT_CANCELED set in onCreate; finish below runs
                // whether or not an address was selected.
                setResult(RESULT_OK, mResultValue)
            }
            finish()
        }
    }

    /**
     * Handles request code 10, the only code the settings tab uses for location permissions. A
     * denial for which no rationale can be shown any more is treated as "never ask again" and
     * recorded as stop_info_perms.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Logger.LOG) Logger.d(
            TAG,
            "onRequestPermissionsResult requestCode=$requestCode"
        )
        when (requestCode) {
            10 ->                // If request is cancelled, the result arrays are empty.
                if (grantResults.size == 0) {

                } else {
                    // Each result is checked against its own permission name; granted entries need
                    // no action here.
                    for (i in 0..grantResults.size - 1) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        } else {

                            // Permission denied.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                    this,
                                    permissions[i]
                                )
                            ) {
                                with(mPrefs.edit()) {
                                    putBoolean("stop_info_perms", true)
                                    apply()
                                }
                                if (Logger.LOG) Logger.e(
                                    TAG, "shouldShowRequestPermissionRationale returns false for:" +
                                            permissions[i] + " never ask again"
                                )
                            }
                        }
                    }
                }
        }
    }
    /**
     * Records mode 3 under widget_mode_<id>, the same number this class returns from
     * getWidgetSize; a subclass can store another value.
     */
    open fun savePrefs(pref: SharedPreferences?, appWidgetId: Int) {
        pref!!.edit().putInt(
            "widget_mode_" + appWidgetId,
            3
        ).apply()
    }

    /**
     * Sends an explicit broadcast to WidgetProvider4x3 with the custom SETUP action and the widget
     * id, after the preferences have been applied by onOkSettings.
     */
    open fun sendSetupWidgetIntent(appWidgetId: Int) {
        val intent = Intent(
            this,
            WidgetProvider4x3::class.java
        )
        intent.action = "WidgetProvider4x3.SETUP"
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        sendBroadcast(intent)
    }

    /**
     * Called from the settings tab's reloadPrefs and spinner listener. Posting defers the clock
     * tab update until the current message, such as a tab's onCreateView, has finished;
     * refreshTimeZonesList catches the case where the clock tab's views still do not exist.
     */
    fun refreshTimeZones(locType: Int, tz: String?) {
        mHandler.post { refreshTimeZonesFor(this, locType, tz) }
    }


    /**
     * The icon setters only check a radio button; that button's listener sets curIcoStyle,
     * unchecks the other five and redraws. Here the result is style 1.
     */
    fun setColorIco(view: View?) {
        mWidgetSettingsFragment.mRadioButtonColor.isChecked = true
    }

    /**
     * Checks mRadioButtonFlat, which gives icon style 3.
     */
    fun setFlatColIco(view: View?) {
        mWidgetSettingsFragment.mRadioButtonFlat.isChecked = true
    }

    /**
     * Checks mRadioButton1col, which gives icon style 2.
     */
    fun setFlatIco(view: View?) {
        mWidgetSettingsFragment.mRadioButton1col.isChecked = true
    }


    /**
     * Null means the location's own zone is kept when the widget is saved.
     */
    fun setNewTimeZone(mNewTimeZone: String?) {
        this.mNewTimeZone = mNewTimeZone
    }

    /**
     * Checks mRadioButtonSt5, which gives icon style 5.
     */
    fun setSt1Ico(view: View?) {
        mWidgetSettingsFragment.mRadioButtonSt5.isChecked = true
    }
    /**
     * Checks mRadioButtonSt6, which gives icon style 6.
     */
    fun setSt2Ico(view: View?) {
        mWidgetSettingsFragment.mRadioButtonSt6.isChecked = true
    }
    /**
     * Checks mRadioButtonReal, which gives icon style 4.
     */
    fun setRealColIco(view: View?) {
        mWidgetSettingsFragment.mRadioButtonReal.isChecked = true
    }

    /**
     * Copies the current values of all four tabs into the preview at once and redraws; each tab
     * calls it from onResume. If a tab's views are not created yet, reading a lateinit view
     * throws, and the catch skips the rest of the update, including the redraw.
     */
    fun updatePreview() {
        try {
            mFragmentPreview.setUseGradient(mWidgetSettingsFragment.hasGradientAttr())
            mFragmentPreview.setDarkTopBar(mWidgetSettingsFragment.hasTopBarAttr())
            mFragmentPreview.setSeparatorBar(mWidgetSettingsFragment.hasSepBarAttr())
            mFragmentPreview.setBackgroundColor(mWidgetColorFragment.backgroundPickedColor)
            mFragmentPreview.setBackgroundAlpha(mWidgetColorFragment.backgroundCurTransparency)
            mFragmentPreview.setIconStyle(mWidgetSettingsFragment.curIcoStyle)
            mFragmentPreview.setTextColor(mWidgetColorFragment.textPickedColor)
            mFragmentPreview.setTextAlpha(mWidgetColorFragment.textCurTransparency)
            mFragmentPreview.setIconsAlpha(mWidgetColorFragment.iconsCurTransparency)
            mFragmentPreview.setClockDateFormat(mWidgetClockFragment.defClockDateFormat)
            mFragmentPreview.setFontType(mWidgetFontFragment.getFontType())
            mFragmentPreview.setFontSize(mWidgetFontFragment.getFontSize())
            mFragmentPreview.redrawLayout()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Number of widget lines; 3 here, which makes the settings tab show both the separator option
     * (exactly 3) and the dark top bar option (3 or fewer).
     */
    open fun getWidgetSize(): Int {
        return 3
    }

    /**
     * The first fragment, tab 1 settings
     */
    class WidgetSettingsFragment : Fragment() {
        private var mWidgetID: Int = 0
        private val TAG = WidgetSettingsFragment::class.java.simpleName

        /**
         * Set through setWidgetLines before the view exists; reloadPrefs uses it to show or hide
         * the separator and dark top bar rows.
         */
        private var mWidgetLines: Int = 0

        lateinit var mSpinnerLoc: Spinner
        /**
         * Index in mFavList of the first favourite whose geo id is neither
         * GeoSettings.london_geoid nor new_york_geoid. It stays 0, the current-location entry,
         * when there is no such favourite.
         */
        private var m1stUserFavPos: Int = 0
        lateinit var mRadioButton1col: RadioButton
        lateinit var mRadioButtonSt5: RadioButton
        lateinit var mRadioButtonSt6: RadioButton
        lateinit var mRadioButtonColor: RadioButton
        lateinit var mRadioButtonReal: RadioButton
        lateinit var mRadioButtonFlat: RadioButton
        lateinit var mPrefs: SharedPreferences
        lateinit var mFragmentPreview: WeatherWidgetFragment
        /**
         * Set by setAskPerm and cleared on the next onResume, so the permission check it requests
         * runs once.
         */
        private var mForceAskPerm = false

        /**
         * Last spinner position seen by the layout watcher; -1 makes the next selection of the
         * current-location entry prompt again.
         */
        private var favSelectedItemPosition = -1

        /**
         * Icon style 1 to 6, kept equal to the checked icon radio button by that button's
         * listener.
         */
        var curIcoStyle = 1
        /**
         * Spinner data: index 0 is always the current-location entry, followed by the type-4
         * favourites in the order LocationManager2 returns them.
         */
        lateinit var mFavList: ArrayList<GeoAddress>
        lateinit var mCheckBoxGradient: CheckBox
        lateinit var mCheckBoxDarkTopBar: CheckBox
        /**
         * Bound only for 3-line widgets in reloadPrefs; while it is null, hasSepBarAttr reports
         * true.
         */
        private var mCheckBoxSepBar: CheckBox? = null
        lateinit var mCheckRoundCorner: CheckBox
        lateinit var mRootView: View

        /**
         * Builds the spinner list from the locations LocationManager2 loads from the default
         * preferences: a synthetic current-location entry of type 1 first, then one GeoAddress per
         * type-4 location. It also records m1stUserFavPos on the way.
         */
        private fun getFavList(): ArrayList<GeoAddress> {
            val locationManager = LocationManager2.getInstance()
            locationManager.loadAllLocations(
                PreferenceManager.getDefaultSharedPreferences(activity!!.applicationContext)
            )
            val mLocalUList: ArrayList<LocationManager2.Location2> = locationManager.listULocationCopy
            val favList = ArrayList<GeoAddress>()

            var geo = GeoAddress()
            geo.mFormattedAddress = getString(R.string.current_location)
            geo.mType = 1
            favList.add(geo)

            for (ulLoc in mLocalUList) {
                // Only type 4 locations become favourites; all other location types are skipped.
                if (ulLoc.type != 4) continue

                geo = GeoAddress()
                geo.mFormattedAddress = ulLoc.locationName
                geo.mType = 4
                geo.mLat = ulLoc.latitude.toString()
                geo.mLon = ulLoc.longitude.toString()
                geo.mCountry = ulLoc.locationCountry
                geo.mCountryCode = ulLoc.locationCountryCode
                geo.mTimeZone = ulLoc.getTimeZone(context)
                // A zero geo id is left unset on the GeoAddress, so onOkSettings does not store a
                // geo id or time zone for it.
                if (ulLoc.locGeoID != 0L) {
                    geo.mGeoID = ulLoc.locGeoID.toString()
                }

                if (Logger.LOG)
                    Logger.d(
                        TAG,
                        "FAVS:" + geo.mFormattedAddress + "country code:" + geo.mCountryCode
                    )


                favList.add(geo)
                // Example: saved favourites [London, Paris] give the list [current, London,
                // Paris]; London fails the id check, so Paris at index 2 becomes m1stUserFavPos.
                // The == 0 guard keeps the first match only.
                if (m1stUserFavPos == 0) {
                    if (ulLoc.locGeoID != GeoSettings.london_geoid && ulLoc.locGeoID != GeoSettings.new_york_geoid) {
                        m1stUserFavPos = favList.size - 1
                    }
                }
            }
            return favList
        }


        private fun notifyIfPermissionNeeded() {
            // We separate this by android version, because at android 10 we will need background permission
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

            // Shows an in-app disclosure dialog when any needed location permission is missing:
            // fine and coarse before Q, and from Q on background location as well. The buttons go
            // to FavDialogClickListener with codes 0 and 1, and cancelling calls
            // onPermissionDialogDismiss, which moves the spinner to the first user favourite.
            try {
                val perm = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    ContextCompat.checkSelfPermission(
                        requireContext().applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(
                                requireContext().applicationContext,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                } else {
                    ContextCompat.checkSelfPermission(
                        requireContext().applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(
                                requireContext().applicationContext,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                }

                if (Logger.LOG)
                    Logger.d(TAG, "notifyIfPermissionNeeded permsGranted=$perm")

                if (!perm) {
                        try {
                            val alertDialogBuilder = AlertDialog.Builder(
                                requireContext(), R.style.SystemDialog
                            )
                            alertDialogBuilder.setTitle(R.string.in_app_disclosure_title)
                            // Before Q the message explains fine location only; from Q on it
                            // explains background positioning and lists the features that need it.
                            val thisMessage: String = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                (getString(
                                    R.string.permission_explanation_access_fine_location
                                ))
                            } else {
                                (getString(R.string.in_app_disclosure_background_pos) +
                                        "\n\n" +
                                        getString(R.string.in_app_disclosure_features_list_xs))
                            }

                            alertDialogBuilder.setMessage(
                                thisMessage
                            )
                            alertDialogBuilder.setPositiveButton(
                                getString(R.string.tab_settings),
                                FavDialogClickListener(this, 0)
                            )
                            alertDialogBuilder.setNegativeButton(
                                getString(R.string.cancel),
                                FavDialogClickListener(this, 1)
                            )
                            val dialogCancelListener = DialogInterface.OnCancelListener { onPermissionDialogDismiss(it) }
                            alertDialogBuilder.setOnCancelListener(dialogCancelListener)
                            alertDialogBuilder.create().show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                }
            } catch (ignored: Exception) {
            }
        }


        /**
         * Must be called before the view is created, because every listener and reloadPrefs in
         * this tab writes to the preview.
         */
        fun initFragPreview(fragmentPreview: WeatherWidgetFragment) {
            mFragmentPreview = fragmentPreview
        }

        /**
         * Inflates the settings tab, binds the six icon radio buttons and the checkboxes, builds
         * the favourites list and finally calls reloadPrefs, which also creates the location
         * spinner. Any failure is logged and the partly bound view is still returned.
         */
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            mRootView = inflater.inflate(R.layout.widget_frag_settings, container, false)
            if (Logger.LOG) Logger.d(TAG, "Fragment create WidgetSettingsFragment")
            try {

                mRadioButtonColor = mRootView.findViewById(R.id.radio_color)
                mRadioButton1col = mRootView.findViewById(R.id.radio_flat)
                mRadioButtonFlat = mRootView.findViewById(R.id.radio_flatcol)
                mRadioButtonReal = mRootView.findViewById(R.id.radio_realcol)
                mRadioButtonSt5 = mRootView.findViewById(R.id.radio_st1)
                mRadioButtonSt6 = mRootView.findViewById(R.id.radio_st2)

                // Global options
                mCheckRoundCorner = mRootView.findViewById(R.id.widget_round_corner)

                mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
                // Needs mPrefs and the activity; the favourites list is rebuilt each time the view
                // is created.
                mFavList = getFavList()

                // TOP BAR OPTIONS

                mCheckBoxGradient = mRootView.findViewById(R.id.widget_gradient)
                mCheckBoxGradient.setOnCheckedChangeListener { buttonView, isChecked ->
                    onGradientToggled(buttonView, isChecked)
                }

                mCheckBoxDarkTopBar = mRootView.findViewById(R.id.widget_dark_top_bar)
                mCheckBoxDarkTopBar.setOnCheckedChangeListener { buttonView, isChecked ->
                    onDarkTopBarToggled(buttonView, isChecked)
                }

                // Each icon button maps to one style number: colour 1, 1col 2, flat 3, real 4, St5
                // 5, St6 6. uncheckAll clears the other five by hand; their listeners then run
                // with isChecked false and do nothing.
                mRadioButtonColor.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            mFragmentPreview.setIconStyle(1)
                            mFragmentPreview.redrawLayout()
                            curIcoStyle = 1
                        }
                        if (isChecked) uncheckAll(buttonView)
                    }
                })

                mRadioButton1col.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            mFragmentPreview.setIconStyle(2)
                            mFragmentPreview.redrawLayout()
                            curIcoStyle = 2
                        }
                        if (isChecked) uncheckAll(buttonView)
                    }
                })

                mRadioButtonFlat.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            mFragmentPreview.setIconStyle(3)
                            mFragmentPreview.redrawLayout()
                            curIcoStyle = 3
                        }
                        if (isChecked) uncheckAll(buttonView)
                    }
                })

                mRadioButtonReal.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            mFragmentPreview.setIconStyle(4)
                            mFragmentPreview.redrawLayout()
                            curIcoStyle = 4
                        }
                        if (isChecked) uncheckAll(buttonView)
                    }
                })

                mRadioButtonSt5.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            mFragmentPreview.setIconStyle(5)
                            mFragmentPreview.redrawLayout()
                            curIcoStyle = 5
                        }
                        if (isChecked) uncheckAll(buttonView)
                    }
                })

                mRadioButtonSt6.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (isChecked) {
                            mFragmentPreview.setIconStyle(6)
                            mFragmentPreview.redrawLayout()
                            curIcoStyle = 6
                        }
                        if (isChecked) uncheckAll(buttonView)
                    }
                })

                // Runs after the listeners are registered, so the checked states it sets fire them
                // and the preview already reflects the loaded icon style.
                reloadPrefs()
            } catch (ex: Exception) {
                if (Logger.LOG) Logger.d(TAG, "Error:" + ex.message)
                ex.printStackTrace()
            }
            return mRootView
        }

        /**
         * Redraws the preview from all tabs on every resume; the permission check requested
         * through setAskPerm runs only on the first resume after the flag was set.
         */
        override fun onResume() {
            super.onResume()
            try {
                (activity as WidgetFavActivity4x3).updatePreview()
                if (mForceAskPerm) {
                    mForceAskPerm = false
                    notifyIfPermissionNeeded()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        private fun onSepBarToggled(buttonView: CompoundButton, isChecked: Boolean) {
            mFragmentPreview.setSeparatorBar(isChecked)
            mFragmentPreview.redrawLayout()
        }

        /**
         * Round corners are re-applied together with the gradient, so the preview shows both
         * settings after a gradient change.
         */
        private fun onGradientToggled(buttonView: CompoundButton, isChecked: Boolean) {
            mFragmentPreview.setUseGradient(isChecked)
            mFragmentPreview.setRoundCorner(mCheckRoundCorner.isChecked)
            mFragmentPreview.redrawLayout()
        }

        private fun onDarkTopBarToggled(buttonView: CompoundButton, isChecked: Boolean) {
            mFragmentPreview.setDarkTopBar(isChecked)
            mFragmentPreview.redrawLayout()
        }

        private fun onRoundCornerToggled(buttonView: CompoundButton, isChecked: Boolean) {
            mFragmentPreview.setRoundCorner(isChecked)
            mFragmentPreview.redrawLayout()
        }

        // Asks for the location permission again when the current location entry is selected
        private fun watchSpinnerLayout() {
            try {
                // The check runs on layout passes after a selection. It prompts only when the
                // selected entry is the current-location entry (type 1) and its position differs
                // from the last one seen, so repeated layouts of the same selection do not prompt
                // again.
                mSpinnerLoc.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                    try {
                        if (Logger.LOG) Logger.d(
                            TAG,
                            "onLayoutChange cur pos:" + mSpinnerLoc.selectedItemPosition + " "
                        )

                        if (mFavList[mSpinnerLoc.selectedItemPosition].mType == 1) {
                            if (mSpinnerLoc.selectedItemPosition != favSelectedItemPosition) {
                                favSelectedItemPosition = mSpinnerLoc.selectedItemPosition
                                notifyIfPermissionNeeded()
                            }
                        } else {
                            favSelectedItemPosition = mSpinnerLoc.selectedItemPosition
                        }
                    } catch (ex: Exception) {
                    }
                }
            } catch (ex: Exception) {
            }
        }

        /**
         * Declining forgets the seen position and moves the spinner off the current-location entry
         * to the first user favourite.
         */
        private fun onPermissionDialogNegative(dialog: DialogInterface?, which: Int) {
            favSelectedItemPosition = -1;
            selectFirstFav()
        }

        /**
         * Cancelling the dialog is handled the same way as declining it.
         */
        private fun onPermissionDialogDismiss(dialogInterface: DialogInterface?) {
            favSelectedItemPosition = -1;
            selectFirstFav()
        }

        private fun onPermissionDialogPositive(dialog: DialogInterface?, which: Int) {
            // ACCESS_BACKGROUND_LOCATION exists only from Android Q (API 29), so it is requested
            // only there. Every branch uses request code 10.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Before Q there is no background permission, so only the foreground pair is
                // requested.
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 10
                )
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // On Q all three location permissions are requested together in one dialog.
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ), 10
                )
            } else if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // From R on, background location is asked on its own once foreground is granted.
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ), 10
                )
            } else {
                // From R on, without foreground access, only the foreground pair is requested;
                // background access can then be asked on a later confirmation through the branch
                // above.
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 10
                )
            }
        }

        /**
         * Moves the spinner only when m1stUserFavPos points past index 0 and inside the list; with
         * no user favourite it stays 0 and the selection is left as it is.
         */
        private fun selectFirstFav() {
            try {
                if (!(m1stUserFavPos > 0 && m1stUserFavPos < mFavList.size)) return
                mSpinnerLoc.setSelection(m1stUserFavPos)
            } catch (ex: Exception) {
            }
        }

        /**
         * Identity comparison keeps the button that was just checked; the other five icon buttons
         * are set to unchecked.
         */
        private fun uncheckAll(buttonView: CompoundButton) {
            val radios: List<RadioButton> =
                ArrayList(
                    listOf(
                        mRadioButtonColor, mRadioButton1col, mRadioButtonFlat,
                        mRadioButtonReal, mRadioButtonSt5, mRadioButtonSt6
                    )
                )
            radios.filterNot { it === buttonView }.forEach {
                it.isChecked = false
            }
        }

        /**
         * Indexes mFavList with the spinner's position, so it needs reloadPrefs to have created
         * mSpinnerLoc first.
         */
        fun getCurAddress(): GeoAddress {
            return mFavList[mSpinnerLoc.selectedItemPosition]
        }

        fun getLocSelectedPos(): Int {
            return mSpinnerLoc.selectedItemPosition
        }

        fun hasColorStyleAttr(): Boolean {
            return mRadioButtonColor.isChecked
        }

        fun hasGradientAttr(): Boolean {
            return mCheckBoxGradient.isChecked
        }

        fun hasRoundCorner(): Boolean {
            return mCheckRoundCorner.isChecked
        }

        /**
         * True when the separator checkbox was never bound, which happens for every widget whose
         * line count is not 3.
         */
        fun hasSepBarAttr(): Boolean {
            return mCheckBoxSepBar?.isChecked ?: true
        }

        fun hasTopBarAttr(): Boolean {
            return mCheckBoxDarkTopBar.isChecked
        }
        
            /**
             * Applies the stored settings in layers: the per-widget key when the widget already
             * has its own settings, then the shared key, then the DEF_ constant. Each call also
             * rebuilds the location spinner with a new adapter and listener and pushes the loaded
             * values into the preview.
             */
            fun reloadPrefs() {
                try {
                    // Per-widget keys carry a "_<id>" suffix once the widget has its own settings
                    var widgetSuffix = ""
                    // Example: for widget 42 with widget_42 saved, the keys read are
                    // widget_gradient_42 and so on; for a new widget the suffix is empty, so the
                    // same shared key is read as both the value and its fallback.
                    if (mPrefs.contains("widget_$mWidgetID")) {
                        widgetSuffix = "_$mWidgetID"
                    }

                    if (Logger.LOG)
                        Logger.d(
                            TAG,
                            "WidgetSettingsFragment reload  mAppWidgetId=$mWidgetID widgetSuffix=$widgetSuffix"
                        )

                    if (mPrefs.contains("widget_default_color$widgetSuffix")) {
                        val defColor = mPrefs.getBoolean(
                            "widget_default_color$widgetSuffix",
                            mPrefs.getBoolean(
                                "widget_default_color",
                                WidgetFavActivity4x3.DEF_widget_default_color
                            )
                        )
                        curIcoStyle = if (defColor) 1 else 2
                    }
                    // When the default-colour key exists, the stored icon style wins, falling back
                    // to the shared style and then DEF_widget_ico_style (1); without that key the
                    // style is 1.
                    if (mPrefs.contains("widget_default_color$widgetSuffix")) {
                        curIcoStyle = mPrefs.getInt(
                            "widget_ico_style$widgetSuffix",
                            mPrefs.getInt("widget_ico_style", WidgetFavActivity4x3.DEF_widget_ico_style)
                        )
                    } else {
                        curIcoStyle = WidgetFavActivity4x3.DEF_widget_ico_style
                    }

                    // Checking a button fires its listener, which repeats the same curIcoStyle,
                    // unchecks the others and redraws; a style outside 1 to 6 leaves all buttons
                    // as they are.
                    when (curIcoStyle) {
                        1 -> mRadioButtonColor.isChecked = true
                        2 -> mRadioButton1col.isChecked = true
                        3 -> mRadioButtonFlat.isChecked = true
                        4 -> mRadioButtonReal.isChecked = true
                        5 -> mRadioButtonSt5.isChecked = true
                        6 -> mRadioButtonSt6.isChecked = true
                    }

                    // A new adapter is set on every reload, so the spinner starts again at
                    // position 0 before defPos is applied.
                    val adapter = CustomAdapter(context, R.layout.city_fav_row_flag_ccode, mFavList)
                    mSpinnerLoc = mRootView.findViewById(R.id.locations_spinner)
                    mSpinnerLoc.adapter = adapter
                    // A widget with its own settings reopens on its saved position; a new widget
                    // starts on the first user favourite. Example: a new widget with
                    // m1stUserFavPos 2 selects 2, while a saved position of 0 gives defPos 0,
                    // which the check below ignores, leaving position 0.
                    var defPos = m1stUserFavPos

                    val defPosTmp = mPrefs.getInt("widget_def_favlist_pos$widgetSuffix", -1)
                    if (widgetSuffix != "" && defPosTmp != -1) {
                        defPos = defPosTmp
                    }

                    if (defPos > 0 && defPos < mFavList.size) {
                        mSpinnerLoc.setSelection(defPos)
                    }
                    // Refresh main activity's timezone settings
                    val fav = mFavList[mSpinnerLoc.selectedItemPosition]
                    (activity as WidgetFavActivity4x3).refreshTimeZones(fav.mType, fav.mTimeZone)
                    // Each selection clears any time zone picked on the clock tab and asks the
                    // clock tab to rebuild its list for the new location.
                    mSpinnerLoc.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            val fav = mFavList[position]
                            (activity as WidgetFavActivity4x3).setNewTimeZone(null)
                            (activity as WidgetFavActivity4x3).refreshTimeZones(
                                fav.mType,
                                fav.mTimeZone
                            )
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }

                    // Posted so the reselection runs after the spinner has been laid out.
                    mSpinnerLoc.post { mSpinnerLoc.setSelection(mSpinnerLoc.selectedItemPosition) }

                    mCheckBoxGradient.isChecked = mPrefs.getBoolean(
                        "widget_gradient$widgetSuffix",
                        mPrefs.getBoolean("widget_gradient", WidgetFavActivity4x3.DEF_widget_gradient)
                    )
                    mCheckBoxDarkTopBar.isChecked = mPrefs.getBoolean(
                        "widget_top_bar$widgetSuffix",
                        mPrefs.getBoolean(
                            "widget_top_bar",
                            WidgetFavActivity4x3.DEF_widget_top_bar
                        )
                    )

                    // Only 3-line widgets offer the separator option; other sizes hide its row
                    // with INVISIBLE, which keeps the row's space in the layout.
                    if (mWidgetLines == 3) {
                        mCheckBoxSepBar = mRootView.findViewById<View>(R.id.widget_separator_line) as CheckBox
                        mCheckBoxSepBar?.isChecked = mPrefs.getBoolean(
                            "widget_sep_bar$widgetSuffix", mPrefs.getBoolean(
                                "widget_sep_bar",
                                WidgetFavActivity4x3.DEF_widget_sep_bar
                            )
                        )
                        mCheckBoxSepBar?.setOnCheckedChangeListener { _, isChecked ->
                            mFragmentPreview.setSeparatorBar(isChecked)
                            mFragmentPreview.redrawLayout()
                        }
                        mFragmentPreview.setSeparatorBar(mCheckBoxSepBar!!.isChecked)
                    } else {
                        val vHide = mRootView.findViewById<View>(R.id.bar_sep_layout)
                        vHide.visibility = View.INVISIBLE
                    }

                    // Widgets of up to 3 lines apply the dark top bar option to the preview;
                    // taller widgets hide its row.
                    if (mWidgetLines <= 3) {
                        mFragmentPreview.setDarkTopBar(mCheckBoxDarkTopBar.isChecked)
                    } else {
                        val vHide = mRootView.findViewById<View>(R.id.bar_dark_bar_layout)
                        vHide.visibility = View.INVISIBLE
                    }

                    mCheckRoundCorner.isChecked = mPrefs.getBoolean(
                        "widget_round_corner$widgetSuffix", mPrefs.getBoolean(
                            "widget_round_corner",
                            WidgetFavActivity4x3.DEF_widget_round_corner
                        )
                    )
                    // Registered after the stored state is set, so loading the saved value does
                    // not redraw here; the preview is updated once in the lines below.
                    mCheckRoundCorner.setOnCheckedChangeListener { _, isChecked ->
                        mFragmentPreview.setRoundCorner(isChecked)
                        mFragmentPreview.redrawLayout()
                    }

                    mFragmentPreview.setUseGradient(mCheckBoxGradient.isChecked)
                    mFragmentPreview.setRoundCorner(mCheckRoundCorner.isChecked)
                    mFragmentPreview.redrawLayout()

                } catch (exception: Exception) {
                    // ignored
                }

            }

            /**
             * Read and cleared in onResume.
             */
            fun setAskPerm() {
                mForceAskPerm = true
            }

            /**
             * Setting the checkbox fires onGradientToggled, so the preview redraws as well.
             */
            fun setGradient(use: Boolean) {
                mCheckBoxGradient.isChecked = use
            }

            fun setWidgetID(mWidgetID: Int) {
                this.mWidgetID = mWidgetID
            }

            fun setWidgetLines(mWidgetLines: Int) {
                this.mWidgetLines = mWidgetLines
            }

        
            /**
             * getCount and the row views read mListFavs directly, not the ArrayAdapter's own item
             * storage, which is never filled here. The ArrayAdapter base is built from
             * requireContext().applicationContext.
             */
            inner class CustomAdapter(context: Context?, res: Int, var mListFavs: ArrayList<GeoAddress>) : ArrayAdapter<Any>(requireContext().applicationContext, res) {
                private val TAG = WidgetSettingsFragment::class.java.simpleName
                private val mInflater: LayoutInflater = requireActivity().layoutInflater
        
                /**
                 * Caches the row's three child views in the row's tag, so a recycled row skips
                 * findViewById.
                 */
                inner class FavViewHolder {
                    var txt: TextView? = null
                    var countryCode: TextView? = null
                    var countryFlag: ImageView? = null
                }
        
                override fun getCount(): Int {
                    return mListFavs.size
                }
        
                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }
        
        
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    return buildView(position, convertView, parent)
                }
        
                /**
                 * The closed spinner and its drop-down list use the same layout and the same
                 * binding.
                 */
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    return buildView(position, convertView, parent)
                }
        
                private fun buildView(position: Int, convertView: View?, parent: ViewGroup): View {
        
                    val view: View
                    val holder: FavViewHolder
        
                    // A null convertView means a new row has to be inflated; otherwise the
                    // recycled row and its tagged holder are reused.
                    if (null == convertView) {
                        view = mInflater.inflate(R.layout.city_fav_row_flag_ccode, null, false)
                        holder = FavViewHolder()
                        holder.txt = view.findViewById(R.id.txt)
                        holder.countryCode = view.findViewById(R.id.country_code)
                        holder.countryFlag = view.findViewById(R.id.country_flag)
                        view.tag = holder
                    } else {
                        view = convertView
                        holder = view.tag as FavViewHolder
                    }
        
                    // Set txt
                    val fav = mListFavs[position]
                    val city = fav.mFormattedAddress
                    holder.txt!!.text = city
                    // The current-location entry shows a location pin instead of a flag and a
                    // country code.
                    if (fav.mType == 1) { // Set CC / Flag drawable
                        holder.countryFlag!!.setImageResource(R.drawable.ic_round_location_on_24)
                        holder.countryFlag!!.visibility = View.VISIBLE
                        holder.countryCode!!.visibility = View.GONE
                    } else {
                        val countryCode = fav.mCountryCode
                        if (countryCode != null) {
                            var cc = countryCode.uppercase(Locale.getDefault())
                            // The visible code is cut to two letters, so "gbr" is shown as "GB".
                            if (cc.length > 2) {
                                cc = cc.substring(0, 2)
                            }
                            holder.countryCode!!.text = cc
                            holder.countryCode!!.visibility = View.VISIBLE
        
                            val cCode = countryCode.lowercase(Locale.getDefault())
                            // The flag drawable is looked up by name from the full lowercased
                            // code, not the shortened label, so "DE" looks for flag_de; a result
                            // of 0 or less hides the flag.
                            val flagId = WeatherData.getDrawableResourceByIdentifier(context, "flag_$cCode")
        
                            if (flagId > 0) {
                                holder.countryFlag!!.setImageResource(flagId)
                                holder.countryFlag!!.visibility = View.VISIBLE
                            } else {
                                holder.countryFlag!!.visibility = View.INVISIBLE
                            }
                        } else {
                            holder.countryCode!!.visibility = View.GONE
                            holder.countryFlag!!.visibility = View.INVISIBLE
                        }
                    }
        
                    return view
                }
            }

        companion object {
            // Entry points of the Java listeners in app.widget / app.callbacks
            @JvmStatic fun onPermissionDialogPositive(owner: WidgetSettingsFragment, dialog: DialogInterface?, which: Int) = owner.onPermissionDialogPositive(dialog, which)
            @JvmStatic fun onPermissionDialogNegative(owner: WidgetSettingsFragment, dialog: DialogInterface?, which: Int) = owner.onPermissionDialogNegative(dialog, which)
            @JvmStatic fun onPermissionDialogDismissed(owner: WidgetSettingsFragment, dialog: DialogInterface?) = owner.onPermissionDialogDismiss(dialog)
            @JvmStatic fun onGradientToggled(owner: WidgetSettingsFragment, buttonView: CompoundButton, isChecked: Boolean) = owner.onGradientToggled(buttonView, isChecked)
            @JvmStatic fun onDarkTopBarToggled(owner: WidgetSettingsFragment, buttonView: CompoundButton, isChecked: Boolean) = owner.onDarkTopBarToggled(buttonView, isChecked)
            @JvmStatic fun onSepBarToggled(owner: WidgetSettingsFragment, buttonView: CompoundButton, isChecked: Boolean) = owner.onSepBarToggled(buttonView, isChecked)
            @JvmStatic fun onRoundCornerToggled(owner: WidgetSettingsFragment, buttonView: CompoundButton, isChecked: Boolean) = owner.onRoundCornerToggled(buttonView, isChecked)
            /**
             * Reselects the spinner's current position, the same step reloadPrefs posts after the
             * spinner is laid out.
             */
            @JvmStatic fun onSpinnerPosted(owner: WidgetSettingsFragment) = owner.mSpinnerLoc.setSelection(owner.mSpinnerLoc.selectedItemPosition)
        }
    }

    /**
     * The fragment pager for the configuration tabs
     */
    inner class ScreenPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        init {
            if (Logger.LOG)
                Logger.d(TAG, "ScreenPagerAdapter create")
        }

        /**
         * Returns the tab fragments the activity already holds instead of creating new ones, so
         * the instances wired in onCreate are the ones shown; any position outside 0 to 3 falls
         * back to the settings tab.
         */
        override fun getItem(position: Int): Fragment {
            if (Logger.LOG) Logger.d(
                TAG,
                "ScreenPagerAdapter getItem:$position"
            )
            val fragment: Fragment? = when (position) {
                0 -> {
                    mWidgetSettingsFragment
                }
                1 -> {
                    mWidgetColorFragment
                }
                2 -> {
                    mWidgetClockFragment
                }
                3 -> {
                    mWidgetFontFragment
                }
                else -> mWidgetSettingsFragment
            }
            return fragment!!
        }

        /**
         * The result is 4; building the array reads all four lateinit tab fields, so this throws
         * if any tab has not been assigned yet.
         */
        override fun getCount(): Int {
            // every tab fragment must already be initialized
            return arrayOf<Fragment>(
                mWidgetSettingsFragment,
                mWidgetColorFragment,
                mWidgetClockFragment,
                mWidgetFontFragment
            ).size
        }

        /**
         * Positions match getItem and the TAB_ constants; any other position gets the settings
         * title.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> {
                    getString(R.string.widget_conf_tab_settings)
                }
                1 -> {
                    getString(R.string.widget_conf_tab_colors)
                }
                2 -> {
                    getString(R.string.widget_conf_tab_clock)
                }
                3 -> {
                    getString(R.string.widget_conf_tab_font)
                }
                else -> getString(R.string.widget_conf_tab_settings)
            }
        }
    }

    /**
     * Colours tab: holds the picked background and text colours and three alpha values from 0 to
     * 255, and receives picker results through colorSelected.
     */
    class WidgetColorFragment : Fragment(), ColorPickerDialog.OnColorSelectedListener {
        private var mRootView: View? = null
        private var mWidgetID: Int = 0

        /**
         * Background alpha from 0 to 255, as shown on the background seek bar.
         */
        var backgroundCurTransparency: Int = 0
        var backgroundPickedColor: Int = 0

        var textPickedColor: Int = 0
        private lateinit var mSettingsFrag: WidgetSettingsFragment

        private val TAG = WidgetColorFragment::class.java.simpleName
        var textCurTransparency: Int = 0

        var iconsCurTransparency: Int = 0
        private lateinit var mFragmentPreview: WeatherWidgetFragment
        private lateinit var mBgdColorSelector: View
        private lateinit var mTxtColorSelector: View
        private lateinit var mPrefs: SharedPreferences
        private lateinit var mBgdSeekTransparency: SeekBar
        private lateinit var mTxtSeekTransparency: SeekBar
        private lateinit var mIconsSeekTransparency: SeekBar
        /**
         * Redraws the preview from all tabs, which is also how the loaded background and text
         * colours reach it.
         */
        override fun onResume() {
            super.onResume()

            try {
                val widgetActivity = activity as WidgetFavActivity4x3

                widgetActivity.updatePreview()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Keeps the settings tab so that the first real background pick can switch the gradient
         * off; must be called before the view is created.
         */
        fun initFragPreview(settingsFrag: WidgetSettingsFragment, fragmentPreview: WeatherWidgetFragment) {
            mSettingsFrag = settingsFrag
            mFragmentPreview = fragmentPreview
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            mRootView = inflater.inflate(R.layout.widget_frag_colors, container, false)

            if (Logger.LOG) Logger.d(TAG, "Fragment create WidgetColorFragment")

            mBgdColorSelector = mRootView!!.findViewById(R.id.colorBackgroundSelector)
            mTxtColorSelector = mRootView!!.findViewById(R.id.textColorSelector)

            mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)

            mBgdSeekTransparency = mRootView!!.findViewById(R.id.seekBarBackgroundColor)
            // Runs for user drags and for progress set in code, such as in reloadPrefs and
            // colorSelected, so the stored alpha and the preview follow the bar either way.
            mBgdSeekTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progress: Int, fromUser: Boolean) {
                    try {
                        backgroundCurTransparency = progress

                        mFragmentPreview.setBackgroundAlpha(progress)

                        mFragmentPreview.redrawLayout()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            mTxtSeekTransparency = mRootView!!.findViewById(R.id.seekBarTextColor)
            mTxtSeekTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progress: Int, fromUser: Boolean) {
                    try {
                        textCurTransparency = progress

                        mFragmentPreview.setTextAlpha(progress)

                        mFragmentPreview.redrawLayout()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            mIconsSeekTransparency = mRootView!!.findViewById(R.id.seekBarIconsColor)
            mIconsSeekTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progress: Int, fromUser: Boolean) {
                    try {
                        iconsCurTransparency = progress

                        mFragmentPreview.setIconsAlpha(progress)


                        mFragmentPreview.redrawLayout()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // Set before reloadPrefs sets the progress: the default SeekBar maximum is 100, so a
            // stored alpha of 255 would otherwise be clamped to 100.
            mBgdSeekTransparency.max = 255
            mTxtSeekTransparency.max = 255
            mIconsSeekTransparency.max = 255

            reloadPrefs()

            return mRootView
        }

        /**
         * Reads colours and alphas with the same per-widget, shared and DEF_ fallback as the other
         * tabs, then updates the swatches, the seek bars and the preview's alpha values; any
         * failure is silently ignored.
         */
        fun reloadPrefs() {
            try {
                // per-widget keys carry a "_<id>" suffix once the widget has its own settings
                var helper = ""
                if (mPrefs.contains("widget_$mWidgetID")) {
                    helper = "_$mWidgetID"
                }

                if (Logger.LOG) Logger.d(TAG, "Widget reloadPrefs mAppWidgetId=$mWidgetID")

                backgroundPickedColor =
                        mPrefs.getInt("widget_backcol$helper",
                                mPrefs.getInt("widget_backcol",
                                        DEF_widget_backcol))

                backgroundCurTransparency =
                        mPrefs.getInt("widget_transparency$helper",
                                mPrefs.getInt("widget_transparency",
                                        DEF_widget_transparency))

                mBgdColorSelector.setBackgroundColor(backgroundPickedColor)
                // Setting progress fires the listener above when the value changes, which stores
                // it again and redraws the preview.
                mBgdSeekTransparency.progress = backgroundCurTransparency

                textPickedColor =
                        mPrefs.getInt("widget_textcol$helper",
                                mPrefs.getInt("widget_textcol",
                                        DEF_widget_textcol))

                textCurTransparency =
                        mPrefs.getInt("widget_txt_transparency$helper",
                                mPrefs.getInt("widget_txt_transparency",
                                        DEF_widget_txt_transparency))

                iconsCurTransparency =
                        mPrefs.getInt("widget_icons_transparency$helper",
                                mPrefs.getInt("widget_icons_transparency",
                                        DEF_widget_icons_transparency))

                mTxtColorSelector.setBackgroundColor(textPickedColor)
                mTxtSeekTransparency.progress = textCurTransparency

                mIconsSeekTransparency.progress = iconsCurTransparency

                // Pushed again explicitly because setting progress to the value the bar already
                // has does not call its listener.
                mFragmentPreview.setBackgroundAlpha(backgroundCurTransparency)
                mFragmentPreview.setTextAlpha(textCurTransparency)
                mFragmentPreview.setIconsAlpha(iconsCurTransparency)

                mFragmentPreview.redrawLayout()
            } catch (e: Exception) {
            }
        }

        fun setWidgetID(mWidgetID: Int) {
            this.mWidgetID = mWidgetID
        }

        /**
         * Color.HSVToColor turns the picker's HSV values into an opaque colour, which is applied
         * to whichever selector id the dialog was opened with.
         */
        override fun colorSelected(selectorId: Int, hsv: FloatArray?) {

            val color_new = Color.HSVToColor(hsv)

            if (selectorId == R.id.colorBackgroundSelector) {
                // This is checked before backgroundPickedColor is replaced, so it runs only while
                // the background is still the default colour. The first real pick then starts at
                // half alpha (128 of 255) with the gradient turned off. The progress change also
                // pushes that alpha to the preview.
                if (backgroundPickedColor == DEF_widget_backcol) {
                    mBgdSeekTransparency.progress = 128
                    mSettingsFrag.setGradient(false)
                }

                backgroundPickedColor = color_new

                mBgdColorSelector.setBackgroundColor(color_new)

                mFragmentPreview.setBackgroundColor(color_new)
            }

            if (selectorId == R.id.textColorSelector) {
                textPickedColor = color_new

                mTxtColorSelector.setBackgroundColor(color_new)

                mFragmentPreview.setTextColor(color_new)
            }

            mFragmentPreview.redrawLayout()
        }
    }

    /**
     * Clock tab: the clock tap action (0 alarm, 1 calendar), the date format index into
     * Widget_clock_format, the next-alarm and show-clock flags, and an optional time zone override
     * list.
     */
    class WidgetClockFragment : Fragment() {
        private lateinit var mRootView: View
        private var mWidgetID: Int = 0
        var displayClock: Boolean = false
            private set
        var displayNextAlarm: Boolean = false
            private set
        var defClockDateFormat: Int = 0
            private set
        var defClockAction: Int = 0
            private set

        private val TAG = WidgetClockFragment::class.java.simpleName
        private lateinit var mFragmentPreview: WeatherWidgetFragment
        private lateinit var mSpinnerTZ: Spinner
        private lateinit var mCheckBoxDisplayAlarm: CheckBox
        private lateinit var mSpinnerDF: Spinner
        private lateinit var mRadioActionAlarm: RadioButton
        private lateinit var mRadioActionCalendar: RadioButton
        private lateinit var mTimeZoneLayout: View
        private lateinit var mPrefs: SharedPreferences
        /**
         * Enables or disables a view and, recursively, every view inside it, so all clock options
         * become usable or unusable together with the show-clock toggle.
         */
        private fun setViewAndChildrenEnabled(view: View,
                                              enabled: Boolean) {
            view.isEnabled = enabled
            if (view is ViewGroup) {
                val viewGroup = view as ViewGroup
                for (idx in 0 until viewGroup.childCount) {
                    setViewAndChildrenEnabled(viewGroup.getChildAt(idx), enabled)
                }
            }
        }

        fun initFragPreview(fragmentPreview: WeatherWidgetFragment) {
            mFragmentPreview = fragmentPreview
        }
        private var mCheckBoxShowClock: CheckBox? = null

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View? {
            val widgetClockView = inflater.inflate(R.layout.widget_frag_clock, container, false)
            mRootView = widgetClockView

            if (Logger.LOG) Logger.d(TAG, "Fragment create WidgetClockFragment")

            mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)

            mRadioActionAlarm = mRootView.findViewById<View>(R.id.radio_def_action_alarm) as RadioButton
            mRadioActionCalendar = mRootView.findViewById<View>(R.id.radio_def_action_calendar) as RadioButton


            // Only the checked button writes defClockAction; the action is not shown in the
            // preview.
            mRadioActionAlarm.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) defClockAction = 0
            }
            mRadioActionCalendar.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) defClockAction = 1
            }

            mCheckBoxDisplayAlarm = mRootView.findViewById(R.id.cb_next_alarm)
            // Next-alarm changes are stored and drawn at once; the value is saved only when
            // onOkSettings runs.
            mCheckBoxDisplayAlarm.setOnCheckedChangeListener { _, isChecked ->
                displayNextAlarm = isChecked
                mFragmentPreview.setDisplayNextAlarm(isChecked)
                mFragmentPreview.redrawLayout()
            }

            // The show-clock toggle is offered only on widgets of two or three lines; otherwise the clock is always shown
            if (mFragmentPreview.mWidgetLINES == 1 ||
                (mFragmentPreview.mWidgetLINES > 3)
            ) {
                mRootView.findViewById<View>(R.id.layout_widget_show_clock).visibility = View.GONE
                // With the toggle hidden the clock is set to shown, but reloadPrefs below
                // reassigns displayClock from the preferences, so this true holds only until then.
                displayClock = true
            } else {
                // This checkbox is assigned only on this branch; elsewhere it stays null.
                mCheckBoxShowClock =
                    mRootView.findViewById(R.id.cb_widget_show_clock)
                mCheckBoxShowClock!!.visibility = View.VISIBLE
                val widgetClockConfigContainer =
                    mRootView.findViewById<View>(R.id.layout_widget_clock_config) as LinearLayout
                mCheckBoxShowClock!!.setOnCheckedChangeListener { _, isChecked ->
                    displayClock = isChecked
                    setViewAndChildrenEnabled(widgetClockConfigContainer, isChecked)
                    mFragmentPreview.setShowClock(isChecked)
                    mFragmentPreview.redrawLayout()
                }
                // displayClock still has its field value here (false on a new fragment, since
                // reloadPrefs runs later), so the clock options start disabled; when reloadPrefs
                // then checks the box, its listener enables them again.
                if (!displayClock) {
                    setViewAndChildrenEnabled(widgetClockConfigContainer, false)
                }
            }

            // Today's date is rendered with each of the four Widget_clock_format flag sets in
            // order, so the spinner index equals the defClockDateFormat value that is saved.
            val c = Calendar.getInstance()

            val dateFormats = ArrayList<String>()
            dateFormats.add(
                DateUtils.formatDateTime(
                    context, c.timeInMillis, Widget_clock_format0,
                )
            )
            dateFormats.add(
                DateUtils.formatDateTime(
                    context, c.timeInMillis, Widget_clock_format1,
                )
            )
            dateFormats.add(
                DateUtils.formatDateTime(
                    context, c.timeInMillis, Widget_clock_format2,
                )
            )
            dateFormats.add(
                DateUtils.formatDateTime(
                    context, c.timeInMillis, Widget_clock_format3,
                )
            )

            mSpinnerDF = mRootView.findViewById(R.id.spinner_date_format)
            val dataAdapter =
                ArrayAdapter(
                    requireContext(), android.R.layout.simple_spinner_item,
                    dateFormats
                )
            mSpinnerDF.adapter = dataAdapter
            // The selected index is stored as the date format and drawn in the preview at once.
            mSpinnerDF.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?, view: View?, i: Int,
                    l: Long,
                ) {
                    defClockDateFormat = i
                    mFragmentPreview.setClockDateFormat(defClockDateFormat)
                    mFragmentPreview.redrawLayout()
                    if (Logger.LOG) Logger.d(
                        TAG,
                        "WidgetClockFragment radiogroup changed mDefClockDateFormat=$defClockDateFormat",
                    )
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }

            mTimeZoneLayout = mRootView.findViewById(R.id.layout_timezones)
            mSpinnerTZ = mRootView.findViewById(R.id.spinner_timezones)
            mSpinnerTZ.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?, view: View?, i: Int,
                    l: Long,
                ) {
                    // The first entry is the location's own time zone
                    if (i == 0) {
                        (activity as WidgetFavActivity4x3).setNewTimeZone(null)
                    } else {
                        if (Logger.LOG) Logger.d(
                            TAG,
                            "WidgetClockFragment modified tz: " + mSpinnerTZ.selectedItem + " for Widgetid:" + mWidgetID,
                        )
                        // Entry 0 is the location's own zone, so only later entries become an
                        // override; choosing entry 0 clears the override without redrawing.
                        val selectedItem = mSpinnerTZ.selectedItem as String
                        (activity as WidgetFavActivity4x3).setNewTimeZone(selectedItem)
                        mFragmentPreview.setNewTimeZone(selectedItem)
                        mFragmentPreview.redrawLayout()
                    }
                }

                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }
            reloadPrefs()
            return widgetClockView
        }

        override fun onResume() {
            super.onResume()
            try {
                (activity as WidgetFavActivity4x3).updatePreview()
                if (Logger.LOG) Logger.d(TAG, "WidgetClockFragment onResume")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Rebuilds the time zone spinner for a new location. A null zone hides the row; an empty
         * string is replaced by the zone stored under tz_<id>, and if that is empty too the row is
         * hidden. Any other zone becomes entry 0, ahead of every available TimeZone ID.
         */
        fun refreshTimeZonesList(timezone: String?) {
            try {
                // Fails (and is reported below) while the view has not been created yet
                mSpinnerTZ
                var tz: String? = timezone
                if (Logger.LOG) Logger.d(TAG, "WidgetClockFragment refreshTimeZonesList:$tz")
                if (tz != null && "" == tz) {
                    tz = mPrefs.getString("tz_${mWidgetID}", "")
                    if (Logger.LOG) Logger.d(
                        TAG,
                        "WidgetClockFragment TZ is empty probably a defaut city, data fetched once ? loaded tz :$tz",
                    )
                }
                if (tz != null && tz != "") {
                    mTimeZoneLayout.visibility = View.VISIBLE
                    val tzs = ArrayList(listOf(*TimeZone.getAvailableIDs()))
                    // Example: for Europe/Paris the list is Europe/Paris followed by every
                    // available ID, which includes Europe/Paris a second time; entry 0 is
                    // selected.
                    tzs.add(0, tz)
                    val dataAdapter =
                        ArrayAdapter(requireContext(), R.layout.spinner_timezone_item, tzs)
                    mSpinnerTZ.adapter = dataAdapter
                    mSpinnerTZ.setSelection(0)
                } else {
                    mTimeZoneLayout.visibility = View.GONE
                }

                // The preview gets the zone in every case, including null, so a location without a
                // zone also clears the preview's override.
                mFragmentPreview.setNewTimeZone(tz)
                mFragmentPreview.redrawLayout()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        /**
         * Loads the clock settings with the per-widget, shared and DEF_ fallback, sets the radio
         * buttons, checkboxes and format spinner, and pushes the date format and next-alarm flag
         * into the preview; any failure is silently ignored.
         */
        fun reloadPrefs() {
            try {
                var widgetIdPrefSuffix = ""

                // The widget is already created so it should have the preferences specific to it
                if (mPrefs.contains("widget_$mWidgetID")) {
                    widgetIdPrefSuffix = "_$mWidgetID"
                }
                if (Logger.LOG) {
                    Logger.debug(TAG,"WidgetClockFragment reload"+" "+" mAppWidgetId="+mWidgetID.toString())
                }

                // Actions
                defClockAction = mPrefs.getInt("widget_clock_action"+widgetIdPrefSuffix,mPrefs.getInt("widget_clock_action",DEF_widget_clock_action))

                // Date Format
                defClockDateFormat = mPrefs.getInt("widget_clock_date_format"+widgetIdPrefSuffix,mPrefs.getInt("widget_clock_date_format",DEF_widget_clock_date_format))
                if (Logger.LOG) {
                    Logger.debug(TAG,"WidgetClockFragment reload"+" "+" mAppWidgetId="+mWidgetID.toString()+" mDefClockAction="+ defClockAction +" mDefClockDateFormat="+ defClockDateFormat)
                }

                // Action: 0 opens the alarm, anything else the calendar
                if (defClockAction == 0) {
                    mRadioActionAlarm.isChecked = true
                } else {
                    mRadioActionCalendar.isChecked = true
                }

                // Next Alarm
                displayNextAlarm = mPrefs.getBoolean("widget_display_next_alarm"+widgetIdPrefSuffix,mPrefs.getBoolean("widget_display_next_alarm",DEF_widget_display_next_alarm))

                // Show Clock
                displayClock = mPrefs.getBoolean("widget_display_clock"+widgetIdPrefSuffix,mPrefs.getBoolean("widget_display_clock",DEF_widget_display_clock))

                // Show Next Alarm
                mCheckBoxDisplayAlarm.isChecked = displayNextAlarm

                // Show Clock
                mCheckBoxShowClock?.isChecked = displayClock

                // The saved number is used directly as a spinner position, which works because the
                // list is built in the same order as Widget_clock_format.
                mSpinnerDF.setSelection(defClockDateFormat)

                mFragmentPreview.setClockDateFormat(defClockDateFormat)
                mFragmentPreview.setDisplayNextAlarm(displayNextAlarm)
            } catch (e: Exception) {
            }
        }

        fun setWidgetID(widgetID: Int) {
            mWidgetID = widgetID
        }

    }

    /**
     * Font tab: font type 0 normal or 1 thin, and size 0 normal or 1 bigger, each picked by a pair
     * of radio buttons and mirrored to the preview.
     */
    class WidgetFontFragment : Fragment() {

        private val TAG = WidgetFontFragment::class.java.simpleName

        private lateinit var mPrefs:SharedPreferences

        private lateinit var mRootView:View

        // Font Normal/Thin
        private lateinit var mRadioFontNormal:RadioButton
        private lateinit var mRadioFontThin:RadioButton
        /**
         * Read by onOkSettings and updatePreview.
         */
        fun getFontType(): Int {
            return fontType
        }

        // Font Size
        private lateinit var mRadioFontSizeNormal:RadioButton
        private lateinit var mRadioFontSizeBigger:RadioButton
        /**
         * 1 means the bigger size; onOkSettings saves it as widget_has_big_font.
         */
        fun getFontSize(): Int {
            return fontSize
        }

        private lateinit var mFragmentPreview: WeatherWidgetFragment

        private var mWidgetID = 0

        private var fontType = 0
        private var fontSize = 0

        fun initFragPreview(fragmentPreview: WeatherWidgetFragment) {
            mFragmentPreview = fragmentPreview
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            // This will show the fragment on the activity
            mRootView = inflater.inflate(R.layout.widget_frag_font, container, false)
            if (Logger.LOG) {
                Logger.debug(TAG,"Fragment create WidgetFontFragment")
            }

            mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)

            //region Font Type
            mRadioFontNormal = mRootView.findViewById(R.id.radio_font_normal)
            mRadioFontThin = mRootView.findViewById(R.id.radio_font_thin)
            // The listener redraws on both check and uncheck, but only the checked button changes
            // fontType; the size pair below works the same way.
            mRadioFontNormal.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    fontType = 0
                }
                mFragmentPreview.setFontType(fontType)
                mFragmentPreview.redrawLayout()
            }
            mRadioFontThin.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    fontType = 1
                }
                mFragmentPreview.setFontType(fontType)
                mFragmentPreview.redrawLayout()
            }
            //endregion
            // Font Size
            mRadioFontSizeNormal = mRootView.findViewById(R.id.radio_font_size_normal)
            mRadioFontSizeBigger = mRootView.findViewById(R.id.radio_font_size_bigger)
            mRadioFontSizeNormal.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    fontSize = 0
                }
                mFragmentPreview.setFontSize(fontSize)
                mFragmentPreview.redrawLayout()
            }
            mRadioFontSizeBigger.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    fontSize = 1
                }
                mFragmentPreview.setFontSize(fontSize)
                mFragmentPreview.redrawLayout()
            }
            // Load
            reloadPrefs()
            return mRootView
        }

        override fun onResume() {
            super.onResume()
            try {
                val widgetActivity = activity as WidgetFavActivity4x3?
                widgetActivity!!.updatePreview()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Loads font type and size with the per-widget and shared fallback, checks the matching
         * radio buttons and redraws the preview; any failure is silently ignored.
         */
        fun reloadPrefs() {
            try {
                var widgetIdPrefSuffix = ""
                // The widget is already created so it should have the preferences specific to it
                if (mPrefs.contains("widget_$mWidgetID")) {
                    widgetIdPrefSuffix = "_$mWidgetID"
                }
                if (Logger.LOG) {
                    Logger.debug(TAG," reload"+" "+" mAppWidgetId="+mWidgetID.toString())
                }

                // Font Type (normal/thin)
                fontType = mPrefs.getInt("widget_font_type"+widgetIdPrefSuffix,mPrefs.getInt("widget_font_type",DEF_widget_font_type))
                // Font Size (normal/bigger)
                if (mPrefs.getBoolean("widget_has_big_font"+widgetIdPrefSuffix,mPrefs.getBoolean("widget_has_big_font",false))) {
                    // Set big size as default
                    fontSize = 1
                    mRadioFontSizeBigger.isChecked = true
                } else {
                    // set normal size as default
                    fontSize = 0
                    mRadioFontSizeNormal.isChecked = true
                }

                if (Logger.LOG) {
                    Logger.debug(TAG,"Widget reload mAppWidgetId="+mWidgetID.toString()+" widget_font_type="+fontType.toString()+" widget_font_size="+fontSize.toString())
                }

                // Any type other than 0 selects the thin button.
                if (fontType == 0) {
                    mRadioFontNormal.isChecked = true
                } else {
                    mRadioFontThin.isChecked = true
                }

                mFragmentPreview.setFontType(fontType)
                mFragmentPreview.setFontSize(fontSize)
                mFragmentPreview.redrawLayout()
            } catch (e: Exception) {
            }
        }

        fun setWidgetID(widgetID: Int) {
            mWidgetID = widgetID
        }
    }

    companion object {
        /**
         * Defaults read by the tabs when neither a per-widget nor a shared key exists.
         */
        val DEF_widget_clock_action = 0
        val DEF_widget_clock_date_format = 0
        // DateUtils format flags
        val Widget_clock_format0 = 20
        val Widget_clock_format1 = 16
        val Widget_clock_format2 = 18
        val Widget_clock_format3 = 524310

        /**
         * Indexed by the saved date format number 0 to 3; the clock tab builds its spinner from
         * the same four flag sets in the same order.
         */
        val Widget_clock_format = intArrayOf(Widget_clock_format0, Widget_clock_format1, Widget_clock_format2, Widget_clock_format3)
        val DEF_widget_gradient = true
        val DEF_widget_sep_bar = false
        val DEF_widget_default_color = true
        val DEF_widget_round_corner = true
        val DEF_widget_ico_style = 1
        /**
         * onColorPick and colorSelected compare the background with this value to tell whether the
         * user has picked a background yet.
         */
        val DEF_widget_backcol = 0xFF000000.toInt()
        /**
         * Alphas on the 0 to 255 seek bars: the background starts at 0, text and icons at 255.
         */
        val DEF_widget_transparency = 0
        val DEF_widget_textcol = -0x1
        val DEF_widget_txt_transparency = 255
        val DEF_widget_icons_transparency = 255
        val DEF_widget_top_bar = false
        val DEF_widget_day_shortcut = false
        val DEF_widget_font_type = 0
        val DEF_widget_display_next_alarm = true
        val DEF_widget_display_clock = true

        /**
         * Named forms of the icon style numbers 1 to 6 that the settings tab keeps in curIcoStyle.
         */
        const val APP_ICO_ST1 = 1
        const val APP_ICO_ST2 = 2
        const val APP_ICO_ST3 = 3
        const val APP_ICO_ST4 = 4
        const val APP_ICO_ST5 = 5
        const val APP_ICO_ST6 = 6

        /**
         * Positions of the four pager pages, matching getItem and getPageTitle.
         */
        const val TAB_SETTINGS = 0
        const val TAB_COLOR = 1
        const val TAB_CLOCK = 2
        const val TAB_Font = 3

        // Only location type 4 passes the new time zone on to the clock tab
        private fun refreshTimeZonesFor(activity: WidgetFavActivity4x3, locType: Int, newTimeZone: String?) {
            // Sitting in the companion object, it can reach the private mWidgetClockFragment of
            // the activity it is given; for any other location type the clock tab gets null and
            // hides its time zone row.
            activity.mWidgetClockFragment.refreshTimeZonesList(if (locType == 4) newTimeZone else null)
        }
    }
}
