package com.zalrelio.weatherxs.common

import android.app.Application
import android.content.Context
import androidx.annotation.Keep
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.google.android.gms.maps.model.LatLng
import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.settings.BackendSettings
import app.net.NetUtils
import app.weather.Logger
import app.weather.WAlert as WeatherAlert
import com.zalrelio.weatherxs.R

class AlertsViewModel(application: Application) : AndroidViewModel(application) {

    @Keep
    enum class Status { SUCCESS, NOT_FOUND, ERROR, OFFLINE }

    private val TAG: String = AlertsViewModel::class.java.simpleName
    private val mutableStatus = MutableLiveData<Status>()
    val status: LiveData<Status> get() = mutableStatus
    var latestGEOID = 0L
    private var alertsJob: Job? = null


    private suspend fun fetchAlert(context: Context, geoid: Long): Status {
        var reqStatus: Status = Status.ERROR
        // alertsList is shared through the companion object and is emptied before the request.
        // Readers see an empty list while the fetch runs and after any failure.
        alertsList.clear()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val pref_severity_level = preferences.getString("prefWeatherAlerts", "1")
        // Preference "2" hides moderate alerts. The default is "1".
        val filter_moderate = pref_severity_level == "2"

        val skey = context.getString(R.string.skey)
        // The timestamp is in whole minutes, so the md5 token changes every minute. For example,
        // 1,700,000,000,000 ms gives 28,333,333. The retry reuses the same ctm so the query and
        // the hash still match.
        val ctm = System.currentTimeMillis() / 60000
        val md5 = NetUtils.md5(skey + ctm)
        val backendSettings = BackendSettings(context, BackendSettings.DST_APP)
        var proxyURLStr =
            backendSettings.backendURL + "/aalerts?geoid=$geoid&ctm=$ctm&md5=$md5"

        if (Logger.LOG) Logger.e(TAG, "fetchAlert url: $proxyURLStr")

        var responseBody: String? = null
        withContext(Dispatchers.IO) {
            try {
                val conn = try {
                    openConnection(proxyURLStr)
                } catch (e: Exception) {
                    // on failure, report it and retry with the backend URL
                    backendSettings.notifyErrorConnection()

                    // The URL is rebuilt from backendURL, read again after notifyErrorConnection.
                    // If this second attempt also fails, the outer catch turns it into ERROR.
                    proxyURLStr =
                        backendSettings.backendURL + "/aalerts?geoid=$geoid&ctm=$ctm&md5=$md5"
                    openConnection(proxyURLStr)
                }
                // Only 404 maps to NOT_FOUND. For other error codes, HttpURLConnection throws when
                // the body is read, which gives ERROR.
                try {
                    if (conn.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                        // no local alerts
                        reqStatus = Status.NOT_FOUND
                    }
                    else {
                        responseBody = conn.inputStream.bufferedReader().use { it.readText() }
                    }
                } finally {
                    conn.errorStream?.close()
                    conn.disconnect()
                }

                if (Logger.LOG) Logger.e(TAG, "fetchAlert size: ${alertsList.size}")
            }
            catch (e: Exception) {
                reqStatus = Status.ERROR
                if (Logger.LOG) Logger.e(TAG, "fetchAlert error:" + e.message)
            }
        }
        responseBody?.let { reqStatus = parseAlerts(it, filter_moderate) }
        // Any failure clears latestGEOID so it no longer names this geoid. 0 means none.
        if (reqStatus == Status.ERROR) {
            latestGEOID = 0
        }
        return reqStatus
    }

    private fun openConnection(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Each stage can wait up to 5 s, and the retry can double that.
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.connect()
        return conn
    }

