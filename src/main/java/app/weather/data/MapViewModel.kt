/*
 * Downloads animated radar and satellite map tiles for a grid around the user's location, turns
 * them into PNG frames and keeps them in memory and in a per-location disk cache. fetchAll drives
 * the flow: it tries cacheLoad first, and only on a miss does it call loadMapUrl for the base URLs
 * and then run loadTiles for each grid cell and type in parallel on IO threads. loadTiles calls
 * loadBinTiles, which fetches one binary pack per tile and writes its frames into mapSatTiles or
 * mapRadarTiles and its timestamps into timeFrames or timeFramesSat. Progress moves through
 * incrementProgress, and the end result through status. proxyImgConn must be set in fetchAll
 * before any network method runs.
 */
package app.weather.data

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import app.geo.LocationManager2.Location2
import app.net.NetUtils
import app.settings.BackendSettings
import app.weather.Logger
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.SSLException

/**
 * Must be created through a ViewModel factory that supplies the Application, because the
 * constructor reads the application context at construction time.
 */
class MapViewModel(application: Application) : AndroidViewModel(application) {

    enum class LoadStatus { SUCCESS, ERROR }

    /**
     * The application context is used rather than an activity, so the cache directory, preferences
     * and resources stay valid for as long as the ViewModel lives.
     */
    private val context: Context = getApplication<Application>().applicationContext


    /**
     * Chosen in fetchAll between the two companion lists, depending on whether real radar exists
     * at the user's zoom-6 tile.
     */
    var framesList = fullFramesList
    /**
     * Percentage of loaded frames, recomputed by incrementProgress as curProgresss * 100 /
     * totalTilesToLoad.
     */
    var curPctProgresss = 0
    /**
     * Raw count of frames done, whether loaded or skipped, and reset to 0 at the start of every
     * uncached fetchAll.
     */
    var curProgresss = 0
    private var latestGeoLocLoaded = 0L
    private var latestZoom = 0
    /**
     * Set at the start of each uncached fetchAll, and read by loadMapUrl and loadBinTiles to
     * report connection and SSL errors, so neither may run before fetchAll sets it.
     */
    private lateinit var proxyImgConn: BackendSettings
    private lateinit var proxyImgSrcConn: BackendSettings
    /**
     * When false, the radar pass reads the satellite presence table and every pack URL takes the
     * ".v2.prec.bin" suffix instead of ".v2.bin".
     */
    var realRadarPresent = false
    /**
     * Worked example: with a 3 by 2 grid, fetchAll sets this to 17 * 6 * 2 = 204, one count per
     * frame for each satellite and radar tile.
     */
    var totalTilesToLoad = 0

    /* ---- MAP ---- */
    // Base URL for images
    private var satBaseURL = ""
    /**
     * Filled by loadMapUrl from the backend response and kept from the previous call when the
     * response has no matching line.
     */
    private var radarBaseURL = ""


    /**
     * Written only on the main thread, either directly in fetchAll or from its viewModelScope
     * coroutine after the IO work ends.
     */
    private val _status = MutableLiveData<LoadStatus>()
    val status: LiveData<LoadStatus> = _status

    /**
     * Keys have the form "x_y_z_frame" and values hold PNG bytes. Both tile maps are replaced
     * outright by cacheLoad, and during loading they are written from many IO threads under a lock
     * on the map object.
     */
    var mapSatTiles = mutableMapOf<String, ByteArray>()
    var mapRadarTiles = mutableMapOf<String, ByteArray>()
    /**
     * Maps "<geoLocID>_sat_<zoom>", "<geoLocID>_time_<zoom>" and "<geoLocID>_rad_<zoom>" to
     * absolute temp-file paths. It lives only in memory, so the disk cache can be found only while
     * this ViewModel exists.
     */
    val mapCacheFiles = mutableMapOf<String, String>()

    val TAG = MapViewModel::class.java.simpleName
    /* ---- TIMECODES ---- */
    var timeFrames = IntArray(animTotalFrames)
    /**
     * One timestamp per animation frame, where 0 means not yet known. fetchAll copies these into
     * timeFrames wherever the radar pass left a 0.
     */
    val timeFramesSat = IntArray(animTotalFrames)

    // one table per zoom level (zoom - 4), "1" where a tile exists
    val radarTilesExists = arrayOfNulls<Array<String?>>(5)
    /**
     * A null entry makes isTilePresent report every tile as present.
     */
    val satTilesExists = arrayOfNulls<Array<String?>>(5)

    //  region variable area
    //for progress bar
    private val curProgression = MutableLiveData(0)
    /**
     * Posts the raw frame count rather than the percentage, so observers compare it against
     * totalTilesToLoad.
     */
    val progress: LiveData<Int> get() = curProgression


