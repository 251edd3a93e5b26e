/*
 * Shows the home screen's weather for the user's location: current conditions, wind,
 * precipitation, sun and moon, almanac, alerts and a scrollable temperature and wind graph.
 * onCreateView reads the preferences and the graph height. It then calls createLayout, which
 * either reuses the detached view tree cached in MainActivity.homeFragViewCache or inflates a new
 * one, and installs every listener again. onViewCreated observes the activity-scoped
 * WeatherViewModel, its location time and the AlertsViewModel; a successful or cache-valid load
 * runs updateLayout, which fills each card from WeatherDataCache's display provider and hands the
 * full data set to GraphView. A worker thread registered in threadAutoScroll scrolls the day
 * selector in step with ToolbarArcBackground's static scroll minutes, and an AnimatorSet fades the
 * alert text and icon in and out when several alerts exist.
 */
package com.zalrelio.weatherxs

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrelio.weatherxs.common.AlertsViewModel
import com.zalrelio.weatherxs.ui.ObservableHorizontalScrollView
import com.zalrelio.weatherxs.ui.ToolbarArcBackground
import com.google.android.material.tabs.TabLayout
import app.callbacks.ClickDelegate
import app.callbacks.HomeRunnable
import app.callbacks.ScrollRunnable
import androidx.lifecycle.Observer
import app.callbacks.ViewIds
import app.forecast.ui.HourlyForecastAdapter
import app.geo.LocationManager2
import app.weather.Logger
import app.weather.DisplayUtils
import app.weather.WAlert as WeatherAlert
import app.weather.WeatherForecast
import app.weather.data.WeatherDataCache
import app.weather.data.WeatherViewModel
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.ArrayList
import java.util.Calendar

/**
 * An instance may take over a view tree built by an earlier instance, so every listener it
 * installs on that tree is first cleared or swapped. This keeps callbacks pointing at the current
 * fragment and its graphView rather than at a destroyed one.
 */
class HomeFragment : Fragment() {
    val TAG = "HomeFragment"
    /**
     * Set by createLayout to either the cached tree or a fresh inflation; every view lookup in
     * this class goes through it, and onCreateView returns null when it was never set.
     */
    lateinit var rootView: View
    private lateinit var prefs: SharedPreferences
    private lateinit var graphView: GraphView
    /**
     * Pixel height applied to the graph's layout params, computed in onCreateView from
     * graph_view_height and scaled by the font scale on large screens.
     */
    private var graphViewHeight = 0
    /**
     * Kept from onCreateOptionsMenu so updateLayout can reveal group_1 once data is shown; stays
     * null until the menu has been created.
     */
    private var mainMenu: Menu? = null
    /**
     * Reset to 0 by updateLayout when ToolbarArcBackground.displayNextHours is off, and again on a
     * configuration change.
     */
    var curScrollPct = 0.0f
    var iterAlertsPrev = 0
    /**
     * Identity of the single running auto-scroll thread. It is written on the main thread and read
     * inside the worker's loop, hence volatile; setting it to null or to another thread makes the
     * running loop exit at its next check, within about 60 ms.
     */
    @Volatile
    private var threadAutoScroll: Thread? = null
    /**
     * Replaced on each alert update after onAlertsStatusChanged ends the previous one.
     */
    var animatorSet = AnimatorSet()

    /**
     * Static state shared by all instances and kept across fragment re-creation, like the cached
     * view tree that outlives an instance.
     */
    companion object {
        // Read from tablet_large_screen in createLayout; it picks the large layout and is passed
        // to the wind speed formatter.
        private var largePort = false
        // Raised by notifyNewScreenWidth and consumed by the next updateLayout, which pushes the
        // new width to the graph and lowers the flag.
        private var screenWidthHasChanged = false
        // Graph mode the tab labels were last built for: true when prefGraphView is "1".
        // updateLayout compares it with the preference so the tabs are relabelled only when it
        // changes.
        private var defGraphViewHourly = true

        fun notifyNewScreenWidth() {
            screenWidthHasChanged = true
        }

        fun scrollGraphToStart (scrollView: ObservableHorizontalScrollView) {
            scrollView.scrollX = 0
        }
    }

    /**
     * Sets rootView, then installs the scroll, tab, expand and day selector listeners on whichever
     * tree it got. prefs and graphViewHeight must already be set. Any exception is printed and
     * swallowed, which can leave rootView or graphView uninitialized for the callers.
     */
    private fun createLayout(inflater: LayoutInflater, container: ViewGroup?) {

        try {
            // If the resource cannot be read, largePort keeps its previous static value.
            largePort = resources.getBoolean(R.bool.tablet_large_screen)
        } catch (e: Exception) {
        }

        try {
            var buildView = true

            if(MainActivity.homeFragViewCache != null) {

                // A tree still attached to a parent belongs to a live hierarchy and cannot be
                // handed out again, so a fresh one is inflated instead.
                if(MainActivity.homeFragViewCache!!.getParent() == null) {
                    if (Logger.LOG) Logger.d(TAG, "createLayout HomeFragment uses cached")

                    buildView = false
                    rootView = MainActivity.homeFragViewCache!!
                }
            }

            if(buildView) {
                if (Logger.LOG) Logger.d(TAG, "createLayout HomeFragment")

                val vlayout = if (largePort) R.layout.home_layout_large else R.layout.home_layout
                rootView = inflater.inflate(vlayout, container, false)

                if (largePort) {
                    val fs = resources.configuration.fontScale

                    // Only above font scale 1.0 on the large layout does the graph get an explicit
                    // height: the already scaled graphViewHeight, e.g. 300 px at scale 1.3 arrives
                    // here as 390 px.
                    if (fs > 1.0) {
                        val lG = rootView.findViewById<GraphView>(ViewIds.tempWindGraph)

                        val layoutParams = FrameLayout.LayoutParams(
                            0,
                            graphViewHeight)

                        lG.setLayoutParams(layoutParams)
                    }

                    if (Logger.LOG) Logger.d(TAG, "createLayout HomeFragment largePort font scale:$fs")
                }

                // Later instances reuse this tree; onConfigurationChanged clears the cache so that
                // a layout matching the new configuration is inflated.
                MainActivity.homeFragViewCache = rootView
            }

            // Kept invisible until the fade-in started by startLayoutAnimation. A reused tree keeps the
            // alpha 0 that the navigation's exit animation left on it.
            rootView.findViewById<LinearLayout>(ViewIds.homeLayout).visibility = View.INVISIBLE
            // AlphaAnimation only scales the drawn alpha, so a view alpha left at 0 would keep the
            // layout invisible even after the fade ends.
            rootView.findViewById<LinearLayout>(ViewIds.homeLayout).alpha = 1f

            val tabLayout = rootView.findViewById<TabLayout>(R.id.hourlyDailyTabs)
            val tabLayout2 = rootView.findViewById<TabLayout>(R.id.sectionsTabs)

            graphView = rootView.findViewById(R.id.tempWindGraph)

            // Labels and graph mode are set only on a fresh tree; a reused tree keeps its labels,
            // and updateLayout relabels it if the preference has changed since.
            if (buildView) {
                // Preference "1" means tab 0 reads hours and tab 1 days; any other value swaps the
                // two labels.
                val pref = prefs.getString("prefGraphView", "1")
                defGraphViewHourly = pref == "1"

                tabLayout.getTabAt(0)?.setText(
                    getString(if (defGraphViewHourly) R.string.tab_by_hours else R.string.tab_by_days)
                )

                tabLayout.getTabAt(1)?.setText(
                    getString(if (!defGraphViewHourly) R.string.tab_by_hours else R.string.tab_by_days)
                )

                graphView.setHourMode(defGraphViewHourly)
            }

            val scrollView: ObservableHorizontalScrollView = rootView.findViewById(R.id.graphScroll)

            // ScrollView scrollListener:
            scrollView.setOnScrollChangedListener(object : ObservableHorizontalScrollView.OnScrollChangedListener {
                override fun onScrollChanged(
                    srcollView: ObservableHorizontalScrollView,
                    xPos: Int,
                    yPos: Int
                ) {
                    // The graph redraws for the new horizontal offset, so its visible part follows
                    // the user's scrolling.
                    graphView.refreshGraph(xPos)
                }
            })

            // tabLayout tab selection event:
            tabLayout.clearOnTabSelectedListeners()
            // Old listeners are cleared first because a reused tree still holds listeners that
            // reference the earlier fragment instance and its graphView.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (Logger.LOG) Logger.d(TAG, "onTabSelected")

                    // The preference is read again on each selection, so the tab-to-mode mapping
                    // follows a change made after the tree was built.
                    val pref = prefs.getString("prefGraphView", "1")
                    val newMode = pref == "1"

                    // The scroll offset is reset before the switch so the new mode starts at its
                    // first column.
                    scrollView.scrollX = 0
                    // Hour mode is on when the selected tab is the hours tab: position 0 with
                    // preference "1", otherwise position 1; e.g. preference "2" with tab 1
                    // selected turns hour mode on.
                    graphView.setHourMode(tab.position == if (newMode) 0 else 1)
                    // Assigning new layout params requests a new layout, so the graph is laid out
                    // again for the new mode at its current height.
                    graphView.layoutParams = FrameLayout.LayoutParams(0, graphView.height)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })

