package com.zalrelio.weatherxs.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import android.widget.TextView
import base.BaseWidgetActivity
import app.geo.GeoAddress
import app.weather.Logger
import permission.PermissionRationale
import app.widget.PrefRemover

open class WidgetFavActivity4x3 : BaseWidgetActivity() {


    companion object

    private var mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var mResultValue: Intent

    private lateinit var mWidgetSettingsFragment: WidgetSettingsFragment
    private lateinit var mWidgetColorFragment: WidgetColorFragment
    private lateinit var mWidgetClockFragment: WidgetClockFragment
    private lateinit var mWidgetFontFragment: WidgetFontFragment

    private lateinit var mPrefs: SharedPreferences
    private lateinit var mHandler: Handler
    private var mNewTimeZone: String? = null


    fun onOkSettings(view: View?) {
        val prefs = mPrefs

        with(prefs.edit()) {
            putBoolean("widget_top_bar", mWidgetSettingsFragment.hasTopBarAttr())
            putBoolean("widget_gradient", mWidgetSettingsFragment.hasGradientAttr())
            putBoolean("widget_sep_bar", mWidgetSettingsFragment.hasSepBarAttr())
            putBoolean("widget_round_corner", mWidgetSettingsFragment.hasRoundCorner())
            putBoolean("widget_default_color", mWidgetSettingsFragment.hasColorStyleAttr())
            putInt("widget_ico_style", mWidgetSettingsFragment.curIcoStyle)
            putInt("widget_def_favlist_pos", mWidgetSettingsFragment.locSelectedPos)

            putInt("widget_backcol", mWidgetColorFragment.backrgoundPickedColor)
            putInt("widget_transparency", mWidgetColorFragment.backrgoundCurTransparency)
            putInt("widget_textcol", mWidgetColorFragment.textPickedColor)
            putInt("widget_txt_transparency", mWidgetColorFragment.textCurTransparency)
            putInt("widget_icons_transparency", mWidgetColorFragment.iconsCurTransparency)
            putInt("widget_clock_action", mWidgetClockFragment.defClockAction)
            putInt("widget_clock_date_format", mWidgetClockFragment.defClockDateFormat)
            putInt("widget_font_type", mWidgetFontFragment.fontType)
            // A fontSize of exactly 1 means big font. Any other value stores false.
            putBoolean("widget_has_big_font", mWidgetFontFragment.fontSize == 1)

            putBoolean("widget_display_next_alarm", mWidgetClockFragment.displayNextAlarm)
            putBoolean("widget_display_clock", mWidgetClockFragment.displayClock)

            if (Logger.LOG) Logger.d(
                TAG,
                "save widget_clock_action=${mWidgetClockFragment.defClockAction} for widget=$mAppWidgetId"
            )


            val address = mWidgetSettingsFragment.curAddress

            // The first apply() commits the shared defaults even when no address is picked. The
            // same editor then gathers the per-widget keys, and a second apply() commits them.
            apply()

            // With no address, setResult is never called, so finish() hands back the default
            // RESULT_CANCELED and no per-widget keys are written.
            if (address != null) {
                if (Logger.LOG) Logger.d(
                    TAG,
                    "selected city:" + address.getAddressToSave()
                )

                if (Logger.LOG) Logger.d(
                    TAG, "selected save mAppWidgetId=$mAppWidgetId"
                )

                // Type 1 sets the auto GPS flag. Any other type removes it, so a widget switched
                // away from GPS does not keep the old flag.
                if (address.mType == 1) {
                    putBoolean("auto_gps_widget_" + mAppWidgetId, true)
                } else {
                    PrefRemover.removeWidgetKey(mAppWidgetId, "auto_gps_widget_", this)
                }
                putString("widget_" + mAppWidgetId, address.getAddressToSave())
                putBoolean(
                    "widget_color_" + mAppWidgetId,
                    mWidgetSettingsFragment.hasColorStyleAttr()
                )
                putInt(
                    "widget_ico_style_" + mAppWidgetId,
                    mWidgetSettingsFragment.curIcoStyle
                )

                putInt("widget_def_favlist_pos_" + mAppWidgetId, mWidgetSettingsFragment.locSelectedPos)

                putBoolean("widget_top_bar_" + mAppWidgetId, mWidgetSettingsFragment.hasTopBarAttr())
                putBoolean("widget_gradient_" + mAppWidgetId, mWidgetSettingsFragment.hasGradientAttr())
                putBoolean("widget_sep_bar_" + mAppWidgetId, mWidgetSettingsFragment.hasSepBarAttr())
                putBoolean("widget_round_corner_" + mAppWidgetId, mWidgetSettingsFragment.hasRoundCorner())
                putBoolean("widget_default_color_" + mAppWidgetId, mWidgetSettingsFragment.hasColorStyleAttr())

                putInt("widget_backcol_" + mAppWidgetId, mWidgetColorFragment.backrgoundPickedColor);
                putInt("widget_transparency_" + mAppWidgetId, mWidgetColorFragment.backrgoundCurTransparency);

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
                    mWidgetFontFragment.fontType
                )

                putBoolean(
                    "widget_has_big_font_" + mAppWidgetId,
                    mWidgetFontFragment.fontSize == 1
                )

                putBoolean(
                    "widget_display_next_alarm_" + mAppWidgetId,
                    mWidgetClockFragment.displayNextAlarm
                )
                putBoolean(
                    "widget_display_clock_" + mAppWidgetId,
                    mWidgetClockFragment.displayClock
                )

                // Only a geo id that is non-null, non-empty and not "0" is written. Otherwise the
                // pending time zone from refreshTimeZones is never saved to tz_prefs.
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
                        // This goes to the separate "tz_prefs" file, keyed by geo id rather than
                        // widget id, so widgets sharing a geo id share the zone.
                        this@WidgetFavActivity4x3.getSharedPreferences(
                            "tz_prefs",
                            0
                        ).edit().putString(
                            address.mGeoID,
                            mNewTimeZone
                        ).apply()
                    }
                }
                // Blanks the mod_tz_ value that refreshTimeZones sets for this widget.
                putString("mod_tz_" + mAppWidgetId, "")
                apply()
                // Subclasses override this to store their own widget mode. The base class writes
                // 3.
                savePrefs(prefs, mAppWidgetId)
                // apply() updates the in-memory preferences at once, so readers in this process
                // see the new keys before the disk write ends.
                sendSetupWidgetIntent(mAppWidgetId)

