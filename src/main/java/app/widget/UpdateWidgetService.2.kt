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

class UpdateWidgetService(context: Context, intent: Intent) {

    private val TAG = UpdateWidgetService::class.java.simpleName

    /**
     * Entries are keyed by widget id and read right after update() in the refresh-info branches.
     */
    private val mRemoteViewsMap: HashMap<Int, RemoteViews> = HashMap()
    private val mRemoteViewsType: HashMap<Int, Int> = HashMap()
    private var mWidgetIcoDefSize = -1

    private lateinit var mPrefs: SharedPreferences
    private lateinit var mContext: Context

    /**
     * 0 means no widget, since valid widget ids are above 0.
     */
    private var mIDWidgetExpanded = 0

    // update and click action
    private val WIDGET_ACTION_SETUP = 1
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
         * These maps are shared by all instances and filled once when the class loads. Each value
         * is an int pair, all four maps cover the same 19 keys, and any other key yields null.
         */
        private val moonRealPosMap: HashMap<String?, IntArray?> = HashMap()
        private val moonRealSizeMap: HashMap<String?, IntArray?> = HashMap()
        private val moonNormalPosMap: HashMap<String?, IntArray?> = HashMap()
        private val moonNormalSizeMap: HashMap<String?, IntArray?> = HashMap()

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

            // Every size entry has equal width and height.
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

    private val FORMAT_24_HOURS = "kk:mm"
    private val FORMAT_12_HOURS = "h:mm"

    /**
     * Index i pairs with widgetTypeArray[i], so the provider at position i produces type i + 1;
     * for example WidgetProviderClock1 at index 3 gives type 4. Both arrays must keep the same
     * length and order.
     */
    private val widgetIDClassArray = arrayOf( // must match the widget id
        WidgetProvider4x1::class.java,
        WidgetProvider4x2::class.java,
        WidgetProvider4x3::class.java,
        WidgetProviderClock1::class.java,
        WidgetProviderClock2::class.java
    )

    private val widgetTypeArray = intArrayOf(
        1,
        2,
        3,
        4,
        5
    )

    /**
     * All work runs in the constructor, so each instance handles exactly one intent.
     */
    init {
        handleCommand(context, intent)
    }

    private fun handleCommand(context: Context?, intent: Intent?) {

        // Returning here happens before mContext and mPrefs are assigned, so those lateinit fields
        // stay unset on this instance.
        if (intent?.action == null) {
            return
        }

        // context is non-null here because the constructor takes a non-null Context.
        mContext = context!!

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext.applicationContext)

        // Actions outside these five do nothing.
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

            for (i in widgetIDClassArray.indices) {
                val widgetIDArray = appWidgetManager.getAppWidgetIds(
                    ComponentName(
                        mContext,
                        widgetIDClassArray[i]
                    )
                )

                for (j in widgetIDArray.indices) {
                    // Only ids with a "widget_<id>" preference enter mRemoteViewsType, so placed
                    // but unconfigured widgets fail every containsKey check below.
                    if (mPrefs.contains("widget_" + widgetIDArray[j])) {
                        mRemoteViewsType.put(widgetIDArray.get(j), widgetTypeArray[i])
                    }
                }
            }

            // Any exception thrown below ends the command silently, and changes already pushed to
            // widgets stay in place.
            try {
                if ("com.zalrelio.weatherxs.widget.service.ADD_WIDGET" == intent.action) {
                    // This defaults to 0 when the extra is missing; the work is then enqueued with
                    // WidgetId 0 and reads auto_gps_widget_0.
                    val appWidgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)
                    val autoLocWidget = mPrefs.getBoolean("auto_gps_widget_" + appWidgetId, false)

                    if (Logger.LOG) {
                        Logger.d(TAG, "SERVICE_ACTION_ADD_WIDGET WidgetId =" + appWidgetId + " type gps=" + autoLocWidget)
                    }

                    // Data.Builder.putAll accepts these Boolean and Int values but throws on
                    // unsupported value types.
                    val inputData: MutableMap<String, Any> = HashMap()
                    inputData.put("autoLocOnly", autoLocWidget)
                    inputData.put("com.zalrelio.weatherxs.app.WidgetId", appWidgetId)

                    val widgetWorkRequest = OneTimeWorkRequest.Builder(BackgroundFetchDataWorker::class.java)
                        .setInputData(Data.Builder().putAll(inputData).build())
                        .build()

                    // Every branch enqueues under the same unique name with REPLACE, so a newer
                    // request from any action replaces one that is still pending, and only the
                    // latest fetch request is kept.
                    WorkManager
                        .getInstance(mContext)
                        .enqueueUniqueWork("OneTimeWorkRequest", ExistingWorkPolicy.REPLACE, widgetWorkRequest)

                    return
                }

                if ("com.zalrelio.weatherxs.widget.service.UPDATE" == intent.action) {

                    val widgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)

