package testsupport

import android.content.Context
import android.os.Looper
import androidx.preference.PreferenceManager
import app.geo.LocationManager2
import app.settings.SettingsLoader
import app.settings.WeatherData
import com.zalrelio.weatherxs.R
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import weatherserver.WeatherServer
import java.net.URL
import java.nio.file.Path

/** The weather stand-in on the port the app's backend strings name, and the app's settings as MainActivity loads them. */
object Backend {
    const val PORT = 8765

    fun start(): WeatherServer = WeatherServer.start(PORT, Path.of("stubs/weather-server/places.csv"),
        Path.of("src/main/res/values/def_settings.xml"))

    /** Loads the settings JSON and the saved locations (London and New York to begin with). */
    fun loadSettings(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        SettingsLoader.clean()
        SettingsLoader.initInstance(prefs, context.getString(R.string.def_json_settings))
        LocationManager2.getInstance().loadAllLocations(prefs)
        LocationManager2.getInstance().setUseMetric(true)
    }

    fun fetch(context: Context, locationName: String): Int {
        WeatherData.createDataLocName(locationName)
        val location = LocationManager2.getInstance().getLocation(locationName)
        val urls = WeatherData.getInstance(locationName).buildFetchURLS(context, location)
        return WeatherData.getInstance(locationName).execFetchDataReq(context, urls[0], urls[1], location.locGeoID > 0)
    }

    /** A value of the reply the server gives now for the place, cut out by the app's data definition. */
    fun value(context: Context, geoid: Long, section: String, field: String, row: Int = 0): String {
        val reply = URL("http://127.0.0.1:$PORT/awgeoloc?geoid=$geoid&ctm=0&hash=0&md5=x&pvd=fca").readText().trim()
        val def = JSONObject(context.getString(R.string.def_json_settings)).getJSONObject("wunderground_definition")
        val sections = def.getJSONArray("data_struct")
        val index = (0 until sections.length()).first { sections.getString(it) == section }
        val topic = reply.substringAfter('#').split(Regex(def.getString("topic_separator")))[index]
        val columns = def.getJSONObject(section)
        return topic.split(Regex(def.getString("field_separator")))[row * columns.length() + columns.getInt(field)]
    }

    /** Runs the main looper until done() holds (the view model posts its results there). */
    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
