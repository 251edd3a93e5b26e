/*
 * Keeps background weather fetching running, or tears it down, in response to time, timezone,
 * boot, package-replaced and the receiver's own init, refresh and location broadcasts. Each
 * non-time broadcast first scans five widget provider classes for placed widgets and auto-GPS
 * flags, and combines the result with the notification preferences. If no widget exists and
 * notifications are off, it cancels all work, purges worker_ data and the alarm, and returns.
 * Otherwise refresh and init reschedule an exact alarm for the next hour that comes back here as
 * ACTION_REFRESH. Init also enqueues a periodic BackgroundFetchDataWorker and may start fused
 * location updates that come back here as ACTION_LOCATION_CHANGED. Time changes and location
 * results enqueue a one-time worker under the shared unique name "OneTimeWorkRequest".
 */
package com.zalrelio.weatherxs.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit
import app.weather.Logger
import app.settings.WeatherData as DataProvider
import app.widget.UpdateWidgetService

class RefreshBroadcastReceiver : BroadcastReceiver() {

    private val TAG = "RefreshBroadcastReceiver"

    override fun onReceive(context: Context, intent: Intent?) {

        // Every branch below is chosen by the action, so a broadcast without one has nothing to
        // act on.
        if (intent == null) return
        if (intent.action == null) return

        var action = intent.action

        if (Logger.LOG) {
            Logger.error(TAG, " onReceive ACTION:$action")
        }

        // Default preferences hold the per-widget auto_gps flags, the notification settings and
        // the worker_ prefixed keys removed during teardown.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        //find widget on home screen

        var anyWidgetFound = false
        // anyWidgetFound becomes true if any listed provider has a placed widget, and
        // autoGpsWidgetFound if any of those widgets has its auto GPS flag set.
        var autoGpsWidgetFound = false

        // An exception ends the scan and keeps whatever the flags held at that point; the
        // broadcast is still handled with those values.
        try {

            val widgetsClassNames = listOf(
                    WidgetProvider4x3::class.java,
                    WidgetProvider4x2::class.java,
                    WidgetProvider4x1::class.java,
                    WidgetProviderClock1::class.java,
                    WidgetProviderClock2::class.java
            )

            for (widgetClassName in widgetsClassNames) {
                // Gives an empty array when no widget of that provider is on the home screen.
                val appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, widgetClassName))

                if (appWidgetIds.isNotEmpty()) {
                    anyWidgetFound = true
                }

                // A widget counts as auto GPS when preference "auto_gps_widget_<id>" is true, e.g.
                // widget id 17 reads auto_gps_widget_17.
                if (appWidgetIds.any { mAppWidgetId ->
                            sharedPreferences.getBoolean("auto_gps_widget_$mAppWidgetId", false)
                        }) {
                    autoGpsWidgetFound = true
                }
            }

        } catch (e: Exception) {
        }

        // On a time or timezone change this only queues a full refresh (autoLocOnly false). It
        // skips the teardown check, the alarm and the location handling below, even when no widget
        // or notification exists.
        if (action == Intent.ACTION_TIME_CHANGED || action == Intent.ACTION_TIMEZONE_CHANGED) {

            val data = Data.Builder().putAll(mapOf(
                    "autoLocOnly" to false)
            ).build()

            val refreshOTWorkRequest = OneTimeWorkRequestBuilder<BackgroundFetchDataWorker>()
                    .setInputData(data)
                    .build()

            // REPLACE under this unique name cancels any pending one-time fetch, so at most one is
            // queued. The location paths share the name and can displace this request, or be
            // displaced by it.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    "OneTimeWorkRequest",  // The work request ID
                    ExistingWorkPolicy.REPLACE,  // If yes replace existing work
                    refreshOTWorkRequest)        // The work request

        } else {

            val notifEnabled = sharedPreferences.getBoolean("pref_notif_enabled", false)


            var notifAutoLocFound = false

            if (notifEnabled) {

                val notif_addr = sharedPreferences.getString("notification_selected_adr", "")

                // The notification follows the device location only when its selected address is
                // exactly "auto_gps"; with notifications off this stays false.
                notifAutoLocFound = (notif_addr == "auto_gps")
            }

            // Background work is kept if any widget exists or notifications are on, whether or not
            // auto location is used.
            val backgroundProcessNeeded = (anyWidgetFound || notifEnabled)

            // With no widget and no notification following the device location, fused updates are
            // removed, perm_notify_time is reset to 0 and stop_info_perms to false. This runs on
            // every such broadcast, including refresh.
            if (!autoGpsWidgetFound && !notifAutoLocFound) {

                //clear location manager
                removeLocationManager(context)


                sharedPreferences.edit().putLong("perm_notify_time", 0).apply()

                sharedPreferences.edit().putBoolean("stop_info_perms", false).apply()
            }

            // Teardown returns before the action checks, so refresh, init and location broadcasts
            // are ignored while nothing needs background data.
            if (!backgroundProcessNeeded) {

                //cancel all worker tasks
                if (Logger.LOG) {
                    Logger.debug(TAG, "Worker clean all")
                }

                if (Logger.LOG) {
                    Logger.debug(TAG, "Worker cancel all work")
                }

                try {
                    val workManager = WorkManager.getInstance(context)
                    // cancelAllWork cancels every WorkManager request of the app, not only the
                    // ones this receiver enqueued.
                    workManager.cancelAllWork()

                } catch (e: Exception) {
                }

                //clean DataProvider entries with prefix worker_
                if (Logger.LOG) {
                    Logger.debug(TAG, "Worker DataProvider clean all prefix worker_")
                }
                DataProvider.clean("worker_")

                //delete the worker shared prefs keys
                for (key in sharedPreferences.all.keys) {
                    // Removes each key with either prefix, applying one edit per key.
                    if (key.startsWith("worker_") || key.startsWith("data_worker_")) {
                        if (Logger.LOG) {
                            Logger.debug(TAG, "Worker DataProvider remove from share_prefs:" + key)
                        }
                        sharedPreferences.edit().remove(key).apply()
                    }
                }

                //cancel alarm
                cancelAlarm(context)

                return
            }

            // Arrives from the alarm set in setAlarm. alarmOnly true only reschedules, without a
            // widget update.
            if (action == ACTION_REFRESH) {

                val alarmOnly = intent.getBooleanExtra("alarmOnly", false)

                if (Logger.LOG) {
                    Logger.debug(TAG, "ACTION_REFRESH alarmOnly=" + alarmOnly)
                }

                if (!alarmOnly && anyWidgetFound) {

                    if (Logger.LOG) {
                        Logger.debug(TAG, "ACTION_REFRESH notify Widgets")
                    }

                    val serviceIntent = Intent(context, UpdateWidgetService::class.java)
                    serviceIntent.putExtra("error", false)
                    serviceIntent.action = "com.zalrelio.weatherxs.widget.service.REFRESH"
                    // Builds UpdateWidgetService with a refresh intent marked error=false; this
                    // happens only when at least one widget exists.
                    UpdateWidgetService(context, serviceIntent)

                }

                // Each refresh schedules the next one, so the hourly chain continues only while
                // refresh broadcasts keep arriving here.
                setAlarm(context)


            } else if (action == ACTION_INIT || (action == Intent.ACTION_BOOT_COMPLETED) || (action == Intent.ACTION_MY_PACKAGE_REPLACED)) {

                // Init runs after the app's init broadcast, device boot or an app update.
                if (Logger.LOG) {
                    Logger.debug(TAG, "INIT - Worker set periodic work")
                }


                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                val randomMillis = Random().nextInt(1800000)
                // The period is 30 minutes plus 0 to 1,799,999 ms, so it falls between 30 and just
                // under 60 minutes. For example, a random value of 600,000 gives 2,400,000 ms,
                // which is 40 minutes.
                val WORKER_DELAY_MIN = randomMillis + 30L * 60L * 1000L

                // Define the parameters of the work request
                val backgroundFetchDataWorkRequest =
                        PeriodicWorkRequestBuilder<BackgroundFetchDataWorker>(WORKER_DELAY_MIN, TimeUnit.MILLISECONDS)
                                // Add a tag so that we can find this task later.
                                .addTag("PeriodicWorkRequest")
                                .setConstraints(constraints)
                                .build()


                val workManager = WorkManager.getInstance(context)
                // Cancels earlier periodic requests with the same tag before the plain enqueue
                // below, so repeated init broadcasts do not stack periodic workers.
                workManager.cancelAllWorkByTag("PeriodicWorkRequest")

                WorkManager.getInstance(context).enqueue(backgroundFetchDataWorkRequest)

                //start location updates for auto location
                if (autoGpsWidgetFound || notifAutoLocFound) {

                    if (Logger.LOG) {
                        Logger.error(TAG, "autoloc found init loc manager autoGpsWidgetFound=$autoGpsWidgetFound ")
                    }

                    // Requested updates are sent back to this receiver as ACTION_LOCATION_CHANGED.
                    setLocationManager(context)

                    // Queues an immediate auto-location fetch with no lat/lon. A later location
                    // result replaces it through the shared unique name.
                    val data = Data.Builder().putAll(mapOf(
                            "autoLocOnly" to true)
                    ).build()

                    val constraints = Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()

                    val refreshOTWorkRequest = OneTimeWorkRequestBuilder<BackgroundFetchDataWorker>()
                            .setConstraints(constraints)
                            .setInputData(data)
                            .build()

                    WorkManager.getInstance(context).enqueueUniqueWork(
                            "OneTimeWorkRequest",  // The work request ID
                            ExistingWorkPolicy.REPLACE,  // If yes replace existing work
                            refreshOTWorkRequest)        // The work request

                }

                //Set first alarm
                setAlarm(context)

            }

            // This is a separate if, but the action strings differ, so it never runs together with
            // the branches above. It is reached only when background work is needed.
            if (ACTION_LOCATION_CHANGED == action) {

              val  result = LocationResult.extractResult(intent)

                // Both values stay -1.0 when the intent carries no LocationResult, and they are
                // still passed to the worker.
                var lat = -1.0
                var lon = -1.0

                if (result != null) {

                     lat = result.lastLocation.latitude
                     lon = result.lastLocation.longitude

                    if (Logger.LOG) {
                        Logger.error(TAG, " ACTION_LOCATION_CHANGED found loc lat:" + lat + " lon:" + lon)
                    }
                } else {
                    if (Logger.LOG) {
                        Logger.error(TAG, " ACTION_LOCATION_CHANGED no location return")
                    }
                }

                // Defaults to 0 when the extra is missing. The intent built in setLocationManager
                // sets no such extra.
                val widgetId = intent.getIntExtra("com.zalrelio.weatherxs.app.WidgetId", 0)

                val input = mapOf(
                        "lat" to lat,
                        "lon" to lon,
                        "autoLocOnly" to true
                )

                // Only a positive id is added; e.g. widgetId 23 gives lat, lon, autoLocOnly=true
                // and WidgetId=23, while 0 leaves the first three.
                val data = if (widgetId > 0) {
                    input + ("com.zalrelio.weatherxs.app.WidgetId" to widgetId)
                } else {
                    input
                }

                val inputData = Data.Builder().putAll(data).build()

                val constraints = Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()

                val oneTimeWorkRequest = OneTimeWorkRequestBuilder<BackgroundFetchDataWorker>()
                        .setInputData(inputData)
                        .setConstraints(constraints)
                        .build()


                WorkManager.getInstance(context).enqueueUniqueWork(
                        "OneTimeWorkRequest",  // The work request ID
                        ExistingWorkPolicy.REPLACE,  // If yes replace existing work
                        oneTimeWorkRequest)        // The work request

            }

        } // end else broadcast
    }


    //cancel alarmmanager
    private fun cancelAlarm(context: Context) {
        if (Logger.LOG) {
            Logger.error(TAG, "cancel alarm")
        }
        // The intent must match setAlarm's (same component, action ACTION_REFRESH, request code
        // 0), so getBroadcast yields the same PendingIntent and cancel removes that alarm.
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intent = Intent(context, RefreshBroadcastReceiver::class.java)
        intent.action = ACTION_REFRESH
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        alarmManager.cancel(pendingIntent)
    }

    private fun removeLocationManager(context: Context) {

        try {

            if (Logger.LOG) {
                Logger.error(TAG, "removeLocationManager")
            }

            // Uses the same component, action and request code as setLocationManager, so
            // removeLocationUpdates finds the PendingIntent that the updates were registered with.
            val intent = Intent(context, RefreshBroadcastReceiver::class.java)
            intent.action = ACTION_LOCATION_CHANGED
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            LocationServices.getFusedLocationProviderClient(context)
                    .removeLocationUpdates(pendingIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setAlarm(context: Context) {

        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val intent = Intent(context, RefreshBroadcastReceiver::class.java)
            intent.action = ACTION_REFRESH
            // Same identity as in cancelAlarm. An alarm set with an equal PendingIntent replaces
            // the previous one, so repeated calls keep a single pending refresh.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)


            val calendar = Calendar.getInstance()
            calendar.add(Calendar.HOUR, 1)
            // Adding one hour and zeroing minutes and seconds gives the start of the next hour,
            // with the current milliseconds kept; e.g. 14:37:20 becomes 15:00:00.
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0


            var timeInMillis = calendar.timeInMillis


            //check if user have alarm
            val alarmClockInfo = alarmManager.nextAlarmClock

            // If the user's next alarm clock is still ahead and earlier than that hour, refresh
            // fires one second after it instead; e.g. user alarm 14:50 with hour 15:00 gives
            // 14:50:01.
            if (alarmClockInfo != null) {
                val triggerTime = alarmClockInfo.triggerTime
                if (triggerTime > Calendar.getInstance().timeInMillis) {
                    if (timeInMillis > triggerTime) {
                        // Past this, setExact with RTC fires at the chosen wall-clock time but
                        // does not wake the device; an alarm due while the device sleeps is
                        // delivered when it next wakes.
                        timeInMillis = triggerTime + 1000
                        if (Logger.LOG) {
                            Logger.error(TAG, "next refresh alarm:" + calendar.time + " is bigger than next user alarm:" + triggerTime + " use the user alarm for next refresh")
                        }
                    }
                }
            }

            /*
             * Fire the broadcast
             */
            //setExact fires exactly at timeInMillis
            alarmManager.setExact(AlarmManager.RTC, timeInMillis, pendingIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun setLocationManager(context: Context) {

        try {

            if (Logger.LOG) {
                Logger.error(TAG, "setLocationManager")
            }

            val intent = Intent(context, RefreshBroadcastReceiver::class.java)
            intent.action = ACTION_LOCATION_CHANGED

            val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

            //LOCATION CHECK/CHANGE INTERVAL
            val rand = Random()

            //ten to fifteen minutes

            val LOCATION_CHECK_MIN = 10L * 60L * 1000L + rand.nextInt(300000).toLong()

            val mLocationRequest = LocationRequest.create()

            mLocationRequest.interval = LOCATION_CHECK_MIN
            // Allows updates to be batched and delivered up to one minute after the interval; in
            // the example above that is 13 minutes.
            mLocationRequest.maxWaitTime = LOCATION_CHECK_MIN + 1L * 60L * 1000L
            mLocationRequest.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            // Updates are delivered only after the device has moved at least 500 metres.
            mLocationRequest.smallestDisplacement = 500f


            // A new request made with an equal PendingIntent replaces the earlier one, so repeated
            // init broadcasts keep one registration.
            fusedLocationProviderClient.requestLocationUpdates(mLocationRequest, pendingIntent)

            if (Logger.LOG) {
                Logger.error(TAG, "set fused LocationManager OK")
            }

        } catch (e: SecurityException) {
            // Thrown when location permission is missing; it is only logged, and onReceive still
            // queues its auto-location worker afterwards.
            if (Logger.LOG) {
                Logger.error(TAG, "set fused LocationManager error " + e.message)
            }
        } catch (e: Exception) {
            if (Logger.LOG) {
                Logger.error(TAG, "set fused LocationManager error " + e.message)
            }

            e.printStackTrace()

        }
    }

    companion object {
        /**
         * onReceive compares incoming actions against these strings. setAlarm and cancelAlarm use
         * ACTION_REFRESH, and the location methods use ACTION_LOCATION_CHANGED.
         */
        const val ACTION_INIT = "com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.init"

        const val ACTION_REFRESH = "com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.refresh"

        const val ACTION_LOCATION_CHANGED = "com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.loc.changed"
    }
}
