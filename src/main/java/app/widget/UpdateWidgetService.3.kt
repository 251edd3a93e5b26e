package app.widget

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.RemoteViews
import app.geo.LocationManager2
import app.settings.WeatherData
import text.TextBuilder
import com.zalrelio.weatherxs.R
import com.zalrelio.weatherxs.widget.WidgetProvider4x1
import com.zalrelio.weatherxs.widget.WidgetProvider4x2
import com.zalrelio.weatherxs.widget.WidgetProvider4x3
import com.zalrelio.weatherxs.widget.WidgetProviderClock1
import com.zalrelio.weatherxs.widget.WidgetProviderClock2

/**
 * Builds the broadcasts, moon-phase icons and styled icon lookups for the weather widgets.
 * mContext must be set before any icon method runs.
 */
class UpdateWidgetService {

    private val WIDGET_ACTION_SETUP: Int
    private val WIDGET_ACTION_RELOAD: Int
    private val WIDGET_ACTION_START: Int
    private val WIDGET_ACTION_SET_ALARM: Int
    private val WIDGET_ACTION_SHOW_REFRESH_INFO: Int
    private val WIDGET_ACTION_HIDE_REFRESH_INFO: Int
    private val WIDGET_ACTION_START_DAY0: Int
    private val WIDGET_ACTION_START_DAY1: Int
    private val WIDGET_ACTION_START_DAY2: Int
    private val WIDGET_ACTION_START_DAY3: Int
    private val WIDGET_ACTION_START_DAY4: Int
    private lateinit var mContext: Context
    private var mWidgetIcoDefSize = -1

    companion object {
        /**
         * Shared by every instance and keyed by icon image name. The position maps hold x and y at
         * indexes 0 and 1, and the size maps hold width and height, all in 256 px icon space. A
         * name with no entry yields null, so that icon falls back to its default.
         */
        private val moonRealPosMap = hashMapOf<String, IntArray>()
        private val moonRealSizeMap = hashMapOf<String, IntArray>()
        private val moonNormalPosMap = hashMapOf<String, IntArray>()
        private val moonNormalSizeMap = hashMapOf<String, IntArray>()
    }

    /**
     * widgetType 1 to 3 maps to the 4x1, 4x2 and 4x3 providers, and 4 and 5 to the two clock
     * providers. Any other type returns null. An action with no branch, such as a day action on a
     * clock widget, returns an intent with no action set.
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
                    // Only RELOAD carries this extra, set to true.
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
                // Clock actions use the fully qualified prefix, while the 4x widgets use the bare
                // class name.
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
                intent = null
            }
        }

        return intent
    }

    /**
     * Draws the moon behind the weather icon and puts the result in imgViewId. Any failure shows
     * defIcoId instead. This covers a latitude that is not a number, a moon name missing from
     * moonListSrc (indexOf gives -1), a missing map entry, or mContext not being set.
     */
    private fun createMoonPhaseIcon(data: WeatherData, mStyle: Int, defIcoId: Int, imgName: String, widgetView : RemoteViews, imgViewId: Int) {
        try {
            val fullPM = data.getWeatherValue("astronomy", "moon_phase_percentIlluminated")
            val moonPhase = data.getWeatherValue("astronomy", "phaseofMoon")
            val ageOfMoon = data.getWeatherValue("astronomy", "ageOfMoon")
            val latitude = data.getWeatherValue("geoid", "latitude")
            val lat = latitude.toDouble()
            val src = WeatherData.getMoonResourceName(mContext, ageOfMoon, fullPM, moonPhase, lat)
            val moonIndex = moonListSrc.indexOf(src)
            val imgName2 = moonListDst[moonIndex]

            // Only style 1 uses the normal layout; every other style uses the real one.
            val moonPosityon = if(mStyle == 1) {
                moonNormalPosMap[imgName]
            } else {
                moonRealPosMap[imgName]
            }

            val moonSize = if(mStyle == 1) {
                moonNormalSizeMap[imgName]
            } else {
                moonRealSizeMap[imgName]
            }

            // Styles 4 and 5 have their own drawables. All other styles, 2 and 3 included, use the
            // st1 set.
            var sub = "nodpi_st1_"
            if(mStyle == 4) sub = "nodpi_st4_"
            if(mStyle == 5) sub = "nodpi_st5_"

            // getIdentifier returns 0 when no drawable has that name.
            val ix: Int = mContext.resources.getIdentifier(sub+imgName2, "drawable", mContext.packageName)
            val moonBitmap = BitmapFactory.decodeResource(mContext.resources, ix)

            val icoId = WeatherData.getDrawableResourceByIdentifier(mContext, sub+imgName)

            val baseIcoBitmap = BitmapFactory.decodeResource(mContext.resources, icoId)
            // The width is measured once per instance, from the style of the first call. Later
            // calls reuse it whatever their style.
            if(mWidgetIcoDefSize == -1) {
                val baseIcoBitmapDef = BitmapFactory.decodeResource(mContext.resources, if(mStyle == 1) R.drawable.st1_d000 else R.drawable.st4_d000)
                mWidgetIcoDefSize = baseIcoBitmapDef.width
            }
            val ssize = mWidgetIcoDefSize
            // Moon positions and sizes are given for a 256 px icon
            val scale = ssize / 256F

            val bitmap = Bitmap.createBitmap(ssize, ssize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(scale, scale)

            val w = moonBitmap.width
            val h = moonBitmap.height

            val src2 = Rect(0, 0, w, h)
            // Right and bottom are position plus size. A moon at (40, 20) with size (100, 100)
            // fills (40, 20) to (140, 120) before scaling.
            val dst = Rect(moonPosityon!![0], moonPosityon[1], moonPosityon[0] + moonSize!![0], moonPosityon[1] + moonSize[1])


            val paint = Paint()
            paint.isAntiAlias = true
            paint.isFilterBitmap = true

            // The moon is drawn first so that the base icon is painted over it.
            canvas.drawBitmap(moonBitmap, src2, dst, paint)
            canvas.drawBitmap(baseIcoBitmap, 0F, 0F, paint)

            widgetView.setImageViewBitmap(imgViewId, bitmap)

        } catch (e: Exception) {
            e.printStackTrace()
            widgetView.setImageViewResource(imgViewId, defIcoId)
        }

    }

    private fun getDataProviderAliasName(location: LocationManager2.Location2): String {
        // For a location named "Paris" in "FR" this gives "worker_76884331-FR". Two names with the
        // same hashCode in the same country give the same alias.
        return TextBuilder.start("worker_").append(location.locationName.hashCode()).append('-').append(location.locationCountryCode).toString()
    }

    //Get the resource number of weather icon specified style.
    private fun getIcoStyled(style: Int, idName: String): Int {
        // Style 6 uses the "white_" set.
        when (style) {
            1 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st1_" + idName)
            2 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st2_" + idName)
            3 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st3_" + idName)
            4 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st4_" + idName)
            5 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "st5_" + idName)
            6 -> return WeatherData.getDrawableResourceByIdentifier(mContext, "white_" + idName)
        }
        // An unknown style returns 0, which is never a valid resource id.
        return 0
    }

}
