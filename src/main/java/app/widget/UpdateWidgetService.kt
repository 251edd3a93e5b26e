/*
 * Draws the home-screen weather and clock widgets with RemoteViews and turns each widget intent
 * into either a redraw or a queued BackgroundFetchDataWorker job. Building an instance runs
 * handleCommand, which first maps every configured widget id (one with a widget_<id> preference)
 * to a type from 1 to 5 taken from its provider class, then branches on the intent action.
 * update() loads the widget's stored location, reads the cached WeatherData for it, picks a
 * layout, fills the clock, current conditions, next change and five-day rows, and posts the
 * result. update() also stores the views in mRemoteViewsMap, so the message helpers and the
 * show/hide branches only act on an id after update() got that far in the same instance.
 * buildIntentForWidget supplies the broadcast behind every tap.
 */
package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import androidx.preference.PreferenceManager
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.weather.Logger
import com.zalrelio.weatherxs.R
import com.zalrelio.weatherxs.widget.BackgroundFetchDataWorker
import com.zalrelio.weatherxs.widget.WidgetProvider4x1
import com.zalrelio.weatherxs.widget.WidgetProvider4x2
import com.zalrelio.weatherxs.widget.WidgetProvider4x3
import com.zalrelio.weatherxs.widget.WidgetProviderClock1
import com.zalrelio.weatherxs.widget.WidgetProviderClock2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import app.geo.LocationManager2
import app.settings.WeatherData
import android.text.format.DateFormat
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x1
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x2
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import android.app.AlarmManager
import android.graphics.Color
import android.os.Build
import android.provider.Settings
import android.text.format.DateUtils
import android.util.TypedValue
import androidx.core.text.TextUtilsCompat
import app.settings.SettingsLoader
import java.text.DateFormatSymbols
import java.util.Formatter
import java.util.TimeZone
import java.util.regex.Pattern

/**
 * Every member other than the constructor is private, so building an instance is the only way to
 * run a command; the instance keeps per-call state (views, types, measured icon size) and nothing
 * outside can reuse it.
 */
class UpdateWidgetService(context: Context, intent: Intent) {

    private val TAG = UpdateWidgetService::class.java.simpleName

    /**
     * RemoteViews built by update() in this instance, keyed by widget id. showLoadingMessage,
     * showErrorMessage and the show/hide branches read them back, so they find an entry only for
     * ids that update() drew without returning early.
     */
    private val mRemoteViewsMap: HashMap<Int, RemoteViews> = HashMap()
    /**
     * Widget id to type (1 to 5) map, filled in handleCommand from the installed providers and
     * written again by update(). An id that has no widget_<id> preference, or comes from another
     * provider, is never added, so branches that look it up skip it.
     */
    private val mRemoteViewsType: HashMap<Int, Int> = HashMap()
    /**
     * Width in pixels of a base icon, measured on the first moon drawing and kept for the rest of
     * the instance; -1 means not yet measured. The style used in that first drawing decides the
     * value for every later call.
     */
    private var mWidgetIcoDefSize = -1

    private lateinit var mPrefs: SharedPreferences
    private lateinit var mContext: Context

    /**
     * Widget id whose reload row is drawn open; set only when an UPDATE intent carries the
     * reload_ico extra. 0 means none, which never matches because every branch that draws requires
     * an id above 0.
     */
    private var mIDWidgetExpanded = 0

    // update and click action
    private val WIDGET_ACTION_SETUP = 1
    /**
     * These codes only choose an action string inside buildIntentForWidget and are never sent out,
     * so their values can change as long as they stay distinct.
     */
    private val WIDGET_ACTION_RELOAD = 2
    private val WIDGET_ACTION_START = 3
    private val WIDGET_ACTION_SET_ALARM = 4
    private val WIDGET_ACTION_SHOW_REFRESH_INFO = 5
    private val WIDGET_ACTION_HIDE_REFRESH_INFO = 6
    private val WIDGET_ACTION_START_DAY0 = 7
    private val WIDGET_ACTION_START_DAY1 = 8
    private val WIDGET_ACTION_START_DAY2 = 9
    private val WIDGET_ACTION_START_DAY3 = 10
    private val WIDGET_ACTION_START_DAY4 = 11

    companion object {
        /**
         * Moon offset (x, y) for each base icon name, in the 256 px icon space that
         * createMoonPhaseIcon scales from. The Real maps are read for every icon style except 1,
         * the Normal maps for style 1.
         */
        private val moonRealPosMap: HashMap<String?, IntArray?> = HashMap()
        /**
         * Moon width and height per icon name in the same 256 px space; every name in
         * listIcoWithMoon needs an entry in all four maps, otherwise the drawing throws and the
         * plain icon is shown instead.
         */
        private val moonRealSizeMap: HashMap<String?, IntArray?> = HashMap()
        private val moonNormalPosMap: HashMap<String?, IntArray?> = HashMap()
        private val moonNormalSizeMap: HashMap<String?, IntArray?> = HashMap()

		/**
		 * handleCommand compares the action against string literals equal to these constants, so a
		 * value changed here must be changed in those comparisons too or the action is silently
		 * ignored.
		 */
		const val SERVICE_ACTION_ADD_WIDGET = "com.zalrelio.weatherxs.widget.service.ADD_WIDGET"
		const val SERVICE_ACTION_UPDATE = "com.zalrelio.weatherxs.widget.service.UPDATE"
		const val SERVICE_ACTION_REFRESH = "com.zalrelio.weatherxs.widget.service.REFRESH"
		const val SERVICE_ACTION_SHOW_REFRESH_INFO = "com.zalrelio.weatherxs.widget.service.SHOW_REFRESH_INFO"
		const val SERVICE_ACTION_HIDE_REFRESH_INFO = "com.zalrelio.weatherxs.widget.service.HIDE_REFRESH_INFO"
		/**
		 * Extra key carrying the widget id; a missing extra reads as 0, which every branch treats
		 * as no specific widget.
		 */
		const val SERVICE_WIDGET_ID = "com.zalrelio.weatherxs.app.WidgetId"
		
		// sequence order must be unchanged
		private val moonListSrc = arrayListOf("moon_0", "moon_10", "moon_c1", "moon_c2", "moon_c3", "moon_c4", "moon_c5", "moon_c6", "moon_c7", "moon_c8", "moon_c9",
		                                      "moon_d1", "moon_d2", "moon_d3", "moon_d4", "moon_d5", "moon_d6", "moon_d7", "moon_d8", "moon_d9")
		
		// sequence order must be unchanged
		private val moonListDst = arrayListOf("moon_0", "moon_10", "moon_c1", "moon_c1", "moon_c1",
		                                      "moon_c2", "moon_c2", "moon_c2", "moon_c3", "moon_c3", "moon_c3",
		                                      "moon_d1", "moon_d1", "moon_d1",
		                                      "moon_d2", "moon_d2", "moon_d2", "moon_d3", "moon_d3", "moon_d3")
		
		// sequence order must be unchanged
		private val listIcoWithMoon = arrayListOf("n000",
		                                          "n100", "n200", "n210", "n211", "n212", "n220", "n221", "n222", "n240", "n300", "n310", "n311", "n312", "n320", "n321", "n322", "n340",
		                                          "n500")

        /**
         * Fills the four moon tables once, when the class is first loaded; the keys must match the
         * icon names update() passes to createMoonPhaseIcon, which come from listIcoWithMoon.
         */
        init {
            moonRealPosMap.put("n000", intArrayOf(25, 25))

            moonRealPosMap.put("n100", intArrayOf(20, 40))
            moonRealPosMap.put("n200", intArrayOf(10, 30))
            moonRealPosMap.put("n300", intArrayOf(74, 34))
            moonRealPosMap.put("n500", intArrayOf(47, 43))

            moonRealPosMap.put("n210", intArrayOf(6, 2))
            moonRealPosMap.put("n220", intArrayOf(6, 2))
            moonRealPosMap.put("n211", intArrayOf(6, 2))
            moonRealPosMap.put("n221", intArrayOf(6, 2))
            moonRealPosMap.put("n212", intArrayOf(6, 2))
            moonRealPosMap.put("n222", intArrayOf(6, 2))
            moonRealPosMap.put("n240", intArrayOf(6, 2))

            moonRealPosMap.put("n310", intArrayOf(72, 3))
            moonRealPosMap.put("n320", intArrayOf(72, 3))
            moonRealPosMap.put("n311", intArrayOf(72, 3))
            moonRealPosMap.put("n321", intArrayOf(72, 3))
            moonRealPosMap.put("n312", intArrayOf(72, 3))
            moonRealPosMap.put("n322", intArrayOf(72, 3))
            moonRealPosMap.put("n340", intArrayOf(72, 3))

            moonRealSizeMap.put("n000", intArrayOf(208, 208))
            moonRealSizeMap.put("n100", intArrayOf(200, 200))
            moonRealSizeMap.put("n200", intArrayOf(145, 145))
            moonRealSizeMap.put("n300", intArrayOf(139, 139))
            moonRealSizeMap.put("n500", intArrayOf(171, 171))
            moonRealSizeMap.put("n210", intArrayOf(149, 149))
            moonRealSizeMap.put("n220", intArrayOf(149, 149))
            moonRealSizeMap.put("n211", intArrayOf(149, 149))
            moonRealSizeMap.put("n221", intArrayOf(149, 149))
            moonRealSizeMap.put("n212", intArrayOf(149, 149))
            moonRealSizeMap.put("n222", intArrayOf(149, 149))
            moonRealSizeMap.put("n240", intArrayOf(149, 149))
            moonRealSizeMap.put("n310", intArrayOf(139, 139))
            moonRealSizeMap.put("n320", intArrayOf(139, 139))
            moonRealSizeMap.put("n311", intArrayOf(139, 139))
            moonRealSizeMap.put("n321", intArrayOf(139, 139))
            moonRealSizeMap.put("n312", intArrayOf(139, 139))
            moonRealSizeMap.put("n322", intArrayOf(139, 139))
            moonRealSizeMap.put("n340", intArrayOf(139, 139))

            moonNormalPosMap.put("n000", intArrayOf(18, 19))
            moonNormalPosMap.put("n100", intArrayOf(19, 19))
            moonNormalPosMap.put("n200", intArrayOf(14, 17))
            moonNormalPosMap.put("n300", intArrayOf(102, 19))
            moonNormalPosMap.put("n500", intArrayOf(24, 24))

            moonNormalPosMap.put("n210", intArrayOf(12, 6))
            moonNormalPosMap.put("n220", intArrayOf(12, 6))
            moonNormalPosMap.put("n211", intArrayOf(12, 6))
            moonNormalPosMap.put("n221", intArrayOf(12, 6))
            moonNormalPosMap.put("n212", intArrayOf(12, 6))
            moonNormalPosMap.put("n222", intArrayOf(12, 6))
            moonNormalPosMap.put("n240", intArrayOf(12, 6))

            moonNormalPosMap.put("n310", intArrayOf(102, 0))
            moonNormalPosMap.put("n320", intArrayOf(102, 0))
            moonNormalPosMap.put("n311", intArrayOf(102, 0))
            moonNormalPosMap.put("n321", intArrayOf(102, 0))
            moonNormalPosMap.put("n312", intArrayOf(102, 0))
            moonNormalPosMap.put("n322", intArrayOf(102, 0))
            moonNormalPosMap.put("n340", intArrayOf(102, 0))

            moonNormalSizeMap.put("n000", intArrayOf(220, 220))
            moonNormalSizeMap.put("n100", intArrayOf(220, 220))
            moonNormalSizeMap.put("n200", intArrayOf(145, 145))
            moonNormalSizeMap.put("n300", intArrayOf(145, 145))
            moonNormalSizeMap.put("n500", intArrayOf(210, 210))
            moonNormalSizeMap.put("n210", intArrayOf(145, 145))
            moonNormalSizeMap.put("n220", intArrayOf(145, 145))
            moonNormalSizeMap.put("n211", intArrayOf(145, 145))
            moonNormalSizeMap.put("n221", intArrayOf(145, 145))
            moonNormalSizeMap.put("n212", intArrayOf(145, 145))
            moonNormalSizeMap.put("n222", intArrayOf(145, 145))
            moonNormalSizeMap.put("n240", intArrayOf(145, 145))
            moonNormalSizeMap.put("n310", intArrayOf(145, 145))
            moonNormalSizeMap.put("n320", intArrayOf(145, 145))
            moonNormalSizeMap.put("n311", intArrayOf(145, 145))
            moonNormalSizeMap.put("n321", intArrayOf(145, 145))
            moonNormalSizeMap.put("n312", intArrayOf(145, 145))
            moonNormalSizeMap.put("n322", intArrayOf(145, 145))
            moonNormalSizeMap.put("n340", intArrayOf(145, 145))
        }
    }

    /**
     * Patterns for android.text.format.DateFormat.format in update(), chosen by the device 24-hour
     * setting; the 12-hour pattern has no AM/PM marker because update() writes that into its own
     * ampm view.
     */
    private val FORMAT_24_HOURS = "kk:mm"
    private val FORMAT_12_HOURS = "h:mm"

