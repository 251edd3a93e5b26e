/*
 * Shows the user's current location, saved favorites and recent search history in a RecyclerView,
 * and lets the user search for new places from the action bar. buildFavList builds the list in a
 * fixed order: an optional current-location row, then favorite rows read from LocationManager2,
 * then a separator and history rows parsed from the "historic_search" preference. The same call
 * starts a background weather download whose results are posted to the adapter. Typed search text
 * is delayed by a Timer, then looked up through the Geocoder, falling back to a local SQLite
 * table, and shown in a temporary adapter. Deleting a row, adding the current location, switching
 * alphabetical sort and clearing history all rebuild the list and swap in a new adapter. onCreate
 * must run before onCreateView, which must run before any rebuild, because locale, geocoder and
 * prefs are set there.
 */
package com.zalrelio.weatherxs

import app.forecast.ui.CityFavAdapter
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.weather.db.WeatherDbHelper
import app.geo.GeoAddress
import app.geo.LocationManager2
import app.geoloc.GeoLocator
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.weather.Logger as LogFunctions
import app.settings.BackendSettings
import app.settings.WeatherData
import app.weather.data.WeatherViewModel

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the [CityFavActionListener] interface.
 */
class CitiesFavsFragment : Fragment() {

    /**
     * Set in onAttach and cleared in onDetach; every CityFavAdapter built here receives whatever
     * value it holds at that moment.
     */
    private var listener: CityFavActionListener? = null

    /**
     * Both are assigned only in onCreateView, and only when the inflated root is a RecyclerView.
     * curAdapter always holds the favorites-and-history adapter, never the search-results one, so
     * collapsing the search view can restore it.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var curAdapter: CityFavAdapter

    /**
     * Copied from the shared WeatherViewModel in onCreateView; when false, buildFavList labels the
     * first row with the "localize me" text instead of a place name.
     */
    var userLocalized: Boolean = true

    private lateinit var geocoder: Geocoder

    private lateinit var prefs: SharedPreferences

    /**
     * Non-empty only after deleteLocation removes the favorite that matches the current location;
     * onDetach then reports the first list row to the listener.
     */
    private var deleteLocOnExit = ""

    /**
     * Both values are computed once in onCreateView and passed unchanged to every adapter this
     * fragment builds.
     */
    private var textMargin: Int = 0
    private lateinit var trashBinIcon: Drawable

    /**
     * Persisted under "cities_sort_alpha". When true, favorites and history are sorted by name;
     * when false, history is shown newest first.
     */
    private var curSortAlpha: Boolean = false

    val TAG: String = "CitiesFavsFragment"

    /**
     * After buildFavList runs, this holds the optional current-location row, the favorites and, if
     * any history is stored, the separator row. History rows are not included, and onDetach reads
     * element 0.
     */
    private val favArrayList = ArrayList<GeoAddress>()

    /**
     * Parsed history in stored order, which is oldest first because saveHisto appends, unless
     * alphabetical sort reordered it. saveHisto writes this list back to preferences.
     */
    private var historicArrayList = ArrayList<GeoAddress>()

    /**
     * One record of the multi-location weather response; all four fields are kept as the raw
     * strings from the reply.
     */
    inner class WeatherEntry {
        var geoid: String = ""
        var ico: String = ""
        var tempF: String = ""
        var tempC: String = ""
    }

    /**
     * Entries are only appended. The parallel geoid list below makes fetchWMulti skip locations it
     * has already fetched, so each geoid is requested once per fragment instance.
     */
    val currentWeatherList = ArrayList<WeatherEntry>()

    private val currentWeatherListGeoid = ArrayList<String>()

    var animWeatherGeoid = ArrayList<String>()

