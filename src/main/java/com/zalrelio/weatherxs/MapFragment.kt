/*
 * Shows an animated weather map: a Google map fixed around the current location at zoom 4 to 8,
 * with one satellite and one radar tile overlay per animation frame, shown one frame at a time.
 * onMapReady sets up the map and controls, then loadTilesWhenMapISReady starts a worker thread
 * that waits for the camera to go idle. It then posts resetOverlays to the handler, which rebuilds
 * the overlays and calls loadNewMapPosition to work out the visible tile range and ask
 * MapViewModel.fetchAll for it. When the status LiveData reports SUCCESS, tilesAreLoaded opens
 * MapTileProvider, which serves tile bytes from the view model's pools, and frames advance through
 * a background loop or through swipes. cameraIdle, autoPlay and curAnimFrame are volatile because
 * worker threads read them while the main thread writes them, and map must be assigned before any
 * method that touches it runs.
 */
package com.zalrelio.weatherxs

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.preference.PreferenceManager

import com.zalrelio.weatherxs.ui.SwipeMapRelativeLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider

import app.callbacks.ViewIds
import app.geo.LocationManager2
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.data.MapViewModel

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

/**
 * Registered through getMapAsync in onCreateView, so map is set only when onMapReady gets a
 * non-null current location.
 */
class MapFragment : Fragment(), OnMapReadyCallback {

    /**
     * Left unassigned if onMapReady finds no location; onStop checks isInitialized before reading
     * it.
     */
    private lateinit var map: GoogleMap
    private val viewModelMap: MapViewModel by viewModels()
    private lateinit var prefs: SharedPreferences
    /**
     * Target the camera is pulled back to when loadNewMapPosition finds the zoom outside 4..8.
     */
    private lateinit var curLoc: LatLng
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment; worker threads use it to reach the views and the map.
     */
    private val handler = Handler()
    private val TAG = "MapFragment"
    private var curZoomLevel = 0
    /**
     * Non-null only while an awaitMapIdle thread is running, so at most one waiter exists at a
     * time.
     */
    private var loadThread: Thread? = null

    /**
     * -1 until a zoom-6 tile range has been recorded; cycleZoomLevel offers zooms 7 and 8 only
     * after that.
     */
    private var srcZoom = -1
    /**
     * The zoom-6 range below is what gets fetched when the map is at zoom 7 or 8, and
     * MapTileProvider crops those zoom-6 tiles to build the deeper tiles.
     */
    private var srcZoomMinX = 0
    private var srcZoomMminY = 0
    private var srcZoomDimX = 0
    private var srcZoomDimY = 0

    private var satViewEnabled = true
    private var radViewEnabled = true
    /**
     * False while a fetch is pending; getTile returns null and swipes are ignored until the
     * SUCCESS status sets it.
     */
    private var tilesAreLoaded = false

    /**
     * Index i holds frame i's overlay; setAnimationFrame keeps at most the current frame's pair
     * visible.
     */
    private var satOverlay: Array<TileOverlay?> = arrayOfNulls(MapViewModel.animTotalFrames)
    private var radOverlay: Array<TileOverlay?> = arrayOfNulls(MapViewModel.animTotalFrames)
    /**
     * Set by the camera idle listener on the main thread and polled by the awaitMapIdle thread.
     */
    @Volatile private var cameraIdle = false
    @Volatile private var autoPlay = true
    /**
     * Written only inside handler posts; playAnimatioLoop polls it to learn that a frame change
     * has been applied.
     */
    @Volatile private var curAnimFrame = 0

    /**
     * Web Mercator tile index for a point. Example at lat 0, lon 0, zoom 4: zz = 16, x = floor(16
     * × 0.5) = 8, and ln(tan 0 + 1/cos 0) = 0 gives y = floor(16 × 1 / 2) = 8, so Point(8, 8).
     */
    private fun getTileNumber(lat1: Double, lon1: Double, zoom: Int): Point {
        // The zoom parameter is shadowed by the tile count per axis, 2^zoom.
        val zoom = 1 shl zoom
        val zz = zoom.toDouble()

        var xTile = floor(zz * ((lon1 + 180) / 360)).toInt()
        var yTile = floor(zz * (1 - (ln(tan(Math.toRadians(lat1)) + 1 / cos(Math.toRadians(lat1))) / PI)) / 2).toInt()

        // Clamping keeps indices in 0..2^zoom−1; longitude 180 would otherwise give x = 2^zoom,
        // and latitudes near the poles push y out of range.
        if (xTile < 0) xTile = 0
        if (xTile >= zoom) xTile = zoom - 1

        if (yTile < 0) yTile = 0
        if (yTile >= zoom) yTile = zoom - 1

        return Point().apply {
            set(xTile, yTile)
        }
    }