    /**
     * Index i of this array pairs with widgetTypeArray[i]; handleCommand uses the pair to give
     * each installed widget id its type, so adding a provider means adding both entries at the
     * same position.
     */
    private val widgetIDClassArray = arrayOf( // must match the widget id
        WidgetProvider4x1::class.java,
        WidgetProvider4x2::class.java,
        WidgetProvider4x3::class.java,
        WidgetProviderClock1::class.java,
        WidgetProviderClock2::class.java
    )

    /**
     * The type numbers that buildIntentForWidget, update() and the info-line helpers switch on: 1
     * to 3 use the shared weather layouts and the size-specific settings activities, 4 and 5
     * select the clock1 and clock2 layouts.
     */
    private val widgetTypeArray = intArrayOf(
        1,
        2,
        3,
        4,
        5
    )

    /**
     * Property initialisers run in declaration order, so this block has to stay below
     * widgetIDClassArray, widgetTypeArray and the format strings; placed above them, handleCommand
     * would read them before they are set.
     */
    init {
        handleCommand(context, intent)
    }

    /**
     * Single entry point for an intent. Each action branch ends with a return or falls to the
     * closing log line, and any exception thrown inside the branches is printed and logged, not
     * passed to the caller.
     */
    private fun handleCommand(context: Context?, intent: Intent?) {

        // A null intent or an intent with no action does nothing, and this check comes before
        // context is read, so a null context is accepted in that case.
        if (intent?.action == null) {
            return
        }

        // From here a null context throws; everything below reads mContext and mPrefs, which are
        // lateinit and set only on this path.
        mContext = context!!

        // Per-widget settings live in the default preferences under keys suffixed with the widget
        // id, for example widget_42, auto_gps_widget_42 or widget_mode_42.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.applicationContext)

        // Only the five service actions are handled; any other action returns without touching the
        // type map or any widget.
        if ("com.zalrelio.weatherxs.widget.service.REFRESH" == intent.action
            || "com.zalrelio.weatherxs.widget.service.UPDATE" == intent.action
            || "com.zalrelio.weatherxs.widget.service.ADD_WIDGET" == intent.action
            || "com.zalrelio.weatherxs.widget.service.SHOW_REFRESH_INFO" == intent.action
            || "com.zalrelio.weatherxs.widget.service.HIDE_REFRESH_INFO" == intent.action
        ) {

            if (Logger.LOG) {
                Logger.d(TAG, "handleCommand action=" + intent.action)
            }

            val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(mContext)

            // Builds the type map for every action before branching. Example: id 42 from
            // WidgetProvider4x2 with a widget_42 preference becomes type 2; an id whose setup
            // never saved widget_<id> is left out and is skipped later.
            for (i in widgetIDClassArray.indices) {
                val widgetIDArray = appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        mContext,
                        widgetIDClassArray[i]
                    )
                )

                for (j in widgetIDArray.indices) {
                    if (mPrefs.contains("widget_" + widgetIDArray[j])) {
                        mRemoteViewsType.put(widgetIDArray.get(j), widgetTypeArray[i])
                    }
                }
            }

            try {
                // ADD_WIDGET only schedules a fetch and draws nothing; autoLocOnly follows the
                // widget's auto_gps setting, and the widget id is passed so the job knows which
                // widget asked.
                if ("com.zalrelio.weatherxs.widget.service.ADD_WIDGET" == intent.action) {
                    val appWidgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)
                    val autoLocWidget = mPrefs.getBoolean("auto_gps_widget_" + appWidgetId, false)

                    if (Logger.LOG) {
                        Logger.d(TAG, "SERVICE_ACTION_ADD_WIDGET WidgetId =" + appWidgetId + " type gps=" + autoLocWidget)
                    }

                    val inputData: MutableMap<String, Any> = HashMap()
                    inputData.put("autoLocOnly", autoLocWidget)
                    inputData.put("com.zalrelio.weatherxs.app.WidgetId", appWidgetId)

                    val widgetWorkRequest = OneTimeWorkRequest.Builder(BackgroundFetchDataWorker::class.java)
                        .setInputData(Data.Builder().putAll(inputData).build())
                        .build()

                    // Unique work under one fixed name with REPLACE: any pending or running
                    // request queued by an earlier action under that name is cancelled and
                    // replaced, so a burst of taps results in one fetch.
                    WorkManager
                        .getInstance(mContext)
                        .enqueueUniqueWork("OneTimeWorkRequest", ExistingWorkPolicy.REPLACE, widgetWorkRequest)

                    return
                }

                if ("com.zalrelio.weatherxs.widget.service.UPDATE" == intent.action) {

                    // UPDATE with a positive, known id redraws that widget and fetches for it;
                    // anything else falls into the all-widgets fetch below.
                    val widgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)

