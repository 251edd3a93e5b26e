package com.zalrelio.weatherxs.widget

import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.weather.Logger
import app.widget.WeatherWidgetFragment
import base.BaseWidgetActivity
import com.zalrelio.weatherxs.R
import z6.f_2
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

open class WidgetFavActivity4x3 : BaseWidgetActivity() {
    private val TAG = javaClass.simpleName

    private var mPrefs: SharedPreferences? = null
    private var mFragmentPreview: WeatherWidgetFragment? = null

    class WidgetClockFragment : Fragment() {
        private val TAG = WidgetClockFragment::class.java.simpleName

        private var mWidgetID = 0
        private lateinit var mPrefs: SharedPreferences

        private lateinit var mFragmentPreview: WeatherWidgetFragment

        private var displayClock = false
        private lateinit var mRadioActionAlarm: RadioButton
        private lateinit var mRadioActionCalendar: RadioButton
        private lateinit var mCheckBoxDisplayAlarm: CheckBox
        private lateinit var mCheckBoxShowClock: CheckBox
        private lateinit var mSpinnerDF: Spinner
        private lateinit var mSpinnerTZ: Spinner
        private lateinit var mTimeZoneLayout: View


        private lateinit var mRootView: View

        /**
         * Requires mFragmentPreview to be initialized before this runs, because its line count
         * decides which controls are offered.
         */
        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?,
        ): View? {
            val widgetClockView = inflater.inflate(R.layout.widget_frag_clock, container, false)
            mRootView = widgetClockView

            if (Logger.LOG) Logger.d(TAG, "Fragment create WidgetClockFragment")

            // The application context keeps the preferences from holding a reference to the
            // activity.
            mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext().applicationContext)

            mRadioActionAlarm = mRootView.findViewById<View>(R.id.radio_def_action_alarm) as RadioButton
            mRadioActionCalendar = mRootView.findViewById<View>(R.id.radio_def_action_calendar) as RadioButton


            // Only the newly checked button acts, so switching buttons saves one value: 0 for
            // alarm, 1 for calendar.
            mRadioActionAlarm.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) setDefClockAction(0)
            }
            mRadioActionCalendar.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) setDefClockAction(1)
            }

            mCheckBoxDisplayAlarm = mRootView.findViewById(R.id.cb_next_alarm)
            mCheckBoxDisplayAlarm.setOnCheckedChangeListener { _, isChecked ->
                setDisplayNextAlarm(isChecked)
                mFragmentPreview.setDisplayNextAlarm(isChecked)
                mFragmentPreview.redrawLayout()
            }

            // The show-clock toggle is offered only on widgets of two or three lines; otherwise the clock is always shown
            if (mFragmentPreview.mWidgetLINES == 1 ||
                (mFragmentPreview.mWidgetLINES > 3)
            ) {
                mRootView.findViewById<View>(R.id.layout_widget_show_clock).visibility = View.GONE
                displayClock = true
            } else {
                // This checkbox is assigned only on this branch. With one line or more than three,
                // any access to it throws.
                mCheckBoxShowClock =
                    mRootView.findViewById(R.id.cb_widget_show_clock)
                mCheckBoxShowClock.visibility = View.VISIBLE
                val widgetClockConfigContainer =
                    mRootView.findViewById<View>(R.id.layout_widget_clock_config) as LinearLayout
                mCheckBoxShowClock.setOnCheckedChangeListener { _, isChecked ->
                    setDisplayClock(isChecked)
                    setViewAndChildrenEnabled(widgetClockConfigContainer, isChecked)
                    mFragmentPreview.setShowClock(isChecked)
                    mFragmentPreview.redrawLayout()
                }
                // Keeps the clock settings greyed out until the show-clock checkbox enables them.
                if (!displayClock) {
                    setViewAndChildrenEnabled(widgetClockConfigContainer, false)
                }
            }

            // One timestamp serves all four samples, so they differ only by format.
            val c = Calendar.getInstance()

            // The list order must match the format numbering, because the spinner position itself
            // is saved as the date format.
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
                    f_2.C(dateFormats)
                )
            mSpinnerDF.adapter = dataAdapter
            mSpinnerDF.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    adapterView: AdapterView<*>?, view: View?, i: Int,
                    l: Long,
                ) {
                    // The spinner's position (0 to 3) is stored directly as the format number.
                    setDefClockDateFormat(i)
                    mFragmentPreview.setClockDateFormat(getDefClockDateFormat())
                    mFragmentPreview.redrawLayout()
                    if (Logger.LOG) Logger.d(
                        TAG,
                        "WidgetClockFragment radiogroup changed mDefClockDateFormat=${getDefClockDateFormat()}",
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
                        (lifecycleActivity as WidgetFavActivity4x3).setNewTimeZone(null)
                    } else {
                        if (Logger.LOG) Logger.d(
                            TAG,
                            "WidgetClockFragment modified tz: " + mSpinnerTZ.selectedItem + " for Widgetid:" + mWidgetID,
                        )
                        // Holds the same zone name as entry i of the list built in
                        // refreshTimeZonesList.
                        val selectedItem = mSpinnerTZ.selectedItem as String
                        (lifecycleActivity as WidgetFavActivity4x3).setNewTimeZone(selectedItem)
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
            // A failure here, for example a different host activity, is only printed and leaves
            // the preview un-updated.
            try {
                (lifecycleActivity as WidgetFavActivity4x3).updatePreview()
                if (Logger.LOG) Logger.d(TAG, "WidgetClockFragment onResume")
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        fun refreshTimeZonesList(timezone: String?) {
            try {
                // Fails (and is reported below) while the view has not been created yet
                mSpinnerTZ
                var tz: String? = timezone
                if (Logger.LOG) Logger.d(TAG, "WidgetClockFragment refreshTimeZonesList:$tz")
                // An empty string, unlike null, falls back to the zone stored as "tz_<widget id>".
                // If that is empty too, the zone list is hidden.
                if (tz != null && "" == tz) {
                    tz = mPrefs.getString("tz_${mWidgetID}", "")
                    if (Logger.LOG) Logger.d(
                        TAG,
                        "WidgetClockFragment TZ is empty probably a defaut city, data fetched once ? loaded tz :$tz",
                    )
                }
                if (tz != null && tz != "") {
                    mTimeZoneLayout.visibility = View.VISIBLE
                    // Puts the given zone at index 0 ahead of every available ID, so the zone can
                    // appear twice. Index 0 stands for "use the location's zone" in the spinner
                    // listener.
                    val tzs = ArrayList(listOf(*TimeZone.getAvailableIDs()))
                    tzs.add(0, tz)
                    val dataAdapter =
                        ArrayAdapter(requireContext(), R.layout.spinner_timezone_item, tzs)
                    mSpinnerTZ.adapter = dataAdapter
                    // Selecting index 0 makes the listener call setNewTimeZone(null) on the
                    // activity rather than pass the zone name.
                    mSpinnerTZ.setSelection(0)
                } else {
                    mTimeZoneLayout.visibility = View.GONE
                }

                // Runs even when the zone list is hidden, so the preview also receives a null or
                // empty zone.
                mFragmentPreview.setNewTimeZone(tz)
                mFragmentPreview.redrawLayout()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