    /**
     * Restores both tile maps and timeFrames from Java-serialized files named in mapCacheFiles. It
     * returns true only when satellite and radar both load. A file that fails to read has its keys
     * removed, so the next cacheSave writes it again. A satellite hit can replace mapSatTiles even
     * when the call then returns false for a missing radar file, but fetchAll clears both maps
     * before loading anew.
     */
    private fun cacheLoad(geoLocID: Long, zoom: Int): Boolean {
        var satLoaded = false
        var radLoaded = false
        // Sat loading
        if (mapCacheFiles.containsKey(geoLocID.toString() + "_sat_" + zoom)
            && (mapCacheFiles.containsKey(geoLocID.toString() + "_time_" + zoom))) {
            if (Logger.LOG)
                Logger.d(TAG, "cacheLoad sat found into local cache")
            val file = File(mapCacheFiles[geoLocID.toString() + "_sat_" + zoom]!!)
            if (Logger.LOG)
                Logger.d(TAG, "cacheLoad cache path=" + file.absolutePath)
            try {
                var inFile = FileInputStream(file)
                var iStream = ObjectInputStream(inFile)
                mapSatTiles.clear()
                // mutableMapOf creates a LinkedHashMap, which is a HashMap subclass, so the
                // unchecked cast succeeds on files written by cacheSave.
                mapSatTiles = iStream.readObject() as HashMap<String, ByteArray>
                iStream.close()
                inFile.close()

                val fileTime = File(mapCacheFiles[geoLocID.toString() + "_time_" + zoom]!!)
                inFile = FileInputStream(fileTime)
                iStream = ObjectInputStream(inFile)
                timeFrames = iStream.readObject() as IntArray
                iStream.close()
                inFile.close()
                if(Logger.LOG)
                    Logger.d(TAG, "cacheLoad times for zoom level:$zoom path:${fileTime.absolutePath}")
                for (i in timeFrames.indices) {
                    if(Logger.LOG)
                        Logger.d(TAG, "******loaded times $i val:${timeFrames[i]}")
                }

                if (Logger.LOG) {
                    Logger.d(TAG,"cacheLoad sat cache loaded size=${mapSatTiles.size}")
                }
                satLoaded = true

            } catch (ex: java.lang.Exception) {
                mapCacheFiles.remove(geoLocID.toString() + "_sat_" + zoom)
                mapCacheFiles.remove(geoLocID.toString() + "_time_" + zoom)
                ex.printStackTrace()
            }
        }
        //RAD loading
        if (mapCacheFiles.containsKey(geoLocID.toString() + "_rad_" + zoom)) {
            if (Logger.LOG)
                Logger.d(TAG, "cacheLoad rad found into local cache")
            //radar
            val file = File(mapCacheFiles[geoLocID.toString() + "_rad_" + zoom]!!)
            if (Logger.LOG)
                Logger.d(TAG, "cacheLoad cache path=" + file.absolutePath)
            try {
                if (Logger.LOG)
                    Logger.d(TAG, "cacheLoad cache path=" + file.absolutePath)
                val inFile4 = FileInputStream(file)
                val iStream3 = ObjectInputStream(inFile4)
                mapRadarTiles = iStream3.readObject() as HashMap<String, ByteArray>
                iStream3.close()
                inFile4.close()

                if (Logger.LOG) {
                    Logger.d(TAG,"cacheLoad rad cache loaded size=${mapRadarTiles.size}")
                }
                radLoaded = true

            } catch (ex: java.lang.Exception) {
                mapCacheFiles.remove(geoLocID.toString() + "_rad_" + zoom)
                ex.printStackTrace()
            }
        }
        return (satLoaded && radLoaded)
    }

