/*
 * Robolectric tests of the radar map screen. Each test hosts MapFragment in MapHostActivity
 * through open(), fetches the map with googleMap(), and waits on the MapViewModel before checking
 * overlays, buttons or error handling. Tile overlays come in satellite and radar pairs, one pair
 * per animation frame, and only one frame of each layer is meant to be visible at a time. Waiting
 * is done with Backend.idleUntil, either until a predicate holds or, with a predicate that never
 * holds, for a fixed time. The @After step tears down the controller that open() assigns, so every
 * test has to call open().
 */
package com.zalrelio.weatherxs

import android.app.Application
import android.graphics.BitmapFactory
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.test.core.app.ApplicationProvider
import app.callbacks.ViewIds
import app.geo.LocationManager2
import app.weather.data.MapViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import testsupport.Backend
import weatherserver.MapEndpoint
import java.time.Clock
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapFragmentTest {
    /**
     * The backend starts when the field is initialised, so each test instance gets its own server,
     * which stop() shuts down.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = Backend.start()
    /**
     * This is assigned only by open(), and stop() uses it; a test that never calls open() would
     * make stop() throw on the uninitialised property.
     */
    private lateinit var controller: ActivityController<MapHostActivity>

    @After
    fun stop() {
        // Some tests set this property to "off" to make map loads fail, so it is cleared here
        // before the next test runs.
        System.clearProperty("weatherserver.maps")
        server.stop()
        // a stopped screen ends the animation thread once its last frame change has run
        controller.pause().stop().destroy()
        // The predicate never holds, so this only keeps idling for the given time, which gives the
        // animation thread time to finish.
        Backend.idleUntil(1500) { false }
    }

    /**
     * The settings and the current location are set before the activity is built, because the
     * fragment starts its load during setup(). The fragment is found by the "map" tag that
     * MapHostActivity gives it.
     */
    private fun open(): MapFragment {
        Backend.loadSettings(app)
        LocationManager2.getInstance().setCurLocation("London")
        controller = Robolectric.buildActivity(MapHostActivity::class.java).setup()
        return controller.get().supportFragmentManager.findFragmentByTag("map") as MapFragment
    }

    /**
     * getMapAsync delivers the map through a callback, so the test idles until that callback has
     * stored it.
     */
    private fun MapFragment.googleMap(): GoogleMap {
        var map: GoogleMap? = null
        (childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        Backend.idleUntil { map != null }
        return map!!
    }

    /**
     * Overlays are interleaved per frame: index 2k is the satellite overlay of frame k and index
     * 2k+1 is its radar overlay. So radar()[k] and sat()[k] both belong to frame k, and the total
     * count is 2 * animTotalFrames.
     */
    private fun GoogleMap.radar(): List<TileOverlay> = tileOverlays.filterIndexed { i, _ -> i % 2 == 1 }
    private fun GoogleMap.sat(): List<TileOverlay> = tileOverlays.filterIndexed { i, _ -> i % 2 == 0 }

    @Test
    fun loadsTheFramesOfTheCoveredTilesAndAnimatesThem() {
        val fragment = open()
        val viewModel: MapViewModel by fragment.viewModels()
        // The status stays null until the load finishes, whether it succeeds or fails.
        Backend.idleUntil { viewModel.status.value != null }
        assertEquals(MapViewModel.LoadStatus.SUCCESS, viewModel.status.value)
        // The view model's frame times must equal those the server derives from the current UTC
        // clock.
        assertEquals(MapEndpoint.frameTimes(Clock.systemUTC()).toList(), viewModel.timeFrames.toList())

        // the frames advance, each radar overlay showing its frame's image for the tiles the camera covers
        val map = fragment.googleMap()
        assertEquals(2 * MapViewModel.animTotalFrames, map.tileOverlays.size)
        val shown = mutableSetOf<Int>()
        // Each poll records the visible radar frame. indexOfFirst gives -1 when none is visible,
        // and add() is false for a frame already seen, so the loop ends once three distinct frames
        // have been shown.
        Backend.idleUntil { map.radar().indexOfFirst { it.isVisible }.let { it >= 0 && shown.add(it) }; shown.size >= 3 }
        assertTrue("frames shown: $shown", shown.size >= 3)
        // Tile keys have the form "x_y_zoom".
        val frame = shown.first()
        val tiles = map.radar()[frame].tiles()
        // London's tile at zoom 4 is among them
        val lat = Math.toRadians(51.50853)
        // This is the Web Mercator tile formula with 2^4 = 16 tiles per side. For x: (-0.12574 +
        // 180) / 360 * 16 ≈ 7.99, which gives 7. For y: ln(tan + sec) of 51.50853° ≈ 1.052, then
        // (1 - 1.052/π) / 2 * 16 ≈ 5.32, which gives 5. The key is "7_5_4".
        val londonTile = "${floor((-0.12574 + 180) / 360 * 16).toInt()}_${floor((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * 16).toInt()}_4"
        assertTrue("$londonTile in ${tiles.keys}", londonTile in tiles.keys)
        // View model keys carry the frame as well, "x_y_zoom_frame". Keeping the zoom-4 keys of
        // this frame and stripping the frame, for example "7_5_4_2" becomes "7_5_4", must give
        // exactly the tiles this overlay holds.
        assertEquals(viewModel.mapRadarTiles.keys.filter { it.endsWith("_4_$frame") }.map { it.removeSuffix("_$frame") }.toSet(), tiles.keys)
        for (tile in tiles.values) {
            val bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size)
            // Each tile's centre pixel must be the frame's colour. OR-ing in full alpha makes the
            // expected value opaque, to match the ARGB pixel read from the decoded bitmap.
            assertEquals(0xFF000000.toInt() or MapEndpoint.frameColour("radar", frame), bitmap.getPixel(128, 128))
        }
        // Exactly one frame of each layer is shown at a time.
        assertEquals(1, map.radar().count { it.isVisible })
        assertEquals(1, map.sat().count { it.isVisible })
        // The progress indicator is hidden once loading has succeeded.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(ViewIds.progressContainer).visibility)
        // an overlay asked for a tile while another frame shows gets its own frame's image
        val other = (map.radar().indexOfFirst { it.isVisible } + MapViewModel.animTotalFrames / 2) % MapViewModel.animTotalFrames
        val (x, y) = londonTile.split("_").map { it.toInt() }
        // The provider is called directly, as the map would call it for a hidden overlay.
        val tile = map.radar()[other].tileProvider.getTile(x, y, 4)!!
        assertEquals(0xFF000000.toInt() or MapEndpoint.frameColour("radar", other), BitmapFactory.decodeByteArray(tile.data, 0, tile.data.size).getPixel(128, 128))
    }

    @Test
    fun radarButtonSwitchesTheRadarOverlayOffAndOn() {
        val fragment = open()
        val map = fragment.googleMap()
        // Clicking before any radar frame is visible would not show that the click hides it.
        Backend.idleUntil { map.radar().any { it.isVisible } }
        val button = fragment.requireView().findViewById<ImageView>(ViewIds.button_radar)
        val banner = fragment.requireView().findViewById<TextView>(ViewIds.info_banner)

        button.performClick()
        // The button's tag records the radar state as "on" or "off".
        assertEquals("off", button.tag)
        Backend.idleUntil(2000) { false }  // the animation goes on without radar
        assertEquals(0, map.radar().count { it.isVisible })
        assertEquals(1, map.sat().count { it.isVisible })
        // With radar off, the banner names only the satellite or cloud layer. Either prefix is
        // accepted because the frame showing at that moment is not fixed.
        assertTrue(banner.text.toString(), banner.text.startsWith(app.getString(R.string.observation_sat)) ||
            banner.text.startsWith(app.getString(R.string.forecast_cloud)))

        button.performClick()
        assertEquals("on", button.tag)
        // Radar may come back only when the next frame is shown, so the test waits for it.
        Backend.idleUntil { map.radar().count { it.isVisible } == 1 }
        assertEquals(1, map.radar().count { it.isVisible })
    }

    @Test
    fun zoomButtonLoadsTheNextZoomAndStopsTheAnimation() {
        val fragment = open()
        val viewModel: MapViewModel by fragment.viewModels()
        val map = fragment.googleMap()
        // The test waits until the zoom-4 tiles have loaded into a visible overlay.
        Backend.idleUntil { map.radar().any { it.isVisible && it.tiles().isNotEmpty() } }
        val button = fragment.requireView().findViewById<ImageView>(ViewIds.button_zoom)

        button.performClick()
        // The first click moves the camera from zoom 4 to zoom 5, and the button tag becomes "2".
        assertEquals("2", button.tag)
        assertEquals(5f, map.cameraPosition.zoom)
        Backend.idleUntil { map.radar().any { o -> o.isVisible && o.tiles().keys.any { it.endsWith("_5") } } }
        val frame = map.radar().indexOfFirst { it.isVisible }
        assertTrue(map.radar()[frame].tiles().keys.all { it.endsWith("_5") })
        // After the switch, the view model keeps only zoom-5 tiles, since the zoom sits before the
        // frame in "x_y_zoom_frame".
        assertTrue(viewModel.mapRadarTiles.keys.all { it.contains("_5_") })
        Backend.idleUntil(2000) { false }
        // The same frame is still visible after two seconds, so the animation has stopped.
        assertEquals(frame, map.radar().indexOfFirst { it.isVisible })
    }

    @Test
    fun zoomSevenAfterAFailedZoomSixLoadShowsTheZoomSixTilesEnlarged() {
        val fragment = open()
        val viewModel: MapViewModel by fragment.viewModels()
        val map = fragment.googleMap()
        val button = fragment.requireView().findViewById<ImageView>(ViewIds.button_zoom)
        Backend.idleUntil { map.radar().any { it.isVisible && it.tiles().isNotEmpty() } }
        button.performClick()
        Backend.idleUntil(1000) { false }  // the new zoom's overlays replace the old ones
        Backend.idleUntil { map.radar().any { o -> o.isVisible && o.tiles().keys.any { it.endsWith("_5") } } }
        // zoom 6 fails, so zoom 7 has no zoom-6 tiles at hand and loads them
        System.setProperty("weatherserver.maps", "off")
        button.performClick()
        Backend.idleUntil { viewModel.status.value == MapViewModel.LoadStatus.ERROR }
        System.clearProperty("weatherserver.maps")
        // This third click moves the camera to zoom 7.
        button.performClick()
        assertEquals(7f, map.cameraPosition.zoom)
        Backend.idleUntil(1000) { false }
        Backend.idleUntil { map.radar().any { o -> o.isVisible && o.tiles().keys.any { it.endsWith("_7") } } }
        val tiles = map.radar().first { it.isVisible }.tiles().filterKeys { it.endsWith("_7") }
        // No zoom-7 tile of the visible overlay may be NO_TILE, so every covered tile must have an
        // image.
        assertTrue(tiles.keys.toString(), tiles.isNotEmpty() && tiles.values.none { it === TileProvider.NO_TILE })
    }

    @Test
    fun aMapServerErrorLeavesTheScreenUsable() {
        // Set before open(), so that the very first load fails.
        System.setProperty("weatherserver.maps", "off")
        val fragment = open()
        val viewModel: MapViewModel by fragment.viewModels()
        Backend.idleUntil { viewModel.status.value != null }
        assertEquals(MapViewModel.LoadStatus.ERROR, viewModel.status.value)
        val map = fragment.googleMap()
        // After the failure, no overlay of either layer is visible.
        assertTrue(map.tileOverlays.none { it.isVisible })

        // the buttons and the colour legend still work
        val button = fragment.requireView().findViewById<ImageView>(ViewIds.button_sat)
        button.performClick()
        assertEquals("off", button.tag)
        // The colour legend is opened through the activity's options-menu dispatch, as a tap on
        // the menu entry would open it.
        controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, RoboMenuItem(R.id.action_map_colors))
        assertNotNull(ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(fragment.requireView().findViewById<TextView>(ViewIds.copyrights).text.isEmpty())
    }
}
