package app.weather.data

import android.content.Context

/**
 * What kind of place a location is, for the scenery of the toolbar sky. The place info is the
 * place type ("1" big city, "5" small city, "2" town, "3" village, "6" hamlet, "0" nature), then
 * "m" when mountains are near and "w" when it lies by the sea, a lake or a big river: "1w" is a
 * big city by the water, "3" a plain village. The values come from the asset place_info.csv,
 * by GeoNames id; a place not listed there is a plain village.
 */
object PlaceInfoProvider {

    private const val PLACES_FILE = "place_info.csv"
    private const val DEFAULT_PLACE_INFO = "3"

    fun getPlaceInfo(context: Context, geoId: Long): String {
        context.assets.open(PLACES_FILE).bufferedReader().useLines { lines ->
            for (line in lines) {
                // columns: geoid,type,peaks,water
                val cols = line.split(",")
                if (cols.size >= 4 && cols[0] == geoId.toString()) {
                    return cols[1] + (if (cols[2] == "1") "m" else "") + (if (cols[3] == "1") "w" else "")
                }
            }
        }
        return DEFAULT_PLACE_INFO
    }

    fun getPlaceType(placeInfo: String): String = placeInfo.take(1)

    fun isPlaceWithPeaks(placeInfo: String): Boolean = placeInfo.contains('m')

    fun isPlaceWithWater(placeInfo: String): Boolean = placeInfo.contains('w')
}
