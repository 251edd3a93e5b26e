package start

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.callbacks.ViewIds
import com.zalrelio.weatherxs.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import testsupport.Backend
import testsupport.HostGeocoder
import androidx.preference.PreferenceManager
import com.google.firebase.provider.FirebaseInitProvider
import java.io.File
import java.time.Duration

/**
 * Not a test (surefire skips the name): the host's part of starting the app. It starts the weather stand-in,
 * gives the device the location of the command line, starts MainActivity through the package's launch intent, walks the
 * bottom navigation and saves a screenshot of each screen, printing the texts it shows.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-rGB-w400dp-h800dp-xhdpi", shadows = [HostGeocoder::class])
class StartLauncher {
    @Test
    fun run() {
        val out = File(System.getProperty("start.out", "target/start")).apply { mkdirs() }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the stand-in speaks http only
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("AUseDefaultHTTPS", false).commit()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        HostGeocoder.place = System.getProperty("start.place", "Paris")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = System.getProperty("start.lat", "48.8534").toDouble()
            longitude = System.getProperty("start.lon", "2.3488").toDouble()
            time = System.currentTimeMillis()
        })
        val server = Backend.start()
        try {
            // the package's launch intent, as a device's launcher opens the app
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<MainActivity>, launch).setup().get()
            Backend.idleUntil(30000) { activity.dataLoadedOnce }
            for ((name, id) in listOf("home" to ViewIds.homeNavFragment, "next_days" to ViewIds.nextDaysNavFragment,
                    "radar" to ViewIds.radarNavFragment, "locations" to ViewIds.locationsNavFragment)) {
                activity.findViewById<View>(id).performClick()
                Backend.idleUntil(2000) { false }
                // let the screens' fade-in animations run their course on the host's clock
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                save(activity.window.decorView, File(out, "$name.png"))
                println("[$name] " + texts(activity.window.decorView).take(30).joinToString(" | "))
            }
        } finally {
            server.stop()
        }
    }

    private fun save(view: View, file: File) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, view.width, view.height)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // a view animation starts at the first drawing: draw once, let its time pass, then draw the picture
        frameTime(view)
        view.draw(Canvas(bitmap))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        frameTime(view)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A device's frame draws at the clock's time (ViewRootImpl sets AttachInfo.mDrawingTime); a plain draw here finds 0,
     *  at which a view animation never gets past its start. */
    private fun frameTime(view: View) {
        val info = View::class.java.getDeclaredField("mAttachInfo").apply { isAccessible = true }.get(view)
        info.javaClass.getDeclaredField("mDrawingTime").apply { isAccessible = true }.setLong(info, SystemClock.uptimeMillis())
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