    private fun parseAlerts(alertsRaw: String, filter_moderate: Boolean): Status {
        try {
            val aitems: MutableList<WeatherAlert> = ArrayList()
            // Each record is split by "|" and its fields by "§". Twelve fields are required, and
            // fields 2 and 3 must be integers. Any bad record throws and the whole parse returns
            // OFFLINE.
            val alert_items = alertsRaw.split("|")
            val alert_count = alert_items.size

            var cur_item: List<String>
            var alertI: WeatherAlert? = null

            val alertLangList = ArrayList<String>()

            if (alert_count > 0) {
                var a_idx = 0
                var i = 0

                while (i < alert_count) {
                    cur_item = alert_items[i].split("§")

                    if (!alertLangList.contains(cur_item[0]))
                        alertLangList.add(cur_item[0])

                    alertI = WeatherAlert(
                        cur_item[0], cur_item[1], cur_item[2].toInt(),
                        cur_item[3].toInt(), cur_item[4], cur_item[5],
                        cur_item[6], cur_item[7], cur_item[8],
                        cur_item[9], cur_item[10], cur_item[11]
                    )

                    // With moderate filtered out, the severity-2 pass below finds nothing to
                    // select.
                    if (filter_moderate && alertI.severity == SEVERITY_MODERATE) {
                        if (Logger.LOG) Logger.d(TAG, "filter alert level moderate: ${alertI.headline}")
                    } else {
                        aitems.add(a_idx, alertI)
                        a_idx++
                    }

                    i++
                }
            }

            // use the first language found; prefer the system language if it is in the list
            var cur_language = alertLangList[0]
            // The system language is only checked when there is more than one language. A single
            // language is used even if it differs from the device's.
            if (alertLangList.count() > 1 && alertLangList.contains(Locale.getDefault().language)) {
                cur_language = Locale.getDefault().language
            }

            // new list for selected alerts
            val aitemsSelected = ArrayList<WeatherAlert>(aitems.size)
            var current_pref_level_idx = SEVERITY_EXTREME
            var list_add_alert: WeatherAlert? = null
            var list_add_level_finished = false
            // Selection stops once the moderate level is done, so severity 1 (minor) and any value
            // outside 1 to 4 are never shown, whatever the preference says.
            var list_status = SEVERITY_MODERATE

            do {
                // pick the remaining alerts of the current severity, earliest onset first
                while (!list_add_level_finished) {
                    list_add_alert = null

                    for (alertX in aitems) {
                        if (alertX.language == cur_language &&
                            alertX.severity == current_pref_level_idx && !aitemsSelected.contains(alertX)
                        )
                            // Ties keep the first alert found because isAfter is strict.
                            // date_onset must be an ISO-8601 offset timestamp, or parsing throws
                            // and the result is OFFLINE.
                            if (list_add_alert != null) {
                                val lastaddedDate_onset = OffsetDateTime.parse(list_add_alert.date_onset)
                                val cinedate_onset = OffsetDateTime.parse(alertX.date_onset)
                                if (lastaddedDate_onset.isAfter(cinedate_onset))
                                    list_add_alert = alertX
                            } else {
                                list_add_alert = alertX
                            }

                    }

                    if (list_add_alert != null) {
                        aitemsSelected.add(list_add_alert)
                    } else {
                        list_add_level_finished = true
                    }
                }
                current_pref_level_idx -= 1
                list_add_level_finished = false
                // check if need to go any deeper or we are done with alerts
                if (list_status > current_pref_level_idx) {
                    // A new list is assigned rather than filling the shared one in place.
                    alertsList = aitemsSelected
                    return Status.SUCCESS
                }
            } while (true)
        } catch (e: Exception) {
            if (Logger.LOG) Logger.e(TAG, "parsing error:" + e.message)
        }

        return Status.OFFLINE
    }

    /**
     * The input holds areas separated by ";", each written as "lon,lat,lon,lat,...". An odd
     * trailing value is ignored. Null or empty means show alerts, and malformed numbers mean
     * outside.
     */
    private fun locationInsideAlertsAreas(user_lat: Double, user_lon: Double, lonlat_list_input: String?): Boolean {
        if (lonlat_list_input == null || lonlat_list_input == "")
            // default response, show alerts when no location area specified
            return true

        try {
            var alertsGroup: List<String>
            var temp_alert_coords: Array<String>
            var temp_alert_coords_len: Int

            // create array of alerts coords to check again, lat-lon should be in alerts
            var it_alert_num = 0

            val lonlat_list_separate = lonlat_list_input.split(";")

            while (it_alert_num < lonlat_list_separate.size) {
                alertsGroup = lonlat_list_separate[it_alert_num].split(",")
                temp_alert_coords_len = alertsGroup.size / 2
                var it_alert_g = 0

                val polygonLatLong = ArrayList<LatLng>(temp_alert_coords_len)

                while (it_alert_g < temp_alert_coords_len) {
                    /* input is lon lat paired of 2 in one area
                    *  we need to change from that to LatLng pairs for polygon util compute function
                    */
                    temp_alert_coords = arrayOf(alertsGroup[it_alert_g * 2 + 1], alertsGroup[it_alert_g * 2])
                    val alertsGLatLon = LatLng(temp_alert_coords[0].toDouble(), temp_alert_coords[1].toDouble())
                    polygonLatLong.add(it_alert_g, alertsGLatLon)

                    it_alert_g++
                }

                // if true, latlon is in alerts area
                // if false, next area, maybe next will match to current latlon
                val checkInsideArea = containsLocation(LatLng(user_lat, user_lon), polygonLatLong, false)

                if (checkInsideArea)
                    return true

                it_alert_num++
            }
        } catch (e: Exception) {
            // malformed area data: treat the location as outside
            return false
        }

        // not in a area list, so we dont show alerts of this area
        return false
    }

