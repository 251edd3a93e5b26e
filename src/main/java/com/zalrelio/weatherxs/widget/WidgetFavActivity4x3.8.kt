package com.zalrelio.weatherxs.widget

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import app.weather.Logger
import app.widget.WeatherWidgetFragment

import com.zalrelio.weatherxs.R

import base.BaseWidgetActivity

class WidgetFavActivity4x3 : BaseWidgetActivity() {

    private val TAG = ""
    private lateinit var mPrefs:SharedPreferences
    private lateinit var mFragmentPreview: WeatherWidgetFragment

    class WidgetClockFragment : Fragment() {
        // Fragment
        private val TAG = WidgetClockFragment::class.java.simpleName

        private lateinit var mPrefs:SharedPreferences

        // Action
        private lateinit var mRadioActionAlarm:RadioButton
        private lateinit var mRadioActionCalendar:RadioButton

        // Date Format
        private lateinit var mSpinnerDF:Spinner

        private lateinit var mFragmentPreview: WeatherWidgetFragment

        // Show Alarm
        private lateinit var mCheckBoxDisplayAlarm:CheckBox
        private var mCheckBoxShowClock: CheckBox? = null

        // Values
        private var mWidgetID = 0
        private var defClockAction = 0
        private var defClockDateFormat = 0
        private var displayClock = false
        private var displayNextAlarm = false

        /**
         * Each value is looked up in three steps: the per-widget key, then the global key, then
         * the DEF_ constant. For widget 42 that is "widget_clock_action_42", then
         * "widget_clock_action", then DEF_widget_clock_action.
         */
        fun reloadPrefs() {
            // If mPrefs or any lateinit view is not yet assigned, the exception is caught silently
            // and every later step is skipped, so the preview may not receive the date format or
            // alarm flag.
            try {
                var widgetIdPrefSuffix = ""

                // The widget is already created so it should have the preferences specific to it
                if (mPrefs.contains("widget_$mWidgetID")) {
                    // The per-widget suffix is used only when the "widget_<id>" marker key exists.
                    // Without it, the global keys apply.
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

                // The stored date format is used directly as the spinner position, so it must stay
                // within the spinner's item range.
                mSpinnerDF.setSelection(defClockDateFormat)

                // The preview gets only the date format and the alarm flag here. The clock action
                // and the show-clock flag are not pushed to it.
                mFragmentPreview.setClockDateFormat(defClockDateFormat)
                mFragmentPreview.setDisplayNextAlarm(displayNextAlarm)
            } catch (e: Exception) {
            }
        }

        /**
         * These setters only change fields. They do not update the views or the preview until
         * reloadPrefs runs again.
         */
        fun setDefClockAction(defClockAction: Int) {
            this.defClockAction = defClockAction
        }

        fun setDefClockDateFormat(defClockDateFormat: Int) {
            this.defClockDateFormat = defClockDateFormat
        }

        fun setDisplayNextAlarm(displayNextAlarm: Boolean) {
            this.displayNextAlarm = displayNextAlarm
        }

        fun setDisplayClock(displayClock: Boolean) {
            this.displayClock = displayClock
        }

        /**
         * Set this before reloadPrefs, because the widget id picks which preference keys are read.
         */
        fun setWidgetID(widgetID: Int) {
            mWidgetID = widgetID
        }

    }

    class WidgetFontFragment : Fragment() {

        private val TAG = WidgetFontFragment::class.java.simpleName

        private lateinit var mPrefs:SharedPreferences

        private lateinit var mRootView:View

        // Font Normal/Thin
        private lateinit var mRadioFontNormal:RadioButton
        private lateinit var mRadioFontThin:RadioButton
        /**
         * Returns 0 for normal or 1 for thin, as last set by reloadPrefs or a radio listener.
         */
        fun getFontType(): Int {
            return fontType
        }

        // Font Size
        private lateinit var mRadioFontSizeNormal:RadioButton
        private lateinit var mRadioFontSizeBigger:RadioButton
        fun getFontSize(): Int {
            return fontSize
        }

        private lateinit var mFragmentPreview: WeatherWidgetFragment

        private var mWidgetID = 0

        private var fontType = 0
        private var fontSize = 0

        /**
         * This must be called before onCreateView, since the listeners and reloadPrefs both use
         * mFragmentPreview.
         */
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
            // The listeners are attached before reloadPrefs runs, so checking radios while loading
            // already updates the preview.
            mRadioFontNormal.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    fontType = 0
                }
                // This also runs when the radio becomes unchecked, which pushes the unchanged
                // value and redraws again.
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
                // If the host is not WidgetFavActivity4x3, or is null, the exception is printed
                // and no preview update happens.
                val widgetActivity = lifecycleActivity as WidgetFavActivity4x3?
                widgetActivity!!.updatePreview()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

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
                    // fontSize is assigned before the check, because the listener reads it right
                    // away and sends it to the preview.
                    mRadioFontSizeBigger.isChecked = true
                } else {
                    // set normal size as default
                    fontSize = 0
                    mRadioFontSizeNormal.isChecked = true
                }

                if (Logger.LOG) {
                    Logger.debug(TAG,"Widget reload mAppWidgetId="+mWidgetID.toString()+" widget_font_type="+fontType.toString()+" widget_font_size="+fontSize.toString())
                }

                // fontType is already loaded, so the listener fired by this check pushes the right
                // value.
                if (fontType == 0) {
                    mRadioFontNormal.isChecked = true
                } else {
                    mRadioFontThin.isChecked = true
                }

                // Setting isChecked on a radio that is already checked fires no listener, so the
                // values are pushed explicitly here.
                mFragmentPreview.setFontType(fontType)
                mFragmentPreview.setFontSize(fontSize)
                mFragmentPreview.redrawLayout()
            } catch (e: Exception) {
            }
        }

        /**
         * Call this before the view is created, because onCreateView calls reloadPrefs, which
         * builds the per-widget key from this id.
         */
        fun setWidgetID(widgetID: Int) {
            mWidgetID = widgetID
        }
    }

    companion object
}
