package com.zalrelio.weatherxs.widget

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import app.weather.Logger
import app.widget.WeatherWidgetFragment
import com.zalrelio.weatherxs.R
import i.g_2
import colorpicker.ColorPickerDialog

open class WidgetFavActivity4x3: g_2() {

    private lateinit var mFragmentPreview: WeatherWidgetFragment
    private lateinit var mPrefs: SharedPreferences

    /**
     * This fragment holds the picked colours and the three transparencies (0..255) for background,
     * text and icons, mirroring them into the preview as they change.
     */
    class WidgetColorFragment : Fragment(), ColorPickerDialog.OnColorSelectedListener {
        private var mRootView: View? = null
        private var mWidgetID: Int = 0

        var backrgoundCurTransparency: Int = 0
        var backrgoundPickedColor: Int = 0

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
        override fun onResume() {
            super.onResume()

            try {
                // The cast throws if the host is another activity; the catch then skips the
                // refresh.
                val widgetActivity = lifecycleActivity as WidgetFavActivity4x3

                widgetActivity.updatePreview()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Call this before the view is created. The listeners and reloadPrefs use both lateinit
         * fields, and an access before assignment throws inside their try blocks, so the preview
         * silently stays stale.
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
            // One listener per channel. Each keeps its field, the preview alpha and the redraw in
            // step, whether the change comes from a drag or from code.
            mBgdSeekTransparency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progress: Int, fromUser: Boolean) {
                    try {
                        backrgoundCurTransparency = progress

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

            // SeekBar's default max is 100, so this must run before reloadPrefs sets progress.
            // Otherwise a stored value such as 200 would be clamped to 100. Progress 0..255 is
            // passed straight through as the alpha.
            mBgdSeekTransparency.max = 255
            mTxtSeekTransparency.max = 255
            mIconsSeekTransparency.max = 255

            reloadPrefs()

            return mRootView
        }

        fun reloadPrefs() {
            try {
                // per-widget keys carry a "_<id>" suffix once the widget has its own settings
                var helper = ""
                if (mPrefs.contains("widget_$mWidgetID")) {
                    helper = "_$mWidgetID"
                }

                if (Logger.LOG) Logger.d(TAG, "Widget reloadPrefs mAppWidgetId=$mWidgetID")

                // Each value is looked up three ways: the widget's suffixed key, then the
                // unsuffixed key, then the DEF constant. For example, with id 7 and "widget_7"
                // present, this reads "widget_backcol_7", falling back to "widget_backcol".
                backrgoundPickedColor =
                        mPrefs.getInt("widget_backcol$helper",
                                mPrefs.getInt("widget_backcol",
                                        DEF_widget_backcol))

                backrgoundCurTransparency =
                        mPrefs.getInt("widget_transparency$helper",
                                mPrefs.getInt("widget_transparency",
                                        DEF_widget_transparency))

                mBgdColorSelector.setBackgroundColor(backrgoundPickedColor)
                // Setting progress fires the listener with fromUser false. It writes the same
                // value back into the field and redraws the preview.
                mBgdSeekTransparency.progress = backrgoundCurTransparency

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

                mFragmentPreview.setBackgroundAlpha(backrgoundCurTransparency)
                mFragmentPreview.setTextAlpha(textCurTransparency)
                mFragmentPreview.setIconsAlpha(iconsCurTransparency)

                mFragmentPreview.redrawLayout()
            } catch (e: Exception) {
            }
        }

        /**
         * Set this before onCreateView, because reloadPrefs reads it there. Until then it is 0,
         * which selects the "_0" keys only if "widget_0" exists.
         */
        fun setWidgetID(mWidgetID: Int) {
            this.mWidgetID = mWidgetID
        }

        override fun colorSelected(selectorId: Int, hsv: FloatArray?) {

            // The picked colour carries no transparency of its own; alpha comes only from the seek
            // bars.
            val color_new = Color.HSVToColor(hsv)

            if (selectorId == R.id.colorBackgroundSelector) {
                // This is checked before backrgoundPickedColor is replaced, so it runs only while
                // the background is still the default colour. The first real pick then starts at
                // half alpha (128 of 255) with the gradient turned off. The progress change also
                // pushes that alpha to the preview.
                if (backrgoundPickedColor == DEF_widget_backcol) {
                    mBgdSeekTransparency.progress = 128
                    mSettingsFrag.setGradient(false)
                }

                backrgoundPickedColor = color_new

                mBgdColorSelector.setBackgroundColor(color_new)

                mFragmentPreview.setBackgroundColor(color_new)
            }

            if (selectorId == R.id.textColorSelector) {
                textPickedColor = color_new

                mTxtColorSelector.setBackgroundColor(color_new)

                mFragmentPreview.setTextColor(color_new)
            }

            // The redraw runs for any selectorId, including ids matching neither selector.
            mFragmentPreview.redrawLayout()
        }
    }

    /**
     * The four public flags are read-only from outside.
     */
    class WidgetClockFragment : Fragment() {
        private var mRootView: View? = null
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
        private lateinit var mCheckBoxShowClock: CheckBox
        private lateinit var mCheckBoxDisplayAlarm: CheckBox
        private lateinit var mSpinnerDF: Spinner
        private lateinit var mRadioActionAlarm: RadioButton
        private lateinit var mRadioActionCalendar: RadioButton
        private lateinit var mTimeZoneLayout: View
        private lateinit var mPrefs: SharedPreferences
        /**
         * The flag is applied to the whole subtree, not only the top view.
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
    }

    companion object {
    }
}