    /**
     * Checks if the location (latitude, longitude) lies inside a polygon (array of vertices)
     * Function is insensitive to vertices orientation (clockwise vs counterclockwise).
     * @param point the point to be checked (ordered as [Lat, Lng] pair)
     * @param polygon the vertices of the polygon (ordered as array of [Lat, Lng] pairs)
     * @param geodesic indicates whether point is in a geodesic polygon (or simple planar)
     * @return `true` if the point is inside the polygon; `false` otherwise
     */
    private fun containsLocation(point: LatLng, polygon: List<LatLng>, geodesic: Boolean): Boolean {
        val size = polygon.size
        if (size == 0)
            return false
        val lat3 = Math.toRadians(point.latitude)
        val lng3 = Math.toRadians(point.longitude)
        val prev = polygon[size - 1]
        var lat1 = Math.toRadians(prev.latitude)
        var lng1 = Math.toRadians(prev.longitude)
        var nIntersect = 0
        for (point2 in polygon) {
            // The wrap puts the difference in [-π, π), so edges crossing the antimeridian still
            // compare correctly.
            val dLng3 = wrap(lng3 - lng1, -Math.PI, Math.PI)
            // Special case: point equal to vertex is inside.
            if (lat3 == lat1 && dLng3 == 0.0) return true
            val lat2 = Math.toRadians(point2.latitude)
            val lng2 = Math.toRadians(point2.longitude)
            // Offset longitudes by -lng1.
            if (intersects(lat1, lat2, wrap(lng2 - lng1, -Math.PI, Math.PI), lat3, dLng3, geodesic)) {
                ++nIntersect
            }
            lat1 = lat2
            lng1 = lng2
        }
        // A ray from the point toward the South Pole crosses the boundary an odd number of times
        // only when the point is inside.
        return nIntersect and 1 != 0
    }

    /**
     * Wraps the given value into the inclusive-exclusive interval between min and max.
     * @param n the value to wrap
     * @param min the minimum value
     * @param max the maximum value
     */
    private fun wrap(n: Double, min: Double, max: Double): Double {
        // Example: wrap(4, -π, π) gives mod(7.1416, 6.2832) - π = -2.2832.
        return if (n >= min && n < max) n else mod(n - min, max - min) + min
    }

    /**
     * Returns the non-negative remainder of x / m.
     * @param x operand
     * @param m modulus
     */
    private fun mod(x: Double, m: Double): Double {
        // Kotlin's % keeps the dividend's sign, so m is added first. For example, mod(-1, 3) = (-1
        // + 3) % 3 = 2.
        return (x % m + m) % m
    }