            // tabLayout2 tab selection event:
            tabLayout2.clearOnTabSelectedListeners()
            tabLayout2.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // The tab position is passed unchanged as the display mode index.
                    graphView.setDisplayMode(tab.position)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })

            val iconOpacityTypedValue = TypedValue()
            resources.getValue(
                R.dimen.alpha_icons,
                iconOpacityTypedValue, true
            )

            // Only the non-large layouts carry the see-more toggle and its expandable group.
            if (!resources.getBoolean(R.bool.tablet_large_screen)) {
                val seeMore = rootView.findViewById<TextView>(R.id.SeeMore)
                val group = rootView.findViewById<Group>(R.id.group_expand)

                seeMore.setOnClickListener { view ->
                    val tv_see_more = view as TextView
                    // The label is chosen from the visibility before the toggle: a visible group
                    // gets see_more_label and is then hidden, a hidden group gets hide_label and
                    // is then shown.
                    tv_see_more.text =
                        getString(if (group.visibility == View.VISIBLE) R.string.see_more_label else R.string.hide_label)
                    group.visibility = if (group.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
            }

            val viewId = ViewIds.daySelector
            val daySelector = rootView.findViewById<RecyclerView>(viewId)
            (daySelector.tag as? RecyclerView.OnItemTouchListener)?.let { daySelector.removeOnItemTouchListener(it) }
            // The touch listener is also stored in the RecyclerView's tag so the next createLayout
            // on a reused tree can remove it; item touch listeners cannot be cleared in one call
            // the way scroll listeners are below.
            val touchListener = DaySelectorTouchListener(this)
            daySelector.tag = touchListener
            daySelector.addOnItemTouchListener(touchListener)
            daySelector.clearOnScrollListeners()
            daySelector.addOnScrollListener(DaySelectorScrollListener(this))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Requires the day selector to use a LinearLayoutManager; the cast throws if it has none or a
     * different kind.
     */
    fun scrollDaySelectorToStart (){
        // scroll view to the beginning
        val horizontalLayoutManager: RecyclerView.LayoutManager? = rootView.findViewById<RecyclerView>(ViewIds.daySelector).getLayoutManager()
        (horizontalLayoutManager as LinearLayoutManager).scrollToPosition(0)
    }

    /**
     * Undoes the INVISIBLE that createLayout sets on the home layout.
     */
    fun showLayoutAfterAnimation(){
        rootView.findViewById<LinearLayout>(ViewIds.homeLayout).visibility = View.VISIBLE
    }

    /**
     * A 400 ms decelerating fade from transparent to opaque; HomeLayoutAnimationListener receives
     * this fragment, and the layout remains INVISIBLE until showLayoutAfterAnimation runs.
     */
    fun startLayoutAnimation () {
        // Fade in the home layout
        val etv = AlphaAnimation(0.0f, 1f)
        etv.interpolator = DecelerateInterpolator()

        etv.duration = 400
        etv.setAnimationListener(HomeLayoutAnimationListener(this))

        //Apply the parent layout transformation
        rootView.findViewById<LinearLayout>(ViewIds.homeLayout).startAnimation(etv)
    }

    // Runs on the auto-scroll thread: scrolls the day selector in step with the toolbar's
    // scroll minutes until the thread reference is cleared.
    fun autoScrollDaySelector() {
        try {
            // itemWidth * 24 is the pixel width of 24 selector items, which the loop spreads over
            // the toolbar's total scroll minutes.
            val itemWidth = requireContext().resources.getDimensionPixelSize(R.dimen.hour_view_selector)
            var scrolled = 0.0f

            // The loop continues only while this thread is the registered one, so replacing or
            // clearing the reference ends it.
            while (threadAutoScroll === Thread.currentThread()) {
                // Turning off next-hours display or entering manual mode ends the thread at once.
                if (!ToolbarArcBackground.displayNextHours || ToolbarArcBackground.manualMode) return

                if (ToolbarArcBackground.totalScrollMins > 0) {
                    // Target offset minus what is already scrolled. Example: itemWidth 100 px,
                    // totalScrollMins 1440 and curScrollMins 360 give 2400 / 1440 * 360 = 600 px;
                    // with 590 px already scrolled, delta is 10.
                    val delta = (itemWidth * 24).toFloat() / ToolbarArcBackground.totalScrollMins *
                            ToolbarArcBackground.curScrollMins - scrolled

                    // Steps of one pixel or less are skipped until they add up, and only the
                    // integer part is added to scrolled, so the fraction carries over to the next
                    // round.
                    if (delta > 1.0f) {
                        // The scroll is posted to the RecyclerView because view methods must run
                        // on the UI thread, not on this worker.
                        rootView.findViewById<RecyclerView>(ViewIds.daySelector).post {
                            rootView.findViewById<RecyclerView>(ViewIds.daySelector).scrollBy(delta.toInt(), 0)
                        }
                        scrolled += delta.toInt().toFloat()
                    }
                }
                // Polls about every 60 ms; an interrupt during the sleep throws, lands in the
                // catch and ends the loop.
                Thread.sleep(60)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            // The reference is cleared on every exit, including the early return, unless another
            // thread has replaced it, so updateLayout can start a new thread later.
            if (threadAutoScroll === Thread.currentThread()) threadAutoScroll = null
        }
    }

    /**
     * The width comes from the activity's default display metrics; nothing happens while the
     * fragment is not attached.
     */
    private fun setGraphScreenWidth() {
        val activity = getActivity()
        if(activity != null) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            graphView.setScreenWidth(displayMetrics.widthPixels)
        }
    }

    /** Pads the day/hour selector on wide screens, depending on how many hour items fit in the screen width. */
    private fun setDaySelectorWidth(){
        // Item width in pixels as a float, used both to count fitting items and to size the
        // padding.
        val hourViewSelectorWidth = resources.getDimension(R.dimen.hour_view_selector)

        val displayMetrics = DisplayMetrics()

        getActivity()?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val daySelectorWidth = displayMetrics.widthPixels
        // Whole items that fit, truncated: 1080 px / 70 px = 15.4 gives 15.
        val daySelectorMaxFullItems = (daySelectorWidth / hourViewSelectorWidth).toInt()

        val daySelector = rootView.findViewById<RecyclerView>(ViewIds.daySelector)

        // With 14 or fewer fitting items, the padding is cleared instead.
        if(daySelectorMaxFullItems > 14) {
            // Example with 18 fitting items of 60 px: 24 - 18 = 6, which is below 10 and becomes
            // 4, so the padding is 60 * 4 / 2 = 120 px on each side.
            var daySelectorItemsLeft = 24 - daySelectorMaxFullItems
            if (daySelectorItemsLeft<10)
                daySelectorItemsLeft = 10-daySelectorItemsLeft
            val daySelectorPadding = ((hourViewSelectorWidth * daySelectorItemsLeft) / 2).toInt()
            daySelector.setPadding(daySelectorPadding, 0, daySelectorPadding, 0)

            if (Logger.LOG) Logger.d(
                TAG,
                "daySelector width=${daySelectorWidth} itemWidth=${hourViewSelectorWidth} totItems=${daySelectorMaxFullItems} padding=${daySelectorItemsLeft}"
            )
        }
        else{
            // Clearing matters on a reused tree, which would otherwise keep the padding set for a
            // wider screen.
            daySelector.setPadding(0, 0, 0, 0)
        }
    }


    /**
     * Fills every card from the display provider for the location's name and starts the
     * auto-scroll thread when needed; viewModel itself is not read. Any exception stops the rest
     * of the refresh and is printed.
     */
    private fun updateLayout(location: LocationManager2.Location2, viewModel: WeatherViewModel) {
        if(Logger.LOG)Logger.d(TAG, "updateLayout context==null ? " + (context==null) + " screenWidthHasChanged=" + screenWidthHasChanged)

        // A detached fragment has no resources to read, so nothing is updated.
        if(context == null) {
            return
        }

        // Shows the menu group that onCreateOptionsMenu hides until data has been loaded.
        mainMenu?.setGroupVisible(R.id.group_1, true)

        try {

            // A width change raised through notifyNewScreenWidth is applied once, then the flag is
            // lowered.
            if (screenWidthHasChanged) {
                setGraphScreenWidth()
                screenWidthHasChanged = false
            }

            // current forecast:
            val curLoc = location.locationName

            val data = WeatherDataCache.getDisplayDataProvider(requireContext(), curLoc)

            if (!ToolbarArcBackground.displayNextHours)
                curScrollPct = 0.0f

            // A new adapter is built only when hoursDelta is 0; the calendar is cloned so the
            // adapter gets its own copy rather than the provider's.
            if (WeatherForecast.hoursDelta == 0) {
                rootView.findViewById<RecyclerView>(ViewIds.daySelector).adapter =
                    HourlyForecastAdapter(
                        data.getLocCal().clone() as Calendar,
                        data.getHourlyIcoArray(),
                        data.getHourlyTempArray()
                    )
            }

            // At most one auto-scroll thread is started: only when the reference is null, which
            // the thread restores when it ends.
            if (ToolbarArcBackground.displayNextHours && !ToolbarArcBackground.manualMode) {
                if (threadAutoScroll == null) {
                    threadAutoScroll = Thread(HomeRunnable(this, 1))
                    threadAutoScroll!!.start()
                }
            }

            // With a positive hoursDelta, only the adapter and thread steps above run; every card
            // below keeps its current values.
            if (WeatherForecast.hoursDelta > 0) return

            // Preference "1" puts the minimum in the first slot; any other value swaps the labels,
            // values and colours of the two slots.
            val isMinTemp = prefs.getString("prefTempOrder", "1") == "1"
            val isHourly = prefs.getString("prefGraphView", "1") == "1"

            // The tabs are relabelled and tab 0 is selected only when the preference differs from
            // the mode they were built for; tab 0 is then the hours tab when isHourly and the days
            // tab otherwise.
            if (defGraphViewHourly != isHourly) {
                defGraphViewHourly = isHourly

                val tabLayout = rootView.findViewById<TabLayout>(R.id.hourlyDailyTabs)

                tabLayout.getTabAt(0)?.setText(
                    getString(if (isHourly) R.string.tab_by_hours else R.string.tab_by_days)
                )
                tabLayout.getTabAt(1)?.setText(
                    getString(if (isHourly) R.string.tab_by_days else R.string.tab_by_hours)
                )

                graphView.setHourMode(isHourly)
                tabLayout.selectTab(tabLayout.getTabAt(0))
            }


            // Current conditions:
            rootView.findViewById<ImageView>(ViewIds.iv_cur_weather).setImageResource(data.getIcoResourceID())
            rootView.findViewById<TextView>(ViewIds.tv_cur_cond).text = data.getWeatherTxt()
            rootView.findViewById<TextView>(ViewIds.tv_cur_temp).text = data.getTempTxt()
            rootView.findViewById<TextView>(ViewIds.tv_nebulosity).text = data.getCLoudCoverPct()
            rootView.findViewById<TextView>(ViewIds.tv_feel_temp).text = data.getFeelTempTxt()
            rootView.findViewById<TextView>(ViewIds.tv_min).text =
                if (isMinTemp) resources.getString(R.string.min) else resources.getString(R.string.max)
            rootView.findViewById<TextView>(ViewIds.tv_temp_min).text =
                if (isMinTemp) data.getMinTempTxt() else data.getMaxTempTxt()
            rootView.findViewById<TextView>(ViewIds.tv_temp_min).setTextColor(
                if (isMinTemp) resources.getColor(R.color.textColorMinValue)
                else resources.getColor(R.color.textColorMaxValue)
            )
            rootView.findViewById<TextView>(ViewIds.tv_max).text =
                if (isMinTemp) resources.getString(R.string.max) else resources.getString(R.string.min)
            rootView.findViewById<TextView>(ViewIds.tv_temp_max).text =
                if (isMinTemp) data.getMaxTempTxt() else data.getMinTempTxt()
            rootView.findViewById<TextView>(ViewIds.tv_temp_max).setTextColor(
                if (isMinTemp) resources.getColor(R.color.textColorMaxValue)
                else resources.getColor(R.color.textColorMinValue)
            )
            rootView.findViewById<TextView>(ViewIds.tv_pop_value).text = data.getProbPrec()
            rootView.findViewById<TextView>(ViewIds.tv_humidity).text = data.getHumidityPct()


            // popIcon:
            val pop = data.getProbPrecPct()

            // Percent buckets: 0–10 closed, 11–40 low, 41–80 mid, any other value high; e.g. 35
            // shows the low umbrella.
            if (pop in 0..10)
                rootView.findViewById<ImageView>(ViewIds.iv_umbrealla).setImageResource(R.drawable.ic_umbrella_closed)
            else if (pop in 11..40)
                rootView.findViewById<ImageView>(ViewIds.iv_umbrealla).setImageResource(R.drawable.ic_umbrella_low)
            else if (pop in 41..80)
                rootView.findViewById<ImageView>(ViewIds.iv_umbrealla).setImageResource(R.drawable.ic_umbrella_mid)
            else
                rootView.findViewById<ImageView>(ViewIds.iv_umbrealla).setImageResource(R.drawable.ic_umbrella_high)


            // feelTempIcon:
            val feelTemp = data.getFeelTemp()

            // Three bands (up to 9, 10–19, 20–100); a value outside -100..100 leaves whatever icon
            // was already set.
            if (feelTemp in -100..9)
                rootView.findViewById<ImageView>(ViewIds.iv_feel).setImageResource(R.drawable.ic_feel_cold)
            else if (feelTemp in 10..19)
                rootView.findViewById<ImageView>(ViewIds.iv_feel).setImageResource(R.drawable.ic_feel_cool)
            else if (feelTemp in 20..100)
                rootView.findViewById<ImageView>(ViewIds.iv_feel).setImageResource(R.drawable.ic_feel_hot)


            // Wind:
            rootView.findViewById<TextView>(ViewIds.tv_wind).text = data.getSimpleWindDir()
            rootView.findViewById<TextView>(ViewIds.tv_wind_speed).text = data.getWindSpeedWithDirec(largePort)
            rootView.findViewById<TextView>(ViewIds.tv_wind_max).text = data.getMaxWindSpeed()
            rootView.findViewById<TextView>(ViewIds.tv_wind_gust).text = data.getWindGust()

            // A danger condition swaps the compass for a storm icon sized 32 dp; otherwise the
            // wind icon takes def_ico_size.
            if (data.isWindDangerCondition()) {
                rootView.findViewById<ImageView>(ViewIds.imageCompass).setImageResource(R.drawable.ic_wico_storm)
                rootView.findViewById<ImageView>(ViewIds.imageCompass).layoutParams.width =
                    DisplayUtils.DIPtoPX(32)
                rootView.findViewById<ImageView>(ViewIds.imageCompass).layoutParams.height =
                    DisplayUtils.DIPtoPX(32)
            } else {
                rootView.findViewById<ImageView>(ViewIds.imageCompass).setImageResource(R.drawable.ic_wico_wind)
                rootView.findViewById<ImageView>(ViewIds.imageCompass).layoutParams.width =
                    resources.getDimension(R.dimen.def_ico_size).toInt()
                rootView.findViewById<ImageView>(ViewIds.imageCompass).layoutParams.height =
                    resources.getDimension(R.dimen.def_ico_size).toInt()
            }

            // Next forecast:
            rootView.findViewById<ImageView>(ViewIds.iv_next_event_ico).setImageResource(data.getNextIcoResourceID())
            rootView.findViewById<TextView>(ViewIds.tv_next_event_time).text = data.getNextEventTimeTxt()
            rootView.findViewById<TextView>(ViewIds.tv_next_event_desc).text = data.getNextEventDescTxt()
            rootView.findViewById<TextView>(ViewIds.tv_next_temp).text = data.getNextEventTempTxt()

            // Dew point:
            rootView.findViewById<TextView>(ViewIds.tv_dew_point_label).text = getString(R.string.dewpoint)
            rootView.findViewById<TextView>(ViewIds.tv_dew_point).text = data.getDewPointTxt()

            // Pressure:
            rootView.findViewById<TextView>(ViewIds.tv_pressure_label).text = getString(R.string.pressure)
            rootView.findViewById<TextView>(ViewIds.tv_pressure).text = data.getPressureTxt()

            // UV index:
            rootView.findViewById<TextView>(ViewIds.tv_uv_label).text = getString(R.string.uv_index)
            rootView.findViewById<TextView>(ViewIds.tv_uv).text = data.getIndexUVTxt()

            // Solar Radiation:
            rootView.findViewById<TextView>(ViewIds.tv_solar_radiation_label).text =
                getString(R.string.solar_radiation)
            rootView.findViewById<TextView>(ViewIds.tv_solar_radiation).text = data.getSolarRadTxt()

            // Visibility distance:
            rootView.findViewById<TextView>(ViewIds.tv_visibility_label).text = getString(R.string.visibility)
            rootView.findViewById<TextView>(ViewIds.tv_visibility).text = data.getVisibilityDistTxt()

            // The time zone is passed along with the first hourly year, month, day and hour; each
            // array is copied into a list for the graph.
            val timeZone =
                location.getTimeZone(
                    requireContext()
                )

            graphView.initFullDataSet(
                timeZone,
                data.getFirstHourlyYear(),
                data.getFirstHourlyMonth(),
                data.getFirstHourlyDay(),
                data.getFirstHourlyHour(),
                data.getHourlyIcoArray().toList(),
                data.getHourlyTempArray().toList(),
                data.getDailyMinMaxTempArray().toList(),
                data.getHourlyWindArray().toList(),
                data.getHourlyWindDegArray().toList(),
                data.getDailyWindArray().toList(),
                data.getDailyWindDegArray().toList(),
                data.getHourlyNebulosityArray().toList(),
                data.getDailyNebulosityArray().toList(),
                data.getHourlyHumidityArray().toList(),
                data.getDailyAvgHumidityArray().toList(),
                data.getHourlyRainArray().toList(),
                data.getDailyRainArray().toList(),
                data.getHourlyPressureArray().toList(),
                data.getDailyPressureArray().toList(),
                data.getHourlyprobPrecArray().toList(),
                data.getDailyprobPrecArray().toList(),
                data.getDailyIcoArray().toList()
            )


            val graphLabelView1 = rootView.findViewById<View>(R.id.graphLabelColor1)
            val graphCardTitleView1 = rootView.findViewById<TextView>(R.id.graphCardTitle)

            val graphLabelView2 = rootView.findViewById<View>(R.id.graphLabelColor2)
            val graphCardTitleView2 = rootView.findViewById<TextView>(R.id.graphCardTitle2)

            val graphLabelView3 = rootView.findViewById<View>(R.id.graphLabelColor3)
            val graphCardTitleView3 = rootView.findViewById<TextView>(R.id.graphCardTitle3)

            val graphLabelView4 = rootView.findViewById<View>(R.id.graphLabelColor4)
            val graphCardTitleView4 = rootView.findViewById<TextView>(R.id.graphCardTitle4)

            // Same label binding as in onViewCreated, repeated on every refresh.
            graphView.setLabelsViews(
                graphLabelView1, graphCardTitleView1,
                graphLabelView2, graphCardTitleView2,
                graphLabelView3, graphCardTitleView3,
                graphLabelView4, graphCardTitleView4
            )


            // Precipitation:
            rootView.findViewById<TextView>(ViewIds.tv_rain_snow).text =
                if (data.mustDisplaySnowInfo()) data.getSnowFullDay() else data.getRainFullDay()
            rootView.findViewById<TextView>(ViewIds.tv_rain_snow_day).text =
                if (data.mustDisplaySnowInfo()) data.getSnowDay() else data.getRainDay()
            rootView.findViewById<TextView>(ViewIds.tv_rain_snow_night).text =
                if (data.mustDisplaySnowInfo()) data.getSnowNight() else data.getRainNight()

            // Humidity:
            rootView.findViewById<TextView>(ViewIds.tv_humidity_avg).text = data.getHumidityAvg()
            rootView.findViewById<TextView>(ViewIds.tv_humidity_min).text = data.getHumidityMin()
            rootView.findViewById<TextView>(ViewIds.tv_humidity_max).text = data.getHumidityMax()

            Log.d(TAG, "mustDisplaySnowInfo=" + data.mustDisplaySnowInfo())

            val textView = ViewIds.tv_rain_snow_label
            // Snow shows one fixed icon; for rain the current amount picks one: exactly 0 a plain
            // drop, 0.1–0.5 a quarter, 0.51–4.0 half, 4.01–8.0 three quarters, any other value
            // full; e.g. 2.3 gives drop_50.
            if (data.mustDisplaySnowInfo()) {
                rootView.findViewById<ImageView>(ViewIds.iv_rain_snow).setImageResource(R.drawable.ic_wico_snow)
                rootView.findViewById<TextView>(textView).text = getString(R.string.snow)
            } else {
                rootView.findViewById<TextView>(textView).text = getString(R.string.rain)

                val curRain = data.getCurrentRainDayNight()

                if (curRain == 0.0f)
                    rootView.findViewById<ImageView>(ViewIds.iv_rain_snow)
                        .setImageResource(R.drawable.ic_wico_drop)
                else if (curRain in 0.1f..0.5f) rootView.findViewById<ImageView>(
                    ViewIds.iv_rain_snow
                ).setImageResource(R.drawable.ic_wico_drop_25)
                else if (curRain in 0.51f..4.0f) rootView.findViewById<ImageView>(
                    ViewIds.iv_rain_snow
                ).setImageResource(R.drawable.ic_wico_drop_50)
                else if (curRain in 4.01f..8.0f) rootView.findViewById<ImageView>(
                    ViewIds.iv_rain_snow
                ).setImageResource(R.drawable.ic_wico_drop_75)
                else rootView.findViewById<ImageView>(ViewIds.iv_rain_snow)
                    .setImageResource(R.drawable.ic_wico_drop_100)
            }


            // Sun and moon:
            updateSunMoonCard()

            // Almanac
            rootView.findViewById<TextView>(ViewIds.tv_almanac_year).text = data.getAlmancLowYear()

            // The history card is hidden when both almanac texts are empty; otherwise its two
            // slots follow the same min/max order as the current conditions.
            if (data.getAlmanacLowInfo() == "" && data.getAlmanacHighInfo() == "") {
                rootView.findViewById<CardView>(ViewIds.HistoryCardView).visibility = View.GONE
            } else {
                rootView.findViewById<CardView>(ViewIds.HistoryCardView).visibility = View.VISIBLE

                rootView.findViewById<TextView>(ViewIds.tv_histo_min).text =
                    if (isMinTemp) getString(R.string.min) else getString(R.string.max)
                rootView.findViewById<TextView>(ViewIds.tv_almanac_low).text =
                    if (isMinTemp) data.getAlmanacLowInfo() else data.getAlmanacHighInfo()
                rootView.findViewById<TextView>(ViewIds.tv_almanac_low).setTextColor(
                    resources.getColor(if (isMinTemp) R.color.textColorMinValue else R.color.textColorMaxValue)
                )

                rootView.findViewById<TextView>(ViewIds.tv_histo_max).text =
                    if (isMinTemp) getString(R.string.max) else getString(R.string.min)
                rootView.findViewById<TextView>(ViewIds.tv_almanac_high).text =
                    if (isMinTemp) data.getAlmanacHighInfo() else data.getAlmanacLowInfo()
                rootView.findViewById<TextView>(ViewIds.tv_almanac_high).setTextColor(
                    resources.getColor(if (isMinTemp) R.color.textColorMaxValue else R.color.textColorMinValue)
                )
            }

            // Precipitation probability
            rootView.findViewById<TextView>(ViewIds.tv_label_pop).text = data.getDailyRiskPrecipitation(0)
            rootView.findViewById<TextView>(ViewIds.tv_pop_desc)
                .text = data.getTodayRiskPrecipitation(data.mustDisplaySnowInfo())

            // The graph height is applied again with width 0 after the data set is replaced.
            graphView.layoutParams = FrameLayout.LayoutParams(0, graphViewHeight)

            val scrollView: ObservableHorizontalScrollView = rootView.findViewById(R.id.graphScroll)

            // Posting runs ScrollRunnable on a later UI-thread pass, after this refresh has
            // returned.
            scrollView.post(ScrollRunnable(scrollView))

            // The transition flag is consumed here, so only the first refresh after it is raised
            // posts mode 2; every other refresh posts mode 3.
            if((getActivity() as MainActivity).getTransitionAnim()) {
                (getActivity() as MainActivity).setTransitionAnim(false)
                rootView.post( HomeRunnable(this, 2))
            }
            else{
                rootView.post(HomeRunnable(this, 3))
            }

            Log.d(TAG, "updateLayout end")
        }
        catch (Ex:Exception) {
            Ex.printStackTrace()
        }
    }

    /**
     * Reads the provider for LocationManager2's current location, not the location given to
     * updateLayout, and returns without changes when there is none.
     */
    private fun updateSunMoonCard(){
        if(Logger.LOG) Logger.d(TAG, "updateSunMoonCard")

        if(LocationManager2.getInstance().curLocation == null){
            return
        }

        val loc = LocationManager2.getInstance().curLocation.locationName
        val data = WeatherDataCache.getDisplayDataProvider(requireContext(), loc)

        // A remaining day time of "-" selects the night duration, remaining time, labels and icon;
        // any other value selects the day ones.
        if (data.getDayRemainingTime() == "-") {
            rootView.findViewById<TextView>(ViewIds.tv_day_duration).text = data.getNightDurationTime()
            rootView.findViewById<TextView>(ViewIds.tv_day_remaining).text = data.getNightRemainingTime()
            rootView.findViewById<TextView>(ViewIds.day_duration_label).text = getString(R.string.night_duration)
            rootView.findViewById<TextView>(ViewIds.day_remaining_label).text =
                getString(R.string.night_remaining)
            rootView.findViewById<ImageView>(ViewIds.iv_day_night).setImageResource(R.drawable.ic_wico_night)
        } else {
            rootView.findViewById<TextView>(ViewIds.tv_day_duration).text = data.getDayDurationTime()
            rootView.findViewById<TextView>(ViewIds.tv_day_remaining).text = data.getDayRemainingTime()
            rootView.findViewById<TextView>(ViewIds.day_duration_label).text = getString(R.string.day_duration)
            rootView.findViewById<TextView>(ViewIds.day_remaining_label).text = getString(R.string.day_remaining)
            rootView.findViewById<ImageView>(ViewIds.iv_day_night).setImageResource(R.drawable.ic_wico_day)
        }

        val sunView = rootView.findViewById<SunMoonArcTimeView>(R.id.sunview)

        sunView.setDisplaySun(true)
        sunView.setStartTimeTxt(data.getSunrise())
        sunView.setEndTimeTxt(data.getSunset())

        // One leading zero is dropped, e.g. "07:45" becomes "7:45".
        val duration = if (data.getDayDurationTime().startsWith("0"))
            data.getDayDurationTime().substring(1)
        else
            data.getDayDurationTime()

        sunView.setDurationTimeTxt(duration)
        // The provider computes the sun's position from 180f, and the view takes it as a double;
        // invalidate redraws the arc with the new values.
        sunView.setDeg(data.getSunTimeFactor(180f).toDouble())
        sunView.invalidate()

        val moonView = rootView.findViewById<SunMoonArcTimeView>(R.id.moonview)
        moonView.setDisplaySun(false)
        moonView.setStartTimeTxt(data.getMoonrise())
        moonView.setEndTimeTxt(data.getMoonset())
        // The moon arc shows no duration text.
        moonView.setDurationTimeTxt("")
        moonView.setDeg(data.getMoonTimeFactor(180f).toDouble())
        moonView.invalidate()

        rootView.findViewById<TextView>(ViewIds.tv_moon_info).text = data.getMoonPhaseName()
        rootView.findViewById<TextView>(ViewIds.tv_moon_illum).text =
            getString(R.string.text_value_pct, data.getMoonIllumination())
        rootView.findViewById<TextView>(ViewIds.tv_moon_days).text = data.getMoonDays()
    }

    /**
     * Sets the card background by severity, the icon by awareness type and the text for the alert
     * at slidePos. slidePos must be a valid index; an out-of-range one throws and is caught,
     * leaving the card unchanged.
     */
    fun setAlertTitle (slidePos:Int, alertsList: ArrayList<WeatherAlert>){
        try {
            if (context == null) return
            // Returns early when the fragment has no view or the alert background is absent, e.g.
            // after onDestroyView.
            if (view?.findViewById<View>(ViewIds.iv_alert_back) == null) return

            val test = OffsetDateTime.now()
            val cal = test.atZoneSameInstant(ZoneId.systemDefault())

            val displayPrefix = alertsList.size > 1
            val prefix = if (displayPrefix)
                // Example: slidePos 1 of 3 alerts passes "2" and "3" to text_prefix_x_on_y; a
                // single alert gets an empty prefix.
                getString(R.string.text_prefix_x_on_y, (slidePos + 1).toString(), alertsList.size.toString())
            else
                ""

            // Severe is orange, extreme is red, and any other severity is yellow.
            when(alertsList[slidePos].severity){
                AlertsViewModel.SEVERITY_SEVERE -> requireView().findViewById<ImageView>(ViewIds.iv_alert_back).setImageResource(R.drawable.ic_alert_orange)
                AlertsViewModel.SEVERITY_EXTREME -> requireView().findViewById<ImageView>(ViewIds.iv_alert_back).setImageResource(R.drawable.ic_alert_red)
                else -> requireView().findViewById<ImageView>(ViewIds.iv_alert_back).setImageResource(R.drawable.ic_alert_yellow)
            }


            // Each listed awareness number maps to its own icon; any other number falls back to
            // the generic alert icon.
            when (alertsList[slidePos].awareness_type) {
                1 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_wind)
                2 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_snowice)
                3 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_thunder)
                4 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_fog)
                10 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_rain)
                16 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_freeze)
                17 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_freez_rain)
                12 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_flood)
                13 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_rainflood)
                18 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_mudflow)
                5 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_extremehigh)
                6 ->requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_extremelow)
                7 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_coastalevent)
                8 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_forestfire)
                9 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_avalanches)
                15 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_storm)
                21 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_tornado)
                19 -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert_duststorm)
                else -> requireView().findViewById<ImageView>(ViewIds.iv_alert).setImageResource(R.drawable.ic_alert)
            }

            // An empty headline falls back to the description.
            val headline = if(alertsList[slidePos].headline == "")
                alertsList[slidePos].description
            else
                alertsList[slidePos].headline

            Logger.d(TAG, "headline=" + alertsList[slidePos].headline)
            Logger.d(TAG, "description=" + alertsList[slidePos].description)

            // date_onset must be an ISO offset date-time; a parse failure throws after the icons
            // were already set and is caught, so the text keeps its previous value.
            val d_on_set = OffsetDateTime.parse(alertsList[slidePos].date_onset)
            val startDate = d_on_set.atZoneSameInstant(ZoneId.systemDefault());

            var alertDatePrefix = ""
            // Only a single alert that starts in the future gets a date prefix; with several
            // alerts the x-on-y prefix is shown instead.
            if(!displayPrefix && startDate.isAfter(cal)) {
                val today = LocalDate.now(ZoneId.systemDefault())
                val tomorrow = today.plusDays(1).atStartOfDay(ZoneId.systemDefault())
                val tomorrowPlusOne = today.plusDays(2).atStartOfDay(ZoneId.systemDefault())

                // Example, today being the 10th: a start at 09:00 on the 11th gives tomorrow, a
                // start on the 12th or later gives alert_future_event, and a start later on the
                // 10th gives no prefix.
                if(startDate.isAfter(tomorrow) || startDate.isEqual(tomorrow)){
                    if(startDate.isBefore(tomorrowPlusOne))
                        alertDatePrefix = getString(R.string.tomorrow)
                    else
                        alertDatePrefix = getString(R.string.alert_future_event)
                }
            }

            // The date prefix wraps the already prefixed headline rather than replacing it.
            var text = getString(R.string.text_with_prefix, prefix, headline)
            if(alertDatePrefix != "")
                text = getString(R.string.alert_date_info, alertDatePrefix, text)

            rootView.findViewById<TextView>(ViewIds.tv_alerts).text = text

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * SUCCESS and ERROR_CACHE_VALID both redraw from the cache. ERROR only asks MainActivity to
     * report the connection error, so the previous values stay on screen; any other state or null
     * does nothing.
     */
    fun onWeatherStatusChanged(viewModel: WeatherViewModel, activity: FragmentActivity, status: WeatherViewModel.LoadStatus?) {
        if (status != null) {
            when (status) {
                WeatherViewModel.LoadStatus.SUCCESS -> {
                    if (Logger.LOG) Logger.d(TAG, "HomeFragment WeatherViewModel.Status: success for " + viewModel.userLoc.locationName)
                    updateLayout(viewModel.userLoc, viewModel)
                }
                WeatherViewModel.LoadStatus.ERROR_CACHE_VALID -> {
                    updateLayout(viewModel.userLoc, viewModel)
                }
                WeatherViewModel.LoadStatus.ERROR -> {
                    (activity as MainActivity).notifyErrorConnec()
                    if (Logger.LOG) Logger.d(TAG, "HomeFragment WeatherViewModel.Status: error")
                }
                else -> {
                }
            }

            if (Logger.LOG) Logger.d(TAG, "WeatherViewModel init end")
        }
    }

    /**
     * Refreshes only the sun and moon card, and only when attached, with cached data ready for the
     * user's location and hoursDelta at 0.
     */
    fun onLocTimeChanged(viewModel: WeatherViewModel, time: Long?) {
        if (time != null) {
            if (context != null &&
                WeatherDataCache.isDisplayDataProviderReady(viewModel.userLoc.locationName) &&
                WeatherForecast.hoursDelta == 0) {
                updateSunMoonCard()
                return
            }

            if (Logger.LOG) Logger.d(TAG, "updateSunMoonCard fail context is null")
        }
    }

    /**
     * Rebuilds the alert display and its animation from scratch on every status change.
     */
    fun onAlertsStatusChanged(alertViewModel: AlertsViewModel, status: AlertsViewModel.Status?) {
        if (status == null) return

        try {
            if (Logger.LOG) {
                when (status) {
                    AlertsViewModel.Status.SUCCESS -> {
                        if (Logger.LOG) Logger.d(TAG, "alertViewModel status changed SUCCESS size = " + alertViewModel.getAlertsSize() + " ")
                    }
                    AlertsViewModel.Status.NOT_FOUND -> {
                        if (Logger.LOG) Logger.d(TAG, "alertViewModel status changed NOT_FOUND size = " + alertViewModel.getAlertsSize())
                    }
                    AlertsViewModel.Status.ERROR -> {
                        if (Logger.LOG) Logger.d(TAG, "alertViewModel status changed ERROR size = " + alertViewModel.getAlertsSize())
                    }
                    AlertsViewModel.Status.OFFLINE -> {
                        if (Logger.LOG) Logger.d(TAG, "alertViewModel status changed OFFLINE size = " + alertViewModel.getAlertsSize())
                    }
                    else -> {
                    }
                }
            }

            // Listeners are removed first so that ending the previous cycle does not fire
            // AlertCycleListener.
            animatorSet.removeAllListeners()
            // end() moves each animator to its final value; after a full cycle that leaves the
            // text and icon at alpha 0, which the single-alert branch below resets to 1.
            animatorSet.end()
            animatorSet.cancel()
            animatorSet = AnimatorSet()

            // NOT_FOUND while alerts remain in the model hides the card, the same as an empty
            // list.
            val notFoundWithAlerts = status == AlertsViewModel.Status.NOT_FOUND && alertViewModel.getAlertsSize() > 0

            if (alertViewModel.getAlertsSize() != 0 && !notFoundWithAlerts) {
                rootView.findViewById<CardView>(ViewIds.AlertsCardView).visibility = View.VISIBLE
                rootView.findViewById<CardView>(ViewIds.AlertsCardView).setOnClickListener(ClickDelegate(this))

                // The first alert is shown at once; AlertCycleListener gets the size captured
                // before the animation starts.
                setAlertTitle(0, AlertsViewModel.alertsList)

                val alertsSize = alertViewModel.getAlertsSize()

                // Timeline: text and icon fade in over 0–500 ms, stay visible, then fade out over
                // 5000–5500 ms, because after(5000L) delays the fade-out from the start of the
                // set.
                if (AlertsViewModel.alertsList.size > 1) {
                    // fade in, then fade out after 5 seconds
                    val fadeInText = ObjectAnimator.ofFloat(rootView.findViewById<TextView>(ViewIds.tv_alerts), "alpha", 0.0f, 1.0f)
                    fadeInText.duration = 500
                    animatorSet.play(fadeInText)

                    val fadeInIcon = ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(ViewIds.iv_alert), "alpha", 0.0f, 1.0f)
                    fadeInIcon.duration = 500
                    animatorSet.play(fadeInIcon)

                    val fadeOutText = ObjectAnimator.ofFloat(rootView.findViewById<TextView>(ViewIds.tv_alerts), "alpha", 1.0f, 0.0f)
                    fadeOutText.duration = 500
                    animatorSet.play(fadeOutText).after(5000L)

                    val fadeOutIcon = ObjectAnimator.ofFloat(rootView.findViewById<ImageView>(ViewIds.iv_alert), "alpha", 1.0f, 0.0f)
                    fadeOutIcon.duration = 500
                    animatorSet.play(fadeOutIcon).after(5000L)

                    animatorSet.addListener(AlertCycleListener(this, alertsSize))
                    animatorSet.start()
                } else {
                    rootView.findViewById<TextView>(ViewIds.tv_alerts).alpha = 1.0f
                    rootView.findViewById<ImageView>(ViewIds.iv_alert).alpha = 1.0f
                }
            } else {
                rootView.findViewById<CardView>(ViewIds.AlertsCardView).visibility = View.GONE
            }
        } catch (ex: Exception) {
            if (Logger.LOG) ex.printStackTrace()
        }
    }

    /**
     * Opens the alerts screen through MainActivity; the clicked view is not used.
     */
    fun onAlertsCardClick(view: View) {
        (getActivity() as MainActivity).displayAlertActivity()
    }

    /**
     * Rebuilds the view tree in place for the new configuration instead of letting the fragment be
     * re-created.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if(Logger.LOG) Logger.d(TAG, "onConfigurationChanged large screen=" + resources.getBoolean(R.bool.tablet_large_screen))

        try {
            // Clearing the reference stops the running auto-scroll loop at its next check.
            threadAutoScroll = null
            curScrollPct = 0.0f

            // root is the view onCreateView returned, i.e. the previous tree; its children are
            // removed and the new tree is added inside it as a child.
            val root = requireView() as ViewGroup
            root.removeAllViewsInLayout()

            // Clearing the cache forces createLayout to inflate the layout for the new
            // configuration.
            MainActivity.homeFragViewCache = null
            val inflater = layoutInflater
            createLayout(inflater, root)

            root.addView(rootView)
            setDaySelectorWidth()
        }
        catch (ex:Exception) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the auto-scroll loop; the view tree itself stays in MainActivity's cache for the
        // next instance.
        threadAutoScroll = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The haspaid preference picks which menu resource is inflated.
        val hasPaid = prefs.getBoolean("haspaid", false)

        if (hasPaid) inflater.inflate(R.menu.main_menu_pro, menu)
        else inflater.inflate(R.menu.main_menu, menu)

        // group_1 stays hidden until the activity has loaded data once; updateLayout makes it
        // visible.
        if(!(getActivity() as MainActivity).dataLoadedOnce)
            menu.setGroupVisible(R.id.group_1, false)

        mainMenu = menu

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if(Logger.LOG)Logger.d(TAG,"onCreateView HomeFragment create")

        // prefs has to be set before createLayout, which reads it for the graph mode.
        prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(requireContext())

        graphViewHeight = resources.getDimension(R.dimen.graph_view_height).toInt()

        val fs = resources.configuration.fontScale

        if (fs > 1.0 && resources.getBoolean(R.bool.tablet_large_screen)) {
            // On large screens a font scale above 1.0 enlarges the graph: 300 px at scale 1.3
            // gives 390 px.
            graphViewHeight = (graphViewHeight * fs).toInt()
        }

        // createLayout reads graphViewHeight, so it runs once the height is known.
        createLayout(inflater, container)
        setHasOptionsMenu(true)

        // Returns null when createLayout failed before rootView was set.
        return if(::rootView.isInitialized) rootView else null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if(Logger.LOG) Logger.d(TAG, "onViewCreated activity is null ? " + (getActivity() == null))

        val graphLabelView1 = rootView.findViewById<View>(R.id.graphLabelColor1)
        val graphCardTitleView1 = rootView.findViewById<TextView>(R.id.graphCardTitle)

        val graphLabelView2 = rootView.findViewById<View>(R.id.graphLabelColor2)
        val graphCardTitleView2 = rootView.findViewById<TextView>(R.id.graphCardTitle2)

        val graphLabelView3 = rootView.findViewById<View>(R.id.graphLabelColor3)
        val graphCardTitleView3 = rootView.findViewById<TextView>(R.id.graphCardTitle3)

        val graphLabelView4 = rootView.findViewById<View>(R.id.graphLabelColor4)
        val graphCardTitleView4 = rootView.findViewById<TextView>(R.id.graphCardTitle4)

        graphView.setLabelsViews(
            graphLabelView1, graphCardTitleView1,
            graphLabelView2, graphCardTitleView2,
            graphLabelView3, graphCardTitleView3,
            graphLabelView4, graphCardTitleView4
        )

        // Graph width and day selector padding are taken from the current display.
        setGraphScreenWidth()
        setDaySelectorWidth()

        // scroll dayselctor to adjust the position:
        rootView.findViewById<RecyclerView>(ViewIds.daySelector).post(HomeRunnable(this, 0))

        val activity = getActivity()

        // the activity may not be available yet
        if(activity != null) {
            // Both view models are scoped to the activity, so they outlive this fragment's view
            // and hold the last loaded status.
            val viewModel = ViewModelProvider(activity!!).get(WeatherViewModel::class.java)

            // The current status is applied immediately; observe also delivers the latest value
            // once the view lifecycle is started.
            val curStatus = viewModel.status.getValue()

            when(curStatus) {
                WeatherViewModel.LoadStatus.SUCCESS -> {
                    if (Logger.LOG) Logger.d(TAG, "HomeFragment viewModel cur status=SUCCESS")
                    updateLayout(viewModel.userLoc, viewModel)
                }
                WeatherViewModel.LoadStatus.ERROR_CACHE_VALID -> {
                    if (Logger.LOG) Logger.d(TAG, "HomeFragment viewModel cur status=ERROR_CACHE_VALID")
                    updateLayout(viewModel.userLoc, viewModel)
                }
                WeatherViewModel.LoadStatus.ERROR -> {
                    if(Logger.LOG) Logger.d(TAG, "HomeFragment viewModel cur status=ERROR")
                }
                else -> {
                }
            }

            viewModel.status.observe(
                viewLifecycleOwner, Observer { status -> onWeatherStatusChanged(viewModel, activity, status) }
            )

            viewModel.locTimeMills.observe(
                viewLifecycleOwner, Observer { time -> onLocTimeChanged(viewModel, time) }
            )

            if(Logger.LOG) Logger.d(TAG, "alert prefs:" + prefs.getString("prefWeatherAlerts", "1"))

            // Alerts are observed only when MainActivity.alertsEnabled is set as well.
            if(MainActivity.alertsEnabled) {
                val pref = prefs.getString("prefWeatherAlerts", "1")

                // alerts are not observed when the alerts preference is "3"
                if(pref != "3") {
                    val alertViewModel =
                        ViewModelProvider(activity!!).get(AlertsViewModel::class.java)

                    alertViewModel.status.observe(
                        viewLifecycleOwner,
                        Observer { status -> onAlertsStatusChanged(alertViewModel, status) }
                    )
                }
            }
        }
    }
}
