/*
 * Shows the daily forecast for the view model's user location in an expandable list. The root view
 * is reused across fragment instances through a static cache on MainActivity, which is cleared
 * only when the activity is finishing or changing configuration. The list is filled from
 * WeatherDataCache by updateLayout. It is called once on view creation if MainActivity reports
 * data already loaded, and again on each non-error status the view model emits.
 */
package com.zalrelio.weatherxs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.weather.data.WeatherDataCache
import app.weather.data.WeatherViewModel
import app.forecast.ui.DailyForecastAdapter
import app.geo.LocationManager2
import app.weather.WeatherForecast as DisplayDataProvider
import app.weather.Logger

class NextDaysFragment  : Fragment()  {
    private val TAG = "NextDaysFragment"

    private lateinit var expandableListView: ExpandableListView

    /**The list data is not loaded here, updateLayout loads it when required **/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if(Logger.LOG)
            Logger.d(TAG, "onCreateView")

        var root: View?= MainActivity.nextDaysFragViewCache
        // A cached view is reused only if it has no parent and was inflated with the same context;
        // otherwise a fresh one is inflated and becomes the cache.
        if(root==null || root.parent!=null || root.context!==inflater.context) {
            root= inflater.inflate(R.layout.next_days_list, container, false)

            MainActivity.nextDaysFragViewCache=root
        }
        expandableListView= root?.findViewById<View>(R.id.expandableListView) as ExpandableListView

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val act = activity
        // While the activity lives on, the cached view survives for the next fragment instance; on
        // finish or configuration change it is dropped, so the next activity inflates its own.
        if(act!=null && (act.isFinishing || act.isChangingConfigurations))
            MainActivity.nextDaysFragViewCache=null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(Logger.LOG)
            Logger.d(TAG, "onViewCreated")

        val act = activity
        if(act==null) return
        val wvm: WeatherViewModel = ViewModelProvider(act).get(
            WeatherViewModel::class.java)

        // Fills the list right away when data was loaded earlier; the observer below refreshes it
        // on later statuses.
        if( (act as MainActivity).dataLoadedOnce)
            updateLayout(wvm.userLoc)

        // Scoped to the view lifecycle, so the observer goes away with the view; an ERROR status
        // leaves the current adapter in place.
        wvm.status.observe(this.viewLifecycleOwner) { status ->
            if (status != null) {
                if (status != WeatherViewModel.LoadStatus.ERROR) {
                    if(Logger.LOG)
                        Logger.d(TAG, "WeatherViewModel call updateLayout ")
                    updateLayout(wvm.userLoc)
                }
                if(Logger.LOG)
                    Logger.d(TAG, "WeatherViewModel init end")
            }
        }
    }

    private fun updateLayout(uLocation: LocationManager2.Location2)
    {
        if(context==null)
            return

        val context= this.context as Context
        // Each call builds a new adapter from the cached forecast keyed by the location's name,
        // replacing any adapter the list already had.
        val displayDataProvider: DisplayDataProvider?= WeatherDataCache.getDisplayDataProvider(context, uLocation.locationName)

            //aqui en caso de que displayDataProvider==null devolver un mensaje de loading o deshabilitar el expandablelistview
        val adapter= DailyForecastAdapter(context, displayDataProvider!!)

        expandableListView.setDividerHeight(0)

        expandableListView.setAdapter(adapter)
    }
}