    /**
     * Computes whether the vertical segment (lat3, lng3) to South pole intersects the segment
     * (lat1, lng1) to (lat2, lng2).
     * Longitudes are offset by -lng1; the implicit lng1 becomes 0.
     * @return whether segment [(lat1,lng1), (lat2, lng2)] intersects [(lat3, lng3), (-90, lng3)].
     */
    private fun intersects(
        lat1: Double, lat2: Double, lng2: Double,
        lat3: Double, lng3: Double, geodesic: Boolean
    ): Boolean {
        // Both ends on the same side of lng3.
        if (lng3 >= 0 && lng3 >= lng2 || lng3 < 0 && lng3 < lng2)
            return false
        // Point is South pole.
        if (lat3 <= -Math.PI / 2) return false
        // Any segment end is a pole.
        if (lat1 <= -Math.PI / 2 || lat2 <= -Math.PI / 2 || lat1 >= Math.PI / 2 || lat2 >= Math.PI / 2) return false
        // A segment spanning exactly half the globe has no defined direction and is counted as not
        // crossing.
        if (lng2 <= -Math.PI) return false
        // Division is safe because lng2 == 0 has already returned above. This is the latitude
        // interpolated linearly along the segment at longitude lng3.
        val linearLat = (lat1 * (lng2 - lng3) + lat2 * lng3) / lng2
        // Northern hemisphere and point under lat-Ing line.
        if (lat1 >= 0 && lat2 >= 0 && lat3 < linearLat) return false
        if (lat1 <= 0 && lat2 <= 0 && lat3 >= linearLat) return true
        // Point is North pole.
        if (lat3 >= Math.PI / 2) {
            return true
        }
        // Great circle for geodesic polygons, rhumb line (Mercator) otherwise.
        return if (geodesic) {
            tan(lat3) >= tanLatGC(lat1, lat2, lng2, lng3)
        } else {
            mercator(lat3) >= mercatorLatRhumb(lat1, lat2, lng2, lng3)
        }
    }

    /**
     * Computes tan(lat_C) on a great circle A-B at given value of longitude C.
     * @param lat1 latitude of A
     * @param lat2 latitude of B
     * @param lng2 longitude of B
     * @param lngC longitude of C where latitude is requested
     * @return tan of lat_C
     */
    private fun tanLatGC(lat1: Double, lat2: Double, lng2: Double, lngC: Double): Double {
        return (tan(lat1) * sin(lng2 - lngC) + tan(lat2) * sin(lngC)) / sin(lng2)
    }

    /**
     * Computes Mercator projection of latitude.
     * @param lat latitude to be projected
     * @return Mercator projection of lat
     */
    private fun mercator(lat: Double): Double {
        // Example: lat 0 gives ln(tan(π/4)) = ln 1 = 0. The value grows without bound near the
        // poles, which are excluded earlier.
        return ln(tan(lat * 0.5 + Math.PI / 4))
    }

    /**
     * Computes the mercator projection of a latitude on a rhumb line (loxodrome) at given
     * value of longitude C.
     * @param lat1 latitude of A
     * @param lat2 latitude of B
     * @param lng2 longitude of B
     * @param lngC longitude of C, where mercator projection of latitude is requested
     * @return Mercator projection of latitude on A-B at longitude C
     */
    private fun mercatorLatRhumb(lat1: Double, lat2: Double, lng2: Double, lngC: Double): Double {
        return (mercator(lat1) * (lng2 - lngC) + mercator(lat2) * lngC) / lng2
    }

    fun forceRefresh() {
        // This re-dispatches to observers without fetching. setValue needs the main thread.
        mutableStatus.value = Status.SUCCESS
    }

    fun getAlertsSize(): Int {
        return alertsList.size
    }

    companion object {
        var alertsList: ArrayList<WeatherAlert> = ArrayList()

        const val SEVERITY_MINOR: Int = 1
        const val SEVERITY_MODERATE: Int = 2
        const val SEVERITY_SEVERE: Int = 3
        const val SEVERITY_EXTREME: Int = 4
    }

    fun loadAlerts(polyAlertsAreaLonLat: String, context: Context, geoid: Long, lat: Double, lon: Double) {
        // This is set synchronously, before the area check and the fetch.
        latestGEOID = geoid

        alertsJob?.cancel()
        alertsJob = viewModelScope.launch {
            // only fetch alerts when the location lies inside one of the alert areas
            val insideAlertsArea = locationInsideAlertsAreas(lat, lon, polyAlertsAreaLonLat)

            if (!insideAlertsArea) {
                if (Logger.LOG) Logger.d(TAG, "cur location outside alerts areas for geoid: $geoid $lat , $lon")

                alertsList.clear()
                mutableStatus.value = Status.OFFLINE
                return@launch
            }
            if (Logger.LOG) Logger.d(TAG, "cur location inside alerts areas for geoid: $geoid $lat , $lon")

            mutableStatus.value = fetchAlert(context, geoid)

            if (mutableStatus.value == Status.ERROR) {
                latestGEOID = 0
            }
        }
    }
}
