package com.zalrelio.weatherxs.widget

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.geo.GeoAddress
import settings.LocationRepository
import app.weather.Logger
import app.widget.WeatherWidgetFragment
import com.zalrelio.weatherxs.R
import i.g_2
import java.util.Locale

open class WidgetFavActivity4x3 : g_2() {
    private var mFragmentPreview: WeatherWidgetFragment? = null

    private lateinit var mPrefs: SharedPreferences

    private val TAG = WidgetFavActivity4x3::class.java.simpleName


        class WidgetSettingsFragment : Fragment() {
            lateinit var mRootView: View
            lateinit var mFragmentPreview: WeatherWidgetFragment
            private var mCheckBoxSepBar: CheckBox? = null
            lateinit var mCheckBoxGradient: CheckBox
            lateinit var mCheckBoxDarkTopBar: CheckBox
            lateinit var mCheckRoundCorner: CheckBox
            lateinit var mRadioButtonColor: RadioButton
            lateinit var mRadioButton1col: RadioButton
            lateinit var mRadioButtonFlat: RadioButton
            lateinit var mRadioButtonReal: RadioButton
            lateinit var mRadioButtonSt5: RadioButton
            lateinit var mRadioButtonSt6: RadioButton
        
            lateinit var mPrefs: SharedPreferences
            lateinit var mFavList: ArrayList<GeoAddress>
        
            lateinit var mSpinnerLoc: Spinner
            private var m1stUserFavPos = 0
        
            private var mWidgetID: Int = 0
            private var mForceAskPerm = false
            private var mWidgetLines: Int = 0
            var curIcoStyle: Int = 1
        
            private val TAG = WidgetSettingsFragment::class.java.simpleName
        
            fun reloadPrefs() {
                // Any exception stops the reload at that step and is swallowed, so later controls
                // keep their previous state. With an empty favourites list, the read at the
                // selected position fails and nothing after it is applied.
                try {
                    // Per-widget keys carry a "_<id>" suffix once the widget has its own settings
                    var widgetSuffix = ""
                    if (mPrefs.contains("widget_$mWidgetID")) {
                        widgetSuffix = "_$mWidgetID"
                    }

                    if (Logger.LOG)
                        Logger.d(
                            TAG,
                            "WidgetSettingsFragment reload  mAppWidgetId=$mWidgetID widgetSuffix=$widgetSuffix"
                        )

                    // Each setting is read from the per-widget key first, then the global key,
                    // then the DEF_ constant in WidgetFavActivity4x3.
                    if (mPrefs.contains("widget_default_color$widgetSuffix")) {
                        val defColor = mPrefs.getBoolean(
                            "widget_default_color$widgetSuffix",
                            mPrefs.getBoolean(
                                "widget_default_color",
                                WidgetFavActivity4x3.DEF_widget_default_color
                            )
                        )
                        // A true default-colour flag maps to style 1, and false maps to style 2.
                        curIcoStyle = if (defColor) 1 else 2
                    }
                    // When that key exists, a stored ico style replaces the style derived just
                    // above.
                    if (mPrefs.contains("widget_default_color$widgetSuffix")) {
                        curIcoStyle = mPrefs.getInt(
                            "widget_ico_style$widgetSuffix",
                            mPrefs.getInt("widget_ico_style", WidgetFavActivity4x3.DEF_widget_ico_style)
                        )
                    }

                    // Values outside 1..6 leave every style radio button as it was.
                    when (curIcoStyle) {
                        1 -> mRadioButtonColor.isChecked = true
                        2 -> mRadioButton1col.isChecked = true
                        3 -> mRadioButtonFlat.isChecked = true
                        4 -> mRadioButtonReal.isChecked = true
                        5 -> mRadioButtonSt5.isChecked = true
                        6 -> mRadioButtonSt6.isChecked = true
                    }

                    val adapter = CustomAdapter(context, R.layout.city_fav_row_flag_ccode, mFavList)
                    mSpinnerLoc = mRootView.findViewById(R.id.locations_spinner)
                    mSpinnerLoc.adapter = adapter
                    var defPos = m1stUserFavPos

                    // -1 marks a missing position. A stored position is used only for per-widget
                    // settings, and global settings start from m1stUserFavPos.
                    val defPosTmp = mPrefs.getInt("widget_def_favlist_pos$widgetSuffix", -1)
                    if (widgetSuffix != "" && defPosTmp != -1) {
                        defPos = defPosTmp
                    }

                    // Position 0 and out-of-range values are not applied, so the spinner stays on
                    // its current item. With 4 favourites, a stored 4 or 5 is ignored.
                    if (defPos > 0 && defPos < mFavList.size) {
                        mSpinnerLoc.setSelection(defPos)
                    }
                    // Refresh main activity's timezone settings
                    val fav = mFavList[mSpinnerLoc.selectedItemPosition]
                    (lifecycleActivity as WidgetFavActivity4x3).refreshTimeZones(fav.mType, fav.mTimeZone)
                    mSpinnerLoc.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Clearing the new time zone first lets refreshTimeZones start from
                            // the chosen favourite's type and zone.
                            val fav = mFavList[position]
                            (lifecycleActivity as WidgetFavActivity4x3).setNewTimeZone(null)
                            (lifecycleActivity as WidgetFavActivity4x3).refreshTimeZones(
                                fav.mType,
                                fav.mTimeZone
                            )
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    }

                    // Runs on a later pass of the UI thread, after the listener above is attached,
                    // and selects the already-selected position again.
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

                    // Only three-line widgets offer the separator bar. Other sizes hide its row
                    // with INVISIBLE, which keeps the row's space in the layout.
                    if (mWidgetLines == 3) {
                        mCheckBoxSepBar = mRootView.findViewById<View>(R.id.widget_separator_line) as CheckBox
                        mCheckBoxSepBar?.isChecked = mPrefs.getBoolean(
                            "widget_sep_bar$widgetSuffix", mPrefs.getBoolean(
                                "widget_sep_bar",
                                WidgetFavActivity4x3.DEF_widget_sep_bar
                            )
                        )
                        // Each toggle updates the preview right away. The initial state is pushed
                        // just below, without a redraw of its own.
                        mCheckBoxSepBar?.setOnCheckedChangeListener { _, isChecked ->
                            mFragmentPreview.setSeparatorBar(isChecked)
                            mFragmentPreview.redrawLayout()
                        }
                        mFragmentPreview.setSeparatorBar(mCheckBoxSepBar!!.isChecked)
                    } else {
                        val vHide = mRootView.findViewById<View>(R.id.bar_sep_layout)
                        vHide.visibility = View.INVISIBLE
                    }

                    // The dark top bar applies to widgets of up to three lines. Taller ones hide
                    // the option but keep its space.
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
                    mCheckRoundCorner.setOnCheckedChangeListener { _, isChecked ->
                        mFragmentPreview.setRoundCorner(isChecked)
                        mFragmentPreview.redrawLayout()
                    }

                    mFragmentPreview.setUseGradient(mCheckBoxGradient.isChecked)
                    mFragmentPreview.setRoundCorner(mCheckRoundCorner.isChecked)
                    // One redraw covers every flag set during the reload.
                    mFragmentPreview.redrawLayout()

                } catch (exception: Exception) {
                    // ignored
                }

            }

