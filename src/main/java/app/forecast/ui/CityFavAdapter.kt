/*
 * Renders a list of GeoAddress entries as rows, choosing the icon, text, country flag and an
 * optional current-weather block from each entry's mType, and lets favorites and history entries
 * be swiped right to delete them. The list in mValues is given at construction, while
 * setCurrentWeatherList later supplies weather entries that onBindViewHolder matches by geoid to
 * favorite rows. onBindViewHolder stores each row's GeoAddress in the row view's tag, and the
 * swipe callback and click handlers read the entry back from there. Taps and add-location taps go
 * to companion functions, which start coroutines on the parent fragment and notify the listener.
 */
package app.forecast.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.callbacks.ViewIds
import app.geo.GeoAddress
import app.geo.LocationManager2
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.WeatherForecast
import com.zalrelio.weatherxs.CitiesFavsFragment
import com.zalrelio.weatherxs.R
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * textMargin is the left offset at which trashBinIcon is painted in the strip uncovered by a
 * swiped row.
 */
class CityFavAdapter(
    val parentFragment: CitiesFavsFragment,
    private val mValues: ArrayList<GeoAddress>,
    private val mListener: CitiesFavsFragment.CityFavActionListener?,
    private val textMargin: Int,
    private val trashBinIcon: Drawable
) : RecyclerView.Adapter<CityFavAdapter.CityFavViewHolder>() {

    private val TAG = CityFavAdapter::class.java.simpleName

    /**
     * Replaced as a whole by setCurrentWeatherList; only rows of type 4 read it, matching on
     * geoid.
     */
    private var currentWeatherList = ArrayList<CitiesFavsFragment.WeatherEntry>()
    private var currentWeatherGeoid = ArrayList<String>()


    // Only favorites (type 4) and history entries (type 3) can be swiped away
    private val swipeCallback: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            // No move is ever accepted; the callback is built with no drag directions and RIGHT as
            // its only swipe direction.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            // The type check repeats the one in onChildDraw, so only types 3 and 4 reach
            // deleteLocation; any exception it throws is printed and not rethrown.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val vh = viewHolder as CityFavViewHolder
                val adr = vh.mView.tag as GeoAddress?
                if (adr != null && (adr.mType == 4 || adr.mType == 3)) {
                    try {
                        parentFragment.deleteLocation(adr)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                val vh = viewHolder as CityFavViewHolder
                // The cast is nullable because the tag is only set once a row has been bound.
                val adr = vh.mView.tag as GeoAddress?
                val c_theme = parentFragment.resources.getColor(R.color.color_theme)
                // A null adr also takes this branch, since null is neither 4 nor 3; passing zero
                // offsets keeps the row in place, so other types never visibly move.
                if (adr?.mType != 4 && adr?.mType != 3) {
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        0f,
                        0f,
                        actionState,
                        isCurrentlyActive
                    )
                } else {
                    // Only the strip from the left edge to dX is painted, which is the area the
                    // row uncovers as it slides right.
                    c.clipRect(
                        0f,
                        viewHolder.itemView.top.toFloat(),
                        dX,
                        viewHolder.itemView.bottom.toFloat()
                    )
                    // width/3 uses integer division: for a 900 px row the threshold is 300, so dX
                    // = 250 shows the theme color and dX = 350 shows red.
                    c.drawColor(if (dX<viewHolder.itemView.width/3) c_theme else Color.RED)
                    val iconSize = DisplayUtils.DIPtoPX(25)
                    // Centres the icon vertically: with top 100, bottom 260 and a 75 px icon, (160
                    // - 75) / 2 + 100 = 142.
                    val top = (viewHolder.itemView.bottom-viewHolder.itemView.top-iconSize)/2+viewHolder.itemView.top
                    // Width comes from the drawable's intrinsic width, while height is the fixed
                    // 25 dip size.
                    trashBinIcon.bounds = Rect(textMargin, top, textMargin +trashBinIcon.intrinsicWidth, top+iconSize)
                    trashBinIcon.draw(c)
                    // Called after the background so the translated row is painted over the rest
                    // of the canvas.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }
            }
        }


    override fun getItemCount(): Int = mValues.size

    /**
     * A new ItemTouchHelper is created and attached on each attach to a RecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val helper = ItemTouchHelper(swipeCallback)
        helper.attachToRecyclerView(recyclerView)
    }

    /**
     * Keeps the given list itself rather than a copy, then rebinds every row so favorites pick up
     * their weather.
     */
    fun setCurrentWeatherList(list: ArrayList<CitiesFavsFragment.WeatherEntry>) {
        currentWeatherList = list
        for (a in list)
            currentWeatherGeoid.add(a.geoid)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CityFavViewHolder, position: Int) {
        // Guards against positions past the end of mValues; such a holder is left as it was.
        if (mValues.size == 0 || position > mValues.size - 1)
            return
        // Only used for types 1 and 2, by displayAddCurrentLocIcoIfNeeded.
        val list = LocationManager2.getInstance().allFavorites
        val item = mValues[position]
        if (Logger.LOG) Logger.d(
            TAG,
            "" + item.mFormattedAddress + " type=" + item.mType
        )
        val context = holder.mContentView.context
        // type -1 is the "recent locations" section header
        if (item.mType == -1) {
            holder.mContentView.text = context.getString(R.string.title_recent_locations)
            holder.mContentView.setTypeface(null, Typeface.BOLD_ITALIC)
            holder.mFavTypeIco.visibility = View.GONE
            holder.mFlagIco.visibility = View.INVISIBLE
            holder.mCountry.visibility = View.INVISIBLE
            holder.mIvAddLoc.visibility = View.INVISIBLE
            holder.mCurCondition.visibility = View.GONE
            // The tag is still set so the swipe callback sees type -1 and refuses it, and
            // onCityItemClick returns early for it even if a recycled view kept an older click
            // listener.
            holder.mView.tag = item
            holder.mView.isClickable = false
            return
        }
        val metric = LocationManager2.getInstance().useMetric
        // Holders are recycled, so the typeface must be reset from the header's bold italic.
        holder.mContentView.setTypeface(null, Typeface.NORMAL)
        when (item.mType) {
            0, 1, 2 -> {
                // Type 0 has no type icon; types 1 and 2 get the location pin and may get the
                // add-location button.
                if (item.mType == 0)
                    holder.mFavTypeIco.visibility = View.INVISIBLE
                else if (item.mType == 1 || item.mType == 2) {
                    holder.mFavTypeIco.setImageResource(R.drawable.ic_location_on_black_24dp)
                    holder.mFavTypeIco.visibility = View.VISIBLE
                    displayAddCurrentLocIcoIfNeeded(holder, item, list)
                }
                holder.mCurCondition.visibility = View.GONE
                holder.mContentView.text = item.mFormattedAddress
            }
            // favorite: show its current weather when available
            4 -> {
                holder.mContentView.text = item.mFormattedAddress
                // Every matching entry is collected, but only the first one is shown.
                val se = ArrayList<CitiesFavsFragment.WeatherEntry>()
                for (i in currentWeatherList)
                    if (i.geoid == item.mGeoID)
                        se.add(i)
                if(se.isNotEmpty())
                {
                    val tempc = se[0].tempC
                    val tempf = se[0].tempF
                    // The resource name joins the current icon style and the entry's icon with an
                    // underscore; resId > 0 is taken as found.
                    val resId = app.settings.WeatherData.getDrawableResourceByIdentifier(context, WeatherForecast.curIcoStyle + "_" + se[0].ico)
                    // Weather is shown only when both an icon and a Celsius value are present,
                    // even when Fahrenheit would be displayed.
                    if (resId > 0 && tempc != "") {
                        holder.mCurCondition.visibility = View.VISIBLE
                        holder.mFavTypeIco.visibility = View.GONE
                        holder.mCurIco.setImageResource(resId)
                        val temp = if (metric) tempc else tempf
                        holder.mCurTemp.text = "$temp°"
                        // animWeatherGeoid lives on the fragment, so each geoid fades in once, and
                        // later rebinds or scrolling show it without animation.
                        if (!parentFragment.animWeatherGeoid.contains(se[0].geoid)) {
                            parentFragment.animWeatherGeoid.add(se[0].geoid)
                            val anim = AlphaAnimation(0.0f, 1.0f)
                            anim.interpolator = DecelerateInterpolator()
                            anim.duration = 500
                            holder.mCurIco.startAnimation(anim)
                            holder.mCurTemp.startAnimation(anim)
                        }
                    } else {
                        // With no usable icon or temperature the row falls back to the star icon,
                        // the same as when no weather entry matches.
                        holder.mCurCondition.visibility = View.GONE
                        holder.mFavTypeIco.visibility = View.VISIBLE
                        holder.mFavTypeIco.setImageResource(R.drawable.ic_fav_star_black_24dp)
                    }
                } else {
                    holder.mCurCondition.visibility = View.GONE
                    holder.mFavTypeIco.visibility = View.VISIBLE
                    holder.mFavTypeIco.setImageResource(R.drawable.ic_fav_star_black_24dp)
                }
            }
            // history entry
            3 -> {
                holder.mFavTypeIco.setImageResource(R.drawable.ic_history_black_24dp)
                holder.mFavTypeIco.visibility = View.VISIBLE
                holder.mCurCondition.visibility = View.GONE
                holder.mContentView.text = item.mFormattedAddress
            }
        }

        // country
        if (item.mType != -1 && item.mType != 1 && item.mType != 2) {
            if (item.mCountryCode != null && item.mCountryCode != "") {
                // Drawable names are lowercase, so a code of "FR" looks up flag_fr.
                val code = item.mCountryCode.lowercase()
                val resId: Int = app.settings.WeatherData.getDrawableResourceByIdentifier(context, "flag_$code")
                if (resId > 0)
                    holder.mFlagIco.setImageResource(resId)
                // INVISIBLE rather than GONE when no flag exists, so the country text stays
                // aligned.
                holder.mFlagIco.visibility = if (resId > 0) View.VISIBLE else View.INVISIBLE
                holder.mCountry.text = item.mCountryCode
                holder.mCountry.visibility = View.VISIBLE
                holder.mIvAddLoc.visibility = View.INVISIBLE
            }
        } else {
            // For types 1 and 2 the add-location button, set up by
            // displayAddCurrentLocIcoIfNeeded, is shown in place of flag and country.
            holder.mCountry.visibility = View.INVISIBLE
            holder.mFlagIco.visibility = View.INVISIBLE
        }
        // Clickable is restored here because a recycled holder may have been bound as the header
        // last.
        with(holder.mView) {
            tag = item
            isClickable = true
            setOnClickListener(mOnClickListener)
        }
    }

    /**
     * getItemViewType is not overridden, so every row, the header included, uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityFavViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_cityfavitem, parent, false)
        return CityFavViewHolder(view)
    }

    private val mOnClickListener: View.OnClickListener = View.OnClickListener { onCityItemClick(this, it) }



    /**
     * Shows the add-current-location button only when the fragment has a user location and no
     * favorite in locList matches the item by trimmed name or by geo id. If anything in the loop
     * throws, the exception is printed and the button is shown anyway.
     */
    private fun displayAddCurrentLocIcoIfNeeded(holder: CityFavViewHolder, item: GeoAddress,  locList: ArrayList<LocationManager2.Location2>
    ) {
        if (!parentFragment.userLocalized) {
            holder.mIvAddLoc.visibility = View.INVISIBLE
        } else {
            try {
                for (loc in locList) {
                    if (!loc.isFav) continue  //hide location if found in list of Fav
                    val locName = loc.locationName.trim()
                    val itemName = item.mFormattedAddress.trim()
                    if (locName == itemName || loc.locGeoID == item.mGeoID.toLong()) { // there is already a "current location" in fav
                        holder.mIvAddLoc.visibility = View.INVISIBLE
                        if (Logger.LOG) Logger.d(
                            TAG,
                            "displayAddCurrentLocIcoIfNeeded returns false"
                        )
                        return
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Whenever the button is shown, the country and flag are hidden.
            holder.mIvAddLoc.setOnClickListener { onAddLocationClick(this, it) }
            holder.mIvAddLoc.visibility = View.VISIBLE
            holder.mCountry.visibility = View.INVISIBLE
            holder.mFlagIco.visibility = View.INVISIBLE
        }
    }

    /**
     * Looks up the row's child views once per holder, through the ids in ViewIds.
     */
    inner class CityFavViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mContentView: TextView = itemView.findViewById(ViewIds.content)
        val mFlagIco: ImageView = itemView.findViewById(ViewIds.iv_flag)
        val mFavTypeIco: ImageView = itemView.findViewById(ViewIds.iv_fav_type)
        val mCurCondition: LinearLayout = itemView.findViewById(ViewIds.curCondition)
        val mCurIco: ImageView = itemView.findViewById(ViewIds.icoWeather)
        val mCurTemp: TextView = itemView.findViewById(ViewIds.temp)
        val mCountry: TextView = itemView.findViewById(ViewIds.country_code)
        val mIvAddLoc: ImageView = itemView.findViewById(ViewIds.iv_add_loc)
    }

    companion object {
        /**
         * The tag must be set, which onBindViewHolder does before it sets this listener. saveHisto
         * runs in GlobalScope without waiting, so the listener is told about the item before the
         * history save finishes.
         */
        private fun onCityItemClick(p: CityFavAdapter, view: View) {
            val item = view.tag as GeoAddress
            if(item.mType == -1)
                return
            GlobalScope.launch { p.parentFragment.saveHisto(item) }
            p.mListener?.onCityFavListInteraction(item)
        }

        /**
         * Adding runs in GlobalScope; this adapter does not refresh any row itself after the add.
         */
        private fun onAddLocationClick(p: CityFavAdapter, view: View) {
            if (Logger.LOG) Logger.d(p.TAG, "add loc clicked")
            GlobalScope.launch {
                p.parentFragment.addCurrentLocToFav()
            }
        }
    }
}