    /**
     * Serializes the current maps and timeFrames into temp files under cacheDir/rad_sat and
     * records their paths. It writes only the kinds whose key is still missing, so a pair already
     * cached for this location and zoom is never rewritten. Any failure is logged and leaves
     * mapCacheFiles holding only the entries written before it. timeFramesSat is not saved,
     * because its gaps have already been merged into timeFrames.
     */
    private fun cacheSave(geoLocID: Long, zoom: Int) {
        try {
            val cacheDir = File(context.cacheDir, "rad_sat")
            if (!cacheDir.exists()) {
                cacheDir.mkdir()
            }
            if (!mapCacheFiles.containsKey(geoLocID.toString() + "_sat_" + zoom)) {
                //SAT
                var file = File.createTempFile("sat_" + zoom + "_", ".tmp", cacheDir)
                // Besides onCleared emptying the directory, the files are also flagged for removal
                // when the JVM exits.
                file.deleteOnExit()
                var outFile = FileOutputStream(file)
                var oStream = ObjectOutputStream(outFile)
                oStream.writeObject(mapSatTiles)
                oStream.close()
                outFile.close()
                mapCacheFiles[geoLocID.toString() + "_sat_" + zoom] = file.absolutePath

                file = File.createTempFile("time_" + zoom + "_", ".tmp", cacheDir)
                if (Logger.LOG)
                    Logger.d(TAG, "save times for zoom level:$zoom path:${file.absolutePath}")
                for (i in timeFrames.indices) {
                    if (Logger.LOG)
                        Logger.d(TAG, "******save times $i val:${timeFrames[i]}")
                }
                file.deleteOnExit()
                outFile = FileOutputStream(file)
                oStream = ObjectOutputStream(outFile)
                oStream.writeObject(timeFrames)
                oStream.close()
                outFile.close()
                mapCacheFiles[geoLocID.toString() + "_time_" + zoom] = file.absolutePath
                if (Logger.LOG)
                    Logger.d(TAG,"*Sat cache saved zoom level:$zoom path:${file.absolutePath}")
            }
            if (!mapCacheFiles.containsKey(geoLocID.toString() + "_rad_" + zoom)) {
                //RAD
                var file = File.createTempFile("radar_" + zoom + "_", ".tmp", cacheDir)
                file.deleteOnExit()
                val outFile3 = FileOutputStream(file)
                val oStream3 = ObjectOutputStream(outFile3)
                oStream3.writeObject(mapRadarTiles)
                oStream3.close()
                outFile3.close()
                mapCacheFiles[geoLocID.toString() + "_rad_" + zoom] = file.absolutePath
                if (Logger.LOG)
                    Logger.d(TAG,"Rad cache saved zoom level:$zoom path:${file.absolutePath}")
            }

        }
        catch (ex: java.lang.Exception) {
            if (Logger.LOG)
                Logger.d(TAG,"save cache error:${ex.message}")
        }
    }

    //endregion variable area

    companion object {
        // frames availables
        private val fullFramesList = intArrayOf(0, 0,0, 0,0, 1, 2,2,2,2,2, 3,3,3,3,3,3)
        /**
         * Both frame lists have 17 entries, which sets the animation length used for every frames
         * array and progress total.
         */
        private val limitedFramesList = intArrayOf(0, 0,0,0,0, 1, 3,3,3,3,3, 3,3,3,3,3,3)
        val animTotalFrames = fullFramesList.size
    }


