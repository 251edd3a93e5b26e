/*
 * Robolectric tests of the home-screen widgets, their configuration screen, the background fetch
 * worker and the weather notification, run against the local weather server that Backend starts.
 * Each test gets its own server when the instance is built, fresh settings and a fresh WorkManager
 * from load(), and a stopped server from stop(). A widget id comes from the shadow
 * AppWidgetManager. It is keyed in preferences by place() or by the configuration activity, then
 * drawn by a RELOAD sent to the provider's onReceive, and assertions read the view the shadow
 * holds for that id. Expected figures come from Backend.value, which asks the server for its
 * current reply.
 */
package com.zalrelio.weatherxs.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.workDataOf
import app.settings.WeatherData
import app.widget.WeatherWidgetFragment
import com.zalrelio.weatherxs.R
import com.zalrelio.weatherxs.UpdateNotificationReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testsupport.Backend

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a new instance for each test, so each test starts its own server on
     * Backend.PORT.
     */
    private val server = Backend.start()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val widgets = AppWidgetManager.getInstance(app)
    /**
     * Addresses in the format the widgets store under widget_<id>: fields split by ¦, with the
     * name, latitude, longitude, country code, country and time zone.
     */
    private val london = "4¦London¦51.50853¦-0.12574¦GB¦United Kingdom¦Europe/London"
    private val newYork = "4¦New York¦40.71427¦-74.00597¦US¦United States¦America/New_York"

    @Before
    fun load() {
        Backend.loadSettings(app)
        // WorkManager as the app starts it: androidx.startup's provider from the manifest (a fresh instance per test)
        for (name in listOf("sDelegatedInstance", "sDefaultInstance"))
            // Clears WorkManager's static instances, so getInstance cannot hand back the one from
            // an earlier test, which was bound to that test's application.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        // androidx.startup remembers which initializers it has already run; clearing its instance
        // lets them run again.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Creating the provider runs the initializers the manifest lists under this authority,
        // WorkManager's among them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zalrelio.weatherxs.androidx-startup")
    }

    @After
    fun stop() = server.stop()

    /** A widget placed and configured as the configuration screen leaves it. */
    private fun place(provider: Class<out AppWidgetProvider>, mode: Int, address: String, geoid: String): Int {
        // The returned id is the key for every per-widget preference and for the views the shadow
        // draws.
        val id = shadowOf(widgets).createWidget(provider, R.layout.widget_layout_full)
        // Writes the same keys the configuration screen writes; callers pass the mode that screen
        // stores for the provider, 3 for the 4x3 as the configuration test checks.
        prefs.edit().putString("widget_$id", address).putString("geoid_$id", geoid).putInt("widget_mode_$id", mode).commit()
        return id
    }

    /** The configuration screen as a user leaves it: London, a green background picked with the colour dialog's bars, OK. */
    private fun configureLondonInGreen(id: Int): WidgetFavActivity4x3 {
        val activity = Robolectric.buildActivity(WidgetFavActivity4x3::class.java,
            Intent(app, WidgetFavActivity4x3::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        // The condition never holds, so this runs the main looper for the whole 2 seconds and lets
        // the screen's loading finish.
        Backend.idleUntil(2000) { false }
        val settings = activity.supportFragmentManager.fragments.filterIsInstance<WidgetFavActivity4x3.WidgetSettingsFragment>().single()
        // The spinner's positions follow mFavList, so London's index in that list selects London.
        settings.mSpinnerLoc.setSelection(settings.mFavList.indexOfFirst { it.mFormattedAddress == "London" })
        activity.findViewById<View>(R.id.colorBackgroundSelector).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The bars in view-tree order, which the zip below takes as hue, saturation and value.
        val bars = allViews(dialog.window!!.decorView).filterIsInstance<SeekBar>()
        // hue, saturation and value: each bar shows and is dragged to green (hue 120 of 360, full saturation and value)
        for ((bar, fraction) in bars.zip(listOf(1 / 3f, 1f, 1f))) {
            // A bar with no height was never laid out, and touches on it would not land on its
            // track.
            assertTrue(bar.height > 0)
            // The point at that fraction of the track between the paddings; for example, width 300
            // and paddings of 20 give 20 + 260 / 3 ≈ 106.7 for hue.
            val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * fraction
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP))
                // A down, move, up sequence at the bar's vertical middle, with down and event
                // times of 0 and no meta state.
                bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs what the positive button posted before the main screen is inspected.
        shadowOf(Looper.getMainLooper()).idle()
        // the button row stays whole on screen below the scrolling preview, tabs and pages
        val ok = allViews(activity.window.decorView).filterIsInstance<Button>().single { it.text == app.getString(android.R.string.ok) }
        val shown = Rect()
        // The visible rect must exist and be as tall as the button, so a row cut off by the
        // scrolling content fails.
        assertTrue(ok.getGlobalVisibleRect(shown) && shown.height() == ok.height)
        ok.performClick()
        return activity
    }

    /**
     * Pre-order list of the view and all its descendants.
     */
    private fun allViews(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()

    private fun reload(id: Int) {
        // The save time before the reload; the wait below needs it to have grown.
        val before = prefs.getLong("lastUpdateMills", 0)
        // The provider's own RELOAD action, delivered straight to a new instance's onReceive with
        // the id under "appWidgetId".
        WidgetProvider4x3().onReceive(app, Intent("WidgetProvider4x3.RELOAD").putExtra("appWidgetId", id))
        // Done only when a new fetch was saved and the drawn view has a city field. After 30
        // seconds it returns silently, and the assertions that follow fail.
        Backend.idleUntil { prefs.getLong("lastUpdateMills", 0) > before && shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.city) != null }
    }

    /**
     * Reads the text of a view inside the layout the shadow last applied for the widget.
     */
    private fun text(id: Int, view: Int) = shadowOf(widgets).getViewFor(id).findViewById<TextView>(view).text.toString()

    private fun runWorker() {
        val request = OneTimeWorkRequestBuilder<BackgroundFetchDataWorker>().setInputData(workDataOf("autoLocOnly" to false)).build()
        WorkManager.getInstance(app).enqueue(request)
        // isFinished is true for failed and cancelled work as well, so the next line checks that
        // the work succeeded.
        Backend.idleUntil { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state?.isFinished == true }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state)
    }

    @Test
    fun a4x3WidgetShowsTheStandInTemperatureAndItsReloadButtonRedrawsIt() {
        val id = place(WidgetProvider4x3::class.java, 3, london, "2643743")
        reload(id)
        // The temperature the server gives now for this geoid, cut from the observation section by
        // the app's data definition.
        val temp = Backend.value(app, 2643743, "observation", "temp_c")
        assertEquals("London", text(id, R.id.city))
        assertEquals("$temp°", text(id, R.id.temp))
        // the reload button of the drawn widget fetches again and redraws
        shadowOf(widgets).getViewFor(id).findViewById<TextView>(R.id.temp).text = ""
        val button = shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.reload)
        val before = prefs.getLong("lastUpdateMills", 0)
        button.performClick()
        Backend.idleUntil { prefs.getLong("lastUpdateMills", 0) > before && text(id, R.id.temp) != "" }
        assertEquals("$temp°", text(id, R.id.temp))
    }

    @Test
    fun theConfigurationScreenStoresTheChosenColoursAndLocationAndSetsTheWidgetUp() {
        val id = shadowOf(widgets).createWidget(WidgetProvider4x3::class.java, R.layout.widget_layout_full)
        val activity = configureLondonInGreen(id)
        // Opaque pure green: alpha 255, red 0, green 255, blue 0, which is hue 120 at full
        // saturation and value. The stored colour is opaque; transparency is kept apart from it.
        assertEquals(0xFF00FF00.toInt(), prefs.getInt("widget_backcol_$id", 0))
        assertTrue(prefs.getString("widget_$id", "")!!.contains("London"))
        assertEquals(3, prefs.getInt("widget_mode_$id", 0))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The activity tells the 4x3 provider to set up this id by a broadcast carrying
        // EXTRA_APPWIDGET_ID.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "WidgetProvider4x3.SETUP" && it.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id })
    }

    @Test
    fun afterARotationTheConfigurationTabsStillDriveTheShownPreview() {
        val id = shadowOf(widgets).createWidget(WidgetProvider4x3::class.java, R.layout.widget_layout_full)
        val controller = Robolectric.buildActivity(WidgetFavActivity4x3::class.java,
            Intent(app, WidgetFavActivity4x3::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup()
        Backend.idleUntil(1000) { false }
        // recreate() tears the activity down and builds it again, as a rotation does; get() then
        // returns the new instance.
        controller.recreate()
        Backend.idleUntil(1000) { false }
        val activity = controller.get()
        // the clock tab's alarm box, switched off and on, reaches the preview shown
        val alarm = activity.findViewById<CheckBox>(R.id.cb_next_alarm)
        val preview = activity.supportFragmentManager.findFragmentById(R.id.container) as WeatherWidgetFragment
        // Two clicks flip the box one way and back, and after each click the preview's flag must
        // match the box.
        for (click in 1..2) {
            alarm.performClick()
            assertEquals(alarm.isChecked, preview.mDisplayNextAlarm)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theBackgroundColourPickedOnTheConfigurationScreenShowsOnTheDrawnWidget() {
        val id = shadowOf(widgets).createWidget(WidgetProvider4x3::class.java, R.layout.widget_layout_full)
        // the first pick of a background colour brings the transparency to half (128)
        configureLondonInGreen(id)
        reload(id)
        val view = shadowOf(widgets).getViewFor(id)
        // A widget view here has no host to size it, so it is measured and laid out at 320×240 by
        // hand.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 320, 240)
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(320 * 240).also { bitmap.getPixels(it, 0, 320, 0, 0, 320, 240) }
        // most of the widget is its background: green, half transparent
        val green = pixels.count { Color.green(it) > Color.red(it) + 64 && Color.green(it) > Color.blue(it) + 64 && Color.alpha(it) in 96..160 }
        // More than half of the 76 800 pixels, that is over 38 400, must pass; the message gives
        // the count.
        assertTrue("$green of ${pixels.size}", green > pixels.size / 2)
    }

    @Test
    fun theRefreshReceiverSchedulesTheWorkerWhichFetchesAndRedrawsEveryWidgetAndTheNotification() {
        val small = place(WidgetProvider4x1::class.java, 1, london, "2643743")
        val clock = place(WidgetProviderClock1::class.java, 4, newYork, "5128581")
        prefs.edit().putBoolean("pref_notif_enabled", true).putString("notification_selected_adr", "4¦New York¦40.71427¦-74.00597¦US¦United States").commit()
        // ACTION_INIT must leave periodic work tagged "PeriodicWorkRequest" queued.
        RefreshBroadcastReceiver().onReceive(app, Intent(RefreshBroadcastReceiver.ACTION_INIT))
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag("PeriodicWorkRequest").get().isEmpty())
        // A one-time run of the worker, so the test need not wait for the periodic one.
        runWorker()
        // The full second lets the redraws that the worker posted reach the widget views.
        Backend.idleUntil(1000) { false }
        assertEquals("London", text(small, R.id.city))
        assertEquals("New York", text(clock, R.id.city))
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title carries New York's first hourly temperature_metric value from the server's
        // reply, followed by °.
        assertTrue(shadowOf(note).contentTitle.contains(Backend.value(app, 5128581, "hourly10day", "temp_metric") + "°"))
    }

    @Test
    fun theNotificationShowsTheCurrentTemperatureAndConditionOfItsPlace() {
        prefs.edit().putBoolean("pref_notif_enabled", true).putString("notification_selected_adr", "4¦London¦51.50853¦-0.12574¦GB¦United Kingdom").commit()
        runWorker()
        // Builds the notification from the data the worker just fetched.
        UpdateNotificationReceiver().onReceive(app, Intent(UpdateNotificationReceiver.ACTION_UPDATE_DATA))
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val title = shadowOf(note).contentTitle.toString()
        val icon = Backend.value(app, 2643743, "hourly10day", "icon")
        // The icon code is turned into both the day and the night icon, as the time of day at the
        // place is not fixed; the short descriptions of both are accepted.
        val condition = listOf(WeatherData.getForecaDayIco(icon), WeatherData.getForecaNightIco(icon)).map { WeatherData.getShortWeatherDescFromID(app, it) }
        assertTrue(title, condition.any { title.startsWith("$it " + Backend.value(app, 2643743, "hourly10day", "temp_metric") + "°") })
    }

    @Test
    fun theWidgetKindAndItsOptionsChooseTheLayout() {
        val id = place(WidgetProviderClock1::class.java, 4, london, "2643743")
        // Square corners, no gradient, transparency 255 and font type 1, which the layout tag
        // below names as square, opaque and thin.
        prefs.edit().putBoolean("widget_round_corner_$id", false).putBoolean("widget_gradient_$id", false)
            .putInt("widget_transparency_$id", 255).putInt("widget_font_type_$id", 1).commit()
        reload(id)
        // The view's tag names the layout the provider chose.
        assertEquals("layout_widget_clock1_square_opaque_thin", shadowOf(widgets).getViewFor(id).tag)
        // A 4x2 with no options set falls to the rounded gradient layout.
        val other = place(WidgetProvider4x2::class.java, 2, london, "2643743")
        reload(other)
        assertEquals("layout_widget_rounded_gradient", shadowOf(widgets).getViewFor(other).tag)
    }

    @Test
    fun twelveHourClocksShowTheAmPmMarkAndTwentyFourHourClocksHideIt() {
        val id = place(WidgetProvider4x3::class.java, 3, london, "2643743")
        // Sets the system's 12- or 24-hour setting that the clock widgets follow.
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "12")
        reload(id)
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.ampm).visibility)
        assertTrue(text(id, R.id.ampm) in listOf("am", "pm"))
        Settings.System.putString(app.contentResolver, Settings.System.TIME_12_24, "24")
        reload(id)
        // A 24-hour clock leaves the am/pm field in place but INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.ampm).visibility)
    }

    @Test
    fun aRemovedWidgetLosesItsPreferences() {
        val id = place(WidgetProvider4x3::class.java, 3, london, "2643743")
        // No wait is needed: the pending-update key is expected to be set as soon as the reload
        // starts.
        WidgetProvider4x3().onReceive(app, Intent("WidgetProvider4x3.RELOAD").putExtra("appWidgetId", id))
        assertTrue(prefs.contains("widgetRequestUpdate_$id"))
        WidgetProvider4x3().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // The key's prefix is the failure message, so a failing key shows which preference
        // survived.
        for (key in listOf("widget_", "geoid_", "widget_mode_", "widgetRequestUpdate_")) assertFalse(key, prefs.contains("$key$id"))
    }

    @Test
    fun withoutTheNetworkTheWidgetShowsTheErrorLine() {
        val id = place(WidgetProvider4x3::class.java, 3, london, "2643743")
        // With the server down, the reload's fetch cannot succeed.
        server.stop()
        // The old view is kept so that the wait can tell a redraw by identity.
        val before = shadowOf(widgets).getViewFor(id)
        WidgetProvider4x3().onReceive(app, Intent("WidgetProvider4x3.RELOAD").putExtra("appWidgetId", id))
        Backend.idleUntil { shadowOf(widgets).getViewFor(id) !== before && text(id, R.id.info_line) == app.getString(R.string.loading_error) }
        assertEquals(app.getString(R.string.loading_error), text(id, R.id.info_line))
    }
}
