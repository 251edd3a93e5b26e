package com.zalrelio.weatherxs.widget

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import base.BaseWidgetActivity
import app.callbacks.FavDialogCancelListener
import com.zalrelio.weatherxs.R
import app.geo.GeoAddress
import app.geo.GeoSettings
import app.geo.LocationManager2
import app.weather.Logger
import v0.o_2
import app.widget.FavDialogClickListener
import app.widget.WeatherWidgetFragment
import java.util.ArrayList

open class WidgetFavActivity4x3 : BaseWidgetActivity() {

    open val TAG: String = WidgetFavActivity4x3::class.java.simpleName

    private lateinit var mFragmentPreview: WeatherWidgetFragment
    private var mNewTimeZone: String? = null

    // First is settings, 2nd is color, then clock and font
    private lateinit var mWidgetSettingsFragment: WidgetSettingsFragment
    private lateinit var mWidgetColorFragment: WidgetColorFragment
    private lateinit var mWidgetClockFragment: WidgetClockFragment
    private lateinit var mWidgetFontFragment: WidgetFontFragment


    fun setNewTimeZone(mNewTimeZone: String?) {
        this.mNewTimeZone = mNewTimeZone
    }

    fun setSt1Ico(view: View?) {
        mWidgetSettingsFragment.mRadioButtonSt5.isChecked = true
    }
    fun setSt2Ico(view: View?) {
        mWidgetSettingsFragment.mRadioButtonSt6.isChecked = true
    }
    fun setRealColIco(view: View?) {
        mWidgetSettingsFragment.mRadioButtonReal.isChecked = true
    }