    /**
     * Builds fresh overlay arrays; satellite sits at z-index 5 and radar at 10, so radar draws on
     * top. Every overlay starts hidden, and fade-in is off so frame switches happen at once. Any
     * exception is printed and leaves later slots null, which the ?. calls elsewhere tolerate.
     */
    private fun initAllOverlays() {
        try {
            satOverlay = arrayOfNulls(MapViewModel.animTotalFrames)
            radOverlay = arrayOfNulls(MapViewModel.animTotalFrames)

            for (i in 0 until MapViewModel.animTotalFrames) {
                val tileOverlayOptionsSat = TileOverlayOptions()
                tileOverlayOptionsSat.zIndex(5f)
                tileOverlayOptionsSat.fadeIn(false)
                tileOverlayOptionsSat.tileProvider(MapTileProvider("SAT", i))
                satOverlay[i] = map.addTileOverlay(tileOverlayOptionsSat)
                satOverlay[i]?.setTransparency(0.2f)
                satOverlay[i]?.setFadeIn(false)
                satOverlay[i]?.setVisible(false)
                satOverlay[i]?.setZIndex(5f)

                val tileOverlayOptionsRad = TileOverlayOptions()
                tileOverlayOptionsRad.zIndex(10f)
                tileOverlayOptionsRad.fadeIn(false)
                tileOverlayOptionsRad.tileProvider(MapTileProvider("RAD", i))
                radOverlay[i] = map.addTileOverlay(tileOverlayOptionsRad)
                radOverlay[i]?.setTransparency(0.1f)
                radOverlay[i]?.setFadeIn(false)
                radOverlay[i]?.setVisible(false)
                radOverlay[i]?.setZIndex(10f)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Looks up a flat availability grid whose row width is 16 tiles at zoom 4 and doubles at each
     * level. Example at zoom 5: ratio = 2, row width 32, so x = 3, y = 2 reads index 3 + 2 × 32 =
     * 67. A null grid counts as present, zooms outside 4..8 count as absent, and an out-of-range
     * index is caught and gives false.
     */
    private fun isTilePresent(x1: Int, y2: Int, zoom: Int, availableTiles: Array<String?>?): Boolean {
        var x = x1
        var y = y2
        if (availableTiles == null) {
            return true
        }
        var ratio = 1

        if (Logger.LOG) Logger.d(TAG, "isTilePresent x:$x y:$y zoom:$zoom")
        if (zoom !in 4..8) return false

        if (zoom > 4) {
            ratio = 1 shl (zoom - 4)
        }

        try {
            if (Logger.LOG) Logger.d(TAG, "isTilePresent ratio:$ratio")
            if (Logger.LOG) Logger.d(TAG, "isTilePresent x:$x y:$y zoom:$zoom VALUE=" + availableTiles[x + y * ratio * 16])
          return availableTiles[x + y * ratio * 16] == "1"
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Out-of-range zooms recentre on curLoc at the nearest allowed level and return without
     * fetching.
     */
    private fun loadNewMapPosition() {
        if (map.cameraPosition.zoom < 4)
        {
            if (Logger.LOG) Logger.d(TAG, "loadNewMapPosition cam pos zoom:" + map.cameraPosition.zoom)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(curLoc, 4f))
            return
        }

        if (map.cameraPosition.zoom > 8)
        {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(curLoc, 8f))
            return
        }

        val visibleRegion = map.projection.visibleRegion
        val bounds = visibleRegion.latLngBounds
        // The fractional zoom is floored, so 5.7 picks zoom-5 tiles.
        val zoom = floor(map.cameraPosition.zoom).toInt()
        val northeast = bounds.northeast
        // North-east has the larger x but the smaller y, and south-west the opposite; the swaps
        // below order both axes whichever way the corners come out.
        val xy1 = getTileNumber(northeast.latitude, northeast.longitude, zoom)
        val southwest = bounds.southwest
        val xy2 = getTileNumber(southwest.latitude, southwest.longitude, zoom)
        var minX = xy1.x
        var maxX = xy2.x
        if (minX > maxX) {
            val tempVal = minX
            minX = maxX
            maxX = tempVal
        }
        var minY = xy1.y
        var maxY = xy2.y
        if (minY > maxY) {
            val tempVal = minY
            minY = maxY
            maxY = tempVal
        }
        // Inclusive counts: tiles 7..9 give 3.
        val dimmX = maxX - minX + 1
        val dimmY = maxY - minY + 1

        // Remembered so zoom 7 and 8 can reuse this zoom-6 range for fetching and cropping.
        if (zoom == 6) {
            // remember pre loaded data ZOOM 6 //
            srcZoomDimX = dimmX
            srcZoomDimY = dimmY
            srcZoomMinX = minX
            srcZoomMminY = minY
            srcZoom = zoom
        }

        if (Logger.LOG) Logger.d(TAG, "loadNewMapPosition called start dimX=$dimmX dimY=$dimmY minX:$minX MinY:$minY maxX:$maxX MaxY:$maxY zoom:$zoom")
        // Fetches never go deeper than zoom 6; deeper levels are cut from zoom-6 tiles.
        val getZoom: Int = if (zoom > 6) 6 else zoom

        // Observed once: every zoom change comes back here, and each extra observer started one more animation loop.
        if (!viewModelMap.status.hasObservers()) {
            viewModelMap.progress.observe(this) { updateProgressCircle(it) }
            viewModelMap.status.observe(this) { onTilesStatusChanged(it) }
        }

        // reset tile caches
        for (i in 0 until MapViewModel.animTotalFrames) {
            satOverlay[i]?.clearTileCache()
            radOverlay[i]?.clearTileCache()
        }

        showProgressCircle(true)

        // With no context no fetch starts, and the progress circle shown above stays visible.
        if (context != null) {
            val curLocation = LocationManager2.getInstance().curLocation
            // At zoom 7 or 8 the stored zoom-6 range is fetched in place of the visible range.
            if (zoom > 6) viewModelMap.fetchAll(curLocation, srcZoomDimX, srcZoomDimY, srcZoomMinX, srcZoomMminY, getZoom)
            else viewModelMap.fetchAll(curLocation, dimmX, dimmY, minX, minY, getZoom)
        }
    }

    /**
     * Only SUCCESS is handled; other statuses leave the progress circle up.
     */
    private fun onTilesStatusChanged(status: MapViewModel.LoadStatus?) {
        if (status == MapViewModel.LoadStatus.SUCCESS) {
            if (Logger.LOG) Logger.d(TAG, "viewModelMap status observe status success")
            showProgressCircle(false)
            tilesAreLoaded = true
            // When autoplay is off, calling setAnimationFrame with the same frame twice shows the
            // current frame's overlays again and refreshes the title and banner.
            if (autoPlay) {
                // Each call starts a new thread; the loop ends once autoPlay turns false or the
                // fragment is hidden.
                playAnimatioLoop()
            } else setAnimationFrame(curAnimFrame, curAnimFrame)
        }
    }

    private fun updateProgressCircle(integer: Int) {
        // it is shown as "it / total", and the bar takes the view model's percentage.
        setProgressCircleValue(integer, viewModelMap.curPctProgresss, viewModelMap.totalTilesToLoad)
    }

    private fun loadTilesWhenMapISReady() {
        // A call made while a waiter exists is dropped; the running waiter watches the same
        // cameraIdle flag.
        if (loadThread != null) return

        loadThread = Thread { awaitMapIdle() }
        loadThread?.start()
    }

    /**
     * Runs on the worker thread, polling every 100 ms until the camera is idle or the fragment
     * stops being visible.
     */
    private fun awaitMapIdle() {
        try {
            // Closes the tile provider so nothing is served from the old data while the reload is
            // pending.
            tilesAreLoaded = false
            while (!cameraIdle) {
                if (!isVisible) break
                Thread.sleep(100)
            }
            if (!isVisible) return
            // Map and overlay calls must run on the main thread, so the rebuild is posted.
            handler.post { resetOverlays() }
        } finally {
            // Cleared on every exit path so the next loadTilesWhenMapISReady can start a thread.
            loadThread = null
        }
    }

    private fun resetOverlays() {
        // The old overlays must come off the map before initAllOverlays replaces the arrays;
        // otherwise they would stay drawn with no reference left.
        for (i in 0 until MapViewModel.animTotalFrames) {
            satOverlay[i]?.remove()
            radOverlay[i]?.remove()
        }
        initAllOverlays()
        loadNewMapPosition()
        if (Logger.LOG) Logger.d(TAG, "loadTilesWhenMapISReady")
    }

    /**
     * The layout turns its width into animTotalFrames swipe steps. The call is posted from
     * onCreateView.
     */
    private fun initSwipeDistance(mapSwipeLayout: SwipeMapRelativeLayout) {
        val distX = mapSwipeLayout.width
        mapSwipeLayout.clacSwipeDist(distX, MapViewModel.animTotalFrames)
    }

    private fun markCameraIdle() {
        if (Logger.LOG) Logger.d(TAG, "onMapReady cameraIdle=true")
        // Cleared by cycleZoomLevel before each zoom animation, so the waiter resumes only once
        // the new zoom has settled.
        cameraIdle = true
    }

    /**
     * The view tag holds the state: "on" switches it off, and any other tag, including none,
     * switches it on. Only the current frame's overlay changes here; later frames check
     * radViewEnabled in setAnimationFrame. The banner is refreshed because its label depends on
     * which layers are enabled.
     */
    private fun toggleRadarOverlay(v: View) {
        if (v.tag == "on") {
            radViewEnabled = false
            v.tag = "off"
            v.alpha = 0.5f
            radOverlay[curAnimFrame]?.isVisible = false
        } else {
            radViewEnabled = true
            v.tag = "on"
            v.alpha = 1.0f
            radOverlay[curAnimFrame]?.isVisible = true
        }
        updateBannerInfo(curAnimFrame)
    }

    /**
     * Same tag-driven toggle as the radar one, applied to the satellite overlays.
     */
    private fun toggleSatOverlay(v: View) {
        if (v.tag == "on") {
            satViewEnabled = false
            v.tag = "off"
            v.alpha = 0.5f
            satOverlay[curAnimFrame]?.isVisible = false
        } else {
            satViewEnabled = true
            v.tag = "on"
            v.alpha = 1.0f
            satOverlay[curAnimFrame]?.isVisible = true
        }
        updateBannerInfo(curAnimFrame)
    }

    /**
     * Tags step "1"→"2"→"3"→"4"→"5"→"1" for zooms 4, 5, 6, 7, 8. From "3" it wraps straight to
     * zoom 4 while srcZoom is still -1, because zooms 7 and 8 need a recorded zoom-6 range.
     */
    private fun cycleZoomLevel(v: View) {
        var pos: CameraPosition? = null
        // Clearing cameraIdle makes the loader wait for this zoom animation to finish, and
        // autoplay stops so the reload ends on the current frame.
        cameraIdle = false
        autoPlay = false
        if (v.tag == "1") {
            curZoomLevel = 5
            (v as ImageView).setImageResource(R.drawable.ic_map_x2)
            v.tag = "2"
            pos = CameraPosition.Builder(map.cameraPosition).zoom(5f).build()
        } else if (v.tag == "2") {
            curZoomLevel = 6
            (v as ImageView).setImageResource(R.drawable.ic_map_x3)
            v.tag = "3"
            pos = CameraPosition.Builder(map.cameraPosition).zoom(6f).build()
        } else if (v.tag == "3") {
            if (srcZoom == -1) {
                curZoomLevel = 4
                (v as ImageView).setImageResource(R.drawable.ic_map_x1)
                v.tag = "1"
                pos = CameraPosition.Builder(map.cameraPosition).zoom(4f).build()
            } else {
                curZoomLevel = 6
                (v as ImageView).setImageResource(R.drawable.ic_map_x4)
                v.tag = "4"
                pos = CameraPosition.Builder(map.cameraPosition).zoom(7f).build()
            }
        } else if (v.tag == "4") {
            curZoomLevel = 6
            (v as ImageView).setImageResource(R.drawable.ic_map_x5)
            v.tag = "5"
            pos = CameraPosition.Builder(map.cameraPosition).zoom(8f).build()
        } else if (v.tag == "5") {
            curZoomLevel = 4
            (v as ImageView).setImageResource(R.drawable.ic_map_x1)
            v.tag = "1"
            pos = CameraPosition.Builder(map.cameraPosition).zoom(4f).build()
        }
        map.animateCamera(CameraUpdateFactory.newCameraPosition(pos))
        loadTilesWhenMapISReady()
    }

    /**
     * The background loop asks for the next frame, with the last frame wrapping to 0. It polls
     * every 20 ms until the main thread has applied that frame, then pads to 800 ms from the
     * previous step. Example: if applying a frame took 150 ms, it sleeps 650 ms more.
     */
    private fun playAnimatioLoop() {
        var start = System.currentTimeMillis()
        Thread {
            var oldFrame: Int
            var newFrame = 0
            while (autoPlay && isVisible) {
                oldFrame = curAnimFrame
                newFrame = (oldFrame + 1) % MapViewModel.animTotalFrames
                setAnimationFrame(oldFrame, newFrame)
                // This wait also ends when autoPlay turns false, so a swipe or zoom press never
                // leaves the thread stuck.
                while (autoPlay && curAnimFrame != newFrame) Thread.sleep(20)
                var diff = System.currentTimeMillis() - start

                // keep at least 800 ms per frame
                val wait = (800 - diff)
                if (wait > 0) Thread.sleep((wait))
                start = System.currentTimeMillis()
                if (Logger.LOG) Logger.d(TAG, "play loop anim")
            }
            if (Logger.LOG) Logger.d(TAG, "loop anim stop")
        }.start()
    }

    /**
     * Posted to the main thread. The old frame is hidden before the new one is shown, and each
     * layer appears only if its toggle is on. curAnimFrame is written last, so the animation
     * loop's wait ends only after the views have changed.
     */
    private fun setAnimationFrame(oldFrame: Int, newFrame: Int) {
        handler.post {
            satOverlay[oldFrame]?.isVisible = false
            radOverlay[oldFrame]?.isVisible = false

            if (satViewEnabled) satOverlay[newFrame]?.isVisible = true
            if (radViewEnabled) radOverlay[newFrame]?.isVisible = true

            setDateFrame(newFrame)
            updateBannerInfo(newFrame)
            curAnimFrame = newFrame
        }
    }

    // =============== TILE PROVIDER CLASS ===============================

    inner class MapTileProvider(var tileType: String, val frame: Int) : TileProvider {
        override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
            if (Logger.LOG) Logger.e(TAG, "$tileType TileProvider getTile x:$x,$y z:$zoom")
            // Zooms outside 4..8 get NO_TILE, so nothing is drawn there.
            if (zoom < 4 || zoom > 8) {
                if (Logger.LOG) Logger.e(TAG, "$tileType TileProvider getTile x:$x,$y z:$zoom RETURN NO TILE")
                return TileProvider.NO_TILE
            }
            // Null while loading is pending, as opposed to NO_TILE for areas that have no data.
            if (!tilesAreLoaded) return null

            val tilePool = if (tileType == "RAD") viewModelMap.mapRadarTiles else viewModelMap.mapSatTiles
            if (Logger.LOG) Logger.e(TAG, "$tileType TileProvider getTile x:$x,$y z:$zoom")

            // SEARCH TILE IN CACHE ...
            var keyName = "" + x + "_" + y + "_" + zoom + "_" + frame
            var blockWH = 0
            var sx = 0
            var sy = 0

            // Example at zoom 7 with srcZoomMinX = 30 and x = 61: zoommul = 2, the offset is 60,
            // blockWH = 128, and sx = 1 × 128 = 128. That gives tx = 128 / 256 + 30 = 30 and a
            // crop starting at x 128 % 256 = 128, which is the right half of zoom-6 tile 30.
            if (zoom > 6) {
                // use the preloaded zoom 6 tile as base image for higher zoom levels

                val zoommul = (1 shl (zoom - 6))
                val offsetXStartTile = srcZoomMinX * zoommul
                val offsetYStartTile = srcZoomMminY * zoommul

                blockWH = 256 / zoommul
                sx = (x - offsetXStartTile) * 256 / zoommul
                sy = (y - offsetYStartTile) * 256 / zoommul

                if (Logger.LOG) Logger.e(TAG, "$tileType TileProvider crop:{$sx,$sy} tile={(${sx} / 256)}, {(${sy} / 256)} size=$blockWH")
                val tx = sx / 256 + srcZoomMinX
                val ty = sy / 256 + srcZoomMminY
                keyName = "" + tx + "_" + ty + "_6" + "_" + frame
            }

            if (tilePool.containsKey(keyName)) {
                if (Logger.LOG) Logger.d(TAG, "$tileType TILE FOUND FOR $keyName")

                // The zoom-6 PNG is decoded, the block is cut out and scaled up to 256×256, then
                // re-encoded; any failure gives NO_TILE.
                if (zoom > 6) {
                    try {
                        val bmData = tilePool[keyName] as ByteArray

                        // UPSCALE TILE .....
                        val bm = BitmapFactory.decodeByteArray(bmData, 0, bmData.size)
                        val cutBitmap = Bitmap.createBitmap(bm, sx % 256, sy % 256, blockWH, blockWH, null, false)
                        val scaledBitmap = Bitmap.createScaledBitmap(cutBitmap, 256, 256, true)

                        val blob = ByteArrayOutputStream()
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, blob)
                        return Tile(256, 256, blob.toByteArray())
                    } catch (e: Exception) {
                        return TileProvider.NO_TILE
                    }
                }
              // At zoom 6 and below the stored bytes are returned unchanged.
              return Tile(256, 256, tilePool[keyName] as ByteArray?)
            }

            // Nothing is ever fetched at zoom 7 or 8, so a miss there is final.
            if (zoom > 6) {
                return TileProvider.NO_TILE
            } else {
                // Availability arrays are indexed by zoom − 4, so zooms 4..6 map to slots 0..2.
                val availableTiles = if (tileType == "RAD") viewModelMap.radarTilesExists[zoom - 4] else viewModelMap.satTilesExists[zoom - 4]

                if (!isTilePresent(x, y, zoom, availableTiles)) {
                    if (Logger.LOG) Logger.e(TAG, "$tileType NO TILE IN THIS REGION RETURN NO_TILE FOR $keyName")
                    return TileProvider.NO_TILE
                }
                if (Logger.LOG) Logger.e(TAG, "$tileType NO TILE FOUND FOR $keyName")
            }
            // The tile is expected but not yet in the pool.
            return null
        }
    }

    // =====================================================================

    private fun setDateFrame(i: Int) {
        // The title shows the frame's time in the location's time zone. The weekday is abbreviated
        // (ccc rather than cccc) at density 2.5 or below, and the 24-hour setting drops AM/PM. Any
        // exception leaves the title unchanged.
        try {

            var timeFormat = "cccc d, hh:mm a"

            if (DateFormat.is24HourFormat(activity))
                timeFormat = "cccc d, HH:mm"

            if (resources.displayMetrics.density <= 2.5f)
            {
                timeFormat = "ccc d, hh:mm a"

                if (DateFormat.is24HourFormat(activity))
                    timeFormat = "ccc d, HH:mm"
            }

            val formatterT = SimpleDateFormat(timeFormat, Locale.getDefault())
            val timeZone = LocationManager2.getInstance().curLocation.getTimeZone(context)
            val tz = TimeZone.getTimeZone(timeZone)
            val refDateM = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            // timeFrames holds seconds, so it is multiplied by 1000 for milliseconds.
            refDateM.timeInMillis =(viewModelMap.timeFrames[i] * 1000L)
            formatterT.timeZone = tz
            (activity as MainActivity).setNewTitle(formatterT.format(refDateM.time))
        }
        catch (e: Exception) {}
    }

    private fun setProgressCircleValue(i: Int, pct: Int, totalVal: Int) {
        // Safe-call lookups make this a no-op once the view is gone.
        view?.findViewById<ProgressBar>(ViewIds.progressBar)?.progress = pct
        view?.findViewById<TextView>(ViewIds.progressVal)?.text = "$i / $totalVal"
    }

    /**
     * requireView throws if there is no view, unlike setProgressCircleValue.
     */
    private fun showProgressCircle(f: Boolean) {
        if (f) {
            requireView().findViewById<TextView>(ViewIds.progressVal).text = ""
            requireView().findViewById<FrameLayout>(ViewIds.progressContainer).visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(ViewIds.progressBar).progress = 0
        }
        else requireView().findViewById<FrameLayout>(ViewIds.progressContainer)!!.visibility = View.GONE
    }

    /**
     * Builds the banner label and colour for a frame. Radar takes priority over satellite, and
     * realRadarPresent picks radar wording over precipitation wording. framesList values select
     * the case: 1 is now, 2 a near future shown in minutes, 3 and others shown in hours. Times are
     * measured from timeFrames[5]. Exceptions are printed and logged, leaving the banner
     * unchanged.
     */
    private fun updateBannerInfo(frame: Int) {
        try {
            var dataInfo = ""
            var lbl1 = getString(R.string.observation_radar)
            var lbl1_1 = getString(R.string.observation_precip)
            var lbl2 = getString(R.string.observation_sat)
            var lbl3 = getString(R.string.forecast_radar)
            var lbl3_1 = getString(R.string.forecast_precip)
            var lbl4 = getString(R.string.forecast_cloud)

            if (radViewEnabled) {
                dataInfo = if (viewModelMap.realRadarPresent) lbl1 else lbl1_1
                when (viewModelMap.framesList[frame]) {
                    2 -> dataInfo = if (viewModelMap.realRadarPresent) lbl3 else lbl3_1
                    3 -> dataInfo = lbl3_1
                }
            } else if (satViewEnabled) {
                dataInfo = if (viewModelMap.framesList[frame] == 2 || viewModelMap.framesList[frame] == 3) lbl4 else lbl2
            }

            val refLoc = LocationManager2.getInstance().curLocation
            val timeZone = refLoc.getTimeZone(context)
            val tz = TimeZone.getTimeZone(timeZone)

            val refDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            refDate.timeInMillis = (viewModelMap.timeFrames[5] * 1000L)

            val refDateM =
              Calendar.getInstance(TimeZone.getTimeZone("GMT"))
            refDateM.timeInMillis = (viewModelMap.timeFrames[frame] * 1000L)
            refDate.setTimeZone(tz)
            refDateM.setTimeZone(tz)

            // TimeUnit.convert truncates, so a frame 2 h 15 m after the reference gives diffHours
            // = 2 and diffMin = 135.
            val diff = (refDateM.time.time - refDate.time.time)
            val diffHours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS)
            val diffMin =
              TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS)
            if (viewModelMap.framesList[frame] == 1) {
                requireView().findViewById<TextView>(ViewIds.info_banner).text =
                  resources.getString(R.string.map_banner_info1, dataInfo, getString(R.string.now))
            } else if (viewModelMap.framesList[frame] == 2) {
                requireView().findViewById<TextView>(ViewIds.info_banner).text =
                  resources.getString(R.string.map_banner_info2, dataInfo,  diffMin.toString(), getString(R.string.time_min_short))
            }
            else {
                // Positive hour offsets use the info2 template, and zero or negative ones use
                // info3.
                requireView().findViewById<TextView>(ViewIds.info_banner)
                  .text = if (diffHours > 0) resources.getString(R.string.map_banner_info2, dataInfo,  diffHours.toString(), getString(R.string.time_hour_short))
                else resources.getString(R.string.map_banner_info3, dataInfo,  diffHours.toString(), getString(R.string.time_hour_short))
            }

            // 255 × 0.875 truncates to 223, placed in the alpha byte.
            val alpha = (255 * 0.875).toInt() shl 24
            val colorsBack = intArrayOf(resources.getColor(R.color.map_anim_btn_color_OFF),
              resources.getColor(R.color.map_anim_now_OFF),
              resources.getColor(R.color.map_anim_close_future_color_OFF),
              resources.getColor(R.color.map_anim_future_color_OFF))

            // Halves each RGB channel: shr 1 moves bits across channel edges, and the 0x7F7F7F
            // mask (8355711) clears them. Example: 0xFF8040 → 0x7FC020 → 0x7F4020, then the alpha
            // is ORed in. framesList values index the four colours 0..3.
            val backgSel = (colorsBack[viewModelMap.framesList[frame]] and 0x00FFFFFF) shr 1 and 8355711 or alpha
            requireView().findViewById<TextView>(ViewIds.info_banner).setBackgroundColor(backgSel)
        }
        catch (e: Exception) {
            e.printStackTrace()
            if (Logger.LOG) Logger.e(TAG, "Error:" + e.message)
        }
    }

    // ================================================

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.map_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View {
        // Options-menu participation is enabled here so onCreateOptionsMenu adds map_menu.
        val view = inflater.inflate(R.layout.map, container, false)
        setHasOptionsMenu(true)
        if (Logger.LOG) Logger.d(TAG, "MAP onCreateView")
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val map: SupportMapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map arrives later through onMapReady.
        map.getMapAsync(this)
        val mapSwipeLayout = view.findViewById<SwipeMapRelativeLayout>(ViewIds.mapArea)
        mapSwipeLayout.setSwipeRelativeLayoutListener(object : SwipeMapRelativeLayout.SwipeStepListener {
            override fun setStep(step: Int) {
                // Swipes do nothing until tiles are loaded. Otherwise autoplay stops and the step
                // is clamped to 0..animTotalFrames−1 before the frame is set.
                if (tilesAreLoaded) {
                    autoPlay = false
                    val frame = min(max(step, 0), MapViewModel.animTotalFrames - 1)
                    handler.post { setAnimationFrame(curAnimFrame, frame) }
                }
            }
        })
        // Posted from onCreateView, so it runs in a later handler message.
        handler.post { initSwipeDistance(mapSwipeLayout) }
        view.findViewById<TextView>(ViewIds.copyrights).text =
          resources.getString(R.string.EUMETSAT_COPYRIGHT,  Calendar.getInstance().get(Calendar.YEAR).toString() )
        return view
    }

    /**
     * With no current location the map is never stored or set up, and no tiles load.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        if (Logger.LOG) Logger.d(TAG, "onMapReady")
        val curLoc2 = LocationManager2.getInstance().curLocation
        if (curLoc2 == null) {
            return
        }
        curLoc = LatLng(LocationManager2.getInstance().curLocation.latitude, LocationManager2.getInstance().curLocation.longitude)
        map = googleMap
        googleMap.setOnCameraIdleListener { markCameraIdle() }
        // A saved zoom of 7 or 8 is capped at 6, because no zoom-6 range is recorded yet when the
        // map opens.
        var zoom = prefs.getInt("zoom", 4)
        if (zoom > 6) {
            zoom = 6
            curZoomLevel = 6
        }
        val ic: ImageView = requireView().findViewById<ImageView>(ViewIds.button_zoom)
        // Button tag and icon follow the same "1"/"2"/"3" scheme that cycleZoomLevel steps
        // through.
        if (zoom == 4) {
            ic.setImageResource(R.drawable.ic_map_x1)
            ic.tag = "1"
            curZoomLevel = 4
        }
        if (zoom == 5) {
            ic.setImageResource(R.drawable.ic_map_x2)
            ic.tag = "2"
            curZoomLevel = 5
        }
        if (zoom == 6) {
            ic.setImageResource(R.drawable.ic_map_x3)
            ic.tag = "3"
            curZoomLevel = 6
        }
        map.mapType = GoogleMap.MAP_TYPE_HYBRID
        map.setMinZoomPreference(4f)
        map.isBuildingsEnabled = false
        map.isIndoorEnabled = false
        map.isTrafficEnabled = false
        map.uiSettings.isMapToolbarEnabled = false
        // Gestures are disabled, so the camera moves only through the zoom button and the
        // recentring code.
        map.uiSettings.setAllGesturesEnabled(false)
        map.uiSettings.isZoomControlsEnabled = false
        val initialCam = CameraPosition.builder()
          .zoom((zoom).toFloat())
        val pos: CameraPosition = initialCam.target(curLoc).build()
        map.animateCamera(CameraUpdateFactory.newCameraPosition(pos))
        val mMarkerA: MarkerOptions = MarkerOptions()
        map.addMarker(
          mMarkerA.position(curLoc)
            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        )
        // Waits for the initial camera animation to go idle before loading.
        loadTilesWhenMapISReady()

        // SETUP controls

        requireView().findViewById<ImageView>(ViewIds.button_radar).
        setOnClickListener { toggleRadarOverlay(it) }
        requireView().findViewById<ImageView>(ViewIds.button_sat)
          .setOnClickListener { toggleSatOverlay(it) }

        // Restores the layer toggles saved by onStop, with the button dimmed and tagged "off" to
        // match.
        if (!prefs.getBoolean("show_def_sat", true)) {
            satViewEnabled = false
            requireView().findViewById<ImageView>(ViewIds.button_sat).alpha = 0.5f
            requireView().findViewById<ImageView>(ViewIds.button_sat).tag = "off"
        }
        if (!prefs.getBoolean("show_def_radar", true)) {
            radViewEnabled = false
            requireView().findViewById<ImageView>(ViewIds.button_radar).alpha = 0.5f
            requireView().findViewById<ImageView>(ViewIds.button_radar).tag = "off"
        }
        requireView().findViewById<ImageView>(ViewIds.button_zoom)
          .setOnClickListener { cycleZoomLevel(it) }
    }

    /**
     * Every menu item opens the colour legend dialog and reports itself handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val builder = AlertDialog.Builder(requireContext(), R.style.MyDialog)
        val convertView = layoutInflater.inflate(R.layout.info_map_colors, null)
        builder.setView(convertView)
        builder.setPositiveButton(
          getString(R.string.ok)
        ) { _, _ -> }
        builder.create().show()
        return true

    }

    override fun onResume() {
        super.onResume()
        // Only shows a notice when offline; loading is not retried here.
        val ctx = requireContext()
        if (!DisplayUtils.isConnected(ctx)) {
            (activity as MainActivity).notifyNeedConnec()
        }
    }

    override fun onStop() {
        super.onStop()
        // The zoom is truncated when saved, for example 7.6 → 7, and onMapReady caps 7 and 8 at 6.
        // Each value is saved through its own editor with apply.
        if (this::map.isInitialized) {

            var editor = prefs.edit()
            editor.putInt("zoom", map.cameraPosition.zoom.toInt()).apply()
            prefs.edit().putBoolean("show_def_sat", satViewEnabled).apply()
            prefs.edit().putBoolean("show_def_radar", radViewEnabled).apply()
        }
    }
}