    /**
     * Clears and refills both list fields, then returns a new list containing the favorites part
     * followed by the history. Example: with an automatic current location, favorites B then A,
     * unsorted, and stored history "X#Y", the result is [current, B, A, separator, Y, X].
     */
    private fun buildFavList(): ArrayList<GeoAddress> {
        val alllocations = LocationManager2.getInstance().allFavorites

        favArrayList.clear()
        historicArrayList.clear()

        val curLoc = LocationManager2.getInstance().firstLocation
        val curLocObj = GeoAddress()
        // Only an automatically detected first location (GPS or LBS) gets its own row here. A
        // manually chosen first location shows up only if it is also a favorite.
        if (curLoc != null && (curLoc.type == LocationManager2.Location2.TYPE_AUTO_GPS || curLoc.type == LocationManager2.Location2.TYPE_AUTO_LBS)) {
            if (LogFunctions.LOG) {
                LogFunctions.d(
                    TAG, "buildFavList cur loc type=" + curLoc.type + " name=*" + curLoc.locationName
                            + "* userLocalized=" + userLocalized
                )
            }

            // Coordinates, geoid and time zone are copied even when the label is replaced by the
            // "localize me" text.
            curLocObj.mFormattedAddress = if(userLocalized) curLoc.locationName else getString(R.string.accessibility_bt_localize_me)
            // The mType codes used in this class are: 0 for a search result, 1 for the current
            // location, 3 for a history entry, 4 for a favorite and -1 for the history separator.
            curLocObj.mType = 1
            curLocObj.mLat = curLoc.latitude.toString()
            curLocObj.mLon = curLoc.longitude.toString()
            curLocObj.mCountry = curLoc.locationCountry
            curLocObj.mCountryCode = curLoc.locationCountryCode
            curLocObj.mGeoID = curLoc.locGeoID.toString()
            curLocObj.mTimeZone = curLoc.getTimeZone(context)

            favArrayList.add(curLocObj)
        } else if(!userLocalized) {
            // not localized: add the "localize me" entry
            curLocObj.mFormattedAddress = getString(R.string.accessibility_bt_localize_me)
            curLocObj.mType = 1
            favArrayList.add(curLocObj)
        }

        // Favorites are gathered separately so that only they are sorted, and the current-location
        // row stays first.
        val favList = java.util.ArrayList<GeoAddress>()
        for (loc in alllocations) {
            if (loc.isFav) {
                val favLoc = GeoAddress()
                favLoc.mFormattedAddress = loc.locationName
                favLoc.mType = 4
                favLoc.mLat = loc.latitude.toString()
                favLoc.mLon = loc.longitude.toString()
                favLoc.mCountry = loc.locationCountry
                favLoc.mCountryCode = loc.locationCountryCode
                favLoc.mGeoID = loc.locGeoID.toString()
                favLoc.mTimeZone = loc.getTimeZone(context)

                favList.add(favLoc)
            }
        }


        if(curSortAlpha) {
            if (favList.size > 1) {
                // String.compareTo is case-sensitive and compares UTF-16 code units, so
                // "amsterdam" sorts after "Zurich".
                favList.sortWith(Comparator { o1, o2 -> o1.mFormattedAddress.compareTo(o2.mFormattedAddress) })
            }
        }

        favArrayList.addAll(favList)

        // The coroutine gets a snapshot because favArrayList is changed again below, when the
        // history separator is added.
        val lstCpy = java.util.ArrayList(favArrayList)

        // Runs the network request off the main thread. It is not tied to the fragment lifecycle,
        // and fetchWMulti returns at once if the fragment has no context. The update is posted to
        // the view so it runs on the UI thread, and it goes to whichever adapter curAdapter holds
        // when it runs.
        GlobalScope.launch {
            fetchWMulti(lstCpy)
            if (currentWeatherList.isNotEmpty() && this@CitiesFavsFragment::recyclerView.isInitialized) {
                recyclerView.post {
                    curAdapter.setCurrentWeatherList(currentWeatherList)
                }
            }
        }

        val f = prefs.getString("historic_search","")!!
        try {
            if(f.isNotEmpty()) {
                val histoSeparator = GeoAddress()
                histoSeparator.mType = -1
                favArrayList.add(histoSeparator)
                val histogList = f.split("#")
                val listSortMe = ArrayList<GeoAddress>()
                for (h in histogList) {
                    val histo = h.split("\u00A6")
                    val histoEntry = GeoAddress()
                    histoEntry.mType = 3
                    histoEntry.mFormattedAddress = histo[1]
                    histoEntry.mLat = histo[2]
                    histoEntry.mLon = histo[3]
                    histoEntry.mCountryCode = histo[4]
                    histoEntry.mCountry = histo[5]
                    listSortMe.add(histoEntry)
                }
                if(curSortAlpha) {
                    if (listSortMe.size > 1) {
                        listSortMe.sortWith(Comparator { o1, o2 -> o1.mFormattedAddress.compareTo(o2.mFormattedAddress) })
                    }
                }
                historicArrayList.addAll(listSortMe)
            }
        } catch (ex: Exception) {
        }

        // The returned list is a separate object from favArrayList, so adding the history rows
        // leaves the field without them.
        val favHisto = java.util.ArrayList(favArrayList)

        if(curSortAlpha) {
            favHisto.addAll(historicArrayList)
        } else {
            // asReversed is a reversed view; because saveHisto appends new entries at the end, the
            // most recent search appears first.
            favHisto.addAll(historicArrayList.asReversed())
        }
        return favHisto
    }