                setResult(RESULT_OK, mResultValue)
            }
            finish()
        }
    }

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
            // Only request code 10 is handled. Other codes pass through to super only.
            10 ->                // If request is cancelled, the result arrays are empty.
                if (grantResults.size == 0) {

                } else {
                    // grantResults and permissions are index-aligned, so each result is matched to
                    // its permission by i.
                    for (i in 0..grantResults.size - 1) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                        } else {

                            // Permission denied.
                            if (!PermissionRationale.shouldShowRequestPermissionRationale(
                                    this,
                                    permissions[i]
                                )
                            ) {
                                // When a denial comes without a rationale to show, stop_info_perms
                                // is set. It is never cleared here.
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
    open fun savePrefs(pref: SharedPreferences?, appWidgetId: Int) {
        // A null pref throws here.
        pref!!.edit().putInt(
            "widget_mode_" + appWidgetId,
            3
        ).apply()
    }

    open fun sendSetupWidgetIntent(appWidgetId: Int) {
        val intent = Intent(
            this,
            WidgetProvider4x3::class.java
        )
        // The provider must match this exact action string to run setup.
        intent.action = "WidgetProvider4x3.SETUP"
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        sendBroadcast(intent)
    }


    fun refreshTimeZones(appWidgetId: Int, tzId: String?) {
        // throws if the clock fragment is not set up yet
        mWidgetClockFragment
        // The work runs later on the handler's thread, so mNewTimeZone and the address stay
        // unchanged until the posted block executes.
        mHandler.post {
            if (Logger.LOG) Logger.d(
                TAG, "onPositiveButtonClicked tzId=$tzId"
            )
            val prefs =
                getSharedPreferences(WeatherXsApp.PREFERENCES, 0)
            PrefRemover.removePrefsKey(
                prefs,
                GeoAddress.GEO_ID_KEY + appWidgetId
            )
            PrefRemover.removePrefsKey(
                prefs,
                GeoAddress.ADDRESS_TYPE_KEY + appWidgetId
            )
            val address: String?
            if (!tzId.isNullOrEmpty() && WeatherXsApp.SYS_ALARM_CLOCK_KEY != tzId) {

                // Keeps the text after the last slash, so "America/New_York" gives "New_York".
                // With no slash, lastIndexOf returns -1 and the whole id is kept.
                address = tzId.substring(tzId.lastIndexOf("/") + 1)
                if (Logger.LOG) Logger.d(
                    TAG, "new calculated address:$address"
                )
                prefs.edit().putString("mod_tz_" + appWidgetId, address).apply()
                mWidgetSettingsFragment.setCurAddress(GeoAddress(address))
                // This is kept only in memory. onOkSettings persists it, and only when the chosen
                // address has a valid geo id.
                mNewTimeZone = tzId
                val cityAutoComplete = mWidgetSettingsFragment.cityAutoComplete
                // The field may be null before the fragment's view exists. Only the stored address
                // is updated then.
                if (cityAutoComplete != null) {
                    (cityAutoComplete as TextView).text = address
                }
                mWidgetSettingsFragment.setCurAddressName(address)
            }
        }
    }


    fun setColorIco(view: View?) {
        mWidgetSettingsFragment.mRadioButtonColor.isChecked = true
    }

    fun setFlatColIco(view: View?) {
        mWidgetSettingsFragment.mRadioButtonFlat.isChecked = true
    }

    fun setFlatIco(view: View?) {
        mWidgetSettingsFragment.mRadioButton1col.isChecked = true
    }

}
