/*
 * A WorkManager worker that refreshes weather data for every location shown by the app's
 * home-screen widgets and weather notification, then tells the widgets, the notification and the
 * refresh alarm to repaint. The constructor reads the input data and preferences to build the list
 * of locations to load, and doWork fetches each one through WeatherData. Locations of type
 * TYPE_AUTO_GPS are resolved by findCurrentLoc, which polls shared volatile fields that GeoLocator
 * callbacks write. DataLoadedListener caches the geo ID and time zone of each fetch under a
 * "data_worker_..." key, and the two preference loaders read that key back on the next run. Errors
 * from any step raise mProcessError, which decides whether the last-update timestamps are written
 * and is passed on to the repaint targets.
 */
package com.zalrelio.weatherxs.widget

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.geo.GeoAddress
import app.geo.LocationManager2.Location2
import app.geoloc.GeoLocator
import app.settings.SettingsLoader
import app.settings.WeatherData
import app.settings.WeatherData.WeatherListener
import app.weather.Logger
import app.widget.UpdateWidgetService
import com.zalrelio.weatherxs.MainActivity
import com.zalrelio.weatherxs.R
import com.zalrelio.weatherxs.UpdateNotificationReceiver
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedList

class BackgroundFetchDataWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

	val TAG = "BackgroundFetchDataWorker"

	/**
	 * Locations queued by the constructor for doWork, in this order: one per widget, then the
	 * notification location, then the demo location.
	 */
	private val mArrayUserLocs = ArrayList<Location2>()
	/**
	 * IDs of all placed widgets from the five provider classes; notifyRepaintUI only asks for a
	 * widget refresh when this is non-empty.
	 */
	private val mArrayWidgetsID = ArrayList<Int>()
	private var mPrefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
	private var mContext: Context = context
	/**
	 * Set by a reverse-geocoding failure, a failed fetch callback or any per-location exception;
	 * it blocks the timestamp update in doWork and is forwarded as the "error" extra.
	 */
	private var mProcessError: Boolean = false

	/**
	 * Upper bound in ms on the reverse-geocoding wait in findCurrentLoc: 20000 / 500 ms sleeps
	 * gives at most about 40 polls.
	 */
	private val SAFE_TIMEOUT_MILLS = 20000

	/**
	 * -1 means no widget uses the device location; otherwise it holds the last matching ID met in
	 * the constructor's scan.
	 */
	private var mWidgetIDUsesGeoloc = -1
	private var mParams: WorkerParameters? = params

	/**
	 * True while a GeoLocator callback is pending; the callback clears it and the polling loops in
	 * findCurrentLoc read it, so it must be visible across threads.
	 */
	@Volatile
	private var mWaitProcess: Boolean = false

	private var mAutoLocOnly: Boolean = false
	private var mForceDemoLoc: Boolean = false
	@Volatile
	private var mLat = -1.0
	@Volatile
	private var mLon = -1.0
	private var mNotifUsesGeoloc = false

	init {
		// Each input value falls back to its default when the key is absent or holds a value of
		// another type, because of the safe cast.
		mAutoLocOnly = params.inputData.keyValueMap["autoLocOnly"] as? Boolean ?: false
		mForceDemoLoc = params.inputData.keyValueMap["demo_loc"] as? Boolean ?: false
		mLat = params.inputData.keyValueMap["lat"] as? Double ?: -1.0
		mLon = params.inputData.keyValueMap["lon"] as? Double ?: -1.0

		// Loads settings before any WeatherData use in doWork, with the default settings JSON used
		// as the starting value.
		SettingsLoader.initInstance(mPrefs, mContext.getString(R.string.def_json_settings))

		val classes = arrayOf<Class<*>>(WidgetProvider4x3::class.java,
				WidgetProvider4x2::class.java,
				WidgetProvider4x1::class.java,
				WidgetProviderClock1::class.java,
				WidgetProviderClock2::class.java)
		var ids: IntArray?

		val widgetManager = AppWidgetManager.getInstance(context)

		// Collects every widget ID of the five provider classes and skips ID 0.
		for (i in classes.indices) {
			ids = widgetManager.getAppWidgetIds(ComponentName(context, classes[i]))

			for (id in ids) {
				if (id != 0) {
					mArrayWidgetsID.add(id)

					// Widgets using the device location are only tracked on Android Q and later,
					// so on older versions the permission notification never names a widget.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						val useGPSLoc = mPrefs.getBoolean("auto_gps_widget_$id", false)
						if (useGPSLoc)
							mWidgetIDUsesGeoloc = id
					}
				}
			}
		}

		if (Logger.LOG)
			Logger.d(TAG, "Worker init mAutoLocOnly=$mAutoLocOnly")

		val notFEnabled = mPrefs.getBoolean("pref_notif_enabled", false)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The exact value "auto_gps" marks a notification that follows the device location.
			if (notFEnabled && mPrefs.getString("notification_selected_adr", "") == "auto_gps")
				mNotifUsesGeoloc = true
		}

		// With autoLocOnly set, nothing is queued, because doWork then only resolves and fetches
		// the current location.
		if (!mAutoLocOnly) {
			// all widgets
			for (i in mArrayWidgetsID.indices) {
				// Widgets with no saved location string return null and are left out.
				val loc2 = loadWidgetLocationFromPrefs(mArrayWidgetsID[i])
				if (loc2 != null) {
					if (Logger.LOG)
						Logger.d(TAG, "Worker add:" + loc2.locationName + " to loading list [Widget]")
					mArrayUserLocs.add(loc2)
				}
			}

			// notification
			if (notFEnabled) {
				val loc2 = loadNotificationLocationFromPrefs()
				if (loc2 != null) {
					if (Logger.LOG)
						Logger.d(TAG, "Worker add:" + loc2.locationName + " to loading list [Notification]")
					mArrayUserLocs.add(loc2)
				}
			}

			// The demo entry is a fixed favourite at the given coordinates and geo ID, added after
			// the widget and notification entries.
			if (mForceDemoLoc) {
				if (Logger.LOG)
					Logger.d(TAG, "Worker add demo_loc to loading list")
				val loc2 = Location2()
				loc2.setLocationGeoID(2643743L)
				loc2.setGeoPos(51.5073509, -0.12775)
				loc2.setType(Location2.TYPE_FAV)
				loc2.setLocationName("Demo")
				mArrayUserLocs.add(loc2)
			}

			if (Logger.LOG)
				Logger.d(TAG, "Worker init locs to load size:" + mArrayUserLocs.size)
		}
	}

	/**
	 * Throws when no position can be found, when reverse geocoding reports an error, or when it
	 * times out.
	 */
	@Throws(Exception::class)
	private fun findCurrentLoc(): Location2 {
		if (Logger.LOG)
			Logger.e(TAG, "findCurrentLoc")


		// Country and country code start empty and stay so, because the geocoding callback only
		// sets the position, type and name.
		val userSelectedWLoc = Location2()
		userSelectedWLoc.setLocationCountry("")
		userSelectedWLoc.setLocationCountryCode("")

		// Only looks up the device when the input data gave no coordinates or an earlier call has
		// not filled them in; once set, later calls reuse mLat and mLon.
		if (mLat == -1.0 && mLon == -1.0) {
			mWaitProcess = true
			val locationCallback = object : GeoLocator.LocationCallback {

				override fun notifyLocFound(type: Int, found: Boolean, lat: Double, lon: Double) {
					if (found) {
						if (Logger.LOG)
							Logger.e(TAG, "AppLocationProvider found pos")
						mLat = lat
						mLon = lon
					}
					mWaitProcess = false
				}

				override fun notifyAdrFound(result: LinkedList<GeoAddress>, error: Boolean) {

				}

				override fun notifyNoLocSource() {}
			}

			// The callback above clears mWaitProcess whether or not a position is found, which
			// ends the wait loop early.
			GeoLocator(mContext, locationCallback, 1, true)

			val now = System.currentTimeMillis()

			try {
				// Polls every 500 ms for up to 15000 ms, about 30 checks, so a missing callback
				// cannot block the worker forever.
				while (mWaitProcess && System.currentTimeMillis() - now < 15000) {
					if (Logger.LOG)
						Logger.e(TAG, "wait AppLocationProvider")
					Thread.sleep(500)
				}
			} catch (e: InterruptedException) {
				e.printStackTrace()
			}


			// If the device lookup found nothing, show the background-permission hint (throttled)
			// and try the HTTP lookup, whose coordinates come back as strings.
			if (mLat == -1.0 && mLon == -1.0) {
				if (Logger.LOG)
					Logger.e(TAG, "findCurrentLoc fail use HTTPGeoLoc")
					showPermissionNotification()
					val result = GeoLocator.HTTPGeoLoc(mContext)
					result?.let {
						// The pair "0.0","0.0" is treated as no result; any other strings are
						// parsed to Double, and a bad format throws out of this method.
						if (!(it.mLat == "0.0" && it.mLon == "0.0")) {

							mLat = it.mLat.toDouble()
							mLon = it.mLon.toDouble()
						} else {
							throw Exception("no loc found")
						}
					} ?: {
					throw Exception("no loc found")
				}()
			}
			else {
				if (Logger.LOG)
					Logger.e(TAG, "findCurrentLoc Success")
			}
		}

		// The second phase turns mLat and mLon into a place name; userSelectedWLoc is filled in
		// from inside this callback.
		val locationCallback = object : GeoLocator.LocationCallback {

			override fun notifyAdrFound(result: LinkedList<GeoAddress>, error: Boolean) {
				if (Logger.LOG)
					Logger.e(TAG, "NotificationFindLocation notifyAdrFound error=$error")
				if (!error) {
					// keep the found place
					val r = result[0]
					userSelectedWLoc.setGeoPos(mLat, mLon)
					userSelectedWLoc.setType(Location2.TYPE_AUTO_GPS)
					userSelectedWLoc.setLocationName(r.mFormattedAddress)

					// Stores the formatted address under WORKER_AUTO_LOC_NAME for later readers.
					mPrefs.edit().putString(WORKER_AUTO_LOC_NAME, r.mFormattedAddress).apply()

					if (Logger.LOG)
						Logger.d(TAG, "Worker save current auto loc place:" + r.mFormattedAddress)
				} else {
					mProcessError = true
				}

				mWaitProcess = false
			}

			override fun notifyLocFound(type: Int, found: Boolean, lat: Double, lon: Double) {}

			override fun notifyNoLocSource() {}
		}

		mWaitProcess = true
		// Reset before the request so an error from an earlier call does not fail this one.
		mProcessError = false
		// Passes "EN" and the current configuration locale to reverseGeo, along with a Geocoder
		// built for that locale.
		GeoLocator.reverseGeo(Geocoder(mContext, mContext.getResources().getConfiguration().locale), "EN", mLat, mLon, locationCallback, mContext.getResources().getConfiguration().locale)

		val now = System.currentTimeMillis()

		try {
			while (mWaitProcess && System.currentTimeMillis() - now < SAFE_TIMEOUT_MILLS) {
				if (Logger.LOG)
					Logger.e(TAG, "wait Geocoder")
				Thread.sleep(500)
			}
		} catch (e: InterruptedException) {
			e.printStackTrace()
		}

		// A pending wait here means the 20 s limit ran out before the callback answered, which
		// counts as a failure just like an error.
		if (mProcessError || mWaitProcess) {
			throw Exception("no loc found")
		}
		return userSelectedWLoc
	}

	/**
	 * Posts at most one notification per day asking for background location access, and only on Q
	 * or later, when the user has not set "stop_info_perms", and some widget or the notification
	 * uses the device location.
	 */
	private fun showPermissionNotification() {
		val now = System.currentTimeMillis()

		val delta = now - mPrefs.getLong("perm_notify_time", 0)
		// 1000*60*60*24 = 86,400,000 ms, so with "perm_notify_time" at its default of 0 the first
		// call always qualifies.
		val needShowNotification = if (delta > (1000 * 60 * 60 * 24)) true else false

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && needShowNotification) {
			if (!mPrefs.getBoolean("stop_info_perms", false)) {
				try {
					val c = mContext

					val granted = (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)


					val BackgroundGranted = ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
					if (Logger.LOG)
						Logger.e(TAG, "findCurrentLoc loc granted=$granted BackgroundGranted =$BackgroundGranted")

					// The hint is only for the case where foreground location is allowed but
					// background access is not; no foreground access means no notification.
					val needPermissionGeo = granted && !BackgroundGranted

					if (needPermissionGeo) {

						val NOTIFICATION_CHANNEL_ID = mContext.getString(R.string.weatherxs_app_name)
						val notificationManager = NotificationManagerCompat.from(mContext)

						val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, mContext.getString(R.string.tab_settings), NotificationManager.IMPORTANCE_LOW)

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							notificationManager.createNotificationChannel(channel)
						}

						// Label for the title: a geolocated widget wins over the notification, and
						// an empty label means nothing is posted.
						val sic = if (mWidgetIDUsesGeoloc != -1) "Widget" else if (mNotifUsesGeoloc) mContext.getString(R.string.weather_notif) else ""

						if (Logger.LOG)
							Logger.e(TAG, "findCurrentLoc notify:$sic")

						var pendingIntent: PendingIntent? = null

						// Finds which provider class holds the geolocated widget so the tap opens
						// the matching settings activity with "ask_perm" set.
						if (mWidgetIDUsesGeoloc != -1) {
							// find the widget using the device location and set pending

							val classes = arrayOf<Class<*>>(WidgetProvider4x1::class.java,
									WidgetProvider4x2::class.java,
									WidgetProvider4x3::class.java,
									WidgetProviderClock1::class.java,
									WidgetProviderClock2::class.java)
							var ids = IntArray(0)

							val widgetManager = AppWidgetManager.getInstance(mContext.getApplicationContext())

							for (i in classes.indices) {
								ids = widgetManager.getAppWidgetIds(ComponentName(mContext.getApplicationContext(), classes[i]))

								for (id in ids) {
									if (id == mWidgetIDUsesGeoloc) {
										// found , is a clock or normal
										val classesActivity = arrayOf<Class<*>>(WidgetFavActivity4x1::class.java, WidgetFavActivity4x2::class.java, WidgetFavActivity4x3::class.java, WidgetFavClock1::class.java, WidgetFavClock2::class.java)
										val intent = Intent(mContext.getApplicationContext(), classesActivity[i])

										intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetIDUsesGeoloc)
										// A per-widget data URI keeps this intent distinct from
										// those of other widget IDs when PendingIntent matches
										// intents.
										intent.setData(Uri.withAppendedPath(Uri.parse("com.zalrelio.weatherxs.widget://widget/id/"), mWidgetIDUsesGeoloc.toString()))
										intent.putExtra("ask_perm", true)
										pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), 0,
												intent, PendingIntent.FLAG_UPDATE_CURRENT)

										break
									}
								}
								if (pendingIntent != null)
									break
							}
						}

						// With no widget target found, it falls back to opening MainActivity with
						// the ask-permission action, but only when the notification follows the
						// device location.
						if (pendingIntent == null) {
							if (mPrefs.getBoolean("pref_notif_enabled", false)) {
								if (mPrefs.getString("notification_selected_adr", "") == "auto_gps") {
									val intent = Intent(mContext, MainActivity::class.java)
									intent.setAction("com.zalrelio.weatherxs.notif.ask.perm")
									intent.putExtra("ask_perm", true)
									pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
								}
							}
						}

						if (sic != "") {
							val builder = NotificationCompat.Builder(mContext, NOTIFICATION_CHANNEL_ID)
							builder.setSmallIcon(R.drawable.ic_notif_info)
							builder.setCategory(Notification.CATEGORY_ERROR)
							builder.setPriority(NotificationCompat.PRIORITY_HIGH)
							builder.setContentTitle(mContext.getString(R.string.tab_settings) + " (" + sic + ")")
							builder.setContentText(mContext.getText(R.string.permission_explanation_access_fine_location))
							val bigText = NotificationCompat.BigTextStyle()
							bigText.bigText(mContext.getText(R.string.permission_explanation_access_fine_location))
							builder.setStyle(bigText)
							builder.setColor(Color.TRANSPARENT)
							builder.setAutoCancel(true)
							builder.setWhen(0)
							if (pendingIntent != null)
								builder.setContentIntent(pendingIntent)
							// A fixed ID means each new hint replaces the one before.
							notificationManager.notify(242075794, builder.build())
							// The timestamp is written only when a notification was actually
							// posted, so the daily throttle starts from then.
							mPrefs.edit().putLong("perm_notify_time", System.currentTimeMillis()).apply()
						}
					}
				} catch (e: Exception) {
				}
			}
		}
	}

	/**
	 * Parses the notification's "¦"-separated location: [0] type marker, [1] name, [2]/[3]
	 * latitude/longitude, [4] country code, [5] country; returns null when nothing is set or
	 * parsing fails.
	 */
	private fun loadNotificationLocationFromPrefs(): Location2? {
		try {
			val selectedString = mPrefs.getString("notification_selected_adr", "")

			if (selectedString == "")
				return null

			// The exact value "auto_gps" gives null, so the constructor queues no notification
			// entry for it.
			if (selectedString == "auto_gps")
				return null

			val loc2 = Location2()
			val pieces = selectedString!!.split("¦")

			if (pieces[0] == "auto_gps") {
				loc2.setType(Location2.TYPE_AUTO_GPS)
				return loc2
			}

			loc2.setType(Location2.TYPE_FAV)

			loc2.setLocationName(pieces[1])
			if (pieces[2] != "")
				loc2.setGeoPos(pieces[2].toDouble(), pieces[3].toDouble())
			loc2.setLocationCountryCode(pieces[4])
			loc2.setLocationCountry(pieces[5])

			// load ID
			val weatherDataGeoIdTZString = mPrefs.getString("data_worker_" + loc2.locationName.hashCode() + "-" + loc2.locationCountryCode, "")
			var tmpGeo = mPrefs.getString("notification_geoid", "")
			if (weatherDataGeoIdTZString != "") {
				val c = weatherDataGeoIdTZString!!.split(",".toRegex()).toTypedArray()
				val geoID = c[0]
				if (geoID != tmpGeo)
					mPrefs.edit().putString("notification_geoid", geoID).apply()
				tmpGeo = geoID
			}

			if (tmpGeo != "")
				loc2.setLocationGeoID(tmpGeo!!.toLong())

			return loc2
		} catch (e: Exception) {
			e.printStackTrace()
			return null
		}

	}

	/**
	 * Builds a widget's Location2 from "widget_<id>", whose pieces are [0] integer type, [1] name,
	 * [2]/[3] coordinates, [4] country code, [5] country, [6] time zone.
	 */
	private fun loadWidgetLocationFromPrefs(widgetID: Int): Location2? {
		val v = mPrefs.getString("widget_$widgetID", "")

		// load ID
		var tmpGeoID = mPrefs.getString("geoid_$widgetID", "")
		var tmpTZ = mPrefs.getString("tz_$widgetID", "")

		// A time zone saved in "mod_tz_<id>" overrides "tz_<id>".
		val modTZ = mPrefs.getString("mod_tz_$widgetID", "")
		if (modTZ != "") {
			tmpTZ = modTZ
		}

		var loc2: Location2? = null

		if (v != null && v != "") {
			try {
				loc2 = Location2()
				val pieces = v.split("¦")
				loc2!!.setType(Integer.parseInt(pieces[0]))
				loc2.setLocationName(pieces[1])
				if (Logger.LOG) {
					Logger.d(TAG, "DEBUG loc : $v")
				}

				if (pieces[2] != "")
					loc2.setGeoPos(pieces[2].toDouble(), pieces[3].toDouble())
				loc2.setLocationCountryCode(pieces[4])
				loc2.setLocationCountry(pieces[5])

				// load ID
				val weatherDataGeoIdTZString = mPrefs.getString("data_worker_" + loc2.locationName.hashCode() + "-" + loc2.locationCountryCode, "")
				// Cached fetch results win over both saved IDs: for example, data
				// "123,Europe/Paris" sets geo ID 123 and time zone Europe/Paris and saves both
				// under this widget's keys.
				if (weatherDataGeoIdTZString != "") {
					val c = weatherDataGeoIdTZString!!.split(",").toTypedArray()
					val geoID = c[0]
					val tz = c[1]

					if (geoID != tmpGeoID)
						mPrefs.edit().putString("geoid_$widgetID", geoID).apply()
					if (tz != tmpTZ)
						mPrefs.edit().putString("mod_tz_$widgetID", tz).apply()
					tmpTZ = tz
					tmpGeoID = geoID
				}

				if (tmpGeoID != "") {
					try {
						loc2.setLocationGeoID(tmpGeoID!!.toLong())
					} catch (e: Exception) {
					}

				}

				// The time zone inside the widget string is used only when no preference supplies
				// one.
				if (tmpTZ == "") {
					if (pieces[6] != "") {
						loc2.setTimeZone(pieces[6])
					}
				} else {
					loc2.setTimeZone(tmpTZ)
				}

			} catch (e: Exception) {
			}

		}

		return loc2
	}

	override fun doWork(): Result {

		if (Logger.LOG)
			Logger.d(TAG, "Worker start do work mAutoLocOnly=$mAutoLocOnly")

		// Auto-location-only mode resolves the device location, fetches it, and fails the work if
		// any step throws.
		if (mAutoLocOnly) {
			try {

				val location2 = findCurrentLoc()

				// The key depends on name and country code, so two entries with the same name and
				// code share one WeatherData instance and one cache entry.
				val workerLocName = "worker_" + location2.locationName.hashCode() + "-" + location2.locationCountryCode
				WeatherData.createDataLocName(workerLocName)

				if (Logger.LOG)
					Logger.e(TAG, "fetchData for locname:$workerLocName")

				WeatherData.getInstance(workerLocName).directFetchData(mContext, DataLoadedListener(workerLocName), location2)

				// Timestamps and repaint are skipped when an error was raised, for example by the
				// fetch listener.
				if (!mProcessError) {
					mPrefs.edit().putInt("lastUpdateHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).apply()
					mPrefs.edit().putInt("lastUpdateDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).apply()
					mPrefs.edit().putLong("lastUpdateMills", Calendar.getInstance().timeInMillis).apply()
					notifyRepaintUI()
				}

				if (Logger.LOG)
					Logger.d(TAG, "Worker end work")

				return Result.success()
			} catch (e: Exception) {
				return Result.failure()
			}
		}

		// Nothing is queued, for example when no widgets are placed and the notification is off.
		if (mArrayUserLocs.size == 0) {
			if (Logger.LOG)
				Logger.d(TAG, "Empty locs, end work")
			return Result.success()
		}

		// get all weather saved locs for prefs (from widget and notification)
		val arrayProcessed = ArrayList<String>()
		// the current location is looked up only once
		var currentLocProcessed = false

		for (i in mArrayUserLocs.indices) {
			try {
				var location2 = mArrayUserLocs[i]
				// Every TYPE_AUTO_GPS entry is resolved through findCurrentLoc, but only the first
				// success is fetched; a failed lookup is skipped without setting mProcessError.
				if (location2.type == Location2.TYPE_AUTO_GPS) {
					if (currentLocProcessed)
						continue
					try {
						location2 = findCurrentLoc()
						currentLocProcessed = true
					} catch (e: Exception) {
						continue
					}

				}

				val workerLocName = "worker_" + location2.locationName.hashCode() + "-" + location2.locationCountryCode
				// Entries with the same name and country code, such as two widgets showing one
				// city, are fetched only once.
				if(arrayProcessed.contains(workerLocName)) {
					if (Logger.LOG)
						Logger.e(TAG, "fetchData same loc already processed continue for locname:$workerLocName")
				} else {
					WeatherData.createDataLocName(workerLocName)

					if (Logger.LOG)
						Logger.e(TAG, "fetchData for locname:$workerLocName")

					WeatherData.getInstance(workerLocName).directFetchData(mContext, DataLoadedListener(workerLocName), location2)
					arrayProcessed.add(workerLocName)
				}
			} catch (e: Exception) {
				e.printStackTrace()
				mProcessError = true
			}
		}

		if (!mProcessError) {
			mPrefs.edit().putInt("lastUpdateHour", Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).apply()
			mPrefs.edit().putInt("lastUpdateDay", Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).apply()
			mPrefs.edit().putLong("lastUpdateMills", Calendar.getInstance().getTimeInMillis()).apply()
		}


		// Unlike in auto-location-only mode, the repaint is sent even after errors, carrying the
		// error flag.
		notifyRepaintUI()

		if (Logger.LOG)
			Logger.d(TAG, "Worker end work")

		return Result.success()
	}

	/**
	 * Tells the widgets, the notification receiver and the refresh alarm receiver that new data is
	 * available, passing mProcessError to the first two.
	 */
	private fun notifyRepaintUI() {
		if (Logger.LOG)
			Logger.d(TAG, "Worker notifyRepaintUI error:$mProcessError")

		if (mArrayWidgetsID.size > 0) {
			val intent = Intent(mContext, UpdateWidgetService::class.java)
			// The widget ID from the input data is forwarded only when it is positive.
			val widgetID = mParams?.inputData?.keyValueMap?.get("com.zalrelio.weatherxs.app.WidgetId") as? Int ?: 0
			if (widgetID > 0) {
				intent.putExtra("com.zalrelio.weatherxs.app.WidgetId", mParams!!.inputData.keyValueMap["com.zalrelio.weatherxs.app.WidgetId"] as? Int ?: 0)
			}
			intent.putExtra("error", mProcessError)
			intent.action = "com.zalrelio.weatherxs.widget.service.REFRESH"
			UpdateWidgetService(mContext, intent)
		}

		if (mPrefs.getBoolean("pref_notif_enabled", false)) {
			val intentN = Intent(mContext, UpdateNotificationReceiver::class.java)
			intentN.action = "com.zalrelio.weatherxs.UpdateNotificationReceiver.update"
			intentN.putExtra("error", mProcessError)
			mContext.sendBroadcast(intentN)
		}

		// Always sent, with "alarmOnly" set, whatever the error state and whether any widget or
		// notification exists.
		val intentAlarm = Intent(getApplicationContext(), RefreshBroadcastReceiver::class.java)
		intentAlarm.action = "com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.refresh"
		intentAlarm.putExtra("alarmOnly", true)
		getApplicationContext().sendBroadcast(intentAlarm)
	}

	/**
	 * One listener per WeatherData instance; mLocInstanceName is the "worker_..." key used at
	 * creation.
	 */
	inner class DataLoadedListener(private val mLocInstanceName: String) : WeatherListener {

		override fun notifyUserConnecProblem(connection: Boolean) {}

		override fun notifyDataLoaded(error: Boolean, isBackgroundLoading: Boolean) {
			if (!error) {
				try {
					val weatherData = WeatherData.getInstance(mLocInstanceName)

					val stringTZ = weatherData.getWeatherValue("observation", "local_tz_long")
					val stringGeoId = weatherData.getWeatherValue("geoid", "location_id")

					val geoID = stringGeoId.toLong()
					if (Logger.LOG)
						Logger.d(TAG, "Worker worker_data success save geoid:$geoID tz:$stringTZ for:$mLocInstanceName")

					// The key becomes "data_worker_<hash>-<code>", which is the one both
					// preference loaders read on later runs; a non-numeric geo ID throws first, so
					// nothing is saved.
					mPrefs.edit().putString("data_$mLocInstanceName", "$geoID,$stringTZ").apply()

					if (Logger.LOG)
						Logger.d(TAG, "Worker worker_data save :data_" + mLocInstanceName + " geoid:" + geoID)
				} catch (e: Exception) {
					e.printStackTrace()
				}

			} else {
				if (Logger.LOG)
					Logger.d(TAG, "Worker worker_data error for:$mLocInstanceName")
				// A failed load marks the whole run as errored.
				mProcessError = true
			}
		}
	}

	companion object {
		/**
		 * Preference key holding the formatted address of the last reverse-geocoded device
		 * location.
		 */
		val WORKER_AUTO_LOC_NAME = "worker_auto_loc_name"
	}
}