                    // getIntExtra falls back to 0, which is also
                    // AppWidgetManager.INVALID_APPWIDGET_ID, so a missing extra never matches a
                    // widget.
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

                        val type = mRemoteViewsType.get(widgetId)!!

                        if (intent.hasExtra("reload_ico")) {
                            // This is recorded before update() and showLoadingMessage() run, and
                            // only when the intent carries reload_ico; otherwise the field stays
                            // 0.
                            mIDWidgetExpanded = widgetId
                        }

                        update(widgetId, type)

                        showLoadingMessage(widgetId, type)

                        val autoLocWidget = mPrefs.getBoolean("auto_gps_widget_" + widgetId, false)
                        // The worker receives autoLocOnly=false regardless of the widget's
                        // auto_gps setting; autoLocWidget is only logged here.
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

                        // Any UPDATE whose id is 0, negative or not in mRemoteViewsType lands
                        // here. This request carries no WidgetId extra, only autoLocOnly=false.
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

                if ("com.zalrelio.weatherxs.widget.service.SHOW_REFRESH_INFO" == intent.action) {
                    val widgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)

                    if (widgetId > 0 && mRemoteViewsType != null && mRemoteViewsType.containsKey(
                            widgetId
                        )
                    ) {

                        val type = mRemoteViewsType.get(widgetId)!!

                        update(widgetId, type)

                        val views = mRemoteViewsMap.get(widgetId)

                        if (Logger.LOG) {
                            Logger.d(TAG, "SERVICE_ACTION_SHOW_REFRESH_INFO for widgetid:" + widgetId)
                        }

                        // views!! throws if mRemoteViewsMap has no entry for widgetId; the outer
                        // catch then ends the command without updating the widget.
                        views!!.setViewVisibility(R.id.reload, View.VISIBLE)
                        views.setImageViewResource(R.id.showReloadInfo, R.drawable.ic_widget_show_refresh_close)

                        // The widget id in the data URI makes each widget's Intent distinct under
                        // Intent.filterEquals, which ignores extras. Every PendingIntent here uses
                        // request code 0, so without the URI, FLAG_UPDATE_CURRENT would reuse one
                        // PendingIntent for all widgets and overwrite its appWidgetId.
                        val uri = Uri.withAppendedPath(
                                Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"),
                        java.lang.String.valueOf(widgetId)
                    )

                        // Clicking the top bar now sends the HIDE code, so the next tap reverses
                        // this state; the HIDE branch wires the SHOW code back.
                        var intent1 = buildIntentForWidget(mContext, mRemoteViewsType.get(widgetId)!!, WIDGET_ACTION_HIDE_REFRESH_INFO)
                        // This intent carries the id under "appWidgetId", a different key from the
                        // one this class reads.
                        intent1!!.putExtra("appWidgetId", widgetId)
                        intent1.data = uri
                        var pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT)

                        views.setOnClickPendingIntent(R.id.widget_top_bar, pendingIntent)
                        // Types 2 and 3 (the 4x2 and 4x3 providers) also route taps on the icon.
                        if (type == 2 || type == 3) {
                            views.setOnClickPendingIntent(R.id.ico, pendingIntent)
                        }

                        // partiallyUpdateAppWidget applies only the changes recorded in views and
                        // leaves the rest of the widget as it is.
                        AppWidgetManager.getInstance(mContext).partiallyUpdateAppWidget(widgetId, views)

                        return
                    }

                    return
                }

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

                        // This is the same per-widget URI as in SHOW_REFRESH_INFO, so each widget
                        // keeps its own click PendingIntent.
                        val uri = Uri.withAppendedPath(
                            Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"),
                            java.lang.String.valueOf(widgetId)
                        )

                        // The SHOW code goes back on the top bar, so taps keep alternating between
                        // the two branches.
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

                if ("com.zalrelio.weatherxs.widget.service.REFRESH" == intent.action) {
                    val appWidgetManager = AppWidgetManager.getInstance(mContext)
                    val error = intent.getBooleanExtra("error", false)

                    val id = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)
                    // An error report for a configured widget shows the connection error on that
                    // widget alone and skips the refresh of all widgets below.
                    if (error && id > 0) {
                        if (mPrefs.contains("widget_" + id)) {
                            // The preference check does not guarantee a map entry: if id belongs
                            // to none of the listed providers, !! throws and the outer catch
                            // swallows it.
                            val type = mRemoteViewsType!![id]!!
                            showNoConnecErrorMessage(id, type)
                            return
                        }
                    }

                    if (Logger.LOG) {
                        Logger.d(TAG, "SERVICE_ACTION_REFRESH error=" + error + " wid=" + id)
                    }

                    // This is reached on success, or on an error without a usable id, and redraws
                    // every configured widget of every provider.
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
            } catch (ignored: Exception) {
            }
        }
    }
}