            fun setAskPerm() {
                mForceAskPerm = true
            }

            fun setGradient(use: Boolean) {
                mCheckBoxGradient.isChecked = use
            }

            /**
             * Call this and setWidgetLines before reloadPrefs, because both values choose keys and
             * visible options there.
             */
            fun setWidgetID(mWidgetID: Int) {
                this.mWidgetID = mWidgetID
            }

            fun setWidgetLines(mWidgetLines: Int) {
                this.mWidgetLines = mWidgetLines
            }

        
            /**
             * Row count and row contents come from mListFavs, not from the ArrayAdapter's own
             * list.
             */
            inner class CustomAdapter(context: Context?, res: Int, var mListFavs: ArrayList<GeoAddress>) : ArrayAdapter<Any>(requireContext().applicationContext, res) {
                private val TAG = WidgetSettingsFragment::class.java.simpleName
                private val mInflater: LayoutInflater = requireActivity().layoutInflater
        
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
        
                override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                    return buildView(position, convertView, parent)
                }
        
                private fun buildView(position: Int, convertView: View?, parent: ViewGroup): View {
        
                    val view: View
                    val holder: FavViewHolder
        
                    // Views are recycled through the holder kept in the tag, so every branch below
                    // must set the fields it shows.
                    if (null == convertView) {
                        // Inflated without a parent, so the row's layout params are not resolved
                        // against the spinner.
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
                    // mType 1 rows show the location pin in place of a flag and hide the country
                    // code.
                    if (fav.mType == 1) { // Set CC / Flag drawable
                        holder.countryFlag!!.setImageResource(R.drawable.ic_round_location_on_24)
                        holder.countryFlag!!.visibility = View.VISIBLE
                        holder.countryCode!!.visibility = View.GONE
                    } else {
                        val countryCode = fav.mCountryCode
                        if (countryCode != null) {
                            // The label keeps at most two characters, so "usa" shows "US". The
                            // flag lookup below still uses the full code, "flag_usa".
                            var cc = countryCode.uppercase(Locale.getDefault())
                            if (cc.length > 2) {
                                cc = cc.substring(0, 2)
                            }
                            holder.countryCode!!.text = cc
                            holder.countryCode!!.visibility = View.VISIBLE
        
                            val cCode = countryCode.lowercase(Locale.getDefault())
                            val flagId = LocationRepository.getDrawableResourceByIdentifier(context, "flag_$cCode")
        
                            // A resource id of 0 means no matching flag drawable. INVISIBLE keeps
                            // the flag slot's width, so the text stays aligned.
                            if (flagId > 0) {
                                holder.countryFlag!!.setImageResource(flagId)
                                holder.countryFlag!!.visibility = View.VISIBLE
                            } else {
                                holder.countryFlag!!.visibility = View.INVISIBLE
                            }
                        }
                    }
        
                    return view
                }
            }
        }
    }
