package com.zalrelio.weatherxs.widget

import android.Manifest
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.Spinner
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.zalrelio.weatherxs.R

import base.BaseWidgetActivity

import app.geo.GeoAddress
import app.weather.Logger
import app.widget.WeatherWidgetFragment

class WidgetFavActivity4x3 : BaseWidgetActivity() {

    private lateinit var mFragmentPreview: WeatherWidgetFragment
    private val TAG = this::class.java.simpleName
    private lateinit var mPrefs: SharedPreferences

    // Settings fragment: icon style, top bar and corner options, and the favourite
    // location shown in the widget preview.
    class WidgetSettingsFragment : Fragment() {
        lateinit var mSpinnerLoc: Spinner
        val TAG = WidgetSettingsFragment::class.java.simpleName
        lateinit var mPrefs: SharedPreferences
        lateinit var mFavList: ArrayList<GeoAddress>
        private var mForceAskPerm: Boolean = false
        /**
         * Last position whose permission check ran. -1 means none, so the next location entry
         * always prompts.
         */
        private var favSelectedItemPosition: Int = -1
        private var m1stUserFavPos: Int = 0

        // ICONS
        var curIcoStyle = 1
        lateinit var mRadioButtonColor: RadioButton
        lateinit var mRadioButton1col: RadioButton
        lateinit var mRadioButtonFlat: RadioButton
        lateinit var mRadioButtonReal: RadioButton
        lateinit var mRadioButtonSt5: RadioButton
        lateinit var mRadioButtonSt6: RadioButton

        // GLOBAL OPTIONS
        private var mCheckBoxSepBar: CheckBox? = null
        lateinit var mCheckRoundCorner: CheckBox

        // TOP BAR OPTIONS
        lateinit var mCheckBoxDarkTopBar: CheckBox
        lateinit var mCheckBoxGradient: CheckBox

        /**
         * Must be set through initFragPreview before any listener fires, or the lateinit access
         * throws.
         */
        lateinit var mFragmentPreview: WeatherWidgetFragment

        lateinit var mRootView: View

        fun initFragPreview(fragmentPreview: WeatherWidgetFragment) {
            mFragmentPreview = fragmentPreview
        }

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

                // Read from the application context, so it does not hold the fragment's activity.
                mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)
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

                // Runs after every listener is attached, so checked states set from here on reach
                // the preview through them.
                reloadPrefs()
            } catch (ex: Exception) {
                if (Logger.LOG) Logger.d(TAG, "Error:" + ex.message)
                ex.printStackTrace()
            }
            return mRootView
        }

        override fun onResume() {
            super.onResume()
            try {
                (activity as WidgetFavActivity4x3).updatePreview()
                if (mForceAskPerm) {
                    // Cleared before asking, so a forced request runs once per set flag.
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

        private fun onGradientToggled(buttonView: CompoundButton, isChecked: Boolean) {
            mFragmentPreview.setUseGradient(isChecked)
            // Round corners are reapplied from their checkbox together with the gradient.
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
         * Resetting to -1 makes a later pick of the same entry prompt again. The selection then
         * moves to the first user favourite.
         */
        private fun onPermissionDialogNegative(dialog: DialogInterface?, which: Int) {
            favSelectedItemPosition = -1;
            selectFirstFav()
        }

        /**
         * Dismissing the dialog is handled the same way as declining it.
         */
        private fun onPermissionDialogDismiss(dialogInterface: DialogInterface?) {
            favSelectedItemPosition = -1;
            selectFirstFav()
        }

        private fun onPermissionDialogPositive(dialog: DialogInterface?, which: Int) {
            // ACCESS_BACKGROUND_LOCATION exists only from Android Q (API 29), so it is requested
            // only there. Both branches use request code 10.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 10
                )
            } else {
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ), 10
                )
            }
        }

        private fun selectFirstFav() {
            try {
                // Position 0 is excluded, so nothing changes when m1stUserFavPos is 0 or not below
                // the list size.
                if (!(m1stUserFavPos > 0 && m1stUserFavPos < mFavList.size)) return
                mSpinnerLoc.setSelection(m1stUserFavPos)
            } catch (ex: Exception) {
            }
        }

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
         * Spinner positions must match indices in mFavList. A position of -1 or past the end
         * throws.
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

        fun hasSepBarAttr(): Boolean {
            // With no separator-bar checkbox, the bar counts as on.
            return mCheckBoxSepBar?.isChecked ?: true
        }

        fun hasTopBarAttr(): Boolean {
            return mCheckBoxDarkTopBar.isChecked
        }
    }

    companion object
}