    /**
     * Converts a latitude and longitude to slippy-map tile indices with the Web Mercator formula
     * and clamps them into 0 to n-1. Worked example: lat 0, lon 0, zoom 6 gives n = 64, x =
     * floor(180 / 360 * 64) = 32, and y = floor((1 - ln(0 + 1) / pi) / 2 * 64) = 32.
     */
    private fun getTileNumber(lat: Double, lon: Double, zoom: Int): Point {
        val n = (1 shl zoom).toDouble()
        var xtile =
            Math.floor((lon + 180) / 360 * n).toInt()
        var ytile = Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat)))
                    / Math.PI) / 2 * n).toInt()
        // Clamping matters at the poles and the antimeridian, where the formula can give -1, n, or
        // an infinite y converted to an int.
        if (xtile < 0) {
            xtile = 0
        }
        if (xtile >= n) {
            xtile = (n - 1).toInt()
        }
        if (ytile < 0) {
            ytile = 0
        }
        if (ytile >= n) {
            ytile = (n - 1).toInt()
        }
        val res = Point()
        res.set(xtile, ytile)
        return res
    }


    /* ---- HTTP ---- */
    @Synchronized
    internal fun incrementProgress(incTile: Int) {
        //count progress
        curProgresss += incTile //tot tiles to load
        // Integer arithmetic, so the percentage rounds down. Example: 50 frames out of 204 gives
        // 5000 / 204 = 24.
        curPctProgresss = (curProgresss * 100) / totalTilesToLoad
        if (Logger.LOG)
            Logger.d(TAG,"incrementProgress: "+ incTile + " new prog:" + curProgresss + " total :" + totalTilesToLoad)
        // LiveData.value may only be set on the main thread, and callers run on IO threads, so the
        // post is switched to Main.
        GlobalScope.launch(Dispatchers.Main) {
            curProgression.value = curProgresss
        }
    }

    /**
     * Looks up a tile in a flat presence table whose row width is 16 at zoom 4 and doubles with
     * each zoom level. A null table counts as present. A zoom outside 4..8, or an index off the
     * end of the table, counts as absent.
     */
    internal fun isTilePresent(x: Int, y: Int, zoom: Int, xyTab: Array<String?>?) : Boolean {
        if (xyTab == null) {
            return true // simulate all tiles are visible
        }
        if (Logger.LOG)
            Logger.d(TAG, "isTilePresent x:$x y:$y zoom:$zoom")

        /**
         *   S *  S * S * S * S
         *   S * S * S * S * S
         *   S * S * S * S * S
         *   S * S * S * S * S
         *   S * S * S * S * S
         *
         *   1/ get coord x,y
         *   2/ get ratio between xyTab (16x16 tiles) and dowload tiles (x,y)
         *   3/ get tile
         **/
        var b = false
        if (zoom in 4..8) {
            var ratio = 1

            // what is the ratio between xyTab (between tile 8 zoom and tile 16 zoom)
            if (zoom > 4) {
                // Worked example: at zoom 6 the ratio is 1 shl 2 = 4, so rows are 64 wide and tile
                // x=10, y=3 reads index 64 * 3 + 10 = 202.
                ratio = (1 shl zoom - 4)
            }
            try {
                if (Logger.LOG)
                    Logger.d(TAG, "isTilePresent ratio:$ratio")
                if (Logger.LOG)
                    Logger.d(TAG,"isTilePresent x:$x y:$y zoom:$zoom VALUE=${xyTab[16 * ratio * y + x]}")
                b = xyTab[16 * ratio * y + x] == "1"
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return b
    }





    /* function to load Bin tiles
    1/ Get tile X Y Z requested, of type "RAD" or "SAT"
    2/ The pack holds one 256 pixel tile per timestamp for the same X,Y: an animation
    3/ Each frame is stored composed as PNG under the key x_y_z_frame, the frame index reversed

    Returns true when the pack could not be read, so the caller may retry.
        */
    private fun loadBinTiles(x: Int, y: Int, zoom: Int, type: String, secondP: Boolean): Boolean {
        // Fetches one binary pack of animation frames for tile x,y,zoom, decodes each frame, masks
        // out its dark pixels and stores it as PNG. A satellite frame is also lightened first. It
        // returns true only when the pack bytes cannot be parsed, and loadTiles uses that to retry
        // once. When secondP is set, a failed read counts the whole animation as done and returns
        // false.
        var Url: URL
        if (Logger.LOG)
            Logger.d(TAG,"loadBinTiles param x=$x y=$y z=$zoom")
        // Zooms above 6 return false at once, without fetching anything or counting progress.
        if (zoom > 6) {
            return false
        }
        // max we can ask is 6, higher it will be the same (not more precise)
        // region cache byte
        val os = ByteArrayOutputStream()
        // endregion
        // url except current date (wwwww = 300 sec)
        var urlTile = if (type == "RAD") radarBaseURL else satBaseURL
        // The suffix picks the pack variant, and it is the same for both types within a run.
        var suffix =  if (realRadarPresent) ".v2.bin" else ".v2.prec.bin"

        // region bitmapbuilder
        val bmp2 = Canvas()
        // Two 256x256 canvases are reused for every frame of this pack: rbm2 holds the output and
        // resBM3 holds the alpha mask.
        val rbm2 = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        bmp2.setBitmap(rbm2)
        val paintSrcIN2 = Paint()


        // By standard ColorMatrix semantics, this matrix sets R, G and B to the source alpha and
        // sets alpha to R+G+B, clamped. Black or transparent pixels therefore become fully
        // transparent in the mask, and any colored pixel stays visible.
        val newCM = ColorMatrix(floatArrayOf(
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 0f,
            1f, 1f, 1f,0f, 0f,
            0f, 0f, 0f, 0f, 1f
        ))

        paintSrcIN2.colorFilter = ColorMatrixColorFilter(newCM)


        val bmp3 = Canvas()
        val resBM3 = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        bmp3.setBitmap(resBM3)
        val paintImage3 = Paint(Paint.ANTI_ALIAS_FLAG)
        // DST_IN keeps the destination only where the drawn mask has alpha, so the later draw of
        // resBM3 over rbm2 cuts away the pixels the mask made transparent.
        paintImage3.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)


        val paintLighten = Paint()
        // Draws half-transparent white over each pixel, which lightens satellite imagery before it
        // is masked.
        paintLighten.colorFilter = PorterDuffColorFilter(Color.argb(128, 255, 255, 255), PorterDuff.Mode.SRC_OVER)
        // endregion bitmap builder

        //region get tile, up to 3 attempts
        var attempt = 0
        var iStream: java.io.BufferedInputStream? = null
        var continueProcess = true
        // Up to three connection attempts. If all fail, iStream stays null, bos stays empty, and
        // the first readInt below throws, so the method returns true.
        while(continueProcess && attempt < 3) {
            attempt++
            try {
                // Dividing the clock by 300000 changes the query value every five minutes, so
                // repeated requests within one window share a URL and later windows bypass stale
                // caches.
                val u = urlTile + "tile_z" + zoom + "/x" + x + "_y" + y + ".webp" + suffix + "?min=" + System.currentTimeMillis() /300000
                Url = URL(u)
                val urlConn = Url.openConnection()
                urlConn.connectTimeout = 5000
                urlConn.readTimeout = 5000
                iStream = java.io.BufferedInputStream(urlConn.getInputStream())
                continueProcess = false
            }  catch (e: SSLException) {
                // SSL failures are reported separately from other I/O failures, so the backend
                // settings can react to each kind.
                proxyImgConn.notifySSLErrorConnection()
                if (Logger.LOG)
                    Logger.e(TAG,"getHttpBinTiles SSLException:${e.message}")
                continueProcess = true
                continue
            } catch (e: IOException) {
                // exception during connect
                if (Logger.LOG)
                    Logger.e(TAG,"getHttpBinTiles IOException${e.message}")
                proxyImgConn.notifyErrorConnection()
                e.printStackTrace()
                continueProcess = true
                continue
            } // end exception connect
        }

        // init dealer to save bytes fetched
        val bos = ByteArrayOutputStream()

        // region load the silly bytes
        try{
            val buffer = ByteArray(1024)
            var bytesRead: Int
            // A read error partway through leaves the bytes received so far in bos. On a first
            // pass parsing still goes ahead with them, while on the second pass the whole
            // animation is counted instead.
            if (iStream != null) {
                bytesRead = iStream.read(buffer)
                while (bytesRead != -1) {
                    bos.write(buffer, 0, bytesRead)
                    bytesRead = iStream.read(buffer)
                }
                iStream.close()
            }
        } catch (e: java.lang.Exception) {
            if (secondP) {
                if (Logger.LOG)
                    Logger.e(TAG,"getHttpBinTiles IOException${e.message} forceNoError=true")
                incrementProgress(animTotalFrames)
                return false
            }
        } finally {
            runCatching { iStream?.close() }
        }
        // endregion


        try {
            // The pack layout starts with four big-endian ints for x, y, z and the frame count.
            // For each frame it then holds a timestamp, a precalc flag, 32 ignored bytes, and the
            // offset and length of an encoded image inside this same buffer.
            val datas = bos.toByteArray()
            val ist = DataInputStream(ByteArrayInputStream(datas))
            val xTile = ist.readInt()
            val yTile = ist.readInt()
            val zTile = ist.readInt()
            val nbFrames = ist.readInt()
            if (Logger.LOG)
                Logger.d(TAG,"loadBinTiles $type Tile X:$xTile Y:$yTile Z:$zTile nbFrames:$nbFrames")
            if (nbFrames > 0) {
                loop@ for (i in 0 until nbFrames) {
                    //each tile contains TIMESTAMP + Disp info for actual * pixel given and pos
                    val timestamp = ist.readInt()
                    val timestampPrecalc = ist.readInt()
                    // The 32 bytes are read only to move the stream forward, and their contents
                    // are never used.
                    ist.read(ByteArray(32)) // skip 32 bytes
                    if (Logger.LOG)
                        Logger.d(TAG," *timestamp=$timestamp")
                    val pos = ist.readInt()
                    val len = ist.readInt()
                    // frame index is reversed
                    val frameNbr = animTotalFrames - 1 - i
                    // The key uses the tile coordinates read from the pack, not the x and y that
                    // were requested.
                    val key = "${xTile}_${yTile}_${zTile}_$frameNbr"
                    if (Logger.LOG)
                        Logger.d(TAG,"loadBinTiles $type Frame: $frameNbr timestamp:$timestamp AbsPos:$pos Length$len")
                    try {
                        // One output stream serves every frame, so it must be emptied first or the
                        // stored PNG bytes would include earlier frames.
                        os.reset()
                        val resBM = BitmapFactory.decodeByteArray(datas, pos, len)

                        // The mask canvas is cleared each frame so the previous frame's alpha
                        // cannot leak into this one.
                        bmp3.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
                        bmp3.drawBitmap(resBM, 0f, 0f, paintSrcIN2)

                        val paint2LK = if (type == "SAT") paintLighten else null

                        // The frame is drawn onto rbm2 over whatever it already holds, and the
                        // mask is applied with the DST_IN draw that follows.
                        bmp2.drawBitmap(resBM, 0f, 0f, paint2LK)

                        bmp2.drawBitmap(resBM3, 0f, 0f, paintImage3)

                        rbm2.compress(Bitmap.CompressFormat.PNG, 100, os)

                        // Packs are read in parallel on IO threads, so each put into the shared (not thread-safe)
                        // tile map is synchronized.
                        // if time not there, save it
                        if (type == "RAD") {
                            // here calculate timestamp for the current position
                            if (timeFrames[frameNbr] == 0 || timestampPrecalc == 1) {
                                // For radar, a frame with the precalc flag 1 always overwrites the
                                // stored time. Otherwise the first tile to report a time for that
                                // frame wins.
                                timeFrames[frameNbr] = timestamp
                                if (Logger.LOG)
                                    Logger.d(TAG, "save TIMESTAMP frame:$frameNbr:$timestamp for type RAD")
                            }
                            synchronized(mapRadarTiles) { mapRadarTiles[key] = os.toByteArray() }
                        } else {
                            // For satellite, the first tile to report a time for the frame wins,
                            // and fetchAll later uses these only to fill radar gaps.
                            if (timeFramesSat[frameNbr] == 0) {
                                if (Logger.LOG)
                                    Logger.d(TAG, "save TIMESTAMP frame:$frameNbr : $timestamp  for type SAT")
                                timeFramesSat[frameNbr] = timestamp
                            }
                            // The lock is on the map instance, and cacheLoad may replace that
                            // instance, but fetchAll never runs cacheLoad while loads are in
                            // flight.
                            synchronized(mapSatTiles) { mapSatTiles[key] = os.toByteArray() }
                        }

                        if (Logger.LOG)
                            Logger.d(
                                TAG,
                                "loadBinTiles OK put key=$key type=$type"
                            )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        if (Logger.LOG)
                            Logger.e(TAG,"***loadBinTiles ERROR: ${e.message}")
                    }
                    if (Logger.LOG)
                        Logger.e(TAG,"loadBinTiles $x,$y processed frame :$i")
                    if ((i+1) >= nbFrames) {
                        break@loop
                    }
                } //end for frames
            }
            // Progress grows by the number of frames in the pack, so a pack shorter than the
            // animation leaves the total short of 100%.
            incrementProgress(nbFrames)
        } catch (e: Exception) {
            if (Logger.LOG)
                Logger.e(TAG,"loadBinTiles remote tile not found :" + e.message)
            // This covers a truncated or empty pack as well as an unreachable server, and either
            // case asks loadTiles to retry.
            return true
        }
        return false
    }

    /**
     * Gets the sat and radar base URLs from the backend.
     ****/
    internal fun loadMapUrl(): Boolean {
        // Calls the backend /mapurlv2 endpoint and reads radarBaseURL and satBaseURL from it. It
        // returns true only for an HTTP 200 response whose first line starts with "OK:". It makes
        // up to three attempts, and each I/O failure adds extra time to the timeout.
        var step = 0
        // region HTTP connexion
        var url: URL
        var conn: HttpURLConnection? = null
        var responseCode = 0
        var attempt = 0
        var connectionTimeOut: Int
        // initial value * net speed ....
        var retry: Boolean
        // The default timeout is multiplied by a factor NetUtils derives from the current
        // connection.
        connectionTimeOut = BackendSettings.DEFAULT_BACKEND_TIMEOUT * NetUtils.isMobileConnecSlow(context)
        try {
            do {
                retry = false
                try {
                    // The ISO3 country code of the device locale is sent, and the minute-based
                    // value changes the URL once per minute.
                    val u = proxyImgConn.backendURL + "/mapurlv2?locale=" + context.resources.configuration.locale.isO3Country + "&min=" + System.currentTimeMillis() /60000
                    if (Logger.LOG)
                        Logger.d(TAG,"loadMapUrl url=$u")
                    url = URL(u)
                    conn = url.openConnection() as HttpURLConnection

                    conn.useCaches = false
                    conn.connectTimeout = connectionTimeOut
                    conn.readTimeout = connectionTimeOut
                    conn.connect()

                    responseCode = conn.responseCode
                    // A non-200 reply is turned into an IOException, so it goes through the same
                    // disconnect, notify and longer-timeout path as a failed connect.
                    if (responseCode != 200) {
                        retry = true
                        throw IOException("no resp")
                    }
                } catch (e: SSLException) {
                    runCatching { conn?.disconnect() }
                    proxyImgConn.notifySSLErrorConnection()
                    if (Logger.LOG)
                        Logger.e(TAG,"loadMapUrl SSLException:${e.message}")
                    // In a do-while, continue jumps to the loop condition, so an SSL failure still
                    // uses up one of the three attempts.
                    retry = true
                    continue //start do
                } catch (e: IOException) {
                    runCatching { conn?.disconnect() }// exception during connect
                    if (Logger.LOG)
                        Logger.e(TAG,"loadMapUrl IOException:${e.message}")
                    proxyImgConn.notifyErrorConnection()
                    connectionTimeOut += BackendSettings.TIMEOUT_ADD_EXTRA
                    retry = true
                } // end exception connect

            } while (retry && ++attempt < 3)
            // region receive

            if (responseCode == HttpURLConnection.HTTP_OK) {
                val reader = BufferedReader(InputStreamReader(conn!!.inputStream, "utf-8"))
                try {
                    var line = reader.readLine()
                    while (line != null) {
                        // The first line is checked for "OK:" and then falls through to the prefix
                        // checks below, so it could carry a URL itself.
                        if (step == 0) {
                            if (line.startsWith("OK:")) {
                                step = 1
                            } else {
                                return false
                            }
                        }
                        if (line.startsWith("radar|webp|")) {
                            // The prefix "radar|webp|" is 11 characters, so the URL is everything
                            // after it. Likewise "sat|webp|" is 9 characters.
                            radarBaseURL = line.substring(11)
                        }
                        if (line.startsWith("sat|webp|")) {
                            satBaseURL = line.substring(9)
                        }
                        line = reader.readLine()
                    }
                } finally {
                    reader.close()
                }
            } else {
                // This is reached when all three attempts ended without an HTTP 200.
                return false
            }
            if (Logger.LOG)
                Logger.d(TAG,"loadMapUrl sat=${satBaseURL}")
            if (Logger.LOG)
                Logger.d(TAG,"loadMapUrl radar=$radarBaseURL")
            return true
        } catch (e: Exception) {
            return false
        } finally {
            runCatching { conn?.disconnect() }
            if (Logger.LOG)
                Logger.d(TAG,"loadMapUrl END")
        }
    }




    /**
     * Runs one tile and type on an IO thread, making at most two attempts. Progress for the tile
     * is always counted, so the progress total can still reach completion after failures.
     */
    internal fun loadTiles(x: Int, y: Int, zoom: Int,
                           type: String) {
        // A true result means the pack could not be parsed. One retry follows after 200 ms with
        // secondP set; if it also fails, the whole animation counts as done.
        if (loadBinTiles(x, y, zoom, type, false)) {
            if (Logger.LOG)
                Logger.e(TAG,"loadTiles x=$x y=$y z=$zoom type:$type ON ERROR, RETRY")
            // This blocks the IO thread briefly before the second attempt. That is tolerable only
            // because each tile runs in its own coroutine.
            Thread.sleep(200)
            if (loadBinTiles(x, y, zoom, type, true)) {
                incrementProgress(animTotalFrames)
            }
        }
        if (Logger.LOG)
            Logger.d(TAG,"loadTiles x=$x y=$y z=$zoom type:$type finished")

    }
    /* UIFUNCTION : FETCH ALL RAD & SAT from tilesloader ***************/
    fun fetchAll(userLoc: Location2,
                 dimX: Int, dimY: Int, minX: Int, minY: Int,
                 zoom: Int ) {
        // Must be called on the main thread, because the cache-hit path sets _status.value
        // directly. A hit needs both the satellite and radar files for this location and zoom.
        if (cacheLoad(userLoc.locGeoID, zoom)) {
            //already exists
            if (Logger.LOG)
                Logger.d(TAG,"fetchAll cache exists for geoid:${userLoc.locGeoID} for zoom:$zoom")
            _status.value = LoadStatus.SUCCESS
            return
        } else {
            if (Logger.LOG)
                Logger.d(TAG,"fetchAll cache not exists for geoid:${userLoc.locGeoID} for zoom:$zoom")
        }

        // save last load position
        val prefSharedPref =
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        // Stored as "dimX:dimY:minX:minY:zoom".
        prefSharedPref.edit().putString("map_last_load", "$dimX:$dimY:$minX:$minY:$zoom").apply()

        curPctProgresss = 0
        curProgresss = 0
        totalTilesToLoad = 0
        latestZoom = zoom
        // These must be assigned before loadMapUrl runs in the coroutine below, because both
        // network methods use proxyImgConn.
        proxyImgConn = BackendSettings(context, BackendSettings.DST_PROXY_IMG)
        proxyImgSrcConn = BackendSettings(context, BackendSettings.DST_RADAR_SAT_IMG)

        // viewModelScope cancels this work when the ViewModel is cleared. The code after each
        // withContext resumes on the main thread.
        viewModelScope.launch {
            // region loadmapurl
            val mapUrlSuccess = withContext(Dispatchers.IO) { loadMapUrl() }
            if (!mapUrlSuccess) {
                _status.value = LoadStatus.ERROR
                return@launch
            }

            val middle = LatLng(userLoc.latitude, userLoc.longitude)
            // Radar availability is decided at zoom 6 from the user's own tile, and
            // radarTilesExists[2] is the zoom-6 table.
            val point = getTileNumber(middle.latitude, middle.longitude, 6)
            val x = point.x
            val y = point.y

            realRadarPresent = isTilePresent(x, y, 6, radarTilesExists[2])
            framesList = if (realRadarPresent) fullFramesList else limitedFramesList

            // Both maps and all frame times are reset, so tiles and timestamps from an earlier
            // location cannot mix into this run.
            mapSatTiles.clear()
            mapRadarTiles.clear()
            for (i in 0 until animTotalFrames) {
                timeFrames[i] = 0
                timeFramesSat[i] = 0
            }
            // Each grid cell contributes one satellite and one radar animation of animTotalFrames
            // frames.
            totalTilesToLoad = (animTotalFrames * (dimX * dimY)) * 2
            if(Logger.LOG)
                Logger.d(TAG,"will load all tiles")
            //endregion 1 set totalTiles

            withContext(Dispatchers.IO) {
                // Every launch inside this withContext is a child of it, so withContext returns
                // only after all tile loads have finished. That lets the merge and cacheSave below
                // see complete data.
                try {
                    for (i in 0 until dimX) {
                        for (j in 0 until dimY) {
                            val x = minX + i
                            val y = minY + j
                            val s = "{$x}_{$x}_{$zoom}_"
                            if (Logger.LOG)
                                Logger.d(TAG,"tilesLoader load $s 0")
                            // A tile marked absent is counted as done at once, so the progress
                            // total can still be reached.
                            if (isTilePresent(x, y, zoom, satTilesExists[zoom - 4])) {
                                launch {
                                    loadTiles(x, y, zoom,  "SAT")
                                }
                                if (Logger.LOG)
                                    Logger.d(TAG,"Sat present for x=$x y=$y z=$zoom TRY TO LOAD")
                            } else {
                                incrementProgress(animTotalFrames)
                                if (Logger.LOG)
                                    Logger.d(TAG,"No sat present for x=$x y=$y z=$zoom SKIP ")
                            }
                            // Without real radar, the satellite presence table decides which radar
                            // tiles are requested.
                            if (isTilePresent(
                                    x,
                                    y,
                                    zoom,
                                    if (realRadarPresent) radarTilesExists[zoom - 4] else satTilesExists[zoom - 4]
                                )
                            ) {
                                launch {
                                    loadTiles(x, y, zoom,  "RAD")
                                }
                                if (Logger.LOG)
                                    Logger.d(TAG,"Radar present for x=$x y=$y z=$zoom TRY TO LOAD")
                            } else {
                                incrementProgress(animTotalFrames)
                                if (Logger.LOG)
                                    Logger.d(TAG,"No radar present for x=$x y=$y z=$zoom SKIP")
                            }
                        }
                    }
                } catch (ex: java.lang.Exception) {
                }
            }

            // Worked example: if radar left frame 3 at 0 and a satellite pack gave it a time, that
            // time is used, so every frame has a time where either source gave one.
            for (i in 0 until animTotalFrames) {
                if (timeFrames[i] == 0 && timeFramesSat[i] != 0) {
                    timeFrames[i] = timeFramesSat[i]
                }
            }
            if (Logger.LOG)
                Logger.d(TAG,"end load all tiles success:${mapSatTiles.isNotEmpty()}")
            // make sure that tiles are set

            if (mapSatTiles.isNotEmpty()) {
                cacheSave(userLoc.locGeoID, zoom)
                latestGeoLocLoaded = userLoc.locGeoID
                _status.value = LoadStatus.SUCCESS
            } else {
                _status.value = LoadStatus.ERROR
            }
        }
    }


    /**
     * Empties cacheDir/rad_sat. The paths in mapCacheFiles exist only in this instance, so the
     * cached files could not be found again anyway.
     */
    override fun onCleared() {
        super.onCleared()
        if (Logger.LOG)
            Logger.e(TAG,"onCleared")
        try {
            val cacheDir = File(context.cacheDir, "rad_sat")
            if (cacheDir.exists()) {
                val children = cacheDir.list()
                for (child in children) {
                    File(cacheDir, child).delete()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
