/*
 * Holds weather load state for a UI as LiveData: loadDataLoc fetches data for a location on the IO
 * dispatcher through execFetchDataReq, copies the fetched time zone and geoid onto the stored
 * location, then posts a LoadStatus. The status is posted only if no newer location was requested
 * in the meantime. initRefreshDataTimer publishes the current time once a minute and calls
 * loadDataLoc again when the hour changes in userLoc's time zone. initDB seeds up to two locations
 * from the local cities table once, guarded by a preference flag. initRefreshDataTimer overwrites
 * jobTimer without cancelling the previous job, so cancelCalendarUpdateTimer reaches only the
 * latest timer.
 */
package app.weather.data

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.geo.LocationManager2
import app.geo.LocationManager2.Location2
import app.settings.WeatherData
import app.weather.Logger as LogFunctions
import app.weather.db.WeatherDbHelper
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * success/error loading status
     */
    enum class LoadStatus {
        SUCCESS,
        ERROR,
        ERROR_CACHE_VALID
    }

    /**
     * Kept only in memory and set only by notifyLocalized; nothing in this class resets it.
     */
    private var userLocalizedOnce = false
    fun isUserLocalizedOnce() = userLocalizedOnce
    fun notifyLocalized() {
        userLocalizedOnce = true
    }
    val TAG = WeatherViewModel::class.java.simpleName
    private val statusData : MutableLiveData<LoadStatus> = MutableLiveData()
    /**
     * Holds epoch milliseconds, which do not depend on the calendar's time zone; the time zone
     * only changes the hour and second fields the timer reads.
     */
    private val locTimeMillsData : MutableLiveData<Long> = MutableLiveData()
    private var jobTimer: Job? = null


    /**
     * Replaced on every loadDataLoc call and read by the timer and execFetchDataReq; loadDataLoc
     * compares it by identity to detect newer requests.
     */
    var userLoc = Location2()
        private set

    val locTimeMills: LiveData<Long>
        get() = locTimeMillsData


    val status: LiveData<LoadStatus>
        get() = statusData


    /**
     * Reads ss[0] and ss[1], so ss needs at least two entries; the location name and geoid flag
     * are read from userLoc before switching to the IO dispatcher, and the caller suspends until
     * the fetch returns.
     */
    private suspend fun execFetchDataReq(context: Context, ss:Array<String>) : Int {
        val urlWithGeoid = ss[0]
        val urlWithoutGeoid = ss[1]
        val locName = userLoc.locationName
        // A geoid of zero or below counts as absent.
        val geoidPresent = userLoc.locGeoID > 0
        var fetchResult = -1
        withContext(Dispatchers.IO) {
            fetchResult = WeatherData.getInstance(locName)
                .execFetchDataReq(context, urlWithGeoid, urlWithoutGeoid, geoidPresent)
        }
        return fetchResult;
    }

    fun cancelCalendarUpdateTimer() {
        // Does nothing when no timer was started; the cancelled job stays stored in jobTimer.
        jobTimer?.let { job ->
            job.cancel(CancellationException())
            if (LogFunctions.LOG)
                LogFunctions.d(TAG, "cancel jobTimer")
        }
    }

    fun initDB(country: String) {

        val spf = PreferenceManager.getDefaultSharedPreferences(getApplication())
        if(spf.getBoolean("init_db", false) == false) {
            viewModelScope.launch  {
                // The flag is set before the database work runs, so seeding is not retried if that
                // work throws.
                spf.edit().putBoolean("init_db", true).apply()
                if (LogFunctions.LOG)
                    LogFunctions.d(TAG, "initDB start")
                var dbHelper = WeatherDbHelper(getApplication());
                dbHelper.updateDataBase();
                val db = dbHelper.getReadableDatabase();
                if (LogFunctions.LOG)
                    LogFunctions.d(TAG, "initDB init ok, load data")
                // Returns at most the two most populous cities for the country code; names
                // containing New York or London are skipped, so zero to two locations are added.
                var c = db.rawQuery(
                    "select geonameid,name,lat,lon,countrycode from cities_local where countrycode=?  order by pop desc limit 2",
                    arrayOf(country)
                )
                while (c.moveToNext()) {
                    if (c.getString(1).contains("New York") ||
                        c.getString(1).contains("London")
                    )
                        continue;
                    val location = Location2()
                    location.type = 4
                    location.locationGeoID = c.getString(0).toLong()
                    location.locationName = c.getString(1)
                    location.setGeoPos(c.getString(2).toDouble(), c.getString(3).toDouble())
                    location.locationCountryCode = c.getString(4)
                    LocationManager2.getInstance().addLocation(c.getString(1), location)
                    // Saves all locations again after each added city.
                    LocationManager2.getInstance().saveAllLocations(getApplication(), spf, false)
                }
                c.close()
                db.close()
                dbHelper.close()
                if (LogFunctions.LOG)
                    LogFunctions.d(TAG, "initDB end")
            }
        }
    }



    fun initRefreshDataTimer(context: Context) {
        jobTimer = viewModelScope.launch {
            //start new coroutine delay to start at next minute
            var c = Calendar.getInstance(
                TimeZone.getTimeZone(userLoc.getTimeZone(context))
            )
            var today = c.getTime()
            locTimeMillsData.value = today.getTime()

            // Example: at 10:15:42 the wait is 18 s to 10:16:00, then another 1 s below.
            val nextMinute = c.get(Calendar.SECOND)
            val s = (60 - nextMinute) * 1000L
            delay(s)

           // Taken from the calendar read before the wait, so at 10:59:42 this stores hour 10 and
           // the first tick at 11:00:01 already triggers a reload.
           var hour = c.get(Calendar.HOUR_OF_DAY)
           // Used only to tell timer coroutines apart in the log.
           var coroutineId = System.currentTimeMillis() % 10000

            coroutineContext[Job]?.let { job ->
                //check if already canceled
                if (!job.isActive) return@launch
            }

            delay(1000)
            while (true) {
                c = Calendar.getInstance(
                    TimeZone.getTimeZone(userLoc.getTimeZone(context))
                )
                today = c.getTime()
                locTimeMillsData.value = today.getTime()
                if (LogFunctions.LOG)
                    LogFunctions.d(
                        TAG,
                        "Coroutine id:" + coroutineId + " time tick new min=" + c.get(Calendar.MINUTE)
                    )
                // Compared in userLoc's current time zone, so an hour change from a new location's
                // time zone also reloads.
                if (c.get(Calendar.HOUR_OF_DAY) != hour) {
                    hour = c.get(Calendar.HOUR_OF_DAY)
                    //hour changed, reload data
                    if (LogFunctions.LOG)
                        LogFunctions.d(
                            TAG,
                            "Coroutine id:" + coroutineId + " hour changed load new data"
                        )
                    loadDataLoc(userLoc)
                }
                // Wait until one second before the next minute boundary, plus the 1 s below.
                delay((59 - c.get(Calendar.SECOND)) * 1000L - c.get(Calendar.MILLISECOND))
                coroutineContext[Job]?.let { job ->
                    //check if already canceled
                    if (!job.isActive) break
                }
                // Example: at 10:16:01.250 the previous wait is 58,000 − 250 = 57,750 ms to
                // 10:16:59, and this 1 s lands on 10:17:00, so each tick reads a new minute.
                delay(1000)
            }
        }
    }

    /**
     * userLoc is replaced synchronously, before the fetch starts; the surrounding try covers
     * building the fetch URLs, and the coroutine handles its own fetch result.
     */
    fun  loadDataLoc(userLocation : Location2 ) {

        try {
            userLoc = userLocation;
            val ss: Array<String> = WeatherData.getInstance(userLocation.locationName).buildFetchURLS(getApplication<Application>(), userLoc);
            if (LogFunctions.LOG)
                LogFunctions.d(TAG, "WeatherViewModel load data loc : "+userLoc.locationName);
            viewModelScope.async {
                var execFetchDataReqRet = execFetchDataReq(getApplication(),ss)
                if (LogFunctions.LOG)
                    LogFunctions.d(TAG, "execFetchDataReq "+userLocation.locationName+" ret status="+execFetchDataReqRet);
                // Only after a fetch that did not return -1 are the time zone and geoid read and
                // written onto the stored location of that name; any exception there, such as a
                // geoid that is not a number, turns the result into -1.
                if (execFetchDataReqRet != -1) {
                    //check if data ok then we can use tz to update default loc and locations addded
                    try {
                        val wd = WeatherData.getInstance(userLocation.locationName)
                        val tz = wd.getWeatherValue(
                            "observation",
                            "local_tz_long"
                        )
                        val geoId = wd.getWeatherValue(
                            "geoid",
                            "location_id"
                        ).toLong()
                        LocationManager2.getInstance().getLocation(userLocation.locationName).locationGeoID = geoId
                        LocationManager2.getInstance().getLocation(userLocation.locationName).timeZone = tz
                        try {

                            val spf = PreferenceManager.getDefaultSharedPreferences(getApplication())
                            val currentDefaultLocation = LocationManager2.getInstance().getDefaultGPSLocation();
                            // The old default counts as automatic only if its type is GPS or LBS.
                            var prevDefaultLocisGPS : Boolean = currentDefaultLocation != null && (
                                    currentDefaultLocation!!.getType() == Location2.TYPE_AUTO_GPS ||
                                            currentDefaultLocation!!.getType() == Location2.TYPE_AUTO_LBS)
                            var currentLocationisGpsReplace : Boolean = userLocation.getType() == Location2.TYPE_AUTO_GPS || userLocation.getType() == Location2.TYPE_AUTO_LBS
                            // The previous auto location is cleaned up only when the old default and
                            // the new location are both automatic (GPS or network), and their names differ.
                            if( prevDefaultLocisGPS &&  currentLocationisGpsReplace &&
                                currentDefaultLocation?.locationName != userLocation.locationName
                            ) {
                                if(LogFunctions.LOG)
                                    LogFunctions.d(TAG, "WeatherViewModel default loc was autoloc replace it loc=" + currentDefaultLocation?.locationName + " current="+userLocation.locationName );
                                // Cleans up using the newly fetched geoid.
                                LocationManager2.getInstance().cleanupPreviousAutoLoc(geoId);
                            }
                            // A current location of the last-selection type is not saved.
                            if(LocationManager2.getInstance().getCurLocation().getType() != Location2.TYPE_LAST_SELECTION) {
                                if(LogFunctions.LOG)
                                    LogFunctions.d(TAG, "WeatherViewModel call savealllocs geoid=" + geoId);
                                LocationManager2.getInstance()
                                    .saveAllLocations(
                                        getApplication(),
                                        spf,
                                        false
                                    )
                            }
                        }catch ( e: Exception){
                            // Errors during cleanup or saving are only printed; the fetch result
                            // stays as it was.
                            e.printStackTrace()
                        }
                    } catch (e: Exception) {
                        execFetchDataReqRet = -1
                    }
                }
                if (LogFunctions.LOG)
                    LogFunctions.d(TAG, "WeatherViewModel.Status set status="+execFetchDataReqRet);

                //now we can set status, data is ready
                if (userLoc === userLocation)
                when (execFetchDataReqRet) {
                    -1 -> statusData.value = LoadStatus.ERROR
                    1 -> {
                        statusData.value = LoadStatus.SUCCESS
                    }
                    2 -> statusData.value = LoadStatus.ERROR_CACHE_VALID
                }
                if (LogFunctions.LOG)
                    LogFunctions.d(TAG, "execFetchDataReq  "+userLocation.locationName+" status.value="+statusData.value);
            }
        }catch ( e : Exception ){
            statusData.value = LoadStatus.ERROR
        }
    }
    fun refreshData()  {

        // Sets SUCCESS without fetching, which tells observers to redraw from data that is already
        // loaded.
        statusData.value = LoadStatus.SUCCESS;

    }



}