                    if (widgetId > 0 && mRemoteViewsType != null && mRemoteViewsType.containsKey(
                            widgetId
                        )
                    ) {

                        if (Logger.LOG) {
                            Logger.d(
                                TAG,
                                "SERVICE_ACTION_UPDATE WidgetId =" + widgetId + " intent has reload_ico:" + intent.hasExtra(
                                    "reload_ico"
                                )
                            )
                        }

                        // Safe to unwrap because containsKey was checked just above for this id.
                        val type = mRemoteViewsType.get(widgetId)!!

                        // The reload_ico extra is set by buildIntentForWidget for RELOAD; marking
                        // the widget expanded makes update() draw the reload row open and wire the
                        // top bar to HIDE_REFRESH_INFO.
                        if (intent.hasExtra("reload_ico")) {
                            mIDWidgetExpanded = widgetId
                        }

                        // Order matters: update() stores the views that showLoadingMessage then
                        // reuses for the wait text. Called the other way round, the map would
                        // still be empty and no wait text would appear; if update() returns early
                        // for lack of cached data, the wait text is likewise skipped.
                        update(widgetId, type)

                        showLoadingMessage(widgetId, type)

                        val autoLocWidget = mPrefs.getBoolean("auto_gps_widget_" + widgetId, false)
                        // For a one-widget manual update autoLocOnly is always false, whatever the
                        // widget's auto_gps setting, unlike the ADD_WIDGET branch.
                        val autoLocOnly = false

                        if (Logger.LOG) {
                            Logger.d(
                                TAG,
                                "manual update asked for " + (if (autoLocWidget) "AUTO LOC" else "fav")
                            )
                        }

                        if (Logger.LOG) {
                            Logger.d(
                                TAG,
                                "manual update asked for " + (if (autoLocWidget) "auto loc" else "Fav")
                            )
                        }

                        val inputData: MutableMap<String, Any> = HashMap()
                        inputData.put("autoLocOnly", autoLocOnly)
                        inputData.put("com.zalrelio.weatherxs.app.WidgetId", widgetId)

                        val widgetWorkRequest = OneTimeWorkRequest.Builder(BackgroundFetchDataWorker::class.java)
                            .setInputData(Data.Builder().putAll(inputData).build())
                            .build()

                        WorkManager
                            .getInstance(mContext)
                            .enqueueUniqueWork("OneTimeWorkRequest", ExistingWorkPolicy.REPLACE, widgetWorkRequest)

                        return

                    } else if (mRemoteViewsType != null) {

                        // Reached when the id is 0, negative or not in the type map, for example a
                        // system update broadcast with no widget id; the fetch is queued with no
                        // widget id at all.
                        if (Logger.LOG) {
                            Logger.d(TAG, "SERVICE_ACTION_UPDATE WidgetId 0 received by system, force to reload all the widgets")
                        }

                        val autoLocOnly = false

                        val inputData: MutableMap<String, Any> = HashMap()
                        inputData.put("autoLocOnly", autoLocOnly)

                        val widgetWorkRequest = OneTimeWorkRequest.Builder(BackgroundFetchDataWorker::class.java)
                            .setInputData(Data.Builder().putAll(inputData).build())
                            .build()

                        WorkManager
                            .getInstance(mContext)
                            .enqueueUniqueWork("OneTimeWorkRequest", ExistingWorkPolicy.REPLACE, widgetWorkRequest)

                        return
                    }
                }

                // SHOW_REFRESH_INFO redraws the widget, then opens the reload row and makes the
                // next top-bar tap send HIDE_REFRESH_INFO.
                if ("com.zalrelio.weatherxs.widget.service.SHOW_REFRESH_INFO" == intent.action) {
                    val widgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)

                    if (widgetId > 0 && mRemoteViewsType != null && mRemoteViewsType.containsKey(
                            widgetId
                        )
                    ) {

                        val type = mRemoteViewsType.get(widgetId)!!

                        // update() rebuilds and posts the full views first; the changes below are
                        // then applied on top of the freshly stored views.
                        update(widgetId, type)

                        // Present because update() just stored it, unless update() returned early
                        // for missing location or cached data, in which case the unwrap below
                        // throws and the outer catch logs it.
                        val views = mRemoteViewsMap.get(widgetId)

                        if (Logger.LOG) {
                            Logger.d(TAG, "SERVICE_ACTION_SHOW_REFRESH_INFO for widgetid:" + widgetId)
                        }

                        // Shows the reload row and swaps the toggle icon to its close variant.
                        views!!.setViewVisibility(R.id.reload, View.VISIBLE)
                        views.setImageViewResource(R.id.showReloadInfo, R.drawable.ic_widget_show_refresh_close)

                        // The widget id is appended to a custom URI that becomes the intent data;
                        // PendingIntent matching compares data, so with request code 0 each widget
                        // keeps its own PendingIntent instead of the last one overwriting all of
                        // them.
                        val uri = Uri.withAppendedPath(
                                Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"),
                        java.lang.String.valueOf(widgetId)
                    )

                        // The top bar now sends HIDE_REFRESH_INFO, so the next tap closes the row;
                        // update() had wired it to SHOW because mIDWidgetExpanded is not set on
                        // this path.
                        var intent1 = buildIntentForWidget(mContext, mRemoteViewsType.get(widgetId)!!, WIDGET_ACTION_HIDE_REFRESH_INFO)
                        intent1!!.putExtra("appWidgetId", widgetId)
                        intent1.data = uri
                        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but
                        // replaces its extras with these.
                        var pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT)

                        views.setOnClickPendingIntent(R.id.widget_top_bar, pendingIntent)
                        // Types 2 and 3 also take the toggle on the main icon, matching how
                        // update() wires them.
                        if (type == 2 || type == 3) {
                            views.setOnClickPendingIntent(R.id.ico, pendingIntent)
                        }

                        // partiallyUpdateAppWidget merges these changes into what the widget
                        // already shows instead of replacing the whole view tree.
                        AppWidgetManager.getInstance(mContext).partiallyUpdateAppWidget(widgetId, views)

                        return
                    }

                    // An unknown or missing id is ignored for this action.
                    return
                }

                // HIDE_REFRESH_INFO mirrors SHOW: redraw, close the reload row, restore the open
                // icon, and make the next top-bar tap send SHOW_REFRESH_INFO.
                if ("com.zalrelio.weatherxs.widget.service.HIDE_REFRESH_INFO" == intent.action) {
                    val widgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)

                    if (widgetId > 0 && mRemoteViewsType != null && mRemoteViewsType.containsKey(
                            widgetId
                        )
                    ) {

                        val type = mRemoteViewsType.get(widgetId)!!

                        update(widgetId, type)

                        val views = mRemoteViewsMap.get(widgetId)

                        if (Logger.LOG) {
                            Logger.d(TAG, "SERVICE_ACTION_HIDE_REFRESH_INFO for widgetid:" + widgetId)
                        }

                        views!!.setViewVisibility(R.id.reload, View.GONE)
                        views.setImageViewResource(R.id.showReloadInfo, R.drawable.ic_widget_show_refresh)

                        val uri = Uri.withAppendedPath(
                            Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"),
                            java.lang.String.valueOf(widgetId)
                        )

                        var intent1 = buildIntentForWidget(mContext, mRemoteViewsType.get(widgetId)!!, WIDGET_ACTION_SHOW_REFRESH_INFO)
                        intent1!!.putExtra("appWidgetId", widgetId)
                        intent1.data = uri
                        val pendingIntent = PendingIntent.getBroadcast(
                            mContext,
                            0,
                            intent1,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        )

                        views.setOnClickPendingIntent(R.id.widget_top_bar, pendingIntent)
                        if (type == 2 || type == 3) {
                            views.setOnClickPendingIntent(R.id.ico, pendingIntent)
                        }

                        AppWidgetManager.getInstance(mContext).partiallyUpdateAppWidget(widgetId, views)

                        return
                    }

                    return
                }

                // REFRESH redraws from cache only; no fetch is queued here.
                if ("com.zalrelio.weatherxs.widget.service.REFRESH" == intent.action) {
                    val appWidgetManager = AppWidgetManager.getInstance(mContext)
                    // error and a positive id come from whoever sends REFRESH; without both, the
                    // branch falls through to redrawing every widget.
                    val error = intent.getBooleanExtra("error", false)

                    val id = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)
                    // With error set and a configured id, only that widget gets the
                    // connection-error layout and the method returns; other widgets are left as
                    // they are.
                    if (error && id > 0) {
                        if (mPrefs.contains("widget_" + id)) {
                            // The double unwrap throws if the id has a widget_ preference but was
                            // not found under any of the five providers; the outer catch then logs
                            // it.
                            val type = mRemoteViewsType!![id]!!
                            showNoConnecErrorMessage(id, type)
                            return
                        }
                    }

                    if (Logger.LOG) {
                        Logger.d(TAG, "SERVICE_ACTION_REFRESH error=" + error + " wid=" + id)
                    }

                    // Redraws every configured widget of every provider from cached data, each
                    // with its own type.
                    for (i in widgetIDClassArray.indices) {
                        val widgetIDArray = appWidgetManager.getAppWidgetIds(
                            ComponentName(
                                mContext,
                                widgetIDClassArray[i]
                            )
                        )

                        for (j in widgetIDArray.indices) {
                            if (mPrefs.contains("widget_" + widgetIDArray[j])) {
                                update(widgetIDArray[j], widgetTypeArray[i])
                            }
                        }
                    }
                }

                if (Logger.LOG) {
                    Logger.d(TAG, "End of handleCommand action:" + intent.action)
                }
            } catch (e: Exception) {
                // Exceptions from any branch end here; the widget keeps whatever was last posted
                // for it.
                e.printStackTrace()
                if (Logger.LOG) {
                    Logger.error(TAG, "handleCommand action:" + intent.action + " ERROR:" + e.message)
                }
            }
        }
    }

    /**
     * Returns a broadcast to the widget's own provider class, with an action string per code.
     * Types 1 to 3 use short WidgetProvider4xN prefixes, 4 and 5 use longer prefixes and have no
     * per-day actions, so a day code leaves their action unset. Any other type returns null, and
     * every caller unwraps it with !!, so an unknown type throws there.
     */
    private fun buildIntentForWidget(context: Context, widgetType: Int, action: Int): Intent? {
        var intent: Intent?
        when(widgetType) {
            1 -> {
                intent = Intent(context, WidgetProvider4x1::class.java)
                if(action == WIDGET_ACTION_SETUP){
                    intent.action = "WidgetProvider4x1.SETUP"
                } else if(action == WIDGET_ACTION_RELOAD) {
                    intent.action = "WidgetProvider4x1.RELOAD"
                    // An intent that carries this extra into the UPDATE action makes handleCommand
                    // mark the widget as expanded before redrawing it.
                    intent.putExtra("reload_ico", true)
                } else if(action == WIDGET_ACTION_START) {
                    intent.action = "WidgetProvider4x1.START_APP"
                } else if(action == WIDGET_ACTION_START_DAY0) {
                    intent.action = "WidgetProvider4x1.START_APP_D0"
                } else if(action == WIDGET_ACTION_START_DAY1) {
                    intent.action = "WidgetProvider4x1.START_APP_D1"
                } else if(action == WIDGET_ACTION_START_DAY2) {
                    intent.action = "WidgetProvider4x1.START_APP_D2"
                } else if(action == WIDGET_ACTION_START_DAY3) {
                    intent.action = "WidgetProvider4x1.START_APP_D3"
                } else if(action == WIDGET_ACTION_START_DAY4) {
                    intent.action = "WidgetProvider4x1.START_APP_D4"
                } else if(action == WIDGET_ACTION_SET_ALARM) {
                    intent.action = "WidgetProvider4x1.SET_ALARM"
                } else if(action == WIDGET_ACTION_SHOW_REFRESH_INFO) {
                    intent.action = "WidgetProvider4x1.SHOW_REFRESH_INFO"
                } else if(action == WIDGET_ACTION_HIDE_REFRESH_INFO) {
                    intent.action = "WidgetProvider4x1.HIDE_REFRESH_INFO"
                }
            }
            2 -> {
                intent = Intent(context, WidgetProvider4x2::class.java)
                if(action == WIDGET_ACTION_SETUP){
                    intent.action = "WidgetProvider4x2.SETUP"
                } else if(action == WIDGET_ACTION_RELOAD) {
                    intent.action = "WidgetProvider4x2.RELOAD"
                    intent.putExtra("reload_ico", true)
                } else if(action == WIDGET_ACTION_START) {
                    intent.action = "WidgetProvider4x2.START_APP"
                } else if(action == WIDGET_ACTION_START_DAY0) {
                    intent.action = "WidgetProvider4x2.START_APP_D0"
                } else if(action == WIDGET_ACTION_START_DAY1) {
                    intent.action = "WidgetProvider4x2.START_APP_D1"
                } else if(action == WIDGET_ACTION_START_DAY2) {
                    intent.action = "WidgetProvider4x2.START_APP_D2"
                } else if(action == WIDGET_ACTION_START_DAY3) {
                    intent.action = "WidgetProvider4x2.START_APP_D3"
                } else if(action == WIDGET_ACTION_START_DAY4) {
                    intent.action = "WidgetProvider4x2.START_APP_D4"
                } else if(action == WIDGET_ACTION_SET_ALARM) {
                    intent.action = "WidgetProvider4x2.SET_ALARM"
                } else if(action == WIDGET_ACTION_SHOW_REFRESH_INFO) {
                    intent.action = "WidgetProvider4x2.SHOW_REFRESH_INFO"
                } else if(action == WIDGET_ACTION_HIDE_REFRESH_INFO) {
                    intent.action = "WidgetProvider4x2.HIDE_REFRESH_INFO"
                }
            }
            3 -> {
                intent = Intent(context, WidgetProvider4x3::class.java)
                if(action == WIDGET_ACTION_SETUP){
                    intent.action = "WidgetProvider4x3.SETUP"
                } else if(action == WIDGET_ACTION_RELOAD) {
                    intent.action = "WidgetProvider4x3.RELOAD"
                    intent.putExtra("reload_ico", true)
                } else if(action == WIDGET_ACTION_START) {
                    intent.action = "WidgetProvider4x3.START_APP"
                } else if(action == WIDGET_ACTION_START_DAY0) {
                    intent.action = "WidgetProvider4x3.START_APP_D0"
                } else if(action == WIDGET_ACTION_START_DAY1) {
                    intent.action = "WidgetProvider4x3.START_APP_D1"
                } else if(action == WIDGET_ACTION_START_DAY2) {
                    intent.action = "WidgetProvider4x3.START_APP_D2"
                } else if(action == WIDGET_ACTION_START_DAY3) {
                    intent.action = "WidgetProvider4x3.START_APP_D3"
                } else if(action == WIDGET_ACTION_START_DAY4) {
                    intent.action = "WidgetProvider4x3.START_APP_D4"
                } else if(action == WIDGET_ACTION_SET_ALARM) {
                    intent.action = "WidgetProvider4x3.SET_ALARM"
                } else if(action == WIDGET_ACTION_SHOW_REFRESH_INFO) {
                    intent.action = "WidgetProvider4x3.SHOW_REFRESH_INFO"
                } else if(action == WIDGET_ACTION_HIDE_REFRESH_INFO) {
                    intent.action = "WidgetProvider4x3.HIDE_REFRESH_INFO"
                }
            }
            4 -> {
                intent = Intent(context, WidgetProviderClock1::class.java)
                if(action == WIDGET_ACTION_SETUP){
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC1.SETUP"
                } else if(action == WIDGET_ACTION_RELOAD) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC1.RELOAD"
                    intent.putExtra("reload_ico", true)
                } else if(action == WIDGET_ACTION_START) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC1.START_APP"
                } else if(action == WIDGET_ACTION_SET_ALARM) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC1.SET_ALARM"
                } else if(action == WIDGET_ACTION_SHOW_REFRESH_INFO) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC1.SHOW_REFRESH_INFO"
                } else if(action == WIDGET_ACTION_HIDE_REFRESH_INFO) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC1.HIDE_REFRESH_INFO"
                }
            }
            5 -> {
                intent = Intent(context, WidgetProviderClock2::class.java)
                if(action == WIDGET_ACTION_SETUP){
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC2.SETUP"
                } else if(action == WIDGET_ACTION_RELOAD) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC2.RELOAD"
                    intent.putExtra("reload_ico", true)
                } else if(action == WIDGET_ACTION_START) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC2.START_APP"
                } else if(action == WIDGET_ACTION_SET_ALARM) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC2.SET_ALARM"
                } else if(action == WIDGET_ACTION_SHOW_REFRESH_INFO) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC2.SHOW_REFRESH_INFO"
                } else if(action == WIDGET_ACTION_HIDE_REFRESH_INFO) {
                    intent.action = "com.zalrelio.weatherxs.widget.WidgetProviderC2.HIDE_REFRESH_INFO"
                }
            }
            else -> {
                // Only types outside 1 to 5 reach this branch.
                intent = null
            }
        }

        return intent
    }

    /**
     * Draws the current moon phase behind a night weather icon and sets the combined bitmap on
     * imgViewId; any failure on the way shows defIcoId instead, so callers need no error handling.
     */
    private fun createMoonPhaseIcon(data: WeatherData, mStyle: Int, defIcoId: Int, imgName: String, widgetView : RemoteViews, imgViewId: Int) {
        try {
            val fullPM = data.getWeatherValue("astronomy", "moon_phase_percentIlluminated")
            val moonPhase = data.getWeatherValue("astronomy", "phaseofMoon")
            val ageOfMoon = data.getWeatherValue("astronomy", "ageOfMoon")
            val latitude = data.getWeatherValue("geoid", "latitude")
            val lat = latitude.toDouble()
            // The phase resource name also depends on latitude; the result has to be one of the
            // names in moonListSrc.
            val src = WeatherData.getMoonResourceName(mContext, ageOfMoon, fullPM, moonPhase, lat)
            // indexOf returns -1 for a name not in the list, and reading moonListDst at -1 throws,
            // so an unexpected phase name also ends in the fallback icon.
            val moonIndex = moonListSrc.indexOf(src)
            // Maps by position between the two lists: three neighbouring source phases share one
            // drawn image. Example: moon_c4 is at index 5 in moonListSrc, and index 5 of
            // moonListDst is moon_c2; moon_c5 and moon_c6 map there too.
            val imgName2 = moonListDst[moonIndex]

            // Style 1 reads the Normal tables, every other style the Real tables; a missing entry
            // gives null and the unwraps further down throw into the fallback.
            val moonPosition = if(mStyle == 1) {
                moonNormalPosMap[imgName]
            } else {
                moonRealPosMap[imgName]
            }

            val moonSize = if(mStyle == 1) {
                moonNormalSizeMap[imgName]
            } else {
                moonRealSizeMap[imgName]
            }

            // Drawable prefix: nodpi_st4_ and nodpi_st5_ for styles 4 and 5, nodpi_st1_ for every
            // other style. Example: style 1 with moon_c2 looks up nodpi_st1_moon_c2.
            var sub = "nodpi_st1_"
            if(mStyle == 4) sub = "nodpi_st4_"
            if(mStyle == 5) sub = "nodpi_st5_"

            // getIdentifier returns 0 for a missing drawable; decoding then gives no bitmap and
            // the first use of it throws, which shows defIcoId.
            val ix: Int = mContext.resources.getIdentifier(sub+imgName2, "drawable", mContext.packageName)
            val moonBitmap = BitmapFactory.decodeResource(mContext.resources, ix)

            // The base icon uses the same prefix as the moon, for example nodpi_st1_n200, so both
            // images come from the same style set.
            val icoId = WeatherData.getDrawableResourceByIdentifier(mContext, sub+imgName)

            val baseIcoBitmap = BitmapFactory.decodeResource(mContext.resources, icoId)
            // Measured once per instance from st1_d000 for style 1 and st4_d000 otherwise; every
            // later call, whatever its style, reuses that width.
            if(mWidgetIcoDefSize == -1) {
                val baseIcoBitmapDef = BitmapFactory.decodeResource(mContext.resources, if(mStyle == 1) R.drawable.st1_d000 else R.drawable.st4_d000)
                mWidgetIcoDefSize = baseIcoBitmapDef.width
            }
            // The output is a square of the measured width; example: a 128 px base icon gives
            // scale 128 / 256 = 0.5.
            val ssize = mWidgetIcoDefSize
            // Moon positions and sizes are given for a 256 px icon
            val scale = ssize / 256F

            // ARGB_8888 keeps the transparent areas around both images, so the widget background
            // shows through.
            val bitmap = Bitmap.createBitmap(ssize, ssize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // After this scale every coordinate drawn is in the 256 px space of the moon tables.
            canvas.scale(scale, scale)

            val w = moonBitmap.width
            val h = moonBitmap.height

            val src2 = Rect(0, 0, w, h)
            // Example: for n210 in a style other than 1, position (6, 2) and size 149 give Rect(6,
            // 2, 155, 151); at scale 0.5 it lands at about (3, 1) to (77, 75) in the real bitmap.
            val dst = Rect(moonPosition!![0], moonPosition[1], moonPosition[0] + moonSize!![0], moonPosition[1] + moonSize[1])


            // Anti-alias and bitmap filtering smooth the down-scaled moon and icon.
            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true

            // Moon first, base icon second, so the icon's opaque parts cover the moon wherever
            // they overlap.
            canvas.drawBitmap(moonBitmap, src2, dst, paint)
            // Drawn at the origin without a destination rectangle, so the base icon keeps its own
            // pixel size under the canvas scale.
            canvas.drawBitmap(baseIcoBitmap, 0F, 0F, paint)

            widgetView.setImageViewBitmap(imgViewId, bitmap)

        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception above, including a missing table entry or drawable, leaves the plain
            // styled icon in the view.
            widgetView.setImageViewResource(imgViewId, defIcoId)
        }

    }

    /**
     * Cache key for WeatherData. Example: a name whose hashCode is 12345 and country code FR gives
     * worker_12345-FR; auto-location widgets have an empty country code by now, so their key ends
     * with a hyphen.
     */
    private fun getDataProviderAliasName(location: LocationManager2.Location2): String {
        return StringBuilder("worker_").append(location.locationName.hashCode()).append('-').append(location.locationCountryCode).toString()
    }

    //Get the resource number of weather icon specified style.
    private fun getIcoStyled(style: Int, idName: String): Int {
        // Prefixes st1_ to st5_ for styles 1 to 5 and white_ for 6. Any style outside 1 to 6
        // returns 0; update() then skips the main and next icons, and the five-day rows show
        // empty_box.
        when (style) {
            1 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st1_" + idName)
            2 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st2_" + idName)
            3 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st3_" + idName)
            4 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st4_" + idName)
            5 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st5_" + idName)
            6 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "white_" + idName)
        }
        return 0
    }


    /**
     * Follows the device 24-hour setting, not a per-widget option.
     */
    private fun is24HourMode(context: Context): Boolean {
        return DateFormat.is24HourFormat(context)
    }

    /**
     * Rebuilds the widget's location from preferences; returns null when widget_<id> is missing or
     * empty, and update() then draws nothing.
     */
    private fun loadLocationFromPrefs(widgetId: Int): LocationManager2.Location2? {

        // Auto-location widgets later get their country cleared and their name replaced by the
        // worker's last name, which changes the cache key built from this location.
        val autoGpsMode = mPrefs.getBoolean("auto_gps_widget_$widgetId", false)
        val prefLocString = mPrefs.getString("widget_$widgetId", "")
        val prefGeoID = mPrefs.getString("geoid_$widgetId", "")
        // Time zone precedence, highest first: tz_prefs entry for the geo id, then mod_tz_<id>
        // when non-empty, then tz_<id>, and when all of those are empty, the seventh stored field.
        var prefTmZone = mPrefs.getString("tz_$widgetId", "")
        val modTmZone = mPrefs.getString("mod_tz_$widgetId", "")

        // A separate preference file keyed by geo id; prefGeoID can be empty, and a key saved
        // under the empty string would then match.
        val prefs = mContext.getSharedPreferences("tz_prefs", Context.MODE_PRIVATE)
        if (prefs.contains(prefGeoID)) {
            prefTmZone = prefs.getString(prefGeoID, "")
            if (Logger.LOG) Logger.d(TAG, "loadLocationFromPrefs widgetID:" + widgetId + " TIME ZONE use personal TZ=" + prefTmZone)
        } else {
            if (modTmZone != "") {
                if (Logger.LOG) Logger.d(TAG, "loadLocationFromPrefs widgetID:" + widgetId + " TIME ZONE uses modifiedTZ=" + modTmZone)
                prefTmZone = modTmZone
            }
        }

        // Stays null only when nothing is stored.
        var location: LocationManager2.Location2? = null
        if (prefLocString != null && "" != prefLocString) {
            try {
                // Created before parsing, so a malformed string returns a partly filled location:
                // the catch below swallows the error, and the fields read before it keep their
                // values.
                location = LocationManager2.Location2()

                // Stored as: type, name, latitude, longitude, country code, country, time zone
                val LOC_VALUE_SEPARATOR = "\u00a6"
                // Example: 1¦Name¦48.8¦2.3¦FR¦Country¦Europe/Paris splits into seven fields; a
                // string with fewer fields throws when a missing index is read, leaving the rest
                // unset.
                val prefLocSplitted = prefLocString.split(LOC_VALUE_SEPARATOR)
                // A non-numeric type throws here, so the location keeps only its default values.
                location.type = Integer.parseInt(prefLocSplitted[0])
                location.locationName = prefLocSplitted[1]

                if (Logger.LOG) Logger.d(TAG, "DEBUG loc : " + prefLocString)

                // An empty latitude field leaves the geo position unset; a non-empty latitude with
                // a non-numeric longitude throws.
                if (prefLocSplitted[2] != "") {
                    location.setGeoPos(prefLocSplitted[2].toDouble(),  prefLocSplitted[3].toDouble())
                }

                location.locationCountryCode = prefLocSplitted[4]
                location.locationCountry = prefLocSplitted[5]

                // A geo id that is not a number is ignored on its own, without stopping the rest
                // of the parse.
                if (prefGeoID != "") {
                    try {
                        location.locationGeoID = java.lang.Long.parseLong(prefGeoID!!)
                    } catch (ignore: Exception) {
                    }

                }

                // Auto-location widgets drop the stored country and, when the worker has saved
                // one, use the worker's location name instead, so the cache key follows the
                // worker's data.
                if (autoGpsMode) {
                    location.locationCountryCode = ""
                    location.locationCountry = ""
                    val workerGeoLocName = mPrefs.getString(BackgroundFetchDataWorker.WORKER_AUTO_LOC_NAME, "")
                    if (workerGeoLocName != null && workerGeoLocName != "") {
                        location.locationName = workerGeoLocName
                        if (Logger.LOG) Logger.d(TAG, "loadLocationFromPrefs set worker geoloc name:$workerGeoLocName")
                    }
                }

                // Field 6 is used only when none of the preference sources gave a zone; when it is
                // empty too, the location's own default stays.
                if (prefTmZone == "") {
                    if (prefLocSplitted[6] != "")
                        location.timeZone = prefLocSplitted[6]
                } else {
                    location.timeZone = prefTmZone
                }

            } catch (ignore: Exception) {
            }

        }

        return location
    }

    /**
     * Fills the bottom info line with the last update time and wires the reload and settings
     * buttons; clock types (above 3) return at once.
     */
    private fun refreshLastUpdatedInfoLine(views: RemoteViews, widgetId: Int, widgetSize: Int) {

        if (widgetSize > 3) {
            return
        }

        if (Logger.LOG) Logger.d(TAG, "refreshLastUpdatedInfoLine widgetid:$widgetId")

        // Widget last update
        var lastUpdate = mPrefs.getLong("lastUpdateMills", 0L)

        // Let's check if the manual update is more recent
        val lastUpdateManual = mPrefs.getLong("widgetRequestUpdate_$widgetId", 0L)
        // The newer of the global and per-widget times wins. Example: lastUpdateMills 1000 and
        // widgetRequestUpdate_42 2000 give 2000; with a manual value of 0 the global one is kept.
        if (lastUpdateManual != 0L && lastUpdateManual > lastUpdate) {
            if (Logger.LOG) Logger.d(TAG, "widgetRequestUpdate is more recent show")
            lastUpdate = lastUpdateManual
        } else {
            if (Logger.LOG) Logger.d(TAG, "widgetRequestUpdate show lastUpdate")
        }

        // With no recorded update at all, the info line keeps the layout's text and the reload and
        // settings buttons get no tap action.
        if (lastUpdate > 0L) {
            val updated = Calendar.getInstance()
            updated.timeInMillis = lastUpdate

            val sdf: SimpleDateFormat

            // HH:mm or hh:mm a in the default locale, for example 07:05 or 07:05 PM.
            if (is24HourMode(mContext.applicationContext)) {
                sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            } else {
                sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
            }
            val formattedDate = sdf.format(updated.time)

            val locale = mContext.resources.configuration.locale
            // Long date in the configuration locale, written before the time, as in a long date
            // followed by 19:05.
            val dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, locale)
            val formattedDate1 = dateFormat.format(updated.time)

            views.setTextViewText(R.id.info_line, "$formattedDate1 $formattedDate")

            if (Logger.LOG) Logger.d(TAG, "refreshLastUpdatedInfoLine widgetid:$widgetId set infoline:$formattedDate1")

            val appdataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())

            // The widget type is passed as its size; reload sends RELOAD with the reload_ico extra
            // to the widget's provider. Only types 1 to 3 get here.
            val clipCit = buildIntentForWidget(mContext.applicationContext, widgetSize, WIDGET_ACTION_RELOAD)!!
            clipCit.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            clipCit.data = appdataUri
            val pcClipCit = PendingIntent.getBroadcast(mContext.applicationContext, 0, clipCit, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.reload, pcClipCit)

            // SETTING BUTTON
            val clickSet: Intent
            // Type 1 opens the 4x1 settings activity, type 2 the 4x2, and any other type the 4x3.
            when (widgetSize) {
                1 -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x1::class.java)
                2 -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x2::class.java)
                else -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x3::class.java)
            }

            clickSet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            clickSet.data = appdataUri
            // Activity PendingIntent with the widget URI as data, so each widget's settings button
            // opens with its own id.
            val pcClickSet = PendingIntent.getActivity(mContext.applicationContext, 0, clickSet, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.settings, pcClickSet)
        }
    }

    /**
     * Writes infoMessage into the info line of the views update() stored for this widget and
     * reposts them; without stored views it does nothing.
     */
    private fun showErrorMessage(widgetId: Int, infoMessage: String?) {

        if (Logger.LOG) Logger.d(TAG, "[showErrorMessage] widgetid:$widgetId")

        // The map only holds views for ids update() drew in this instance.
        if (mRemoteViewsMap != null && mRemoteViewsMap.containsKey(widgetId)) {

            try {
                if (Logger.LOG) Logger.d(TAG, "[showErrorMessage] widgetid:$widgetId update infoline message:$infoMessage")

                val views = mRemoteViewsMap[widgetId]
                views!!.setTextViewText(R.id.info_line, infoMessage)

                // Full update with the stored views, so the rest of the widget stays as update()
                // drew it.
                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    /**
     * Shows the wait text in the info line of this instance's stored views and reposts them;
     * handleCommand calls it right after update() for a manual refresh.
     */
    private fun showLoadingMessage(widgetId: Int, widgetSize: Int) {

        if (Logger.LOG) Logger.d(TAG, "[showLoadingMessage] widgetid:$widgetId")

        if (mRemoteViewsMap != null && mRemoteViewsMap.containsKey(widgetId)) {
            if (Logger.LOG) Logger.d(TAG, "[showLoadingMessage] widgetid:$widgetId update infoline message:" + mContext.getString(R.string.wait))

            val views = mRemoteViewsMap[widgetId]
            views!!.setTextViewText(R.id.info_line, mContext.getString(R.string.wait))

            // Full update: the stored views already contain everything update() set, plus the wait
            // text.
            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views)
        }
    }

    /**
     * Replaces a weather widget (types 1 to 3) with the full layout showing the loading-error text
     * and working reload and settings buttons; clock types are left as they are.
     */
    private fun showNoConnecErrorMessage(widgetId: Int, widgetSize: Int) {

        if (widgetSize > 3) {
            return
        }

        if (Logger.LOG) Logger.d(TAG, "[showNoConnecErrorMessage] widgetid:$widgetId")

        if (Logger.LOG) Logger.d(TAG, "[showNoConnecErrorMessage] widgetid:$widgetId showNoConnecErrorMessage:" + mContext.getString(R.string.net_not_available))

        // A fresh layout, not the user's styled one, so colours and background settings are not
        // applied until the next update().
        val views = RemoteViews(mContext.packageName, R.layout.widget_layout_full)

        // The reload row is forced open so the user can retry straight away.
        views.setViewVisibility(R.id.reload, View.VISIBLE)

        views.setTextViewText(R.id.info_line, mContext.getString(R.string.loading_error))

        val appdataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())

        // Same reload and settings wiring as refreshLastUpdatedInfoLine, with the widget URI
        // keeping each widget's PendingIntent separate.
        val clipCit = buildIntentForWidget(mContext.applicationContext, widgetSize, WIDGET_ACTION_RELOAD)!!
        clipCit.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        clipCit.data = appdataUri
        val pcClipCit = PendingIntent.getBroadcast(mContext.applicationContext, 0, clipCit, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.reload, pcClipCit)

        // SETTING BUTTON
        var clickSet: Intent
        when (widgetSize) {
            1 -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x1::class.java)
            2 -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x2::class.java)
            else -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x3::class.java)
        }

        clickSet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        clickSet.data = appdataUri
        var pcClickSet = PendingIntent.getActivity(mContext.applicationContext, 0, clickSet, PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.settings, pcClickSet)

        // Full update: the error layout replaces everything the widget showed.
        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views)
    }

    /**
     * Draws one widget from cached data and posts it. It returns without drawing when the widget
     * has no stored location or no cached data; failures while filling weather fields leave those
     * fields as they are but the widget is still posted.
     */
    private fun update(widgetId: Int, widgetType: Int) {
        if (Logger.LOG)
            Logger.debug(TAG!!, "[update] Widgetid:$widgetId")
        // AM/PM strings for the default locale, lowercased for the ampm view, for example pm.
        val amPm = DateFormatSymbols().amPmStrings
        val format = if (is24HourMode(mContext!!)) FORMAT_24_HOURS else FORMAT_12_HOURS
        val ampmInex0 = amPm[0].lowercase()
        val ampmInex1 = amPm[1].lowercase()
        // update() only reads cached data here; fetching is left to the worker queued by
        // handleCommand.
        val location = loadLocationFromPrefs(widgetId)
        // With no location or no name, the widget keeps whatever it last showed.
        if (location != null && location.locationName != null) {
            val locationKeyCode: String?
            locationKeyCode = getDataProviderAliasName(location)
            var weatherData: WeatherData
            try {
                // A false result from reloadDataFromCache is turned into an exception so that both
                // kinds of failure take the retry path below.
                weatherData = WeatherData.getInstance(locationKeyCode)
                if (!weatherData.reloadDataFromCache()) {
                    throw Exception("no data")
                }
            } catch (e: Exception) {
                if (Logger.LOG) {
                    Logger.error(
                        TAG!!,
                        "[update] data provider: $locationKeyCode not exists cur load error:${e.message}"
                    )
                }
                // Retry: initialise the settings from default JSON, create the data slot for this
                // key, then read the cache again; loaded_<id> records that this retry succeeded.
                try {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(mContext!!.applicationContext)
                    SettingsLoader.initInstance(prefs, mContext!!.getString(R.string.def_json_settings))
                    WeatherData.createDataLocName(locationKeyCode)
                    weatherData = WeatherData.getInstance(locationKeyCode)
                    if (!weatherData.reloadDataFromCache()) {
                        throw Exception("no data")
                    }
                    mPrefs!!.edit().putBoolean("loaded_$widgetId", true).apply()
                    if (Logger.LOG) Logger.debug(TAG!!, "[update] data provider: $locationKeyCode data reloaded from cache")
                } catch (e2: Exception) {
                    if (Logger.LOG) Logger.debug(TAG!!, "[update] data provider: $locationKeyCode reload cache error")
                    // Still no data: nothing is drawn, and the caller's following steps, such as
                    // the wait text, find no stored views.
                    return
                }

            }

            // A zone of GMT is treated as possibly an unset default and replaced by the data's
            // local_tz_long, unless that is GMT too.
            if (location.getTimeZone(mContext!!) == "GMT") {
                if (Logger.LOG) {
                    Logger.debug(TAG!!, "[update] Widgetid:" + widgetId + " possible empty default GMT Time zone, try to get it from DATA")
                }
                try {
                    val timezoneLong = weatherData.getWeatherValue("observation", "local_tz_long")
                    if (timezoneLong != "GMT") {
                        location.setTimeZone(timezoneLong)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            var revert: Boolean
            try {
                // prefTempOrder 2 puts the maximum before the minimum everywhere in the widget;
                // any other value, or an error, keeps min then max.
                revert = mPrefs!!.getString("prefTempOrder", "1") == "2"
            } catch (e: Exception) {
                revert = false
            }

            // Background alpha from 0 to 255; 0 leaves the background image fully transparent.
            val transparencyBackground = mPrefs!!.getInt("widget_transparency_$widgetId", 0)
            val gradientBackground = mPrefs!!.getBoolean(
                "widget_gradient_$widgetId",
                true
            )
            // Rounded corners need the preference and a visible background. Example: rounded on,
            // transparency 0, gradient off gives square corners; the same with gradient on gives
            // rounded.
            val rounded = mPrefs!!.getBoolean(
                "widget_round_corner_$widgetId",
                WidgetFavActivity4x3.DEF_widget_round_corner
            ) && (transparencyBackground > 0 || gradientBackground)
            val layout: Int
            // First pick: types 1 to 3 choose among four shared layouts, clock types always get a
            // square layout here, and any other type gets 0.
            layout = when {
                widgetType <= 3 -> if (gradientBackground) {
                    if (rounded) {
                        R.layout.layout_widget_rounded_gradient
                    } else {
                        R.layout.layout_widget_square_gradient
                    }
                } else if (rounded)
                    R.layout.layout_widget_rounded_opaque
                else
                    R.layout.layout_widget_square_opaque
                widgetType == 4 -> if (gradientBackground) R.layout.layout_widget_clock1_square_gradient else R.layout.layout_widget_clock1_square_opaque
                widgetType == 5 -> if (gradientBackground) R.layout.layout_widget_clock2_square_gradient else R.layout.layout_widget_clock2_square_opaque
                else -> 0
            }
            // Second pass: for clock types with rounded set it switches to the rounded clock
            // layouts; for types 1 to 3 it repeats the choice made above.
            var newLayout = layout
            if (widgetType <= 3 && rounded) {
                newLayout = if (gradientBackground) R.layout.layout_widget_rounded_gradient else R.layout.layout_widget_rounded_opaque
            } else if (widgetType == 4 && rounded) {
                newLayout =
                    if (gradientBackground) R.layout.layout_widget_clock1_rounded_gradient else R.layout.layout_widget_clock1_rounded_opaque
            } else if (widgetType == 5 && rounded) {
                newLayout =
                    if (gradientBackground) R.layout.layout_widget_clock2_rounded_gradient else R.layout.layout_widget_clock2_rounded_opaque
            }
            val fontType = mPrefs!!.getInt("widget_font_type_$widgetId", 0)
            // Font type 1 maps each layout to its thin variant, for example
            // layout_widget_rounded_gradient to layout_widget_rounded_gradient_thin; a layout with
            // no thin variant is kept.
            if (fontType == 1) {
                newLayout = when (newLayout) {
                    R.layout.layout_widget_clock1_rounded_gradient -> R.layout.layout_widget_clock1_rounded_gradient_thin
                    R.layout.layout_widget_clock1_rounded_opaque -> R.layout.layout_widget_clock1_rounded_opaque_thin
                    R.layout.layout_widget_clock1_square_gradient -> R.layout.layout_widget_clock1_square_gradient_thin
                    R.layout.layout_widget_clock1_square_opaque -> R.layout.layout_widget_clock1_square_opaque_thin
                    R.layout.layout_widget_clock2_rounded_gradient -> R.layout.layout_widget_clock2_rounded_gradient_thin
                    R.layout.layout_widget_clock2_rounded_opaque -> R.layout.layout_widget_clock2_rounded_opaque_thin
                    R.layout.layout_widget_clock2_square_gradient -> R.layout.layout_widget_clock2_square_gradient_thin
                    R.layout.layout_widget_clock2_square_opaque -> R.layout.layout_widget_clock2_square_opaque_thin
                    R.layout.layout_widget_rounded_gradient -> R.layout.layout_widget_rounded_gradient_thin
                    R.layout.layout_widget_rounded_opaque -> R.layout.layout_widget_rounded_opaque_thin
                    R.layout.layout_widget_square_gradient -> R.layout.layout_widget_square_gradient_thin
                    R.layout.layout_widget_square_opaque -> R.layout.layout_widget_square_opaque_thin
                    else -> newLayout
                }
            }
            // Built from scratch on every call; the final updateAppWidget replaces the widget with
            // it, so nothing from an earlier draw is carried over.
            val rv = RemoteViews(mContext!!.packageName, newLayout)

            rv.setViewVisibility(R.id.core, View.VISIBLE)

            // Stored for showLoadingMessage, showErrorMessage and the show/hide branches, which
            // add their changes to these views.
            mRemoteViewsMap[widgetId] = rv
            mRemoteViewsType[widgetId] = widgetType

            try {
                val showTopBar = mPrefs!!.getBoolean("widget_top_bar_$widgetId", true)
                // Rounded layouts use a drawable for the top bar; square ones get a flat colour.
                if (rounded) {
                    if (showTopBar)
                        rv.setInt(R.id.widget_top_bar, "setBackgroundResource", R.drawable.widget_rounded_top_bar)
                    else
                        rv.setInt(R.id.widget_top_bar, "setBackgroundResource", 0)
                } else {
                    // Square top bar: hidden gives colour 0 (fully transparent); transparency 0
                    // gives opaque black; otherwise black with that alpha, for example 128 gives
                    // (128 shl 24) masked to 0x80000000.
                    rv.setInt(
                        R.id.widget_top_bar, "setBackgroundColor",
                        if (!showTopBar)
                            0
                        else
                            if (transparencyBackground == 0)
                                Color.BLACK
                            else
                                (transparencyBackground shl 24) and 0xFFFFFF.inv()
                    )
                }
                // Background color with the configured transparency
                val argb =
                    (mPrefs!!.getInt("widget_backcol_$widgetId", -1) and 0xFFFFFF) or ((transparencyBackground shl 24) and 0xFFFFFF.inv())

                // Background argb keeps the colour's RGB and takes the alpha from the
                // transparency. Example: colour -1 (default) and transparency 128 give 0x00FFFFFF
                // or 0x80000000 = 0x80FFFFFF, white at half alpha. Rounded opaque layouts tint
                // rounded_background, rounded gradient ones tint the backcol overlay, and square
                // ones always tint square_background.
                if (rounded) {
                    if (!gradientBackground) {
                        rv.setInt(R.id.rounded_background, "setColorFilter", argb)
                        rv.setInt(R.id.rounded_background, "setImageAlpha", transparencyBackground)
                    } else {
                        rv.setViewVisibility(R.id.backcol, View.VISIBLE)
                        rv.setInt(R.id.backcol, "setColorFilter", argb)
                        rv.setInt(R.id.backcol, "setImageAlpha", transparencyBackground)
                    }
                } else {
                    if (gradientBackground) {
                        rv.setViewVisibility(R.id.backcol, View.VISIBLE)
                    }

                    rv.setInt(R.id.square_background, "setColorFilter", argb)
                    rv.setInt(R.id.square_background, "setImageAlpha", transparencyBackground)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Tapping the time area sends START to the widget's provider.
            var dataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())
            var linkIntent = buildIntentForWidget(mContext!!.applicationContext, widgetType, WIDGET_ACTION_START)!!
            linkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            linkIntent.data = dataUri
            rv.setOnClickPendingIntent(
                R.id.time_layout,
                PendingIntent.getBroadcast(mContext!!.applicationContext, 0, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            )

            // Favourite locations show the clock in their own zone; any other type uses the device
            // zone. Example: a favourite stored with Europe/Paris shows Paris time on a device set
            // elsewhere.
            val cal = if (location.type == LocationManager2.Location2.TYPE_FAV) Calendar.getInstance(TimeZone.getTimeZone(location.getTimeZone(mContext!!))) else Calendar.getInstance()

            // A static time string for the view, with the format chosen from the device 24-hour
            // setting.
            val date = DateFormat.format(format, cal)
            var pmAl = ""
            if (!is24HourMode(mContext!!)) {
                // AM_PM 0 is AM and selects amPm[0]; any other value selects amPm[1]; left empty
                // in 24-hour mode.
                if (cal.get(Calendar.AM_PM) != 0)
                    pmAl = ampmInex1
                else
                    pmAl = ampmInex0
            }

            dataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())
            // Tapping the time itself sends SET_ALARM.
            linkIntent = buildIntentForWidget(mContext!!.applicationContext, widgetType, WIDGET_ACTION_SET_ALARM)!!
            linkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            linkIntent.data = dataUri
            rv.setOnClickPendingIntent(
                R.id.time,
                PendingIntent.getBroadcast(mContext!!.applicationContext, 0, linkIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            )

            rv.setTextViewText(R.id.time, date)
            try {
                // Tells the time view, through its setTimeZone setter, to use the same zone as
                // cal: the stored zone for favourites, the device zone otherwise.
                val timeZone = if (location.type == LocationManager2.Location2.TYPE_FAV) location.getTimeZone(mContext!!) else TimeZone.getDefault().id
                rv.setString(R.id.time, "setTimeZone", timeZone)
            } catch (e: Exception) {
                if (Logger.LOG) {
                    Logger.error(TAG!!, "set textclock error:" + e.message)
                }
                e.printStackTrace()
            }

            val showClock = mPrefs!!.getBoolean(
                "widget_display_clock_$widgetId",
                WidgetFavActivity4x3.DEF_widget_display_clock
            )
            // On types 1 to 3 a visible clock hides the small spacer, chance of rain and humidity;
            // those two lines are filled further down only when the clock is hidden.
            if (widgetType <= 3) {
                rv.setViewVisibility(R.id.clock_layout, if (showClock) View.VISIBLE else View.GONE)
                rv.setViewVisibility(R.id.layout_small_space, if (showClock) View.GONE else View.VISIBLE)
                rv.setViewVisibility(R.id.prop_rain, if (showClock) View.GONE else View.VISIBLE)
                rv.setViewVisibility(R.id.humidity, if (showClock) View.GONE else View.VISIBLE)
            }
            // Show next alarm info
            var nextAlarm: String? = ""
            val showAlarm = mPrefs!!.getBoolean(
                "widget_display_next_alarm_$widgetId",
                WidgetFavActivity4x3.DEF_widget_display_next_alarm
            )
            // Two sources: the legacy NEXT_ALARM_FORMATTED setting first, then AlarmManager's next
            // alarm, which replaces it when present.
            if (showAlarm) {
                nextAlarm = try {
                    Settings.System.getString(mContext!!.contentResolver, Settings.System.NEXT_ALARM_FORMATTED)
                } catch (e: Exception) {
                    null
                }

                try {
                    // Try to set next alarm info directly from system for >=21 APIs
                    val nextAlarmClock = (mContext!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextAlarmClock

                    // Only an alarm still in the future is shown; with none, nextAlarm becomes
                    // null and the alarm views are hidden below.
                    if (nextAlarmClock != null && nextAlarmClock.triggerTime > System.currentTimeMillis()) {
                        if (Logger.LOG) {
                            Logger.debug(
                                TAG!!, "System.currentTimeMillis()=" + System.currentTimeMillis() + " " +
                                        "cal time=" + cal.timeInMillis + " " + "alarmTime=" + nextAlarmClock.triggerTime + " " +
                                        "describeContents=" + nextAlarmClock.describeContents() + " " + "getShowIntent=" + nextAlarmClock.showIntent
                            )
                        }
                        // Weekday plus time in the device's hour style, for example Mon 07:30 or
                        // Mon 07:30 AM.
                        val formatStr: String?
                        formatStr = if (DateFormat.is24HourFormat(mContext!!)) {
                            "EEE HH:mm"
                        } else {
                            "EEE hh:mm a"
                        }
                        val formatter = SimpleDateFormat(formatStr, Locale.getDefault())
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = nextAlarmClock.triggerTime
                        nextAlarm = formatter.format(calendar.time)

                        // For the manufacturer named in this check, an alarm whose day of month
                        // matches tomorrow and whose Calendar.HOUR and MINUTE are both 0 is
                        // dropped; HOUR is the 12-hour field, so both 00:00 and 12:00 match.
                        if (Build.MANUFACTURER == "Xiaomi") {
                            val tomorrowCalendar = Calendar.getInstance()
                            tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1)
                            if (calendar.get(Calendar.DAY_OF_MONTH) == tomorrowCalendar.get(Calendar.DAY_OF_MONTH)) {
                                if (calendar.get(Calendar.HOUR) == 0 && calendar.get(Calendar.MINUTE) == 0) {
                                    if (Logger.LOG) {
                                        Logger.debug(TAG!!, "Xiaomi next alarm is empty clear it")
                                    }
                                    nextAlarm = null
                                }
                            }
                        }

                        if (Logger.LOG) {
                            Logger.debug(TAG!!, "update: next alarm API >=21 getNextAlarmClock=$nextAlarm")
                        }
                    } else {
                        nextAlarm = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            val formatterLoc = Formatter()

            // Same start and end gives a single date, formatted with the flag set that the
            // widget's date-format preference indexes, in cal's time zone.
            val dateFlag = DateUtils.formatDateRange(
                mContext!!, formatterLoc, cal.timeInMillis, cal.timeInMillis,
                WidgetFavActivity4x3.Widget_clock_format[mPrefs!!.getInt(
                    "widget_clock_date_format_$widgetId",
                    WidgetFavActivity4x3.DEF_widget_clock_date_format
                )],
                cal.timeZone.id
            )

            val dateStr = dateFlag.toString()
            // INVISIBLE rather than GONE keeps the alarm's space in the layout when there is no
            // alarm.
            if (nextAlarm != null && nextAlarm != "") {
                rv.setViewVisibility(R.id.alarm, View.VISIBLE)
                rv.setViewVisibility(R.id.next_alarm, View.VISIBLE)
                rv.setTextViewText(R.id.next_alarm, nextAlarm)
            } else {
                rv.setViewVisibility(R.id.alarm, View.INVISIBLE)
                rv.setViewVisibility(R.id.next_alarm, View.INVISIBLE)
            }
            rv.setTextViewText(R.id.cur_date, dateStr)
            // The ampm view gets text only in 12-hour mode; in 24-hour mode it stays invisible but
            // keeps its space.
            if (pmAl != "") {
                rv.setTextViewText(R.id.ampm, pmAl)
                rv.setViewVisibility(R.id.ampm, View.VISIBLE)
            } else {
                rv.setTextViewText(R.id.ampm, "")
                rv.setViewVisibility(R.id.ampm, View.INVISIBLE)
            }
            // Any exception in the weather part skips the remaining weather fields, but the info
            // line, colours and final post below still run.
            try {
                rv.setTextViewText(R.id.city, location.locationName)
                location.locationCountryCode
                val isCelcius = mPrefs!!.getString("prefTemp", "1") == "1"
                val icoStyle: Int
                // A saved icon style wins; older widgets without one map widget_color true to
                // style 1 and false to style 2.
                if (mPrefs!!.contains("widget_ico_style_$widgetId"))
                    icoStyle = mPrefs!!.getInt("widget_ico_style_$widgetId", 1)
                else
                    icoStyle = if (mPrefs!!.getBoolean("widget_color_$widgetId", true)) 1 else 2

                // Visual style: 1 shows one temperature and the five-day row, 2 shows current
                // conditions and the next change, 3 shows all of them; the default is 3.
                val visualStyle = mPrefs!!.getInt("widget_mode_$widgetId", 3)
                val windPref = mPrefs!!.getString("prefWind", "1")
                // A non-numeric prefWind throws here and skips the whole weather part.
                val windUnits = Integer.parseInt(windPref!!)
                // The date and hour used for every lookup below come from the data, not straight
                // from cal.
                val nextCal = weatherData!!.checkPossibleDatesRetrieval(cal)
                val hour = nextCal.get(Calendar.HOUR_OF_DAY)
                val monthDay = nextCal.get(Calendar.DAY_OF_MONTH)
                var month = nextCal.get(Calendar.MONTH)
                val year = nextCal.get(Calendar.YEAR)
                // Calendar.MONTH starts at 0, and the data keys expect 1 to 12; example: January
                // gives 0 from the calendar and 1 here.
                month += 1
                // Hour-level criteria; the day-level map below goes with it as the second criteria
                // argument of each hourly lookup.
                val wmap = HashMap<String, String>()
                wmap["fcttime_year"] = year.toString()
                wmap["fcttime_month"] = month.toString()
                wmap["fcttime_mday"] = monthDay.toString()
                wmap["fcttime_hour"] = hour.toString()

                val wmapMDay = HashMap<String, String>()
                wmapMDay["fcttime_year"] = year.toString()
                wmapMDay["fcttime_month"] = month.toString()
                wmapMDay["fcttime_mday"] = monthDay.toString()

                // Daily forecast rows use date_day, date_month and date_year instead of the hourly
                // fcttime keys.
                val mapFor = HashMap<String, String>()
                mapFor["date_day"] = monthDay.toString()
                mapFor["date_month"] = month.toString()
                mapFor["date_year"] = year.toString()

                // Today's high and low from the daily forecast, in the unit prefTemp selects;
                // prefTemp 1 means Celsius.
                val max = weatherData!!.getWeatherValueByCriteria(
                    "forecast10day",
                    if (isCelcius) "high_celsius" else "high_fahrenheit",
                    mapFor,
                    null
                )
                val min = weatherData!!.getWeatherValueByCriteria(
                    "forecast10day",
                    if (isCelcius) "low_celsius" else "low_fahrenheit",
                    mapFor,
                    null
                )

                // Style 1 shows the hourly temperature in place of the min and max pair.
                if (visualStyle == 1) {
                    var temp = weatherData!!.getWeatherValueByCriteria(
                        "hourly10day",
                        if (isCelcius) "temp_metric" else "temp_english",
                        wmap,
                        wmapMDay
                    )
                    rv.setTextViewText(R.id.min_max_temp, "$temp°")
                } else {
                    if (!revert) {
                        rv.setTextViewText(
                            R.id.min_max_temp,
                            WeatherData.getTempFormatted(min, isCelcius) + " | " + WeatherData.getTempFormatted(max, isCelcius)
                        )
                    } else {
                        rv.setTextViewText(
                            R.id.min_max_temp,
                            WeatherData.getTempFormatted(max, isCelcius) + " | " + WeatherData.getTempFormatted(min, isCelcius)
                        )
                    }
                }
                // The hourly icon for the current hour, or the observation icon when there is
                // none.
                var ico = weatherData!!.getWeatherValueByCriteria("hourly10day", "icon", wmap, wmapMDay)

                if (ico == null)
                    ico = weatherData!!.getWeatherValue("observation", "icon")

                var sunsetHours =
                    Integer.parseInt(weatherData!!.getWeatherValue("astronomy", "sunset_hour"))
                var sunsetMin =
                    Integer.parseInt(weatherData!!.getWeatherValue("astronomy", "sunset_minute"))
                var sunriseHours =
                    Integer.parseInt(weatherData!!.getWeatherValue("astronomy", "sunrise_hour"))
                var sunriseMin =
                    Integer.parseInt(weatherData!!.getWeatherValue("astronomy", "sunrise_minute"))
                // Comma separated per-day sunrise/sunset lists take precedence when present
                try {
                    // Comma-separated per-day lists indexed by the day's offset from the first
                    // forecast day. Example: cal_sunrise_hour 6,6,7 with offset 2 gives a sunrise
                    // hour of 7; an offset of -1 keeps the single values read above.
                    val calSunriseHour = weatherData.getWeatherValue("astronomy", "cal_sunrise_hour")
                    val calSunriseMin = weatherData.getWeatherValue("astronomy", "cal_sunrise_minute")
                    var diffDays = 0
                    if (calSunriseHour != "") {
                        diffDays = WeatherData.getDiffDaysFromFirstWundergroundDay(nextCal, weatherData, locationKeyCode)
                        if (diffDays != -1) {
                            sunriseHours = Integer.parseInt(calSunriseHour.split(",")[diffDays])
                            sunriseMin = Integer.parseInt(calSunriseMin.split(",")[diffDays])
                        }
                    }
                    val calSunsetHour = weatherData.getWeatherValue("astronomy", "cal_sunset_hour")
                    val calSunsetMin = weatherData.getWeatherValue("astronomy", "cal_sunset_minute")
                    // When the sunrise list is empty the offset stays 0, so a present sunset list
                    // is read at index 0; any parse or index error keeps the values set so far.
                    if (calSunsetHour != "" && diffDays != -1) {
                        sunsetHours = Integer.parseInt(calSunsetHour.split(",")[diffDays])
                        sunsetMin = Integer.parseInt(calSunsetMin.split(",")[diffDays])
                    }
                } catch (e: Exception) {
                }
                // Day or night for nextCal decides whether the day or night variant of the icon
                // name is used, and that name then picks the drawable.
                val dayNight = WeatherData.isNight(
                    nextCal,
                    sunriseHours,
                    sunriseMin,
                    sunsetHours,
                    sunsetMin
                )
                // A null variant throws at the unwrap and ends the weather part.
                if (!dayNight)
                    ico = WeatherData.getForecaDayIco(ico)!!
                else
                    ico = WeatherData.getForecaNightIco(ico)!!
                val resourceIcoId = getIcoStyled(icoStyle, ico)
                // Only icon styles 1, 4 and 5 draw the moon, and only for names in
                // listIcoWithMoon.
                val showMoonPhase = icoStyle == 1 || icoStyle == 4 || icoStyle == 5
                if (Logger.LOG) {
                    Logger.debug(TAG!!, "ico $ico icoWidgetStyle=$icoStyle")
                }
                // Styles 2 and 3 show the current-conditions block; style 1 hides it.
                if (visualStyle > 1) {
                    rv.setViewVisibility(R.id.time_layout, View.VISIBLE)
                    if (resourceIcoId > 0) {
                        if (listIcoWithMoon.contains(ico) && showMoonPhase) {
                            createMoonPhaseIcon(weatherData, icoStyle, resourceIcoId, ico, rv, R.id.ico)
                        } else {
                            rv.setImageViewResource(R.id.ico, resourceIcoId)
                        }
                        val shortDescription = WeatherData.getShortWeatherDescFromID(mContext!!, ico!!)
                        rv.setTextViewText(R.id.weather_txt, shortDescription)
                        // Descriptions over 16 characters use the smaller text size on layouts
                        // flagged less_than_w480dp.
                        if (shortDescription.length > 16 && mContext!!.resources.getBoolean(R.bool.less_than_w480dp)) {
                            rv.setTextViewTextSize(
                                R.id.weather_txt,
                                TypedValue.COMPLEX_UNIT_PX,
                                mContext!!.resources.getDimensionPixelSize(R.dimen.widget_text_size).toFloat()
                            )
                        }
                    }

                    // Hourly temperature first, observation temperature when the hour has none.
                    var temp = weatherData!!.getWeatherValueByCriteria("hourly10day", if (isCelcius) "temp_metric" else "temp_english", wmap, wmapMDay)
                    if (temp == null) {
                        temp = weatherData!!.getWeatherValue("observation", if (isCelcius) "temp_c" else "temp_f")
                    }
                    rv.setTextViewText(R.id.temp, "$temp°")
                    // Rain chance and humidity are only written when the clock is hidden, since
                    // those views are GONE otherwise; each falls back to the daily or observation
                    // value.
                    if (!showClock && (visualStyle == 2 || visualStyle == 3)) {
                        var value = weatherData!!.getWeatherValueByCriteria("hourly10day", "pop", wmap, wmapMDay)
                        if (value == null) {
                            value = weatherData!!.getWeatherValueByCriteria("forecast10day", "pop", mapFor, null)
                        }
                        rv.setTextViewText(
                            R.id.prop_rain,
                            mContext!!.getString(R.string.chance_of_rain) + ": " + WeatherData.getPCTvalue(value)
                        )
                        value = weatherData!!.getWeatherValueByCriteria("hourly10day", "humidity", wmap, wmapMDay)
                        if (value == null) {
                            value = weatherData!!.getWeatherValue("observation", "relative_humidity")
                        }
                        rv.setTextViewText(
                            R.id.humidity,
                            mContext!!.getString(R.string.humidity) + ": " + WeatherData.getPCTvalue(value)
                        )
                    }

                    var windDir = weatherData!!.getWeatherValueByCriteria(
                        "hourly10day",
                        "wdir_dir",
                        wmap,
                        wmapMDay
                    )
                    if (windDir == null) {
                        windDir = weatherData!!.getWeatherValue("observation", "wind_dir")
                    }
                    // The direction from the hourly data or the observation is shortened for
                    // display; the speed comes from the hourly data only.
                    windDir = WeatherData.getShortWindDir(mContext!!, windDir)
                    val windSpeed = weatherData!!.getWeatherValueByCriteria(
                        "hourly10day",
                        if (isCelcius) "wspd_metric" else "wspd_english",
                        wmap,
                        wmapMDay
                    )
                    // The unit follows both prefTemp and the parsed prefWind value.
                    val windFormatted =
                        WeatherData.getSpeedFormatted(mContext!!, windSpeed, isCelcius, windUnits)

                    rv.setTextViewText(
                        R.id.wind,
                        mContext!!.getString(R.string.wind) + ": " + windDir + " " + windFormatted
                    )

                    var realFeel = weatherData!!.getWeatherValueByCriteria(
                        "hourly10day",
                        if (isCelcius) "feelslike_metric" else "feelslike_english",
                        wmap,
                        wmapMDay
                    )
                    if (realFeel == null) {
                        realFeel = weatherData!!.getWeatherValue("observation", if (isCelcius) "feelslike_c" else "feelslike_f")
                    }
                    // An empty feels-like line is written when neither source has a value.
                    if (realFeel != null)
                        rv.setTextViewText(
                            R.id.feel,
                            mContext!!.getString(R.string.sensation) + ": " + WeatherData.getTempFormatted(realFeel, isCelcius)
                        )
                    else
                        rv.setTextViewText(R.id.feel, "")
                } else {
                    rv.setViewVisibility(R.id.time_layout, View.GONE)
                }
                // Next change: search the hourly forecast for the next icon change and show its
                // hour, icon, temperature and description, or a rest-of-day fallback when none is
                // found.
                if (visualStyle == 2 || visualStyle == 3) {
                    // Look up the next hourly icon change, first from the current hour, then over the whole day
                    val wmapDay = HashMap<String, String>()
                    wmapDay["fcttime_year"] = year.toString()
                    wmapDay["fcttime_month"] = month.toString()
                    wmapDay["fcttime_mday"] = monthDay.toString()
                    // Keys the lookup fills with the found hour's values; an empty string means
                    // nothing was found for that key.
                    var reqNextSimpleChange = HashMap<String, String>()
                    reqNextSimpleChange["icon"] = ""
                    reqNextSimpleChange["fcttime_hour"] = ""
                    reqNextSimpleChange["temp_metric"] = ""
                    reqNextSimpleChange["temp_english"] = ""
                    // A copy, so the two searches fill separate maps.
                    val reqNextChange = HashMap<String, String>(reqNextSimpleChange)
                    // Both searches start from the current hour; they differ only in the last
                    // flag, and a non-empty result of the true search is preferred over the false
                    // one.
                    weatherData.getNextForecastByCriteria("hourly10day", "icon", wmap, ico, reqNextSimpleChange, wmapDay, false)
                    weatherData.getNextForecastByCriteria("hourly10day", "icon", wmap, ico, reqNextChange, wmapDay, true)
                    // A result from the current hour is used as is; without one, the search is
                    // repeated below from the start of the day.
                    val firstNextIco = reqNextSimpleChange["icon"]
                    var nextIco: String?
                    if (firstNextIco != null && firstNextIco != "") {
                        if (reqNextChange["icon"] != "") {
                            reqNextSimpleChange = reqNextChange
                        }
                        nextIco = reqNextSimpleChange["icon"]
                    } else {
                        // The whole-day retry can find an hour earlier than now; such a result is
                        // dropped below. Example: at hour 15 a change found at hour 9 is discarded
                        // and the fallback is shown.
                        weatherData.getNextForecastByCriteria("hourly10day", "icon", wmapDay, ico, reqNextSimpleChange, wmapDay, false)
                        weatherData.getNextForecastByCriteria("hourly10day", "icon", wmapDay, ico, reqNextChange, wmapDay, true)
                        if (reqNextChange["icon"] != "") {
                            reqNextSimpleChange = reqNextChange
                        }
                        nextIco = reqNextSimpleChange["icon"]
                        try {
                            if (Integer.parseInt(reqNextSimpleChange["fcttime_hour"]!!) < hour) {
                                nextIco = null
                            }
                        } catch (e: Exception) {
                        }
                    }
                    if (nextIco != null && nextIco != "") {
                        if (Logger.LOG) {
                            Logger.debug(TAG!!, "[update] hourly next ico use ico:$nextIco for WidgetId:$widgetId")
                        }
                        // The found hour is placed on nextCal's date with minutes zeroed. Example:
                        // hour 18 gives 18:00 that day; at hour 23 the minutes from nextCal are
                        // kept.
                        val hourlyNextHour = reqNextSimpleChange["fcttime_hour"]!!
                        val nextHourCal = Calendar.getInstance(nextCal.timeZone)
                        nextHourCal.time = nextCal.time
                        nextHourCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourlyNextHour))
                        if (nextHourCal.get(Calendar.HOUR_OF_DAY) < 23) {
                            nextHourCal.set(Calendar.MINUTE, 0)
                        }
                        // Day or night is decided for the found hour, not for now, so an evening
                        // change shows the night icon.
                        val nextDayNightIco = if (!WeatherData.isNight(nextHourCal, sunriseHours, sunriseMin, sunsetHours, sunsetMin))
                            WeatherData.getForecaDayIco(nextIco)
                        else
                            WeatherData.getForecaNightIco(nextIco)
                        val nextResourceIcoId = getIcoStyled(icoStyle, nextDayNightIco)
                        // Temperature of the found hour in the unit prefTemp selects; it is shown
                        // with °C or °F.
                        val nextTemp = reqNextSimpleChange[if (isCelcius) "temp_metric" else "temp_english"]
                        try {
                            if (nextResourceIcoId > 0) {
                                rv.setImageViewResource(R.id.next_ico, nextResourceIcoId)
                            }
                            val fromHour = mContext!!.getString(R.string.from_x_hour)
                            val formattedHour = WeatherData.getFormattedHour(mContext!!, Integer.parseInt(hourlyNextHour), 0)
                            // The from_x_hour string's #1 placeholder is replaced by the formatted
                            // hour, and the temperature is appended after a comma.
                            val fromHourText = Pattern.compile("#1").matcher(fromHour).replaceAll(formattedHour)
                            rv.setTextViewText(
                                R.id.next_event_time,
                                fromHourText + ", " + nextTemp + (if (isCelcius) "°C" else "°F")
                            )
                            val nextDescription = WeatherData.getShortWeatherDescFromID(mContext!!, nextDayNightIco)
                            rv.setTextViewText(R.id.next_event, nextDescription)
                            // Long next-event descriptions shrink both next-event lines on layouts
                            // flagged less_than_w480dp.
                            if (nextDescription.length > 16 && mContext!!.resources.getBoolean(R.bool.less_than_w480dp)) {
                                rv.setTextViewTextSize(
                                    R.id.next_event,
                                    TypedValue.COMPLEX_UNIT_PX,
                                    mContext!!.resources.getDimensionPixelSize(R.dimen.widget_text_small).toFloat()
                                )
                                rv.setTextViewTextSize(
                                    R.id.next_event_time,
                                    TypedValue.COMPLEX_UNIT_PX,
                                    mContext!!.resources.getDimensionPixelSize(R.dimen.widget_text_small).toFloat()
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        try {
                            if (Logger.LOG) {
                                Logger.debug(TAG!!, "***hourly next ico use fallback")
                            }
                            // Fallback: one hour ahead with minutes zeroed decides day or night.
                            // Example: 14:37 becomes 15:00; at hour 23 the time is left as it is.
                            val nextHourCal = Calendar.getInstance(nextCal.timeZone)
                            nextHourCal.time = nextCal.time
                            if (nextHourCal.get(Calendar.HOUR_OF_DAY) < 23) {
                                nextHourCal.set(Calendar.MINUTE, 0)
                                nextHourCal.add(Calendar.HOUR_OF_DAY, 1)
                            }
                            val fallbackIco: String
                            // Day gives the remainder-of-day text and the day variant of the
                            // current icon; night gives the remainder-of-evening text and the
                            // night variant.
                            if (!WeatherData.isNight(nextHourCal, sunriseHours, sunriseMin, sunsetHours, sunsetMin)) {
                                fallbackIco = WeatherData.getForecaDayIco(ico)
                                rv.setTextViewText(R.id.next_event_time, mContext!!.getString(R.string.remainder_of_day))
                            } else {
                                fallbackIco = WeatherData.getForecaNightIco(ico)
                                rv.setTextViewText(R.id.next_event_time, mContext!!.getString(R.string.remainder_of_evening))
                            }
                            val fallbackResourceIcoId = getIcoStyled(icoStyle, fallbackIco)
                            if (fallbackResourceIcoId > 0) {
                                rv.setImageViewResource(R.id.next_ico, fallbackResourceIcoId)
                            }
                            val fallbackDescription = WeatherData.getShortWeatherDescFromID(mContext!!, fallbackIco)
                            rv.setTextViewText(R.id.next_event, fallbackDescription)
                            if (fallbackDescription.length > 16 && mContext!!.resources.getBoolean(R.bool.less_than_w480dp)) {
                                rv.setTextViewTextSize(
                                    R.id.next_event,
                                    TypedValue.COMPLEX_UNIT_PX,
                                    mContext!!.resources.getDimensionPixelSize(R.dimen.widget_text_small).toFloat()
                                )
                                rv.setTextViewTextSize(
                                    R.id.next_event_time,
                                    TypedValue.COMPLEX_UNIT_PX,
                                    mContext!!.resources.getDimensionPixelSize(R.dimen.widget_text_small).toFloat()
                                )
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                // Styles 1 and 3 show the five-day row; style 2 hides it and its separator.
                if (visualStyle == 1 || visualStyle == 3) {
                    rv.setViewVisibility(R.id.five_days_layout, View.VISIBLE)
                    if (visualStyle == 1) {
                        // Style 1 removes the padding around the five-day row.
                        rv.setViewPadding(R.id.five_days_layout, 0, 0, 0, 0)
                    }
                    // The separator bar appears only for style 3 with the widget_sep_bar
                    // preference set.
                    val sepBar = if (visualStyle != 1 && mPrefs!!.getBoolean(
                            "widget_sep_bar_$widgetId",
                            WidgetFavActivity4x3.DEF_widget_sep_bar
                        )
                    ) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
                    rv.setViewVisibility(R.id.five_days_sep, sepBar)
                    if (visualStyle == 1) {
                        try {
                            // Style 1 shows the top bar only when the widget's reported maximum
                            // height is over 100 dp; an error keeps the layout's own setting.
                            val info = AppWidgetManager.getInstance(mContext!!).getAppWidgetOptions(widgetId)
                            val minHeight = info.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                            if (minHeight > 100) {
                                rv.setViewVisibility(R.id.widget_top_bar, View.VISIBLE)
                            } else {
                                rv.setViewVisibility(R.id.widget_top_bar, View.GONE)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    val dayUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())
                    // Reverse the day order when the language reads right to left but the layout does not
                    val rtl: Boolean = try {
                        // Day order is reversed when the first character of the locale's display
                        // name reads right to left but the layout direction is not right to left;
                        // any error keeps left-to-right order.
                        val layoutRtl = TextUtilsCompat.getLayoutDirectionFromLocale(mContext!!.resources.configuration.locale) ==
                                View.LAYOUT_DIRECTION_RTL
                        val directionality = Character.getDirectionality(Locale.getDefault().displayName[0])
                        val langRtl = directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
                        if (Logger.LOG) {
                            Logger.debug(TAG!!, "layout RTL=$layoutRtl lang RTL=$langRtl")
                        }
                        langRtl && !layoutRtl
                    } catch (e: Exception) {
                        false
                    }

                    // i counts forecast days from nextCal's date, and nextCal moves one day
                    // forward at the end of each pass.
                    for (i in 0..4) {
                        // month is reassigned on each pass, so it no longer holds the current
                        // date's month after the loop.
                        val day = nextCal.get(Calendar.DAY_OF_MONTH)
                        month = nextCal.get(Calendar.MONTH) + 1
                        val dayYear = nextCal.get(Calendar.YEAR)

                        val mapF = HashMap<String, String>()
                        mapF["date_day"] = day.toString()
                        mapF["date_month"] = month.toString()
                        mapF["date_year"] = dayYear.toString()

                        val max = weatherData!!.getWeatherValueByCriteria(
                            "forecast10day",
                            if (isCelcius) "high_celsius" else "high_fahrenheit",
                            mapF,
                            null
                        )
                        val min = weatherData!!.getWeatherValueByCriteria(
                            "forecast10day",
                            if (isCelcius) "low_celsius" else "low_fahrenheit",
                            mapF,
                            null
                        )

                        // A missing value or the string null is shown as ?.
                        val minVal = if (min == null || min == "null") "?" else min
                        val maxVal = if (max == null || max == "null") "?" else max
                        // Short day name from the day, month and year, uppercased when written.
                        val dayName = WeatherData.getShortDayName(day, month, dayYear)
                        var ico1 = weatherData!!.getWeatherValueByCriteria("forecast10day", "icon", mapF, null)
                        // Only the first day is converted to a day or night icon, and only when
                        // the first forecast row's date_day equals nextCal's day, that is, when
                        // that row is today.
                        if (i == 0) {
                            // Use the day or night variant when the first forecast row is today
                            try {
                                // getSectionDefinition gives the column index of date_day, used to
                                // read that column from the first row.
                                val firstRow = weatherData.getSectionValuesRows("forecast10day")[0]
                                val dayColumn = weatherData.getSectionDefinition("forecast10day")["date_day"]!!
                                if (day.toString() == firstRow[(dayColumn as Number).toInt()]) {
                                    ico1 = if (WeatherData.isNight(nextCal, sunriseHours, sunriseMin, sunsetHours, sunsetMin))
                                        WeatherData.getForecaNightIco(ico1)
                                    else
                                        WeatherData.getForecaDayIco(ico1)
                                }
                            } catch (e: Exception) {
                            }
                        }
                        // A style or name with no drawable shows empty_box instead of a blank
                        // slot.
                        var resourceIcoId1 = getIcoStyled(icoStyle, ico1)
                        if (resourceIcoId1 == 0)
                            resourceIcoId1 = R.drawable.empty_box
                        // Visual slot for day i: left to right uses i; reversed order uses 4 - i,
                        // so the first day lands in slot 4.
                        val index = if (rtl) 4 - i else i

                        // The tap action follows the visual slot, not the day offset: with
                        // reversed order, tapping slot 4 sends START_APP_D4 while it shows the
                        // first day.
                        val dayIntent = buildIntentForWidget(mContext!!.applicationContext, widgetType, dayActionId(index))!!
                        dayIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                        dayIntent.data = dayUri
                        rv.setOnClickPendingIntent(
                            icoDayIdView(index),
                            PendingIntent.getBroadcast(mContext!!.applicationContext, 0, dayIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                        )

                        rv.setTextViewText(dayIdView(index), dayName!!.uppercase())
                        rv.setTextViewText(tempIdView(index), if (!revert) "$minVal° | $maxVal°" else "$maxVal° | $minVal°")
                        // The moon is drawn for the first day only, with the same style and name
                        // rules as the main icon.
                        if (i == 0 && listIcoWithMoon.contains(ico1) && showMoonPhase) {
                            createMoonPhaseIcon(weatherData, icoStyle, resourceIcoId1, ico1, rv, icoIdView(index))
                        } else {
                            rv.setImageViewResource(icoIdView(index), resourceIcoId1)
                        }
                        nextCal.add(Calendar.DATE, 1)
                    }
                } else {
                    // Styles other than 1 and 3 hide the row and its separator.
                    rv.setViewVisibility(R.id.five_days_layout, View.GONE)
                    rv.setViewVisibility(R.id.five_days_sep, View.GONE)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (Logger.LOG) {
                    Logger.error(TAG!!, "[update] idgetid:$widgetId" + " ERROR:" + e.message)
                }
            }

            // Runs after the weather part and even when that part failed; the widget type is
            // passed as its size.
            refreshLastUpdatedInfoLine(rv, widgetId, widgetType)

            dataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())
            // The top-bar tap toggles: an expanded widget gets HIDE_REFRESH_INFO, any other gets
            // SHOW_REFRESH_INFO.
            val actionId = if (mIDWidgetExpanded == widgetId) WIDGET_ACTION_HIDE_REFRESH_INFO else WIDGET_ACTION_SHOW_REFRESH_INFO
            linkIntent = buildIntentForWidget(mContext!!, widgetType, actionId)!!
            linkIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            linkIntent.data = dataUri
            val pendingLinkIntent = PendingIntent.getBroadcast(
                mContext!!, 0, linkIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Types 2 and 3 also give the main icon the same toggle; the show/hide branches in
            // handleCommand rewire both views the same way.
            rv.setOnClickPendingIntent(R.id.widget_top_bar, pendingLinkIntent)
            if (widgetType == 2 || widgetType == 3) {
                rv.setOnClickPendingIntent(R.id.ico, pendingLinkIntent)
            }
            // The open icon is set first and replaced by the close icon only for the expanded
            // widget.
            rv.setImageViewResource(R.id.showReloadInfo, R.drawable.ic_widget_show_refresh)
            if (mIDWidgetExpanded == widgetId) {
                rv.setImageViewResource(R.id.showReloadInfo, R.drawable.ic_widget_show_refresh_close)
                rv.setViewVisibility(R.id.reload, View.VISIBLE)
            } else {
                rv.setViewVisibility(R.id.reload, View.GONE)
            }

            val widgetTextColor = mPrefs!!.getInt("widget_textcol_$widgetId", WidgetFavActivity4x3.DEF_widget_textcol)
            var widgetTextTransparency = mPrefs!!.getInt("widget_txt_transparency_$widgetId", WidgetFavActivity4x3.DEF_widget_txt_transparency)
            val widgetIcoTransparency = mPrefs!!.getInt("widget_icons_transparency_$widgetId", WidgetFavActivity4x3.DEF_widget_icons_transparency)
            // Text colour with the text transparency as alpha. Example: colour 0xFF112233 and
            // transparency 200 give (200 shl 24) masked to 0xC8000000, or 0x112233, which is
            // 0xC8112233.
            val argb = ((widgetTextTransparency shl 24) and 0xFFFFFF.inv()) or (widgetTextColor and 0xFFFFFF)

            // The toggle, reload and settings icons are tinted with the same colour as the text.
            rv.setInt(R.id.showReloadInfo, "setColorFilter", argb)
            rv.setInt(R.id.reloadImg, "setColorFilter", argb)
            rv.setInt(R.id.settings, "setColorFilter", argb)
            // Date, alarm and info line text keep an alpha of at most 175
            val weathDesColor = if (widgetTextTransparency >= 175) (widgetTextColor and 0xFFFFFF) or (175 shl 24) else argb
            rv.setTextColor(R.id.city, argb)
            rv.setTextColor(R.id.min_max_temp, argb)
            // Example: with transparency 200, weathDesColor is 0x112233 with alpha 175, which is
            // 0xAF112233; at 100 it stays 0x64112233.
            rv.setTextColor(R.id.cur_date, weathDesColor)
            rv.setTextColor(R.id.next_alarm, weathDesColor)
            rv.setTextColor(R.id.time, argb)
            rv.setTextColor(R.id.ampm, argb)
            rv.setTextColor(R.id.weather_txt, argb)
            rv.setTextColor(R.id.next_event_time, argb)
            rv.setTextColor(R.id.next_event, argb)
            rv.setTextColor(R.id.temp, argb)
            rv.setTextColor(R.id.feel, argb)
            rv.setTextColor(R.id.wind, argb)
            rv.setTextColor(R.id.day_0, argb)
            rv.setTextColor(R.id.temp_0, argb)
            rv.setTextColor(R.id.day_1, argb)
            rv.setTextColor(R.id.temp_1, argb)
            rv.setTextColor(R.id.day_2, argb)
            rv.setTextColor(R.id.temp_2, argb)
            rv.setTextColor(R.id.day_3, argb)
            rv.setTextColor(R.id.temp_3, argb)
            rv.setTextColor(R.id.day_4, argb)
            rv.setTextColor(R.id.temp_4, argb)
            rv.setTextColor(R.id.info_line, weathDesColor)

            try {
                // Alpha for the five day icons; each icon's setAlpha below is wrapped on its own
                // so one failure does not stop the others.
                rv.setInt(R.id.ico_0, "setAlpha", widgetIcoTransparency)
                rv.setInt(R.id.ico_1, "setAlpha", widgetIcoTransparency)
                rv.setInt(R.id.ico_2, "setAlpha", widgetIcoTransparency)
                rv.setInt(R.id.ico_3, "setAlpha", widgetIcoTransparency)
                rv.setInt(R.id.ico_4, "setAlpha", widgetIcoTransparency)
            } catch (e: Exception) {
            }

            rv.setInt(R.id.ico, "setAlpha", widgetIcoTransparency)
            try {
                rv.setInt(R.id.next_ico, "setAlpha", widgetIcoTransparency)
            } catch (e: Exception) {
            }
            rv.setInt(R.id.alarm, "setAlpha", widgetIcoTransparency)
            try {
                rv.setInt(R.id.showReloadInfo, "setAlpha", widgetIcoTransparency)
            } catch (e: Exception) {
            }

            try {
                rv.setInt(R.id.reloadImg, "setAlpha", widgetIcoTransparency)
            } catch (e: Exception) {
            }

            try {
                rv.setInt(R.id.settings, "setAlpha", widgetIcoTransparency)
            } catch (e: Exception) {
            }

            //fix-font-size
            try {
                // Big font replaces the text sizes set above, including the shrunk sizes chosen
                // for long descriptions.
                val hasBigFont = mPrefs!!.getBoolean("widget_has_big_font_$widgetId", false)
                if (Logger.LOG) {
                    Logger.debug(TAG!!, "FONT SIZE hasBigFont=" + hasBigFont +
                            " density=" + mContext!!.resources.displayMetrics.density)
                }
                if (hasBigFont) {
                    if (Logger.LOG) {
                        Logger.debug(TAG!!, "UPDATED FONT SIZE density=" + mContext!!.resources.displayMetrics.density)
                    }

                    // Day names, day temperatures and ampm use the small bigger size; most other
                    // text uses the larger one.
                    val day_temp_dimen = R.dimen.bigger_widget_text_small
                    val min_temp_max_dimen = R.dimen.bigger_widget_text_size
                    rv.setTextViewTextSize(
                        R.id.ampm, TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )

                    rv.setTextViewTextSize(
                        R.id.day_0,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.temp_0,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.day_1,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.temp_1,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.day_2,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.temp_2,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.day_3,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.temp_3,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.day_4,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.temp_4,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                    )

                    rv.setTextViewTextSize(
                        R.id.weather_txt,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_weather_text_size).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.temp,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_temp_text_size).toFloat()
                    )


                    rv.setTextViewTextSize(
                        R.id.prop_rain,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.humidity,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )


                    rv.setTextViewTextSize(
                        R.id.city,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.min_max_temp,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.cur_date,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.next_alarm,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.next_event_time,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.next_event,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.feel,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.wind,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )
                    rv.setTextViewTextSize(
                        R.id.info_line,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(min_temp_max_dimen).toFloat()
                    )

                    rv.setTextViewTextSize(
                        R.id.time,
                        TypedValue.COMPLEX_UNIT_PX,
                        mContext!!.resources.getDimensionPixelSize(R.dimen.bigger_widget_text_time).toFloat()
                    )

                    // Type 5 takes the normal time size and the small bigger size for the weather
                    // text and city, overriding the values just set.
                    if (widgetType == 5) {
                        rv.setTextViewTextSize(
                            R.id.time,
                            TypedValue.COMPLEX_UNIT_PX,
                            mContext!!.resources.getDimensionPixelSize(R.dimen.widget_text_time).toFloat()
                        )

                        rv.setTextViewTextSize(
                            R.id.weather_txt,
                            TypedValue.COMPLEX_UNIT_PX,
                            mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                        )

                        rv.setTextViewTextSize(
                            R.id.city,
                            TypedValue.COMPLEX_UNIT_PX,
                            mContext!!.resources.getDimensionPixelSize(day_temp_dimen).toFloat()
                        )
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Full update: the widget is replaced with these views, including every tap action
            // wired above.
            AppWidgetManager.getInstance(mContext!!).updateAppWidget(widgetId, rv)

        }
    }

    /**
     * Any slot other than 0 to 3, negative ones included, maps to the last view.
     */
    private fun dayIdView(slot: Int): Int = when (slot) {
        0 -> R.id.day_0
        1 -> R.id.day_1
        2 -> R.id.day_2
        3 -> R.id.day_3
        else -> R.id.day_4
    }

    /**
     * Same slot rule as dayIdView, for the min and max text.
     */
    private fun tempIdView(slot: Int): Int = when (slot) {
        0 -> R.id.temp_0
        1 -> R.id.temp_1
        2 -> R.id.temp_2
        3 -> R.id.temp_3
        else -> R.id.temp_4
    }

    /**
     * Same slot rule, for the day icon image.
     */
    private fun icoIdView(slot: Int): Int = when (slot) {
        0 -> R.id.ico_0
        1 -> R.id.ico_1
        2 -> R.id.ico_2
        3 -> R.id.ico_3
        else -> R.id.ico_4
    }

    /**
     * Same slot rule, for the tappable area around each day.
     */
    private fun icoDayIdView(slot: Int): Int = when (slot) {
        0 -> R.id.ico_day_0
        1 -> R.id.ico_day_1
        2 -> R.id.ico_day_2
        3 -> R.id.ico_day_3
        else -> R.id.ico_day_4
    }

    /**
     * Same slot rule; buildIntentForWidget gives these codes an action only for types 1 to 3.
     */
    private fun dayActionId(slot: Int): Int = when (slot) {
        0 -> WIDGET_ACTION_START_DAY0
        1 -> WIDGET_ACTION_START_DAY1
        2 -> WIDGET_ACTION_START_DAY2
        3 -> WIDGET_ACTION_START_DAY3
        else -> WIDGET_ACTION_START_DAY4
    }
}