    fun updatePreview() {
        try {
            // Copies every tab's current choice into the preview before a single redraw. If any
            // tab fragment's lateinit field is not yet assigned, the access throws; the catch
            // prints it and the preview keeps its previous look.
            mFragmentPreview.useGradient = mWidgetSettingsFragment.hasGradientAttr()
            mFragmentPreview.darkTopBar = mWidgetSettingsFragment.hasTopBarAttr()
            mFragmentPreview.separatorBar = mWidgetSettingsFragment.hasSepBarAttr()
            mFragmentPreview.backgroundColor = mWidgetColorFragment.backrgoundPickedColor
            mFragmentPreview.backgroundAlpha = mWidgetColorFragment.backrgoundCurTransparency
            mFragmentPreview.iconStyle = mWidgetSettingsFragment.curIcoStyle
            mFragmentPreview.textColor = mWidgetColorFragment.textPickedColor
            mFragmentPreview.textAlpha = mWidgetColorFragment.textCurTransparency
            mFragmentPreview.iconsAlpha = mWidgetColorFragment.iconsCurTransparency
            mFragmentPreview.clockDateFormat = mWidgetClockFragment.defClockDateFormat
            mFragmentPreview.fontType = mWidgetFontFragment.fontType
            mFragmentPreview.fontSize = mWidgetFontFragment.fontSize
            // Redraw runs last so it sees all of the fields set above.
            mFragmentPreview.redrawLayout()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Subclasses override this to report a different size. This class always returns 3.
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

        private var mWidgetLines: Int = 0

        lateinit var mSpinnerLoc: Spinner
        private var m1stUserFavPos: Int = 0
        lateinit var mRadioButton1col: RadioButton
        lateinit var mRadioButtonSt5: RadioButton
        lateinit var mRadioButtonSt6: RadioButton
        lateinit var mRadioButtonColor: RadioButton
        lateinit var mRadioButtonReal: RadioButton
        lateinit var mRadioButtonFlat: RadioButton
        lateinit var mPrefs: SharedPreferences
        lateinit var mFragmentPreview: WeatherWidgetFragment
        private var mForceAskPerm = false

        private var favSelectedItemPosition = -1

        var curIcoStyle = 1
        lateinit var mFavList: ArrayList<GeoAddress>
        lateinit var mCheckBoxGradient: CheckBox
        lateinit var mCheckBoxDarkTopBar: CheckBox
        private lateinit var mCheckBoxSepBar: CheckBox
        lateinit var mCheckRoundCorner: CheckBox
        lateinit var mRootView: View

        private fun getFavList(): ArrayList<GeoAddress> {
            val locationManager = LocationManager2.getInstance()
            // Locations are reloaded from the default shared preferences before the list is
            // copied, so the list reflects what is stored now.
            locationManager.loadAllLocations(
                PreferenceManager.getDefaultSharedPreferences(lifecycleActivity!!.applicationContext)
            )
            val mLocalUList: ArrayList<LocationManager2.ULocation> = locationManager.listULocationCopy
            val favList = ArrayList<GeoAddress>()

            // Index 0 is always the "current location" entry (type 1). Stored favourites therefore
            // start at index 1, and the list is never empty.
            var geo = GeoAddress()
            geo.mFormattedAddress = getString(R.string.current_location)
            geo.mType = 1
            favList.add(geo)

            for (ulLoc in mLocalUList) {
                // Only entries of type 4 become favourites. All other types are skipped.
                if (ulLoc.type != 4) continue

                geo = GeoAddress()
                geo.mFormattedAddress = ulLoc.locationName
                geo.mType = 4
                geo.mLat = ulLoc.latitude.toString()
                geo.mLon = ulLoc.longitude.toString()
                geo.mCountry = ulLoc.locationCountry
                geo.mCountryCode = ulLoc.locationCountryCode
                geo.mTimeZone = ulLoc.getTimeZone(context)
                // A geo ID of 0 leaves mGeoID unset rather than storing "0".
                if (ulLoc.locGeoID != 0L) {
                    geo.mGeoID = ulLoc.locGeoID.toString()
                }

                if (Logger.LOG)
                    Logger.d(
                        TAG,
                        "FAVS:" + geo.mFormattedAddress + "country code:" + geo.mCountryCode
                    )


                favList.add(geo)
                // Records the index of the first favourite that is neither the London nor the New
                // York preset. Index 0 is the current-location entry, so 0 means none has been
                // found yet. Once set to a nonzero value, it is kept across later calls.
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

            try {
                // Below Q, fine and coarse location are enough. From Q on, background location
                // must also compare equal to PERMISSION_GRANTED for perm to be true.
                val perm = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    f0.a_2.a(
                        requireContext().applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                            f0.a_2.a(
                                requireContext().applicationContext,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                } else {
                    f0.a_2.a(
                        requireContext().applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED &&
                            f0.a_2.a(
                                requireContext().applicationContext,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED &&
                            f0.a_2.a(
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
                            // From Q on, the message explains background position use and lists
                            // the features, matching the extra permission checked above.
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
                            // Both buttons share one listener class. The second argument is 0 for
                            // the positive button and 1 for the negative button.
                            alertDialogBuilder.setPositiveButton(
                                getString(R.string.tab_settings),
                                FavDialogClickListener(this, 0)
                            )
                            alertDialogBuilder.setNegativeButton(
                                getString(R.string.cancel),
                                FavDialogClickListener(this, 1)
                            )
                            // Cancelling with back or an outside tap does not trigger the negative
                            // button, so it gets its own listener.
                            val dialogCancelListener = FavDialogCancelListener(this)
                            alertDialogBuilder.setOnCancelListener(dialogCancelListener)
                            alertDialogBuilder.create().show()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                }
            } catch (ignored: Exception) {
            }
        }

    }

    /**
     * The fragment pager for the configuration tabs
     */
    inner class ScreenPagerAdapter(fm: FragmentManager) : o_2(fm) {
        init {
            if (Logger.LOG)
                Logger.d(TAG, "ScreenPagerAdapter create")
        }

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

        override fun getCount(): Int {
            // every tab fragment must already be initialized
            return arrayOf<Fragment>(
                mWidgetSettingsFragment,
                mWidgetColorFragment,
                mWidgetClockFragment,
                mWidgetFontFragment
            ).size
        }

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

    companion object {
        val DEF_widget_ico_style = 1
        val DEF_widget_transparency = 0

        // text and icon transparency
        val DEF_widget_txt_transparency = 0
        val DEF_widget_icons_transparency = 0

        // default colors
        val DEF_widget_backcol = Color.rgb(91, 192, 222)
        val DEF_widget_textcol = Color.rgb(255, 255, 255)

        val DEF_widget_display_clock = false
        val DEF_widget_display_next_alarm = false

        val DEF_widget_top_bar = true
        val DEF_widget_sep_bar = false

        val DEF_widget_gradient = true
        val DEF_widget_default_color = false
        val DEF_widget_font_type = 13
        val DEF_widget_round_corner = true // by default, round corners
        val DEF_widget_day_shortcut = false


        val DEF_widget_clock_action = 0
        /**
         * This default, 2, equals element 0 of Widget_clock_format.
         */
        val DEF_widget_clock_date_format = 2

        val Widget_clock_format = intArrayOf(
                2,
                1,
                15,
                64,
                3
        )
    }
}