    /**
     * Called from the TimerTask thread, so the blocking Geocoder and database work stays off the
     * UI thread, and the adapter swap is posted back to the view. The local database is queried
     * only when the Geocoder returns nothing.
     */
    fun searchAddress(address: String) {
        if (LogFunctions.LOG) {
            LogFunctions.d(TAG, "searchAddress")
        }

        val locale = LocationManager2.getInstance().userLocale
        val res: List<GeoAddress> = GeoLocator.searchAddress(geocoder, locale, address, false, this.locale)
        if (LogFunctions.LOG) {
            LogFunctions.d(TAG, "searchAddress result size:" + res.size)
        }
        val adresses = ArrayList<GeoAddress>()
        if (res.size > 0) {
            for (add in res) {
                // Every result is tagged as type 0, the search-result type.
                add.mType = 0
                adresses.add(add)
            }
        }
        else {
            if (LogFunctions.LOG) {
                LogFunctions.d(TAG, "no results, use the SQLite DB")
            }

            // The fragment locale's country decides which database rows count as local.
            val countryCode = this.locale.country
            // The six values fill the placeholders in order: the country code and two LIKE
            // patterns for the local subquery, then the same three for the foreign subquery.
            val queryParams = arrayOf(
                countryCode,
                "%$address%",
                "%$address%",
                countryCode,
                "%$address%",
                "%$address%"
            )
            context?.let {
                try {
                    val dbHelper = WeatherDbHelper(it)
                    // Each subquery returns at most 15 rows, so at most 30 in total. The sortme
                    // column puts same-country matches before the others, and each group is
                    // ordered by population, highest first. For example, typing "par" with a
                    // French locale lists French matches before foreign ones.
                    val db = dbHelper.readableDatabase

                    // local cities first, then the other countries, each limited to 15 rows
                    val cursor = db.rawQuery(
                        "select * from ("
                                + "select name,lat,lon,countrycode,pop,1 as sortme"
                                + " from cities_local"
                                + " where countrycode= ?"
                                + " AND (name like ? "
                                + "or alternatenames like ?)"
                                + " order by name,pop desc limit 15)"
                                + " union "
                                + "select * from ("
                                + "select name,lat,lon,countrycode,pop,2 as sortme"
                                + " from cities_local"
                                + " where countrycode!= ?"
                                + " AND (name like ? "
                                + "or alternatenames like ?)"
                                + " order by name,pop desc limit 15)" +
                                " order by sortme,pop desc",
                        queryParams
                    )


                    if (cursor.count > 0) {
                        if (cursor.count > 0) {
                            // The cursor starts before the first row; the loop moves forward
                            // exactly count times, reading each row once, and the enclosing count
                            // check keeps the do-while from running on an empty result.
                            var start = 0
                            val numElements = cursor.count
                            do {
                                start++
                                cursor.moveToNext()

                                val adr = GeoAddress()
                                adr.mFormattedAddress = cursor.getString(0)
                                adr.mLat = cursor.getString(1)
                                adr.mLon = cursor.getString(2)
                                adr.mCountryCode = cursor.getString(3)
                                adr.mType = 0
                                adresses.add(adr)
                            } while (start < numElements)
                        }
                    }
                    cursor.close()

                    dbHelper.close()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // With no results, the previous list stays on screen. The search adapter is never stored
        // in curAdapter, so the favorites adapter can still be restored when the search view
        // collapses.
        if (adresses.size > 0) {
            recyclerView.post {
                try {
                    val adapter = CityFavAdapter(
                        this,
                        adresses,
                        listener,
                        textMargin,
                        trashBinIcon
                    )
                    recyclerView.swapAdapter(adapter, true)
                    curAdapter.notifyDataSetChanged()
                } catch (ex: Exception) {
                    if (LogFunctions.LOG) {
                        LogFunctions.d(TAG, "searchAddress error: " + ex.printStackTrace())
                    }
                }
            }
        }

    }

    /**
     * Copies the first location into a new type-4 favorite with a trimmed name, stores it under
     * that name, rebuilds the list and then notifies MainActivity. Any exception, including a
     * missing first location or a host of another type, is printed and skips the remaining steps.
     */
    fun addCurrentLocToFav() {
        try {
            val curloc = LocationManager2.getInstance().firstLocation

            val locObj = LocationManager2.Location2()
            locObj.type = 4
            locObj.locationName = curloc.locationName.trim()
            locObj.locationCountryCode = curloc.locationCountryCode
            locObj.locationCountry = curloc.locationCountry
            locObj.setLocationGeoID(curloc.locGeoID)

            locObj.setGeoPos(curloc.latitude, curloc.longitude)

            LocationManager2.getInstance().addLocation(locObj.locationName, locObj)

            val adapter: CityFavAdapter = CityFavAdapter(
                this,
                buildFavList(),
                listener,
                textMargin,
                trashBinIcon
            )
            curAdapter = adapter
            recyclerView.post {
                recyclerView.swapAdapter(curAdapter, true)
                curAdapter.notifyDataSetChanged()
            }

            (activity as MainActivity).notifyAddedToFav()

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * History rows are removed from the stored history. Favorite rows are deleted from
     * LocationManager2 and WeatherData and usually moved into history. Every call, whatever the
     * row type, ends with a full rebuild of the list.
     */
    fun deleteLocation(address: GeoAddress) {
        if (LogFunctions.LOG) {
            LogFunctions.d(
                TAG, "delete loc type :" + address.mType
                        + "  adr=" + address.mFormattedAddress
            )
        }

        var addToHistoric = true
        if (address.mType == 3) {
            if (LogFunctions.LOG) {
                LogFunctions.d(
                    TAG, "delete loc TYPE_SEARCH_RESULTS :" + address.mFormattedAddress
                )
            }


            if (LogFunctions.LOG) {
                LogFunctions.d(TAG, "delete histo size:" + historicArrayList!!.size)
            }

            // remove from histo
            historicArrayList!!.remove(address)
            // Passing null adds nothing; it only rewrites the preference from the shortened list.
            saveHisto(null)
            if (LogFunctions.LOG) {
                LogFunctions.d(TAG, "delete histo  new size:" + historicArrayList!!.size)
            }
        } else if (address.mType == 4) {
            // This branch handles favorites whose name differs exactly from the current location's
            // name. If the two names match after trimming, the row is not added to history. For
            // example, with current location "Paris", deleting "Paris " is not added to history,
            // while deleting "Paris" takes the else branch, is added, and sets deleteLocOnExit.
            if (LocationManager2.getInstance().curLocation != null &&
                LocationManager2.getInstance().curLocation.locationName != address.mFormattedAddress
            ) {
                addToHistoric = LocationManager2.getInstance().curLocation.locationName.trim() != address.mFormattedAddress.trim()

                if (LogFunctions.LOG) {
                    LogFunctions.d(
                        TAG, "fav delete " + address.mFormattedAddress + " "
                    )
                }

                LocationManager2.getInstance().deleteLocation(address.mFormattedAddress)
                WeatherData.deleteLocation(address.mFormattedAddress)
            } else {
                if (LogFunctions.LOG) {
                    LogFunctions.d(
                        TAG, "cur loc fav delete set " + LocationManager2.getInstance().defaultGPSLocation.locationName + " as def loc"
                    )
                }

                // Remembered so that onDetach can tell the host to switch to the first remaining
                // row.
                deleteLocOnExit = address.mFormattedAddress
                LocationManager2.getInstance().deleteLocation(address.mFormattedAddress)
                WeatherData.deleteLocation(address.mFormattedAddress)
            }

            if (addToHistoric) {
                // saveHisto skips the row if an entry with the same name is already stored.
                saveHisto(address)
            }

        }

        val adapter: CityFavAdapter = CityFavAdapter(
            this,
            buildFavList(),
            listener,
            textMargin,
            trashBinIcon
        )
        curAdapter = adapter
        recyclerView.post {
            recyclerView.swapAdapter(curAdapter, true)
            curAdapter.notifyDataSetChanged()
        }
    }


    /**
     * Requests current weather for every row whose geoid is not "0" and has not been fetched yet,
     * making up to three attempts, and appends the parsed records to the two weather lists.
     */
    fun fetchWMulti(favsList: ArrayList<GeoAddress>) {
        val c = this.context
            ?: return

        val backendSettings = BackendSettings(c, BackendSettings.DST_WMULTI)
        val timeout: Int = BackendSettings.DEFAULT_BACKEND_TIMEOUT

        val multiRes = StringBuilder()
        var error: Boolean
        var tryCount = 0
        do {
            error = false
            tryCount++
            val favLocsStr = StringBuffer()

            for (l in favsList!!) {
                if( l.mGeoID != "0") {
                    if(!currentWeatherListGeoid.contains(l.mGeoID)) {
                        if (favLocsStr.isNotEmpty()) {
                            favLocsStr.append(",")
                        }
                        favLocsStr.append(l.mGeoID)
                    }
                }
            }

            // If nothing new needs fetching, the method returns and the caller posts the list it
            // already has.
            if(favLocsStr.isEmpty()) {
                return ;
            }

            // The ctm value changes once every 300 seconds; for example, 1,000,000,000 ms gives
            // 3333.
            val delta = System.currentTimeMillis() / (300 * 1000L) // ctm= 5min delta

            val urlStr = backendSettings.backendURL + "?pvd=fca&ctm=" + delta + "&geoids=" + favLocsStr

            if (LogFunctions.LOG) {
                LogFunctions.d(TAG, "fetchWMulti url:$urlStr")
            }

            var urlConnection: HttpURLConnection? = null

            try {
                val url = URL(urlStr)
                urlConnection = url.openConnection() as HttpURLConnection

                // The timeout, in milliseconds, applies separately to connecting and to each read.
                urlConnection.connectTimeout = timeout
                urlConnection.readTimeout = timeout

                val `in` = urlConnection.inputStream
                BufferedReader(InputStreamReader(`in`, Charsets.UTF_8), 8192).use { br ->
                    var line: String?
                    while ((br.readLine().also { line = it }) != null) {
                        multiRes.append(line)
                    }
                }
            } catch (ex: java.lang.Exception) {
                error = true
                urlConnection?.disconnect()
            }
        } while (error && tryCount < 3)

        if (LogFunctions.LOG) {
            LogFunctions.d(TAG, "fetchWMulti res:$multiRes")
        }

        val listItems = multiRes.split("\u00A7")
        for (r in listItems) {
            val items = r.split("\u00A6")
            if (items.size >= 4) {
                val w = WeatherEntry()
                w.geoid = items[0]
                w.ico = items[1]
                w.tempF = items[2]
                w.tempC = items[3]
                currentWeatherList.add(w)
                currentWeatherListGeoid.add(items[0])
            }
        }
    }

    /**
     * When MainActivity requests a transition, the list fades in over 500 ms. The animation is
     * posted so it starts after the view is attached. A host that is not a MainActivity makes the
     * cast throw.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if ((activity as MainActivity).getTransitionAnim()) {
            val fadeAnim = AlphaAnimation(0f, 1.0f)
            fadeAnim.interpolator = DecelerateInterpolator()
            fadeAnim.duration = 500

            recyclerView!!.post { recyclerView!!.startAnimation(fadeAnim) }
        }
    }

    /**
     * The fragment cannot attach to a host that does not implement CityFavActionListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CityFavActionListener) {
            listener = context
            if (LogFunctions.LOG) {
                LogFunctions.d(TAG, "onAttach")
            }
        } else {
            throw RuntimeException(
                context
                    .toString() + " must implement ICityFavActionListener"
            )
        }
    }

    /**
     * On API 24 and later, the first entry of the configuration's locale list is used. The
     * Geocoder is built with that locale before onCreateView, so search can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        if (Build.VERSION.SDK_INT < 24) {
            locale = resources.configuration.locale
        } else {
            locale = resources.configuration.locales[0]
        }

        geocoder = Geocoder(context, locale)
    }

    /**
     * Set in onCreate and used both for the Geocoder and for the local database's country filter.
     */
    private lateinit var locale: Locale

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first removes any items a host added, so only this fragment's search menu is
        // shown.
        menu.clear()

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.search_loc_menu, menu)

        val item = menu.findItem(R.id.action_search)
        val searchView = item?.actionView as SearchView
        searchView.queryHint = getString(R.string.search_hint)

        menu.findItem(R.id.action_alpha).isChecked = curSortAlpha

        menu.findItem(R.id.action_search).setOnActionExpandListener(
            object : MenuItem.OnActionExpandListener {
                // Collapsing the search view puts the favorites adapter back in place of any
                // search results.
                override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                    recyclerView.post {
                        recyclerView!!.swapAdapter(curAdapter, true)
                    }
                    return true
                }

                override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                    return true
                }
            }
        )

        searchView.setOnQueryTextListener(
            object : SearchView.OnQueryTextListener {
                // Each keystroke cancels the pending search and schedules a new one on a fresh
                // Timer. Longer text waits less: 1 character waits 1000 ms, 2–3 wait 700, 4–5 wait
                // 500 and longer text waits 300. Typing "Lyon" quickly runs a single search, for
                // "Lyon", 500 ms after the last key.
                var timer = Timer()

                override
                // Returning false leaves submit to the SearchView's default handling; searches run
                // only from text changes.
                fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                override
                fun onQueryTextChange(newText: String): Boolean {
                    timer.cancel()
                    val len = newText.length
                    val delay: Long
                    delay = when (len) {
                        1 -> 1000
                        2, 3 -> 700
                        4, 5 -> 500
                        else -> 300
                    }

                    timer = Timer()
                    timer.schedule(
                        object : TimerTask() {
                            override
                            fun run() {
                                // Clearing the text schedules a task that does nothing, so the
                                // last results stay on screen until the search view collapses.
                                if (newText.isNotEmpty()) {
                                    if (LogFunctions.LOG) {
                                        LogFunctions.d(TAG, "search for" + newText)
                                    }

                                    searchAddress(newText)
                                }
                            }
                        },
                        delay
                    )
                    return true
                }
            }
        )
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * prefs, curSortAlpha and userLocalized must be set before buildFavList runs, because it reads
     * all three. If the layout root is not a RecyclerView, recyclerView and curAdapter stay
     * uninitialized.
     */
    override
    fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Set the adapter
        val view = inflater.inflate(R.layout.fragment_cityfavitem_list, container, false)

        val activity = activity
        if (activity != null) {
            // The ViewModel is scoped to the activity, so this flag is shared with the activity's
            // other fragments.
            val viewModel = ViewModelProvider(activity)[WeatherViewModel::class.java]
            userLocalized = viewModel.isUserLocalizedOnce()
        }

        trashBinIcon = resources.getDrawable(R.drawable.ic_delete_black_24dp, null)!!
        textMargin = resources.getDimension(R.dimen.text_margin).roundToInt()

        prefs = PreferenceManager.getDefaultSharedPreferences(context)

        curSortAlpha = prefs.getBoolean("cities_sort_alpha", false)

        if (view is RecyclerView) {
            val adapter: CityFavAdapter = CityFavAdapter(
                this,
                buildFavList(),
                listener,
                textMargin,
                trashBinIcon
            )
            view.adapter = adapter
            curAdapter = adapter
            recyclerView = view

            adapter.notifyDataSetChanged()
        }
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // The first row is usually the current-location row, so the host is told which location to
        // show after the active favorite was deleted.
        if (deleteLocOnExit != "" && favArrayList.isNotEmpty()) {
            listener?.onCityFavListInteraction(favArrayList!![0])
        }
        listener = null
        if (LogFunctions.LOG) {
            LogFunctions.d(TAG, "onDetach")
        }
    }

    /**
     * Every branch falls through to the superclass, and its return value is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        if (item.itemId == R.id.action_delete) {
            this.context?.let {
                val builder = AlertDialog.Builder(it)
                builder.setMessage(it.getString(R.string.delete_fav_help))
                builder.setPositiveButton(it.getString(R.string.ok)) { _, _ -> }
                builder.show()
            }
        }
        if (item.itemId == R.id.action_alpha) {
            // Flips the checkbox and uses its new state as the sort flag, so the menu and the
            // field stay in step.
            item.isChecked = !curSortAlpha
            curSortAlpha = item.isChecked

            prefs.edit()
                .putBoolean("cities_sort_alpha", curSortAlpha)
                .apply()

            val adapter: CityFavAdapter = CityFavAdapter(
                this,
                buildFavList(),
                listener,
                textMargin,
                trashBinIcon
            )
            curAdapter = adapter
            recyclerView.post {
                recyclerView.swapAdapter(curAdapter, true)
                curAdapter.notifyDataSetChanged()
            }
        }
        if (item.itemId == R.id.delete_history) {
            val alertbuilder = AlertDialog.Builder(
                requireContext(),
                R.style.SystemDialog
            )
            alertbuilder.setMessage(getString(R.string.delete_history_confirm))
            // After the preference is cleared, buildFavList finds an empty string, so neither the
            // separator nor any history rows are shown.
            alertbuilder.setPositiveButton(getString(R.string.ok)) { _, _ ->
                prefs.edit()
                    .putString("historic_search", "")
                    .apply()

                curAdapter = CityFavAdapter(
                    this,
                    buildFavList(),
                    listener,
                    textMargin,
                    trashBinIcon
                )
                recyclerView.post {
                    recyclerView.swapAdapter(curAdapter, true)
                    curAdapter.notifyDataSetChanged()
                }
            }
            alertbuilder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            alertbuilder.show()
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface CityFavActionListener {
        /**
         * The parameter is nullable; onDetach passes the first row of favArrayList.
         */
        fun onCityFavListInteraction(adress: GeoAddress?)
    }

    fun saveHisto(adress: GeoAddress?) {
        if (adress != null && adress.mType != 1 && adress.mType != 2) {
            // add the new item to the historic
            if (historicArrayList!!.firstOrNull { it.mFormattedAddress == adress.mFormattedAddress } == null) {
                val list = ArrayList<GeoAddress>(historicArrayList!!.size + 1)
                list.addAll(historicArrayList!!)
                list.add(adress)
                historicArrayList = list
            }
        }

        val str = StringBuilder()

        for (i in historicArrayList!!.indices) {
            if (i > 0) {
                str.append("#")
            }
            str.append(historicArrayList!![i].addressToSave)
        }

        prefs.edit()
            .putString("historic_search", str.toString())
            .apply()

        if (LogFunctions.LOG) {
            LogFunctions.d(TAG, "save new histo $str")
        }
    }


}
