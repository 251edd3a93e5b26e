package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import app.geo.LocationManager2
import app.weather.Logger
import com.zalrelio.weatherxs.R
import com.zalrelio.weatherxs.widget.BackgroundFetchDataWorker
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x1
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x2
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class UpdateWidgetService {

    private val TAG = "UpdateWidgetService"

    private lateinit var mPrefs: SharedPreferences
    private val mRemoteViewsMap: HashMap<Int, RemoteViews> = HashMap()

    private val WIDGET_ACTION_RELOAD = 1

    private lateinit var mContext: Context

    private fun is24HourMode(context: Context): Boolean {
        return DateFormat.is24HourFormat(context)
    }

    /**
     * Returns null only when no location string is stored for this widget. A parse failure part
     * way through is swallowed, so the caller can get a partly filled Location2 (for example, type
     * and name set but no time zone).
     */
    private fun loadLocationFromPrefs(widgetId: Int): LocationManager2.Location2? {

        val autoGpsMode = mPrefs.getBoolean("auto_gps_widget_$widgetId", false)
        val prefLocString = mPrefs.getString("widget_$widgetId", "")
        val prefGeoID = mPrefs.getString("geoid_$widgetId", "")
        var prefTmZone = mPrefs.getString("tz_$widgetId", "")
        val modTmZone = mPrefs.getString("mod_tz_$widgetId", "")

        // Time zone precedence, highest first: a personal zone in "tz_prefs" keyed by geo ID, then
        // "mod_tz_<id>", then "tz_<id>", then field 6 of the stored location string.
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

        var location: LocationManager2.Location2? = null
        if (prefLocString != null && "" != prefLocString) {
            try {
                location = LocationManager2.Location2()

                // Stored as: type, name, latitude, longitude, country code, country, time zone
                val LOC_VALUE_SEPARATOR = "\u00a6"
                // Fields are indexed by position. A string with fewer than seven fields throws on
                // the first missing index and stops filling from there.
                val prefLocSplitted = prefLocString.split(LOC_VALUE_SEPARATOR)
                location.type = Integer.parseInt(prefLocSplitted[0])
                location.locationName = prefLocSplitted[1]

                if (Logger.LOG) Logger.d(TAG, "DEBUG loc : " + prefLocString)

                // Only the latitude is checked for emptiness. An empty longitude with a non-empty
                // latitude throws and ends parsing.
                if (prefLocSplitted[2] != "") {
                    location.setGeoPos(prefLocSplitted[2].toDouble(),  prefLocSplitted[3].toDouble())
                }

                location.locationCountryCode = prefLocSplitted[4]
                location.locationCountry = prefLocSplitted[5]

                if (prefGeoID != "") {
                    try {
                        // A geo ID that is not numeric leaves locationGeoID unset instead of
                        // failing the whole load.
                        location.locationGeoID = java.lang.Long.parseLong(prefGeoID!!)
                    } catch (ignore: Exception) {
                    }

                }

                // In auto GPS mode the stored country no longer applies. The worker's name
                // replaces the stored one only when it is non-empty.
                if (autoGpsMode) {
                    location.locationCountryCode = ""
                    location.locationCountry = ""
                    val workerGeoLocName = mPrefs.getString(BackgroundFetchDataWorker.WORKER_AUTO_LOC_NAME, "")
                    if (workerGeoLocName != null && workerGeoLocName != "") {
                        location.locationName = workerGeoLocName
                        if (Logger.LOG) Logger.d(TAG, "loadLocationFromPrefs set worker geoloc name:$workerGeoLocName")
                    }
                }

                // Field 6 is used only when no preference zone was found, and only when it is
                // non-empty.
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

    private fun refreshLastUpdatedInfoLine(views: RemoteViews, widgetId: Int, widgetSize: Int) {

        // Sizes above 3 get no info line or buttons here.
        if (widgetSize > 3) {
            return
        }

        if (Logger.LOG) Logger.d(TAG, "refreshLastUpdatedInfoLine widgetid:$widgetId")

        // Widget last update
        var lastUpdate = mPrefs.getLong("lastUpdateMills", 0L)

        // Let's check if the manual update is more recent
        val lastUpdateManual = mPrefs.getLong("widgetRequestUpdate_$widgetId", 0L)
        // A per-widget manual request time wins over the global last update only when it is newer.
        // A value of 0 means it was never set.
        if (lastUpdateManual != 0L && lastUpdateManual > lastUpdate) {
            if (Logger.LOG) Logger.d(TAG, "widgetRequestUpdate is more recent show")
            lastUpdate = lastUpdateManual
        } else {
            if (Logger.LOG) Logger.d(TAG, "widgetRequestUpdate show lastUpdate")
        }

        // With no recorded update the info line and both click handlers are left as they are.
        if (lastUpdate > 0L) {
            val updated = Calendar.getInstance()
            updated.timeInMillis = lastUpdate

            val sdf: SimpleDateFormat

            // The info line reads as a long date followed by the time, such as "14:05" or "02:05
            // PM".
            if (is24HourMode(mContext.applicationContext)) {
                sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            } else {
                sdf = SimpleDateFormat("hh:mm a", Locale.getDefault())
            }
            val formattedDate = sdf.format(updated.time)

            val locale = mContext.resources.configuration.locale
            val dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, locale)
            val formattedDate1 = dateFormat.format(updated.time)

            views.setTextViewText(R.id.info_line, "$formattedDate1 $formattedDate")

            if (Logger.LOG) Logger.d(TAG, "refreshLastUpdatedInfoLine widgetid:$widgetId set infoline:$formattedDate1")

            // Every PendingIntent uses request code 0. The per-widget data URI keeps the intents
            // distinct, so FLAG_UPDATE_CURRENT does not merge all widgets into one intent with the
            // last widget's extras.
            val appdataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())

            val clipCit = buildIntentForWidget(mContext.applicationContext, widgetSize, WIDGET_ACTION_RELOAD)!!
            clipCit.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            clipCit.data = appdataUri
            val pcClipCit = PendingIntent.getBroadcast(mContext.applicationContext, 0, clipCit, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.reload, pcClipCit)

            // SETTING BUTTON
            val clickSet: Intent
            // Size 1 maps to 4x1 and size 2 to 4x2. Any other size opens the 4x3 settings.
            when (widgetSize) {
                1 -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x1::class.java)
                2 -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x2::class.java)
                else -> clickSet = Intent(mContext.applicationContext, WidgetFavActivity4x3::class.java)
            }

            clickSet.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            clickSet.data = appdataUri
            val pcClickSet = PendingIntent.getActivity(mContext.applicationContext, 0, clickSet, PendingIntent.FLAG_UPDATE_CURRENT)
            views.setOnClickPendingIntent(R.id.settings, pcClickSet)
        }
    }

    private fun showErrorMessage(widgetId: Int, infoMessage: String?) {

        if (Logger.LOG) Logger.d(TAG, "[showErrorMessage] widgetid:$widgetId")

        // Only widgets whose views are cached in mRemoteViewsMap are updated. Others are silently
        // skipped.
        if (mRemoteViewsMap != null && mRemoteViewsMap.containsKey(widgetId)) {

            try {
                if (Logger.LOG) Logger.d(TAG, "[showErrorMessage] widgetid:$widgetId update infoline message:$infoMessage")

                val views = mRemoteViewsMap[widgetId]
                views!!.setTextViewText(R.id.info_line, infoMessage)

                AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    private fun showLoadingMessage(widgetId: Int, widgetSize: Int) {

        if (Logger.LOG) Logger.d(TAG, "[showLoadingMessage] widgetid:$widgetId")

        if (mRemoteViewsMap != null && mRemoteViewsMap.containsKey(widgetId)) {
            if (Logger.LOG) Logger.d(TAG, "[showLoadingMessage] widgetid:$widgetId update infoline message:" + mContext.getString(R.string.wait))

            val views = mRemoteViewsMap[widgetId]
            views!!.setTextViewText(R.id.info_line, mContext.getString(R.string.wait))

            AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views)
        }
    }

    private fun showNoConnecErrorMessage(widgetId: Int, widgetSize: Int) {

        if (widgetSize > 3) {
            return
        }

        if (Logger.LOG) Logger.d(TAG, "[showNoConnecErrorMessage] widgetid:$widgetId")

        if (Logger.LOG) Logger.d(TAG, "[showNoConnecErrorMessage] widgetid:$widgetId showNoConnecErrorMessage:" + mContext.getString(R.string.net_not_available))

        // This builds a fresh full layout instead of reusing cached views, so the pushed update
        // carries only the reload button, the info line and the two click handlers.
        val views = RemoteViews(mContext.packageName, R.layout.widget_layout_full)

        views.setViewVisibility(R.id.reload, View.VISIBLE)

        views.setTextViewText(R.id.info_line, mContext.getString(R.string.loading_error))

        val appdataUri = Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), widgetId.toString())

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

        AppWidgetManager.getInstance(mContext).updateAppWidget(widgetId, views)
    }
}
