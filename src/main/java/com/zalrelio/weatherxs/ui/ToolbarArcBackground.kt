package com.zalrelio.weatherxs.ui

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Resources
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LightingColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalrelio.weatherxs.R
import app.forecast.ui.HourlyForecastAdapter
import app.geo.LocationManager2
import app.settings.WeatherData
import app.weather.ui.ToolbarDrawableLoader
import app.weather.ui.ToolbarTaggedDrawableLoader
import app.weather.ui.Vector3
import app.weather.ui.WeatherParticle
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.WeatherForecast
import app.weather.data.PlaceInfoProvider
import app.weather.data.WeatherViewModel
import java.text.DateFormat
import java.util.Arrays
import java.util.Calendar
import java.util.Comparator
import java.util.HashMap
import java.util.Random
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * The background view in ToolBar
 */
class ToolbarArcBackground(context: Context, attrs: AttributeSet?)
    : View(context, attrs) {

    /**
     * Chooses which colour table getGradient reads: SKY, CITY and HILL are blended by time of day
     * and by the grey state of the current and next hour, while the three FRONT_CITY values copy
     * the first 256 colours of their single-band tables unchanged.
     */
    enum class BackgroundLayer {
        SKY, CITY, HILL, FRONT_CITY_NIGHT, FRONT_CITY_RAIN, FRONT_CITY_SNOW
    }

    /**
     * Companion fields are shared by every instance of the view and are read and written both on
     * the UI thread and inside runNextHoursLoop's worker thread, so a change made for one view is
     * seen by all of them.
     */
    companion object {
        /**
         * Set to the start minute when the next-hours loop begins, raised by one on each automatic
         * tick, and reset to 0 when manual mode toggles and when the loop ends.
         */
        var curScrollMins: Int = 0
        /**
         * Set by onSizeChanged after a bitmap allocation fails; while it is true the public entry
         * points and onDraw return at once.
         */
        var disabled: Boolean = false
        /**
         * Next-hours mode flag: switchDisplayNextHourMode and the two disable methods write it,
         * runNextHoursLoop keeps running only while it is true and the view is at full scale, and
         * the loop clears it on exit.
         */
        var displayNextHours: Boolean = false
        /**
         * Set by disableDisplayNextHourModeImmediate; restoreCurrentCondition then skips the
         * viewModel refresh and resets it to false.
         */
        var forceExit: Boolean = false
        /**
         * Chooses the loop mode in runNextHoursLoop: false advances with the selected hour every
         * 80 ms and posts hour changes that increment hoursDelta, true follows the adapter
         * selection every 40 ms without incrementing.
         */
        var manualMode: Boolean = false
        /**
         * True after onSizeChanged caught an OutOfMemoryError while creating the buffers, false
         * again after a later successful reallocation.
         */
        var outofmem: Boolean = false
        /**
         * Minutes left in the 24-hour window from the start minute; starting at minute 15 gives 24
         * × 60 − 15 = 1425.
         */
        var totalScrollMins: Int = 0

        /**
         * Depth step added to createLayers' running parallax depth after each layer it draws; with
         * layer1 to layer8 all drawn by day, the depth saved at layer8 is 8 × 0.35 = 2.8, which
         * createFrontLayers then uses to offset layer9.
         */
        private const val HILL_FRONT_ALPHA = 0.35f

        /**
         * createLayers draws layer7 only when the place info string equals this value exactly; any
         * other place info skips that layer and its depth step.
         */
        private const val CREATE_LAYERS_PLACE_V3 = "3"

        /**
         * Posted by initCalendar so the redraw request reaches the view on the UI thread after the
         * calendar state has been replaced.
         */
        private fun initCalendarLambda(view: ToolbarArcBackground) {
            view.invalidate()
        }
    }

    private val TAG = "ToolbarArcBackground"
    /**
     * Precipitation probability in percent at or above which setWeatherCondition marks an hour
     * grey, for both the shown hour and the next one.
     */
    private val thresholdPctPrec = 60
    /**
     * Cloud cover percentage at or above which an hour counts as grey, checked together with the
     * precipitation threshold and the condition code.
     */
    private val thresholdPctCloudCover = 75
    /**
     * Full strengths on the 0..255 alpha scale of the SRC_ATOP tint paints; the fading tints are
     * remapped between 0 and these values.
     */
    private val tintWaterSnowAlpha = 160f
    private val tintRainAlpha = 96f
    private val tintSnowAlpha = 150f
    private val tintNightAlpha = 96f
    /**
     * Both the minute at which colour transitions begin and the top of shiftGreyCol and
     * shiftSnowCol: calcShiftGrey maps minutes 40..60 of the hour onto 0..40, so dividing by this
     * value gives a 0..1 blend fraction.
     */
    private val shiftColSteps = 40f
    /**
     * Capacity of both particle arrays and the particle count used for the heaviest precipitation
     * (draw size 3).
     */
    private val precipDropMaxSize = 300
    /**
     * Replaced by 300 snow particles on the first onSizeChanged; the animation thread advances
     * only its first precipDropSize entries, and initLayers resets types and wind only when the
     * precipitation type changes.
     */
    private var precipDropArray = arrayOfNulls<WeatherParticle>(precipDropMaxSize)
    /**
     * Copy of the active particles, sorted by zIndex on the animation thread; onDraw paints from
     * this array, not from precipDropArray.
     */
    private var tempDropArray = arrayOfNulls<WeatherParticle>(precipDropMaxSize)
    /**
     * Sentinel drawable compared by identity: a layer set to it is skipped by createLayers and
     * createFrontLayers and adds no parallax depth.
     */
    private var layerEmpty: VectorDrawableCompat = VectorDrawableCompat.create(context.resources, R.drawable.ic_empty, null)!!

    // CAR VARS
    private val hoursRangeAnimCars = IntRange(6, 21)
    /**
     * Number of car slots; each of the arrays below is indexed by slot, and a null drawable in
     * arrCars leaves that slot idle.
     */
    private val maxCars = 10
    /**
     * Car drawables for the current place; initLayers nulls every slot and then fills only some,
     * so the empty slots become spacing in the line of cars.
     */
    private var arrCars = arrayOfNulls<VectorDrawableCompat>(maxCars)
    /**
     * Cars flagged here are drawn through matrixFlipH, so they travel right to left on screen; the
     * flag flips each time a car restarts.
     */
    private var arrCarsMirrored = BooleanArray(maxCars)
    /**
     * Wall-clock time in ms before which the car is neither moved by updateCarAnim nor drawn by
     * drawCarsBoats.
     */
    private var arrCarsAnimTime = LongArray(maxCars)
    /**
     * Car positions in view pixels, advanced on the animation thread and turned into drawable
     * bounds there; 2 × width parks a car past the end outside the animation hours.
     */
    private var arrCarsXpos = FloatArray(maxCars)
    private var arrCarsYpos = FloatArray(maxCars)

    // BOAT VARS
    private val hoursRangeAnimBoats = IntRange(11, 18)
    /**
     * Boat slots, handled like the car arrays but by updateBoatAnim and with hoursRangeAnimBoats.
     */
    private val maxBoats = 2
    private var arrBoats = arrayOfNulls<VectorDrawableCompat>(maxBoats)
    private var arrBoatsMirrored = BooleanArray(maxBoats)
    private var arrBoatsAnimTime = LongArray(maxBoats)
    private var arrBoatsXpos = FloatArray(maxBoats)
    private var arrBoatsYpos = FloatArray(maxBoats)
    /**
     * Horizontal mirror about the view's vertical centre line, rebuilt in onSizeChanged;
     * drawCarsBoats installs it with setMatrix for mirrored vehicles.
     */
    private val matrixFlipH = Matrix()
    private var lastLocName = ""
    /**
     * Reused by onDraw to measure the centre label; the subtitle position is derived from the
     * height measured here.
     */
    private val textBounds = Rect()
    private val arcLineRect = RectF()
    private val colourEvaluator = ArgbEvaluator()
    /**
     * Replaced by each initCalendar call; its hour gates car and boat restarts and its minute
     * drives calcShiftGrey.
     */
    private var calendar: Calendar = Calendar.getInstance()
    private val random = Random()
    private val amountOfStars = 100
    /**
     * Side length in pixels of the two square mask bitmaps and of the sun and moon drawables
     * placed in them.
     */
    private val sunMoonMaskSize = DisplayUtils.DIPtoPX(50)
    /**
     * Upper alpha of the cloud and thunder layers; the fade code sets their alpha to 130 ×
     * wLayersAlpha, so the half-faded value is 65.
     */
    private val weatherMaxAlpha = 130f
    private val gradColorsRange = 256  // The sunrise/sunset gradient array range
    /**
     * Scratch buffer of gradColorsRange colours that getGradient overwrites on every call before
     * building its LinearGradient.
     */
    private val gardTmpArray = IntArray(gradColorsRange)
    /**
     * Width of one scenery tile; onSizeChanged sets it to the smaller of the width and twice the
     * height, e.g. 1080 × 300 gives 600, and wider views repeat tiles.
     */
    private var maxWidthRatio = DisplayUtils.DIPtoPX(100)
    private var testLayoutIter = -1
    /**
     * Fade factor 0..1 for layerBUF0 and layerBUF1, stepped by 0.05 per 30 ms animation tick, so a
     * full fade in or out takes about 20 ticks.
     */
    private var wLayersAlpha = 1f
    /**
     * Condition code of the layers now loaded; initLayers compares against it to skip reloading,
     * so callers set it to "" to force a rebuild.
     */
    private var wLayersCurCond = ""
    /**
     * Place info of the loaded layers, compared together with wLayersCurCond.
     */
    private var wLayersCurPI = ""
    private val pathLine = Path()
    private val pathRect1 = Path()
    /**
     * Star positions picked at random in onSizeChanged: x within the width and y within the top
     * 80% of the height.
     */
    private var skyStarsXP = IntArray(amountOfStars) //pre-array to store stars positions
    private var skyStarsYP = IntArray(amountOfStars)
    /**
     * Side labels drawn under the arc; setWeatherCondition fills them with sunrise and sunset, or
     * at night only the sunrise on the right.
     */
    private var labelTimeRightSide = ""
    private var labelTimeLeftSide = ""
    /**
     * Short time format for the centre label; initCalendar sets its time zone to the calendar's so
     * the shown time is the location's.
     */
    private val hourFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    /**
     * Place info copied by initLayers before its early returns; createLayers reads it to decide on
     * layer7.
     */
    private var curPlaceInfo = ""
    /**
     * Particle type from the previous initLayers call; particles are reset only when the new type
     * differs from it.
     */
    private var prevPrecType = -1
    /**
     * Weather description of the shown hour, drawn as the main centre label in next-hours mode.
     */
    private var curWeatherTxt = ""
    /**
     * True draws the formatted calendar time as the centre label, false draws titleMessage; the
     * titleMessage setter switches it off.
     */
    private var timeMode = true

    // INIT COLORS
    private var textColorPrimary = context.resources.getColor(R.color.textColor)
    /**
     * Colours read once at construction: colorBackground fills the bottom oval, colorPrimary draws
     * the base arc and is the colour the collapsing sky blends into, colorAccent draws the
     * progress arc.
     */
    private var textColorLabel = context.resources.getColor(R.color.textColorLabel)
    private var colorBackground = context.resources.getColor(R.color.color_theme_dark)
    private var colorAccent = context.resources.getColor(R.color.colorAccent)
    private var colorPrimary = context.resources.getColor(R.color.colorPrimary)

    // INIT PAINTS
    private var ovalPaint = Paint().apply { isAntiAlias = true }
    private val textFontPaint = Paint().apply {     // Weather the temperature text font
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        color = textColorPrimary
        isAntiAlias = true
        textSize = DisplayUtils.DIPtoPX(14).toFloat()
        textAlign = Paint.Align.CENTER
    }
    private val textFontSmallPaint = Paint().apply {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        color = textColorLabel
        isAntiAlias = true
        textSize = DisplayUtils.DIPtoPX(11).toFloat()
    }
    /**
     * White star paint whose alpha is set per star in onDraw.
     */
    private val starsPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
    }
    private val defaultPaint = Paint().apply { isAntiAlias = true }
    /**
     * Its shader is replaced by the sky gradient in onSizeChanged and createLayers, and it fills
     * the whole view before anything else is drawn.
     */
    private val backgroundSkyPaint = Paint().apply { style = Paint.Style.FILL }
    /**
     * SRC_IN keeps the pixels already in the scratch bitmap only where the gradient rect covers
     * them, so drawing a rect with this paint recolours a layer's silhouette with the hill
     * gradient while keeping its shape.
     */
    @Suppress("DEPRECATION")
    private val layersHillPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }
    /**
     * Same SRC_IN recolouring as the hill paint, used for layer3 with the city gradient.
     */
    @Suppress("DEPRECATION")
    private val layersCityPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }
    /**
     * SRC_ATOP draws a tint only over pixels the target already has, so tints darken the scenery
     * without painting the empty sky; each tint paint also gets a vertical gradient shader in
     * createLayers.
     */
    @Suppress("DEPRECATION")
    private val layerTintRainPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        alpha = tintRainAlpha.toInt()
    }
    @Suppress("DEPRECATION")
    private val layerTintSnowPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        alpha = tintSnowAlpha.toInt()
    }
    @Suppress("DEPRECATION")
    private val layerTintWaterPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        alpha = tintWaterSnowAlpha.toInt()
    }
    @Suppress("DEPRECATION")
    private val layerTintNightPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
        alpha = tintNightAlpha.toInt()
    }
    /**
     * DST_OUT erases the destination wherever the source has alpha; onDraw uses it to cut the
     * cloud layer's shape out of the sun or moon mask.
     */
    @Suppress("DEPRECATION")
    private val layerSunMoonPaint = Paint().apply {
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    /**
     * LightingColorFilter with a multiply of -1 (every channel 0xFF) keeps the colours and adds a
     * small constant to each RGB channel, brightening the farthest hill; the night paint adds a
     * smaller constant.
     */
    private val lighterPaint = Paint().apply {
        colorFilter = LightingColorFilter(-1, 0x090909)
    }
    private val lighterNightPaint = Paint().apply {
        colorFilter = LightingColorFilter(-1, 0x040404)
    }
    /**
     * Shared by the big halo rings, the small arc halo and the yellow dot; its colour is set
     * before every circle.
     */
    private val glowingHaloPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        strokeWidth = DisplayUtils.DIPtoPX(2).toFloat()
    }
    private val mountainPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    /**
     * Overlay in the primary colour drawn in slow device mode, fading in as the view collapses.
     */
    private val slowDevicePaint = Paint().apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.colorPrimary)
    }
    private val textMessagePaint = Paint().apply {
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        isAntiAlias = true      // Used for weather message
        color = Color.WHITE
        textSize = DisplayUtils.DIPtoPX(15).toFloat()
        textAlign = Paint.Align.CENTER
    }
    /**
     * Stroke paint for the bottom arc; onDraw sets its colour and alpha before each of the two
     * arcs, so the colour set here is overwritten before use.
     */
    private val arcLinePaint = Paint().apply {
        isAntiAlias = true
        color = 0x7fff0000
        strokeWidth = DisplayUtils.DIPtoPX(2).toFloat()
        style = Paint.Style.STROKE
    }

    // INIT WEATHER LAYERS
    private val sun = VectorDrawableCompat.create(context.resources, R.drawable.ic_sun, null)!!
    /**
     * Sun and moon are drawn into the mask bitmap in onDraw; smallMoon is the icon placed on the
     * arc at night.
     */
    private val moon = VectorDrawableCompat.create(context.resources, R.drawable.ic_moon, null)!!
    private val smallMoon = VectorDrawableCompat.create(context.resources, R.drawable.ic_small_ico_moon, null)!!

    /**
     * Scenery layers that createLayers draws from layer1 (back) to layer9 (front); these resources
     * are only defaults until initLayers loads place-specific ones or layerEmpty. createLayers
     * recolours layer1 to layer3, draws layer5 only at night, and onDraw may redraw layer9 over
     * vehicles and particles.
     */
    private var layer1 = VectorDrawableCompat.create(context.resources, R.drawable.ic_mountain_1, null)!!
    private var layer2 = VectorDrawableCompat.create(context.resources, R.drawable.ic_mountain_2, null)!!
    private var layer3 = VectorDrawableCompat.create(context.resources, R.drawable.ic_hamlet_back, null)!!
    private var layer4 = VectorDrawableCompat.create(context.resources, R.drawable.ic_hamlet, null)!!
    private var layer5 = VectorDrawableCompat.create(context.resources, R.drawable.ic_hamlet_night, null)!!
    private var layer6 = VectorDrawableCompat.create(context.resources, R.drawable.ic_vegetation, null)!!
    private var layer7 = VectorDrawableCompat.create(context.resources, R.drawable.ic_fence, null)!!
    private var layer8 = VectorDrawableCompat.create(context.resources, R.drawable.ic_ground_field, null)!!
    private var layer9 = VectorDrawableCompat.create(context.resources, R.drawable.ic_front_trees, null)!!

    private val transPainter = Paint()

    /**
     * Colour tables built once in init. The sky, city and hill tables and their rain variants each
     * hold eight 256-colour bands, 2048 colours in all; getGradient reads bands 0–5 by day and 6–7
     * by night. The three front-city tables hold one band each.
     */
    private val gradSkyArray: IntArray
    private val gradCityArray: IntArray
    private val gradHillArray: IntArray
    private val gradFrontCityNightArray: IntArray
    private val gradFrontCityRainArray: IntArray
    private val gradFrontCitySnowArray: IntArray
    private val gradSkyRainArray: IntArray
    private val gradCityRainArray: IntArray
    private val gradHillRainArray: IntArray

    /**
     * Extra inset in pixels on large-screen devices, added to the arc size and to the side labels'
     * distance from the edges.
     */
    private var tabletMargin = if(context.resources.getBoolean(R.bool.tablet_large_screen)) DisplayUtils.DIPtoPX(10).toFloat() else 0f
    /**
     * Set in init from 220dp and the collapsed bar height; getHeightRatio uses the offset and
     * factor to place vehicle lines, and objAnimPosScale scales the vertical nudge of mirrored
     * vehicles.
     */
    private var animAreaHeight: Int
    private var objAnimYPosFactor: Float
    private var objAnimPosScale: Float
    private var objAnimYPosOffset: Int

    /**
     * Set when next-hours mode is entered; refreshed on each automatic hour step, then refreshed
     * and cleared by restoreCurrentCondition unless forceExit is set.
     */
    var viewModel: WeatherViewModel? = null
    /**
     * Forecast source stored by setWeatherCondition; onDraw returns until it is set, and several
     * helpers dereference it with !!, so they throw if called before.
     */
    private var dispDataProvider: WeatherForecast? = null

    //layer with Background (Sky) gradient
    var layerSky: VectorDrawableCompat? = null
    /**
     * Thunder drawable, set only when the precipitation rate character is "4" for rain; null
     * otherwise.
     */
    var layerSky2: VectorDrawableCompat? = null

    /**
     * Offscreen buffers created in onSizeChanged: bufImgBitmap holds the baked scenery,
     * buf2ImgBitmap is a per-layer scratch, and buf3ImgBitmap composes vehicles, particles and the
     * front layer. They are lateinit, so createLayers and most of onDraw depend on onSizeChanged
     * having run.
     */
    private lateinit var bufImgBitmap: Bitmap
    private lateinit var canvasImgBuf: Canvas
    private lateinit var buf2ImgBitmap: Bitmap
    private lateinit var canvas2ImgBuf: Canvas
    private lateinit var buf3ImgBitmap: Bitmap
    private lateinit var canvas3ImgBuf: Canvas
    //bitmap and canvas for Masking/clipping Sun and Moon
    private lateinit var sunMoonMaskBitmap: Bitmap
    /**
     * sunMoonMaskBitmap holds the sun or moon with the clouds cut out; sunMoonMask2Bitmap holds
     * the piece of cloud layer used as the cutter.
     */
    private lateinit var canvasSunMoonMask: Canvas
    private lateinit var sunMoonMask2Bitmap: Bitmap
    private lateinit var canvasSunMoonMask2: Canvas

    /**
     * Progress 0..1 through the current day or night, set by initCalendar; it picks gradient
     * bands, the sun's x position and arc angle, and the night tints.
     */
    var timeScale = 0F    // animation time scale
    /**
     * createLayers rebuilds the layer gradients when this differs from timeScale; initCalendar
     * resets it to 0 so the next onDraw rebuilds.
     */
    private var lastTimeScale = 0F
    /**
     * Scale seen by the last layer rebuild; onDraw rebuilds the layers whenever scale differs from
     * it.
     */
    var lastScale = 0F    // previous animation scale
    /**
     * 1 when the toolbar is fully expanded, smaller while collapsing; setScale clamps negatives to
     * 0. Particle motion, vehicle drawing and entering next-hours mode all require exactly 1.
     */
    private var scale = 0f
    /**
     * Parallax depth reached after layer8 in createLayers, kept for createFrontLayers; the local
     * variable of the same name in createLayers is the running value.
     */
    private var saveParallaxDeep = 0F    // last parallax deep value

    /**
     * Loop condition of the animation thread; set in onAttachedToWindow and cleared in
     * onDetachedFromWindow, which ends the thread within one 30 ms tick.
     */
    var updateView = false  // To update layers pictures
    /**
     * Set by cloudFadeAnimation; the animation thread then fades the shown layers to 0, swaps in
     * layerSky and layerSky2 and clears it, after which its fade-in branch runs.
     */
    var changeWLayers =
        false  // to decide whether or not to load new weather layers images
    /**
     * shiftGreyCol / 40, recomputed at the start of every onDraw: the 0..1 progress of a grey
     * transition within the last 20 minutes of the hour.
     */
    private var curHourColFrac = 0F

    /**
     * Sum of the durations in ms of the first three createLayers calls while the slow device check
     * runs.
     */
    private var checkLayerGenTime = 0L   // check how much time takes redrawing layers

    // ---------------------------------------------------------------------
    // Random value selecting the front layer (4 - empty)
    // ---------------------------------------------------------------------

    private var layerFrontRnd: Int = (0..4).random()
    /**
     * Timestamp of the last next-hours message frame, used to limit the speed step per frame.
     */
    private var lastDrawTime =
        0L   // time of last animation calculation

    /**
     * Set by the first initCalendar; until then onDraw draws only the sky and the bottom oval.
     */
    private var firstInitDone = false

    /**
     * Grey state of the shown hour and of the hour after it, computed in setWeatherCondition; when
     * they differ, the colours and tints blend between grey and clear over the last 20 minutes of
     * the hour.
     */
    var backIsGrey =
        false
    var backIsGreyNextHour =
        false
    /**
     * True when the next hour's condition code has a precipitation type character other than "0";
     * with displaySnow it drives shiftSnowCol and the snow tint fade.
     */
    private var snowNextHour = false
    /**
     * Sun/moon angle 0..180 derived from timeScale in initCalendar; the progress arc and the small
     * arc icon use 0.7 of it.
     */
    var arcAngleIcoSunMoon = 0


    /**
     * After the first strike this holds the time of the last thunder strike: onDraw fades the
     * thunder layer over the 1.5 s after it, and the animation thread waits 5 or 7 s after it
     * before the next one.
     */
    var thunderRepeatTime =
        1000L      // min time in ms before thunder can be shown again
    /**
     * Both hold minutes elapsed since the last sunrise or sunset, set by initCalendar; the one not
     * in use stays 0.
     */
    private var dayDurationMinsFrac = 0  // fractional part of total number of day (daytime) minutes
    private var nightDurationMinsFrac = 0  // fractional part of total number of night minutes
    /**
     * Set in onDraw to 36dp plus the tablet margin; the bottom oval reaches arcSize × scale above
     * and below the bottom edge.
     */
    var arcSize = 0F
    var extendOverBoundary = 0F

    /**
     * Horizontal offset of the thunder layer, chosen on each strike in the range from 0 down to
     * about −0.8 × width.
     */
    private var rndThunderXpos = -1 // x position on screen of random thunder

    /**
     * Number of particles animated and drawn; initLayers sets 15, 40, 150, 200, 240 or 300 from
     * the rate and type, and the negative start value keeps particles off until then.
     */
    var precipDropSize = -10  // rain/snow drop size
    var scatteredRain =
        false  // scattered rain switch
    var scatteredRainSwitch =
        false  // helper scattered rain switch
    /**
     * Time of the last scattered-rain toggle; onDraw flips scatteredRainSwitch once 3.5 s have
     * passed.
     */
    var scatteredRainInterm =
        0L            // interval to switch scattered rain
    /**
     * The prevDraw flags hold the rain and snow state from before the latest initLayers; while
     * they differ from the current flags at full scale, onDraw fades particles in or out with
     * fadeColAnim.
     */
    var displayRain = false  // for Rain mode - display rain
    var prevDrawRainStatus = false  // for Rain mode - previous rain displaying status
    var displaySnow = false  // for Snow mode - display snow
    var prevDrawSnowStatus = false  // for Snow mode - previous snow displaying status
    /**
     * Set when the precipitation rate character is "4", whatever the type.
     */
    var displayThunder = false   // display Thunder or not
    var displayMountains = false // display Mountains or not
    /**
     * Cloud cover percentage of the shown hour, taken from the forecast.
     */
    var cloudCover = 0

    /**
     * Non-null while a next-hours loop thread runs; drawTextNextHours starts a new one only when
     * it is null, and the loop clears it when it ends.
     */
    private var nextEventsThread: Thread? = null
    /**
     * Last thread started for cloudFadeAnimation; interrupted before a new fade and on a return to
     * the current condition.
     */
    private var cloudFadeAnim: Thread? = null

    /**
     * Set by initCalendar from the sunrise and sunset times; switches gradient bands, stars, moon,
     * night layer and night tint.
     */
    var isNight = false

    // ----- Cars and Boats animation ------
    private var showCarsAnim = false
    /**
     * Cars and boats are enabled by initLayers per place and by chance; after its water check at
     * most one of the two kinds stays on.
     */
    private var showBoatsAnim = false
    /**
     * Parameters per vehicle kind, read by the update methods at indexes 0 to 7: width, height,
     * start x, start y, end x and end y in pixels, then travel time and restart delay in seconds.
     */
    private lateinit var carAnimDefArray: IntArray
    private lateinit var boatsAnimDefArray: IntArray

    // ----- Text time mode fields ------
    private var textMessageAnimSpeed = 8F       // speed of moving message
    private var textMessageYpos = 0F            // current Y position of moving message
    private var textMessageYSize = 0         // height of the text message
    private var textMessageXSize = 0         // width of the text message
    private var displayEndMsg = false // for TIME mode - display end message

    var testPlacesIter = 0
    /**
     * Fade fraction 0..1 raised by 0.04 per animation tick, about 25 ticks to full, and reset to 0
     * when the clouds change for a future hour; onDraw uses it to fade particles when rain or snow
     * starts or stops.
     */
    var fadeColAnim = 0f
    /**
     * 0..40 grey transition value from calcShiftGrey; kept while the current and next hour agree,
     * reset to 0 for the current condition. shiftSnowCol is its snow counterpart, read by
     * tintSnowGradient.
     */
    var shiftGreyCol = 0F
    private var shiftSnowCol = 0F
    /**
     * When true, vehicle animations are chosen every time and run with short timings: 4 s travel,
     * 1 s delay, and boats starting after 1 s.
     */
    private var debugLayersAnim = false

    /**
     * Twelve-hour defaults; initCalendar recomputes both so they sum to 1440.
     */
    var dayDurationMins = 720  // total duration of all day minutes
    var nightDurationMins = 720  // total duration of all night minutes

    /**
     * Set when the slow device check finds an average createLayers time above 60 ms; then layers
     * are rebuilt only at full scale, vehicles and the front overlay are skipped, and a plain
     * overlay covers the collapsing view.
     */
    private var slowDeviceMode = false            // enable slow device mode

    /**
     * Becomes true after three measured rebuilds or when the stored preference shows an earlier
     * pass; until then initLayers keeps cars and boats off and onDraw rebuilds the layers every
     * frame.
     */
    private var checkSlowDevice = false        // to indicate that slow device mode checking is on
    private var checkSlowDeviceIter = 0       // check for slow device mode - counter
    /**
     * Place has water: layer9 is not drawn over the scene and layer8 becomes the water ground.
     */
    private var displayWater = false

    /**
     * Cloud and thunder layers actually drawn; they lag behind layerSky and layerSky2 while a fade
     * runs, and onDraw fills them from those when null.
     */
    var layerBUF0: VectorDrawableCompat? = null
    var layerBUF1: VectorDrawableCompat? = null

    /**
     * Builds the colour tables once: each band is rendered into the same 256 × 1 bitmap by
     * getGradientCols and read back, and the eight bands of a table are concatenated in the order
     * that getGradient's index maths expects.
     */
    init {

        // colour matrix that turns the alpha channel into the colour channels
        val matrix = ColorMatrix(floatArrayOf(
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 0f,
            1f, 1f, 1f, 0f, 0f,
            0f, 0f, 0f, 0f, 1f))
        // Each RGB output takes the source alpha and the output alpha becomes R + G + B, so an
        // opaque black pixel turns into white with zero alpha.
        transPainter.colorFilter = ColorMatrixColorFilter(matrix)

        // dynamic bitmap to generate gradient colors array
        val bitmap = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888)

        // -----------------------------------------------------------------------------------------------
        // CUR CONDITION: Moon and Sun background
        gradSkyArray = getGradientCols(bitmap, R.array.gradient_4_6, R.array.gradient_4_6_offset) +
                getGradientCols(bitmap, R.array.gradient_6_8, R.array.gradient_6_8_offset) +
                getGradientCols(bitmap, R.array.gradient_8_12, R.array.gradient_8_12_offset) +
                getGradientCols(bitmap, R.array.gradient_14_18, R.array.gradient_14_18_offset) +
                getGradientCols(bitmap, R.array.gradient_18_20, R.array.gradient_18_20_offset) +
                getGradientCols(bitmap, R.array.gradient_20_21, R.array.gradient_20_21_offset) +
                getGradientCols(bitmap, R.array.gradient_21_24, R.array.gradient_21_24_offset) +
                getGradientCols(bitmap, R.array.gradient_0_4, R.array.gradient_0_4_offset)


        // Same eight-band order as gradSkyArray, so one index picks matching clear and rain
        // colours for blending.
        gradSkyRainArray = getGradientCols(bitmap, R.array.rain_gradient_4_6, R.array.rain_gradient_4_6_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_6_8, R.array.rain_gradient_6_8_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_8_12, R.array.rain_gradient_8_12_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_14_18, R.array.rain_gradient_14_18_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_18_20, R.array.rain_gradient_18_20_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_20_21, R.array.rain_gradient_20_21_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_21_24, R.array.rain_gradient_21_24_offset) +
                getGradientCols(bitmap, R.array.rain_gradient_0_4, R.array.rain_gradient_0_4_offset)
        // -----------------------------------------------------------------------------------------------
        // CUR CONDITION: City and Moon background
        gradCityArray = getGradientCols(bitmap, R.array.back_city_gradient_4_6, R.array.back_city_gradient_4_6_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_6_8, R.array.back_city_gradient_6_8_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_8_12, R.array.back_city_gradient_8_12_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_14_18, R.array.back_city_gradient_14_18_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_18_20, R.array.back_city_gradient_18_20_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_20_21, R.array.back_city_gradient_20_21_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_21_24, R.array.back_city_gradient_21_24_offset) +
                getGradientCols(bitmap, R.array.back_city_gradient_0_4, R.array.back_city_gradient_0_4_offset)

        // CUR CONDITION: Rain in City and Moon background
        gradCityRainArray = getGradientCols(bitmap, R.array.back_city_rain_gradient_4_6, R.array.back_city_rain_gradient_4_6_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_6_8, R.array.back_city_rain_gradient_6_8_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_8_12, R.array.back_city_rain_gradient_8_12_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_14_18, R.array.back_city_rain_gradient_14_18_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_18_20, R.array.back_city_rain_gradient_18_20_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_20_21, R.array.back_city_rain_gradient_20_21_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_21_24, R.array.back_city_rain_gradient_21_24_offset) +
                getGradientCols(bitmap, R.array.back_city_rain_gradient_0_4, R.array.back_city_rain_gradient_0_4_offset)

        // CUR CONDITION: Hill background
        gradHillArray = getGradientCols(bitmap, R.array.back_hill_gradient_4_6, R.array.back_hill_gradient_4_6_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_6_8, R.array.back_hill_gradient_6_8_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_8_12, R.array.back_hill_gradient_8_12_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_14_18, R.array.back_hill_gradient_14_18_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_18_20, R.array.back_hill_gradient_18_20_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_20_21, R.array.back_hill_gradient_20_21_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_21_24, R.array.back_hill_gradient_21_24_offset) +
                getGradientCols(bitmap, R.array.back_hill_gradient_0_4, R.array.back_hill_gradient_0_4_offset)

            // CUR CONDITION: Rain in Hill and Moon background
        gradHillRainArray = getGradientCols(bitmap, R.array.back_hill_rain_gradient_4_6, R.array.back_hill_rain_gradient_4_6_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_6_8, R.array.back_hill_rain_gradient_6_8_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_8_12, R.array.back_hill_rain_gradient_8_12_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_14_18, R.array.back_hill_rain_gradient_14_18_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_18_20, R.array.back_hill_rain_gradient_18_20_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_20_21, R.array.back_hill_rain_gradient_20_21_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_21_24, R.array.back_hill_rain_gradient_21_24_offset) +
                getGradientCols(bitmap, R.array.back_hill_rain_gradient_0_4, R.array.back_hill_rain_gradient_0_4_offset)

        // CUR CONDITION: Night front city background
        gradFrontCityNightArray = getGradientCols(bitmap, R.array.gradient_front_city_night, R.array.gradient_front_city_night_offset)

        // CUR CONDITION: Rain in Front city background
        gradFrontCityRainArray = getGradientCols(bitmap, R.array.gradient_front_city_rain, R.array.gradient_front_city_rain_offset)

        // CUR CONDITION: Snow in Front city background
        gradFrontCitySnowArray = getGradientCols(bitmap, R.array.gradient_front_city_snow, R.array.gradient_front_city_snow_offset)

        // Set object animation height - take 220dp meaning will take the view height from 220dp to collapse_top_bar_size
        animAreaHeight = DisplayUtils.DIPtoPX(220)

        // Move object posY position of the factor for the range (animAreaHeight -> collapse_top_bar_size)
        objAnimYPosFactor = animAreaHeight / resources.getDimensionPixelSize( R.dimen.collapse_top_bar_size).toFloat()

        // Scale the object to a percentage (collapse_top_bar_size / animAreaHeight) for the range (animAreaHeight -> collapse_top_bar_size)
        objAnimPosScale = resources.getDimensionPixelSize( R.dimen.collapse_top_bar_size) / animAreaHeight.toFloat()

        // The offset/full range (animAreaHeight -> animAreaHeight-collapse_top_bar_size)
        objAnimYPosOffset = animAreaHeight - resources.getDimensionPixelSize( R.dimen.collapse_top_bar_size)

        // Logs the derived animation factors once, only when Logger.LOG is on.
        if (Logger.LOG) {
            Logger.d("ToolbarArcBackground", "objAnimYPosOffset=$objAnimYPosOffset objAnimYPosFactor=$objAnimYPosFactor " +
                    "objAnimPosScale=$objAnimPosScale collapse_top_bar_size=${resources.getDimension(R.dimen.collapse_top_bar_size)/Resources.getSystem().displayMetrics.density} " +
                    "height px=${Resources.getSystem().displayMetrics.heightPixels} height dpi=${Resources.getSystem().displayMetrics.heightPixels/Resources.getSystem().displayMetrics.density}")
        }
    }

    private fun buildLinearGradient(idResourceColors: Int, idResourceOffset: Int): LinearGradient {
        val arrayT = resources.obtainTypedArray(idResourceOffset)
        val offsetF = FloatArray(arrayT.length())
        for (i in offsetF.indices) {
            offsetF[i] = arrayT.getFloat(i, 0.0f)
        }
        val arrayC = resources.getIntArray(idResourceColors)
        arrayT.recycle()
        return LinearGradient(
            0f,
            0f,
            0f,
            height * scale,
            arrayC,
            offsetF,
            Shader.TileMode.CLAMP
        )
    }

    /**
     * Computes shiftGreyCol and shiftSnowCol from the calendar minute, only while the current and
     * next hour differ; at minute 45, turning grey gives (45 − 40) × (40 / 20) = 10 and turning
     * clear gives 40 − 10 = 30.
     */
    private fun calcShiftGrey() {
        val m = calendar.get(Calendar.MINUTE)
        if (!backIsGrey) {
            if (backIsGreyNextHour) {
                // Before minute 40 there is no shift; from minute 40 to 60 the value rises by 2
                // per minute, reaching 40 at the top of the hour.
                shiftGreyCol = if (m >= shiftColSteps) {
                    (m - shiftColSteps) * (shiftColSteps / (60 - shiftColSteps))
                } else {
                    0f
                }
            }
        } else {
            if (!backIsGreyNextHour) {
                // Mirror image for a grey hour turning clear: the full 40 until minute 40, then
                // falling by 2 per minute to 0.
                shiftGreyCol = if (m >= shiftColSteps) {
                    shiftColSteps - (m - shiftColSteps) * (shiftColSteps / (60 - shiftColSteps))
                } else {
                    shiftColSteps
                }
            }
        }
        // Snow uses the same ramps, driven by displaySnow and snowNextHour.
        if (!displaySnow) {
            if (snowNextHour) {
                shiftSnowCol =
                    if (m >= shiftColSteps) (shiftColSteps / (60 - shiftColSteps)) * (m - shiftColSteps) else 0f
            }
        } else {
            if (!snowNextHour) {
                shiftSnowCol = if (m >= shiftColSteps) {
                    shiftColSteps - (m - shiftColSteps) * (shiftColSteps / (60 - shiftColSteps))
                } else {
                    shiftColSteps
                }
            }
        }
    }

    /**
     * Draws layer9 across the width at the depth saved by createLayers, into canvas3ImgBuf so it
     * lands over vehicles and particles. With height 300, scale 0.5 and a saved depth of 2.8: par1
     * = 150, par3 = 75 × 0.5 = 37.5, so the top is 150 + 105 = 255.
     */
    private fun createFrontLayers(canvas: Canvas) {
        val par1 = (height * (1 - scale))

        var par2 = 0f
        par2 += saveParallaxDeep
        val par3 = (height / 4 * (1 - scale))
        val par5 = DisplayUtils.scaleOffset(1f, scale, height.toFloat(), height.toFloat())
        val par5i = par5.toInt()

        var repeats = 0
        // Extra tiles beyond the first: width 1000 with 600-pixel tiles gives one extra tile.
        if (width > maxWidthRatio) {
            repeats = width / maxWidthRatio
        }
        // Nothing to draw when no front layer was chosen.
        if (layer9 == layerEmpty) {
            return
        }
        var startLeft = 0
        var startTop = (par1 + par2 * par3).toInt()
        var startBottom = par5i + (par2 * par3).toInt()

        layer9.setBounds(startLeft, startTop, maxWidthRatio + startLeft, startBottom)
        layer9.draw(canvas)
        if (width > maxWidthRatio && repeats >= 1) {
            for (i in 1..repeats) {
                // Each extra tile starts one pixel left of a multiple of the tile width, so
                // neighbouring tiles overlap by a pixel.
                startLeft = maxWidthRatio * i - 1
                layer9.setBounds(startLeft, startTop, maxWidthRatio + startLeft, startBottom)
                layer9.draw(canvas)
            }
        }
    }

    /**
     * Draws the layers into the image buffer.
     */
    private fun createLayers() {
        // Sky and city gradients end 10dp above the bottom, where the oval covers the scene.
        val par1 = (height - DisplayUtils.DIPtoPX(10))
        // Collapse offset: 0 at scale 1, half the height at scale 0.5; every layer is shifted down
        // by it plus its depth share.
        val par3 = (height * (1 - scale))

        // sky
        backgroundSkyPaint.shader = getGradient(BackgroundLayer.SKY, 0f, 0f, 0f, par1.toFloat())

        // layer gradients
        if (scale == 1f || timeScale != lastTimeScale) {
            // Layer gradients are rebuilt only at full scale or when the time of day moved; while
            // the view collapses at a fixed time, the shaders from the last rebuild are kept. The
            // water tint uses the sky shader object.
            layersHillPaint.shader =
                getGradient(BackgroundLayer.HILL, 0f, 0f, 0f, height.toFloat())
            layersCityPaint.shader =
                getGradient(BackgroundLayer.CITY, 0f, 0f, 0f, par1.toFloat())
            layerTintWaterPaint.shader = backgroundSkyPaint.shader
            layerTintNightPaint.shader = getGradient(BackgroundLayer.FRONT_CITY_NIGHT, 0f, 0f, 0f, par1.toFloat())
            layerTintRainPaint.shader = getGradient(BackgroundLayer.FRONT_CITY_RAIN, 0f, 0f, 0f, par1.toFloat())
            layerTintSnowPaint.shader = getGradient(BackgroundLayer.FRONT_CITY_SNOW, 0f, 0f, 0f, par1.toFloat())
        }
        // Both buffers are cleared because every layer is composed onto what is already there, and
        // the SRC_IN recolouring needs an empty scratch bitmap.
        canvasImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)
        canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

        // Depth unit: height / 4 (integer division) × (1 − scale); a layer's extra shift is this
        // times its depth, so at scale 1 no layer shifts.
        val par4 = (height / 4 * (1 - scale))
        val par5 = DisplayUtils.scaleOffset(1f, scale, height.toFloat(), height.toFloat())
        val par5i = par5.toInt()

        var repeats = 0
        val startLeft1: Int
        // Left edge that centres a single tile for the layers that are not repeated; width 1000
        // with a 600 tile gives 200, and rightEnd1 800.
        if (width > maxWidthRatio) {
            startLeft1 = (width - maxWidthRatio) / 2
        } else {
            startLeft1 = 0
        }
        val rightEnd1 = maxWidthRatio + startLeft1

        // Layers order
        val layersList = listOf(
            layer1, layer2, layer3, layer4, layer5,
            layer6, layer7, layer8, layer9
        )

        // Same extra tile count as in createFrontLayers.
        if (width > maxWidthRatio) {
            repeats = width / maxWidthRatio
        }

        // parallax depth of the current layer
        var saveParallaxDeep = 0f

        // Layers are processed back to front; the running depth grows by HILL_FRONT_ALPHA per
        // drawn layer, so nearer layers shift more while collapsing.
        for (layer in layersList) {

            // Empty layers neither draw nor add depth.
            if (layer != layerEmpty) {
                // layers skipped for the current display state
                if (displayWater && layer == layer9) {
                    // Skipped layers add no depth either, since continue jumps past the increment
                    // at the end of the loop.
                    continue
                }
                // With vehicles shown, layer9 is left out of the baked buffer and drawn by onDraw
                // through createFrontLayers over the vehicles.
                if (layer == layer9 && (showCarsAnim || showBoatsAnim)) {
                    continue
                }
                // layer7 appears only for the matching place info.
                if (layer == layer7 && curPlaceInfo != CREATE_LAYERS_PLACE_V3) {
                    continue
                }
                // layer1 is drawn into the scratch bitmap, recoloured with the hill gradient, then
                // copied into the main buffer through a brightening paint and tiled across the
                // width.
                if (layer == layer1) {
                    layer.setBounds(0, 0, maxWidthRatio, getHeight())

                    layer.draw(canvas2ImgBuf)

                    canvas2ImgBuf.drawRect(
                        0f,
                        0f,
                        getWidth().toFloat(),
                        getHeight().toFloat(),
                        layersHillPaint
                    )

                    // layer1 is the first drawn layer, so its depth is 0 and only the collapse
                    // offset applies.
                    val startTop = par4 * saveParallaxDeep + par3

                    canvasImgBuf.drawBitmap(
                        buf2ImgBitmap,
                        0f,
                        startTop,
                        if (isNight) lighterNightPaint else lighterPaint
                    )

                    if (repeats >= 1) {

                        for (i in 1..repeats) {

                            canvasImgBuf.drawBitmap(
                                buf2ImgBitmap,
                                maxWidthRatio * i - 1f,
                                startTop,
                                if (isNight) lighterNightPaint else lighterPaint
                            )
                        }
                    }
                    // Clear the scratch so the next layer starts from an empty bitmap.
                    canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

                } else if (layer == layer2) {

                    // Recolour band as fractions of a 600-unit height: with height 300, mountains
                    // get 40 to 240 and hills 60 to 235; pixels outside the band keep the
                    // drawable's own colours, since SRC_IN acts only where the rect is drawn.
                    val hillTop = (if (displayMountains) 80f else 120f) / 600f * getHeight()
                    val hillHeight = (if (displayMountains) 400f else 350f) / 600f * getHeight()

                    layer.setBounds(0, 0, maxWidthRatio, getHeight())
                    layer.draw(canvas2ImgBuf)

                    canvas2ImgBuf.drawRect(
                        0f,
                        hillTop,
                        getWidth().toFloat(),
                        hillTop + hillHeight,
                        layersHillPaint
                    )
                    val startTop = par4 * saveParallaxDeep + par3
                    // Unlike layer1, this copy uses no lighting filter.
                    canvasImgBuf.drawBitmap(buf2ImgBitmap, 0f, startTop, null)
                    if (repeats >= 1) {
                        for (i in 1..repeats) {
                            canvasImgBuf.drawBitmap(buf2ImgBitmap, maxWidthRatio * i - 1f, startTop, null)
                        }
                    }
                    canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

                } else if (layer == layer3) {

                    // layer3 is centred and drawn once, not tiled.
                    layer.setBounds(startLeft1, 0, rightEnd1, getHeight())
                    layer.draw(canvas2ImgBuf)

                    // City recolour band from 1/12 of the height down to 1/12 + 3/4; with height
                    // 300 that is 25 to 250.
                    val cityTop = getHeight() * 0.083333336f
                    val cityHeight = getHeight() * 0.75f

                    canvas2ImgBuf.drawRect(
                        0f,
                        cityTop,
                        getWidth().toFloat(),
                        cityTop + cityHeight,
                        layersCityPaint
                    )
                    canvasImgBuf.drawBitmap(
                        buf2ImgBitmap,
                        0f,
                        par4 * saveParallaxDeep + par3,
                        null
                    )
                    // tint
                    if (backIsGrey || backIsGreyNextHour) {
                        // Grey tint on the baked scene: 96 when both hours are grey; when grey
                        // turns clear it follows curHourColFrac from 1 down to 0, going 96 to 0;
                        // when clear turns grey it rises 0 to 96, giving 48 at fraction 0.5.
                        layerTintRainPaint.alpha = tintRainAlpha.toInt()
                        if (backIsGrey && !backIsGreyNextHour) {
                            layerTintRainPaint.alpha = DisplayUtils.remap(
                                this.curHourColFrac,
                                1f,
                                0f,
                                tintRainAlpha,
                                0f
                            ).toInt()

                        } else if (!backIsGrey && backIsGreyNextHour) {
                            layerTintRainPaint.alpha = DisplayUtils.remap(
                                this.curHourColFrac,
                                0f,
                                1f,
                                0f,
                                tintRainAlpha
                            ).toInt()
                        }
                        // SRC_ATOP keeps the tint inside the pixels already in the main buffer,
                        // which at this point are the layers drawn so far.
                        canvasImgBuf.drawRect(
                            0f,
                            0f,
                            getWidth().toFloat(),
                            getHeight().toFloat(),
                            layerTintRainPaint
                        )
                    }
                } else if (layer == layer5) {

                    // layer5 is drawn only at night, with the same offset rules as the other
                    // layers.
                    if (isNight) {
                        val shift = par4 * saveParallaxDeep
                        val startTop = (par3 + shift).toInt()
                        val startBottom = par5i + shift.toInt()

                        layer.setBounds(startLeft1, startTop, rightEnd1, startBottom)

                        // alpha follows the time of day
                        if (timeScale > 0.8) {
                            // Night layer alpha: 127 at timeScale 0.25, capped at 255 from 0.5 on,
                            // then over the last fifth of the night fading to 0 at 1.0.
                            layer.alpha =
                                DisplayUtils.remap(timeScale, 0.8f, 1f, 255f, 0f)
                                    .toInt().coerceAtMost(255)
                        } else {
                            layer.alpha =
                                (DisplayUtils.remap(timeScale, 0f, 0.5f, 0f, 255f)).toInt()
                                    .coerceAtMost(255)
                        }
                        layer.draw(canvasImgBuf)
                    }
                } else {
                    // Remaining layers are drawn at their depth offset into the cleared scratch
                    // bitmap and tinted there; the offset is already in their bounds, so the
                    // copies go at y 0.
                    val shift = par4 * saveParallaxDeep
                    val startTop = (par3 + shift).toInt()
                    val startBottom = par5i + shift.toInt()
                    if (layer == layer4) {
                        // layer4 is centred like layer3; the others start at x 0.
                        layer.setBounds(startLeft1, startTop, rightEnd1, startBottom)
                    } else {
                        layer.setBounds(0, startTop, maxWidthRatio, startBottom)
                    }

                    canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

                    layer.draw(canvas2ImgBuf)
                    // Snow tint only on the ground and front layers, then the grey and night tint
                    // on every layer of this branch.
                    if (layer == layer8 || layer == layer9) {
                        tintSnowGradient(canvas2ImgBuf)
                    }
                    tintGradientGreyNight(canvas2ImgBuf)

                    // Only layers 6 to 9 are tiled; layer4 stays a single centred tile.
                    if (layer == layer6 || layer == layer7 || layer == layer8 || layer == layer9) {
                        if (width > maxWidthRatio) {
                            if (repeats >= 1) {
                                for (i in 1..repeats) {
                                    canvasImgBuf.drawBitmap(
                                        buf2ImgBitmap,
                                        maxWidthRatio * i - 1f,
                                        0f,
                                        null
                                    )
                                }
                            }
                        }
                    }
                    canvasImgBuf.drawBitmap(buf2ImgBitmap, 0f, 0f, null)
                }

                // At night layer4 adds no depth, so layer5 lands at exactly the same offset as
                // layer4.
                if (!isNight || layer != layer4) {
                    saveParallaxDeep += HILL_FRONT_ALPHA
                    // The depth after layer8 is the one createFrontLayers needs for layer9.
                    if (layer == layer8) {
                        // save depth for the front layers
                        this.saveParallaxDeep = saveParallaxDeep
                    }
                }
            }
        }
    }

    /**
     * Draws cars, then boats, in two passes each: unmirrored ones with the canvas as is, then
     * mirrored ones with matrixFlipH installed between save and restore. A vehicle is skipped
     * until its start time has passed.
     */
    private fun drawCarsBoats(canvas: Canvas) {
        val time = System.currentTimeMillis()
        if(showCarsAnim) {
            // draw cars
            if (maxCars > 0) {
                for (i in 0..maxCars-1) {
                    val layer = arrCars[i]
                    if (layer != null) {
                        if (!arrCarsMirrored[i] && time > arrCarsAnimTime[i]) {
                            arrCars[i]?.draw(canvas)
                        }
                    }
                }
            }
            // draw mirrored cars
            canvas.save()
            // setMatrix replaces the whole canvas matrix; on this bitmap canvas that means
            // mirrored vehicles are flipped about the view's centre line.
            canvas.setMatrix(matrixFlipH)
            if (maxCars > 0) {
                for (i in 0..maxCars-1) {
                    val layer = arrCars[i]
                    if (layer != null) {
                        if (arrCarsMirrored[i] && time > arrCarsAnimTime[i]) {
                            arrCars[i]?.draw(canvas)
                        }
                    }
                }
            }
            canvas.restore()
        }
        if(showBoatsAnim) {
            // draw boats
            if (maxBoats > 0) {
                for (i in 0..maxBoats-1) {
                    val layer = arrBoats[i]
                    if (layer != null) {
                        if (!arrBoatsMirrored[i] && time > arrBoatsAnimTime[i]) {
                            arrBoats[i]?.draw(canvas)
                        }
                    }
                }
            }
            // draw mirrored boats
            canvas.save()
            canvas.setMatrix(matrixFlipH)
            if (maxBoats > 0) {
                for (i in 0..maxBoats-1) {
                    val layer = arrBoats[i]
                    if (layer != null) {
                        if (arrBoatsMirrored[i] && time > arrBoatsAnimTime[i]) {
                            arrBoats[i]?.draw(canvas)
                        }
                    }
                }
            }
            canvas.restore()
        }
    }

    /// animating next hours message - start or end msg
    private fun drawTextNextHours(canvas: Canvas){
        // The start message animates while it is between −10dp and 10dp above the bottom; the end
        // message only while it is above that bottom limit, since it starts far above the view.
        if(if (displayEndMsg) textMessageYpos < height - DisplayUtils.DIPtoPX(10)
                else textMessageYpos < height - DisplayUtils.DIPtoPX(10) && textMessageYpos > DisplayUtils.DIPtoPX(-10)) {
            // Position = height × interpolate(±cos(speed)). The start message begins at speed 0.4:
            // interpolate(0.921) ≈ 0.80, so y ≈ 0.8 × height, and rises towards 0 as speed nears
            // π/2; the end message uses −cos, starts far above and settles at the bottom as −cos
            // approaches 1.
            textMessageYpos = if (displayEndMsg) height * interpolate(-cos(textMessageAnimSpeed)) else height * interpolate(cos(textMessageAnimSpeed))
            val curTime = System.currentTimeMillis()
            val deltaTime = curTime - lastDrawTime
            // Speed grows by 0.00125 per elapsed ms, capped at 0.02 per frame, so a slow frame
            // does not make the message jump.
            textMessageAnimSpeed += if (deltaTime > 16L) 0.02f else deltaTime * 0.00125f
            lastDrawTime = System.currentTimeMillis()
            val padding = 1.15f
            val w = textMessageXSize / 2.0f * padding
            val h = textMessageYSize * padding
            val x = width / 2.0f
            // center text
            val textHeight = (textMessagePaint.descent() + textMessagePaint.ascent()) / 2.0f
            // Alpha follows the height: 0 at the bottom, 255 from the middle up, clamped to
            // 0..255.
            val alpha = DisplayUtils.remap(textMessageYpos, height.toFloat(), height / 2.0f, 0f, 255f).toInt().coerceIn(0, 255)
            ovalPaint.alpha = alpha
            canvas.drawRoundRect(x - w, textMessageYpos - h, x + w, textMessageYpos + h, 10f, 10f, ovalPaint)
            val text = if (displayEndMsg) context.getString(R.string.next_hours_end) else context.getString(R.string.next_hours_start)
            textMessagePaint.color = Color.WHITE
            textMessagePaint.alpha = alpha
            canvas.drawText(text, width / 2.0f, textMessageYpos - textHeight, textMessagePaint)
            ovalPaint.alpha = 255
            // Posting invalidate keeps frames coming while the message moves, since onDraw does
            // not self-invalidate in next-hours mode.
            post { invalidate() }
        } else {
            // End message done: clear the flag so onDraw stops calling this. Start message done:
            // launch the hour-stepping loop once.
            if(displayEndMsg) {
                displayEndMsg = false
                if(Logger.LOG) Logger.d(TAG, "displayEndMsg end")
            } else {
                // pick forecast for next hours in thread
                if (nextEventsThread == null && dispDataProvider != null) {
                    nextEventsThread = Thread { runNextHoursLoop() }
                    nextEventsThread?.start()
                }
            }
        }
    }

    /**
     * Worker loop for next-hours mode. From the location's current time it derives each shown time
     * from the hour selected in HourlyForecastAdapter plus its fraction, and posts condition and
     * calendar updates to the UI thread. It runs until the mode is switched off, the view leaves
     * full scale or the 24 hours end, then restores the current condition.
     */
    private fun runNextHoursLoop(){
        try {
            val curPlaceName = PlaceInfoProvider.getPlaceInfo(context, LocationManager2.getInstance().curLocation.locGeoID)
            val tmpCal = Calendar.getInstance(TimeZone.getTimeZone(LocationManager2.getInstance().curLocation.getTimeZone(context)))
            // Start hour; hoursSelected then tracks the last hour for which a condition update was
            // posted.
            val tmpCalStart = tmpCal[Calendar.HOUR_OF_DAY]
            var hoursSelected = tmpCalStart
            // Fixed base time for every tick; each tick clones it so the additions do not pile up.
            val tmpCalEnd = tmpCal.clone() as Calendar
            // Start minute, e.g. 15, from which curScrollMins and the adapter fraction begin.
            curScrollMins = tmpCal[Calendar.MINUTE]
            totalScrollMins = 24 * 60 - curScrollMins
            // minutes as a fraction of an hour
            HourlyForecastAdapter.nextItemFactor = curScrollMins * 0.016666668f
            var prevManualMode = false
            // thread loop for updating calendar time based on the selected hour
            while (scale == 1.0f && displayNextHours) {
                if(!manualMode) {
                    val newCal = tmpCalEnd.clone() as Calendar
                    // Shown time = base at minute 0 + selected hours + 60 × nextItemFactor
                    // minutes; a 14:15 base with selection 2 and fraction 0.5 gives 16:30.
                    newCal[Calendar.MINUTE] = 0
                    newCal.add(
                        Calendar.HOUR_OF_DAY,
                        HourlyForecastAdapter.curSelected
                    )
                    newCal.add(
                        Calendar.MINUTE,
                        (60 * HourlyForecastAdapter.nextItemFactor).toInt()
                    )
                    curScrollMins++
                    var endOfCalendar = false
                    // Selection 23 with a fraction of 0.9 or more, 54 minutes or later into the
                    // last hour, ends the loop with the end message.
                    if (HourlyForecastAdapter.curSelected == 23 && HourlyForecastAdapter.nextItemFactor >= 0.90f) {
                        endOfCalendar = true
                    }
                    // A new hour posts showHourConditionAndAdvance, which loads that hour's
                    // condition and raises WeatherForecast.hoursDelta by one.
                    if ((endOfCalendar || newCal[Calendar.HOUR_OF_DAY] != hoursSelected)) {
                        if (endOfCalendar) {
                            initTextMsgAnim(false)
                            break
                        }
                        hoursSelected = newCal[Calendar.HOUR_OF_DAY]
                        if(Logger.LOG) Logger.d(TAG, "set new condition hour changed:" + hoursSelected + " pt=" + curPlaceName)
                        // handler for updating weather conditions
                        this.handler.post { showHourConditionAndAdvance(curPlaceName, newCal) }
                    }
                    // handler for updating new calendar day in weather conditions
                    this.handler.post { showCalendarTime(newCal) }
                }
                // Read once per tick so the comparison and the branch below use the same value.
                val curManualMode = manualMode
                // Switching between automatic and manual resets curScrollMins.
                if(curManualMode != prevManualMode) {
                    curScrollMins = 0
                    prevManualMode = curManualMode
                }
                if(curManualMode) {
                    val newCal = tmpCalEnd.clone() as Calendar
                    newCal[Calendar.MINUTE] = 0
                    newCal.add(Calendar.HOUR_OF_DAY, HourlyForecastAdapter.curSelected)
                    newCal.add(Calendar.MINUTE, (60 * HourlyForecastAdapter.nextItemFactor).toInt())
                    // Manual mode posts showHourCondition, which leaves hoursDelta alone, whenever
                    // the selected index changes.
                    if (HourlyForecastAdapter.curSelected != hoursSelected) {
                        hoursSelected = HourlyForecastAdapter.curSelected
                        // handler for updating weather conditions
                        this.handler.post { showHourCondition(curPlaceName, newCal) }
                    }
                    // handler for updating new calendar day in weather conditions
                    this.handler.post { showCalendarTime(newCal) }
                }
                // Tick length: 40 ms in manual mode, 80 ms otherwise.
                Thread.sleep(if(manualMode) 40L else 80L)
            }
            // Cleanup after the loop: clear the shared selection state so the adapter and the next
            // loop start from 0.
            displayNextHours = false
            manualMode = false
            HourlyForecastAdapter.curSelected = 0
            HourlyForecastAdapter.nextItemFactor = 0f
            curScrollMins = 0
            // reset current day calendar
            val curCal: Calendar =
                Calendar.getInstance(TimeZone.getTimeZone(LocationManager2.getInstance().curLocation.getTimeZone(context)))
            // Recompute day/night and timeScale from the location's current time.
            this.handler.post { showCalendarTime(curCal) }
            // Undoes the per-hour increments made in showHourConditionAndAdvance.
            WeatherForecast.hoursDelta = 0
            // update weather conditions
            displayRain = false
            displaySnow = false
            // Cleared so initLayers reloads the layers even when the current condition equals the
            // last shown hour.
            wLayersCurCond = ""
            this.handler.post { restoreCurrentCondition(curPlaceName) }
            // Cleared last so drawTextNextHours can start a new loop.
            nextEventsThread = null
            if(Logger.LOG) Logger.d(TAG, "end of nextEventsThread")
        } catch (e: java.lang.Exception){
            // On any exception the mode flag and thread reference are cleared so the mode can be
            // entered again; the other state stays as it was.
            if(Logger.LOG) Logger.e(TAG, "nextEventsThread error:" + e.message)
            displayNextHours = false
            nextEventsThread = null
        }
    }

    /**
     * Shows the current condition again (null time) and refreshes the view model unless the exit
     * was forced; forceExit is cleared either way.
     */
    private fun restoreCurrentCondition(pt: String){
        setWeatherCondition(dispDataProvider!!, pt, null)
        if (!forceExit) {
            viewModel?.refreshData()
            viewModel = null
        }
        forceExit = false
    }

    /**
     * Loads the condition for the given hour without touching hoursDelta; used in manual mode.
     */
    private fun showHourCondition(pt: String, tmpCal: Calendar){
        setWeatherCondition(dispDataProvider!!, pt, tmpCal)
    }

    /**
     * Recomputes day/night and timeScale for the given time with day 0's sunrise and sunset,
     * whatever day the time falls on.
     */
    private fun showCalendarTime(tmpCal: Calendar){
        initCalendar(
            tmpCal,
            dispDataProvider!!.getSunriseHour(0),
            dispDataProvider!!.getSunriseMin(0),
            dispDataProvider!!.getSunsetHour(0),
            dispDataProvider!!.getSunsetMin(0))
    }

    /**
     * Loads the hour's condition, raises the shared hoursDelta by one and asks the view model to
     * refresh.
     */
    private fun showHourConditionAndAdvance(pt: String, time: Calendar) {
        setWeatherCondition(dispDataProvider!!, pt, time)
        WeatherForecast.hoursDelta = WeatherForecast.hoursDelta + 1
        viewModel?.refreshData()
    }

    /**
     * Builds a vertical 256-colour gradient for one background layer from the precomputed tables,
     * for the current timeScale, day/night and grey state. The current and next bands are blended
     * by the eased position inside the band; during a grey transition each band is first blended
     * between its clear and rain table by curHourColFrac.
     */
    private fun getGradient(layer: BackgroundLayer, x0: Float, y0: Float, x1: Float, y1: Float): LinearGradient {
        val lenColAry = gradColorsRange * 6
        // Day spans six bands (0–5), night two bands starting at band 6, an offset of 1536.
        val shiftColAry = if (isNight) gradColorsRange * 2 else gradColorsRange * 6
        val numElemCol = gradColorsRange * 8
        val scaleTmp = if (isNight) 0.5 else 0.16666666666666666
        // Band start = floor(timeScale × bands) × 256, plus 1536 at night. Day at 0.4: floor(2.4)
        // = 2, so 512. Night at 0.75: floor(1.5) = 1, so 256 + 1536 = 1792.
        var startIdx = (timeScale * shiftColAry.toFloat() / gradColorsRange).toInt() * gradColorsRange + if (isNight) lenColAry else 0
        // Next band, wrapping at 2048: night at 0.75 gives (1792 + 256) % 2048 = 0, the first
        // band.
        var endIdx = (startIdx + gradColorsRange) % numElemCol
        // Position inside the band, 0..1: day at 0.4 gives (0.4 mod 1/6) × 6 = 0.4; night at 0.75
        // gives (0.75 mod 0.5) × 2 = 0.5.
        val timeScaleInner = (timeScale % scaleTmp * (1f / scaleTmp)).toFloat()
        // Squared so the blend toward the next band starts slowly; 0.4 becomes 0.16.
        val timeScaleQuad = timeScaleInner * timeScaleInner
        // 1 when exactly one of the two hours is grey, that is, while a transition runs.
        val solidRain = (if (!backIsGrey && backIsGreyNextHour) 1 else 0) or (if (backIsGrey && !backIsGreyNextHour) 1 else 0)
        val solidGrey = backIsGrey && backIsGreyNextHour

        // Only these three layers have rain tables; the FRONT_CITY arms in the when expressions
        // below are there because a when over the enum used as a value must be exhaustive.
        if (layer == BackgroundLayer.SKY || layer == BackgroundLayer.CITY || layer == BackgroundLayer.HILL) {
            if (solidRain != 0) {
                // Clear turning grey: curHourColFrac rises 0 to 1, moving each band from the clear
                // table toward the rain table.
                if (!backIsGrey && backIsGreyNextHour) {
                    for (idxCol in 0 until gradColorsRange) {
                        val transitionCurrent = colourEvaluator.evaluate(
                            curHourColFrac,
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(startIdx + idxCol) % numElemCol]
                            },
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(startIdx + idxCol) % numElemCol]
                            }
                        ) as Int
                        val transitionNext = colourEvaluator.evaluate(
                            curHourColFrac,
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(endIdx + idxCol) % numElemCol]
                            },
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(endIdx + idxCol) % numElemCol]
                            }
                        ) as Int
                        // Final colour: the current band blended toward the next band by the eased
                        // in-band position.
                        gardTmpArray[idxCol] = colourEvaluator.evaluate(timeScaleQuad, transitionCurrent, transitionNext) as Int
                    }
                } else {
                    // Current to next is no rain
                    for (idxCol in 0 until gradColorsRange) {
                        // Grey turning clear: curHourColFrac falls 1 to 0, so 1 − fraction rises 0
                        // to 1 and each band moves from the rain table to the clear table.
                        val transitionCurrent = colourEvaluator.evaluate(
                            1f - curHourColFrac,
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(startIdx + idxCol) % numElemCol]
                            },
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(startIdx + idxCol) % numElemCol]
                            }
                        ) as Int
                        val transitionNext = colourEvaluator.evaluate(
                            1f - curHourColFrac,
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(endIdx + idxCol) % numElemCol]
                            },
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityNightArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(endIdx + idxCol) % numElemCol]
                            }
                        ) as Int
                        gardTmpArray[idxCol] = colourEvaluator.evaluate(timeScaleQuad, transitionCurrent, transitionNext) as Int
                    }
                }
            } else {
                // Both hours grey: only the rain tables, blended between bands.
                if (solidGrey) {
                    for (idxCol in 0 until gradColorsRange) {
                        gardTmpArray[idxCol] = colourEvaluator.evaluate(
                            timeScaleQuad,
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(startIdx + idxCol) % numElemCol]
                            },
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(endIdx + idxCol) % numElemCol]
                            }
                        ) as Int
                    }
                } else {
                    // Neither hour grey: only the clear tables.
                    for (idxCol in 0 until gradColorsRange) {
                        gardTmpArray[idxCol] = colourEvaluator.evaluate(
                            timeScaleQuad,
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(startIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(startIdx + idxCol) % numElemCol]
                            },
                            when (layer) {
                                BackgroundLayer.SKY -> gradSkyArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.CITY -> gradCityArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.HILL -> gradHillArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_NIGHT -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_RAIN -> gradFrontCityRainArray[(endIdx + idxCol) % numElemCol]
                                BackgroundLayer.FRONT_CITY_SNOW -> gradFrontCitySnowArray[(endIdx + idxCol) % numElemCol]
                            }
                        ) as Int
                    }
                }
            }
        } else if (layer == BackgroundLayer.FRONT_CITY_NIGHT) {
            // The front-city layers use the first band of their table, with no time-of-day change.
            for (idxCol in 0 until gradColorsRange) {
                gardTmpArray[idxCol] = gradFrontCityNightArray[idxCol]
            }
        } else if (layer == BackgroundLayer.FRONT_CITY_RAIN) {
            for (idxCol in 0 until gradColorsRange) {
                gardTmpArray[idxCol] = gradFrontCityRainArray[idxCol]
            }
        } else if (layer == BackgroundLayer.FRONT_CITY_SNOW) {
            for (idxCol in 0 until gradColorsRange) {
                gardTmpArray[idxCol] = gradFrontCitySnowArray[idxCol]
            }
        }
        // Combine sky and arc colors
        if (layer == BackgroundLayer.SKY) {
            // As the view collapses the sky moves toward colorPrimary: the weight min((1 − scale)
            // × 2, 1) is 0 at scale 1, 0.5 at 0.75 and full at 0.5 or less.
            for (idxCol in 0 until gradColorsRange) {
                gardTmpArray[idxCol] = (
                        colourEvaluator.evaluate(kotlin.math.min((1f - scale) * 2f, 1f), gardTmpArray[idxCol], colorPrimary) as Int)
            }
        }

        // Null positions spread the 256 colours evenly from (x0, y0) to (x1, y1); CLAMP repeats
        // the end colours beyond them.
        return LinearGradient(x0, y0, x1, y1, gardTmpArray, null, Shader.TileMode.CLAMP)
    }

    /**
     * 1. Gets the Bitmap passed in and
     * 2. Draw the gradient colors from left to right. (With support of several colors offsets)
     * 3. Read pixels from the Bitmap into an array.
     * 4. Return the pixel array.
     * @param bitmap Bitmap the gradient is drawn on
     * @return Array of gradient colors
     */
    private fun getGradientCols(bitmap: Bitmap, idResourceColors: Int, idResourceOffset: Int): IntArray {
        // Draw the gradient on to a canvas
        val c = Canvas(bitmap)
        // Draws the resource colours and offsets as a horizontal gradient across the shared 256 ×
        // 1 bitmap and reads back one colour per pixel; the bitmap is overwritten on each call,
        // and each call returns its own new array.
        val rectPaint = Paint()
        rectPaint.style = Paint.Style.FILL
        val gradCol: TypedArray = resources.obtainTypedArray(idResourceOffset)
        val lenResGradCol = gradCol.length()
        val colOffsets = FloatArray(lenResGradCol)
        for (idxGradCol in 0 until lenResGradCol) {
            colOffsets[idxGradCol] = gradCol.getFloat(idxGradCol, 0f)
        }
        rectPaint.shader = LinearGradient(
            0f,
            0f,
            gradColorsRange.toFloat(),
            0f,
            resources.getIntArray(idResourceColors),
            colOffsets,
            Shader.TileMode.CLAMP
        )
        c.drawRect(0f, 0f, gradColorsRange.toFloat(), 1f, rectPaint)

        // Convert the pixels generated from the gradient to an array
        val pixels = IntArray(gradColorsRange)
        for (x in 0 until gradColorsRange) {
            // getPixel returns the colour as a non-premultiplied ARGB int.
            pixels[x] = bitmap.getPixel(x, 0)
        }
        // Release the typed array
        gradCol.recycle()
        return pixels
    }

    /**
     * Maps a y value in pixels into the animation area as (y − offset) × factor; with an offset of
     * 100 and a factor of 1.5, 250 becomes 225, and a zero offset returns the value unchanged.
     */
    private fun getHeightRatio(height: Int): Int {
        return if (objAnimYPosOffset == 0) {
            height
        } else {
            (((height - objAnimYPosOffset) * objAnimYPosFactor)).toInt()
        }
    }

    /**
     * Turns a condition code into the layer set. The characters at index 1, 2 and 3 give
     * cloudiness (0–6), precipitation rate (0–4) and type (0 rain, 1 sleet, 2 snow); they pick the
     * cloud and thunder drawables, the rain, snow and thunder flags, and the particle type, count
     * and wind. It then loads the place's scenery, sets up cars or boats, and bakes everything
     * with createLayers.
     */
    private fun initLayers(
        curCond: String,
        placeInfo: String,
        windDir : String,
        windBeaufortForce: Int
    ) {
        // Returns before touching any state when the view is disabled.
        if (disabled) {
            return
        }

        curPlaceInfo = placeInfo

        // Scattered rain is flagged before the duplicate checks, so it follows every call; "210"
        // or "310" may appear anywhere in the code.
        scatteredRain = curCond.contains("210")
                || curCond.contains("310")

        if(scatteredRain) {
            scatteredRainInterm = System.currentTimeMillis()
            scatteredRainSwitch = true
        }

        // The previous flags are saved before they are recomputed below, so onDraw can fade
        // particles between the two states.
        prevDrawRainStatus = displayRain
        prevDrawSnowStatus = displaySnow

        // If weather condition not changed - do nothing
        if (wLayersCurCond == curCond
                && placeInfo == wLayersCurPI) {
            // Same code and place: nothing to reload.
            if (Logger.LOG) {
                Logger.debug(TAG, "init layers same weather conditions do nothing")
            }
            return
        }

        if (Logger.LOG) {
            Logger.debug(TAG, "init layers curCond=$curCond placeInfo=$placeInfo windDir=$windDir BeaufortForce=$windBeaufortForce")
        }

        // If previous & current condition != "" and they are equal apart from the first char,
        // with the same place info - do nothing
        if (wLayersCurCond != ""
            && curCond != ""
            && wLayersCurCond.substring(1) == curCond.substring(1)
            && placeInfo == wLayersCurPI
        ) {
            if (Logger.LOG) {
                Logger.debug(TAG, "init layers same weather conditions do nothing")
            }
            return
        }

        // Recorded before the layers are loaded; the checks above compare the next call against
        // these values.
        wLayersCurCond = curCond
        wLayersCurPI = placeInfo

        // sky = 0 clear, 1 almost clear,..

        val cloudiness  = curCond.substring( 1, 2)       //0-6
        // A code shorter than four characters throws here, and setWeatherCondition's catch then
        // ends the update.
        val precipRate  = curCond.substring( 2, 3)       //0-4
        val precipType  = curCond.substring( 3, 4)       //0-2

        if (Logger.LOG) {
            Logger.debug(TAG, "init layers curCond:$curCond cloudiness:$cloudiness precipRate:$precipRate precipType:$precipType")
        }

        // A cloudiness character outside 0–6 leaves layerSky as it was.
        when (cloudiness){
            "0" ->  {
                layerSky = null // empty
            }

            "1" -> {
                layerSky = ToolbarDrawableLoader
                    .loadThemedDrawable(this, 
                    R.drawable.ic_clouds_1_almostclear, null)
            }

            "2" -> {
                layerSky = ToolbarDrawableLoader
                    .loadThemedDrawable(this, 
                    R.drawable.ic_clouds_2_half_cloudy, null)
            }

            "3" -> {
                layerSky = ToolbarDrawableLoader
                    .loadThemedDrawable(this, 
                    R.drawable.ic_clouds_3_broken, null)
            }

            "4" -> {
                layerSky = ToolbarDrawableLoader
                    .loadThemedDrawable(this, 
                    R.drawable.ic_clouds_4_overcast, null)
            }

            "5" -> {
                layerSky = ToolbarDrawableLoader
                    .loadThemedDrawable(this, 
                    R.drawable.ic_clouds_5_thin_high_clouds, null)
            }

            "6" -> {
                layerSky = ToolbarDrawableLoader
                    .loadThemedDrawable(this, 
                    R.drawable.ic_clouds_6_fog, null)
            }
        }

        // Any type other than "0", sleet included, counts as snow for the display flags, even when
        // the rate is "0".
        displaySnow = (precipType != "0" )

        // Rain is shown only for type "0" with a non-zero rate.
        displayRain = (precipType == "0" && precipRate != "0" )

        displayThunder = (precipRate == "4" )

        if (Logger.LOG) {
            Logger.debug(TAG, "init layers displaySnow:$displaySnow displayRain:$displayRain displayThunder:$displayThunder prevDrawRainStatus=$prevDrawRainStatus")
        }
        // Draw size 1–3 picks the particle count below; a precType of −1 means no particles are
        // set up and precipDropSize keeps its last value.
        var precipDrawSize : Int = 3
        var precType : Int = -1
        if (precipRate == "0") {
            layerSky2 = null // no precipitation
        } else when (precipType){

            "0" -> { // rain (& thunder)

                when (precipRate) {

                    "1" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_RAIN
                        precipDrawSize = 1
                    }

                    "2" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_RAIN
                        precipDrawSize = 2
                    }

                    "3" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_RAIN
                        precipDrawSize = 3
                    }

                    "4" -> {
                        layerSky2 = ToolbarDrawableLoader
                            .loadThemedDrawable(this, 
                                R.drawable.ic_thunder, null)
                        precType = WeatherParticle.TYPE_RAIN

                        // Thunderstorms use medium drops under cloudiness "4" and small drops
                        // otherwise.
                        precipDrawSize = if(cloudiness == "4") {
                            2 // medium drops
                        } else 1 // small drops
                    } // with thunder

                    else -> {
                        layerSky2 = null //empty
                    }
                }
            }

            "1" -> { // sleet

                when (precipRate) {

                    "1" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_SLEET
                        precipDrawSize = 1 // small drops
                    }

                    "2" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_SLEET
                        precipDrawSize = 2
                    }

                    "3" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_SLEET
                        precipDrawSize = 3 // big drops
                    }

                    else -> {
                        layerSky2 = null //empty
                    }
                }
            } // precipType = sleet

            "2" -> { // snow

                when (precipRate) {

                    "1" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_SNOW
                        precipDrawSize = 1 // small snowflakes
                    }

                    "2" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_SNOW
                        precipDrawSize = 2
                    }

                    "3" -> {
                        layerSky2 = null
                        precType = WeatherParticle.TYPE_SNOW
                        precipDrawSize = 3 // big snowflakes
                    }

                    else -> {
                        layerSky2 = null //empty
                    }
                }
            } // precipType = snow
        }


        // Easterly and southerly directions give 0; every other string, unknown ones included,
        // keeps 1 and makes the wind speed negative.
        var windFlip = 1
        when(windDir) {

            "E",
            "S",
            "SE",
            "NE",
            "SSE",
            "NNE",
            "ESE",
            "ENE",
            "SOUTH",
            "EAST" -> windFlip = 0
        }

        if(precType != -1) {
            // Wind speed from the Beaufort force: force 6 gives 6 / 24 × 0.5 = 0.125, negated to
            // −0.125 when windFlip is 1.
            var windSpeed = (windBeaufortForce.toFloat() / 24F) * 0.5F
            if(windFlip == 1)
                windSpeed *= -1


            // Particles are reset only when the type changes, so a new wind speed with the same
            // type does not reach them.
            if(precType != prevPrecType) {
                // init drops
                for (pdrop in precipDropArray) {

                    var myTyp = precType

                    // For sleet each particle is independently rain (70%) or sleet (30%).
                    if(pdrop != null && precType == WeatherParticle.TYPE_SLEET) {
                        myTyp = if (random.nextFloat() < 0.7) {
                            WeatherParticle.TYPE_RAIN
                        } else {
                            WeatherParticle.TYPE_SLEET
                        }
                    }

                    pdrop?.type = myTyp
                    pdrop?.windSpeed = windSpeed
                    pdrop?.initDrop()
                }
            }

            val isSleet = precipType == "1"

            // set precipDropSize
            when (precipDrawSize){
                // Particle counts: size 1 is 40 for sleet or snow and 15 for rain; size 2 is 200
                // for sleet, 240 for snow and 150 for rain; size 3 is 300 for every type.
                1 ->
                precipDropSize = if(isSleet || displaySnow){
                    40
                } else {
                    15
                }

                2 ->
                precipDropSize = if(isSleet) {
                    200
                } else if(displaySnow){
                    240
                } else {
                    150
                }

                3 ->
                precipDropSize = precipDropMaxSize
            }

            if (Logger.LOG) {
                Logger.debug(TAG, "precipDropSize=$precipDropSize windSpeed=$windSpeed sleet=$isSleet")
            }
        }

        // ------------------------------------------------
        // init ground and animation layers
        // ------------------------------------------------

        // layer1, layer2: mountains or hills
        if (PlaceInfoProvider.isPlaceWithPeaks(placeInfo)) {
            // Places with peaks get mountain back layers and the taller recolour band in
            // createLayers; other places get hills.
            layer1 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                this,
                R.drawable.ic_mountain_1,
                null,
                "create(context.resources, R.drawable.ic_mountain_1,null)!!"
            )

            layer2 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                this,
                R.drawable.ic_mountain_2,
                null,
                "create(context.resources, R.drawable.ic_mountain_2,null)!!"
            )

            displayMountains = true
        } else {
            // -----------------------------------------
            // Set small hills back + front

            layer1 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                this, R.drawable.ic_hill_1,
                null,
                "create(context.resources, R.drawable.ic_hill_1,null)!!"
            )

            layer2 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_hill_2,
                null,
                "create(context.resources, R.drawable.ic_hill_2,null)!!"
            )

            displayMountains = false
        }

        displayWater = PlaceInfoProvider.isPlaceWithWater(placeInfo)

        // Vehicle flags start off on every call and are switched on only by the place branches
        // below.
        showCarsAnim = false
        showBoatsAnim = false

        val hamletHeight = 85
        // Vehicle lines are given in dp from the top and mapped through getHeightRatio.
        val hamletHeightRatio = getHeightRatio(DisplayUtils.DIPtoPX(hamletHeight))

        val boatHeightRatio = getHeightRatio(DisplayUtils.DIPtoPX(45))

        // True only for these four exact condition codes; it gates every boat choice below and the
        // hamlet car.
        val isWater = (   wLayersCurCond == "d000"
                || wLayersCurCond == "d100"
                || wLayersCurCond == "d200"
                || wLayersCurCond == "d300"         )

        val boatWidth = DisplayUtils.DIPtoPX(80)
        val boatHeight = DisplayUtils.DIPtoPX(60)

        // car and boat animation

        if(!displayNextHours) {
            val carWidth = 120
            val carHeight = 40
            val carYpos = 90

            val carHeightRatio = getHeightRatio(DisplayUtils.DIPtoPX(carYpos))

            // Cars run from 300dp left of the view to its right edge at a constant y, taking 10 s,
            // and restart 20 s later.
            carAnimDefArray = intArrayOf(DisplayUtils.DIPtoPX(carWidth),
                DisplayUtils.DIPtoPX(carHeight), -DisplayUtils.DIPtoPX(300),
                carHeightRatio, width, carHeightRatio,
                10, 20, 5)

            // Default boat timing: 60 s travel and a 60 s restart delay; the place branches may
            // replace it.
            boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                boatHeightRatio,
                60, 60, 5)

            // init cars and boats
            for (i in 0 until maxCars) {
                // Every slot is reset and the place branch below fills the ones it uses; car 0
                // starts 20 s from now and each later slot 1 s per slot after car 0.
                arrCars[i] = null
                arrCarsAnimTime[i] = (if (i == 0)
                    System.currentTimeMillis() + 20000
                else arrCarsAnimTime[0] + i * 1000)

                arrCarsMirrored[i] = random.nextBoolean()

                // time in range
                if(calendar.get(Calendar.HOUR_OF_DAY) in hoursRangeAnimCars) {
                    // Inside the animation hours cars start staggered left by one car width per
                    // slot; outside them they are parked at twice the width, past the end, so the
                    // first update just re-checks the hour.
                    arrCarsXpos[i] = (carAnimDefArray[2] - carAnimDefArray[0] * i).toFloat()
                } else {
                    arrCarsXpos[i] = width * 2f
                }

                arrCarsYpos[i] = carAnimDefArray[3].toFloat()
            }

            for (i in 0 until maxBoats) {
                arrBoats[i] = null
                arrBoatsAnimTime[i] = (
                        System.currentTimeMillis()
                                + if (debugLayersAnim) 1000 else 30000)

                arrBoatsMirrored[i] = random.nextBoolean()

                // time in range
                if(calendar.get(Calendar.HOUR_OF_DAY) in hoursRangeAnimBoats) {
                    // Boats use the same start rule with their own hour range.
                    arrBoatsXpos[i] = (boatsAnimDefArray[2] - boatsAnimDefArray[0] * i).toFloat()
                } else {
                    arrBoatsXpos[i] = width * 2F
                }

                arrBoatsYpos[i] = boatsAnimDefArray[3].toFloat()
            }
        }

        // The place type string selects the back, building, night, ground and front drawables;
        // unknown types keep the previous layers.
        when (PlaceInfoProvider.getPlaceType(placeInfo)) {

            // ----------------------------------------------
            "0" -> { // nature
                // Nature places have no buildings and no night lights.
                layer3 = layerEmpty // background
                layer4 = layerEmpty // buildings
                layer5 = layerEmpty // night

                layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_ground_field,
                    null,
                    "create(context.resources,  R.drawable.ic_ground_field,null)!!"
                )

                // front layer picked by layerFrontRnd
                layer9 = when (layerFrontRnd) {
                    // layerFrontRnd is picked once per view in 0..4, so the same front style is
                    // kept for the view's life; 4 means no front layer.
                    1 -> ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                        R.drawable.ic_front_pines,
                        null,
                        "create(context.resources, R.drawable.ic_front_pines,null)!!"
                    )

                    2 -> ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                        R.drawable.ic_front_leaves,
                        null,
                        "create(context.resources, R.drawable.ic_front_leaves,null)!!"
                    )

                    3 -> ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                        R.drawable.ic_front_bush,
                        null,
                        "create(context.resources, R.drawable.ic_front_bush,null)!!"
                    )

                    4 -> layerEmpty

                    0 -> ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                        this, R.drawable.ic_front_stones,
                        null,
                        "create(context.resources, R.drawable.ic_front_stones,null)!!"
                    )

                    else -> layer9
                }
            }

            // ----------------------------------------------
            "1" -> {
                layer3 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_big_city_back,
                    null,
                    "create(context.resources, R.drawable.ic_big_city_back,null)!!"
                )

                layer4 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_big_city,
                    null,
                    "create(context.resources, R.drawable.ic_big_city,null)!!"
                )

                layer5 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_big_city_night,
                    null,
                    "create(context.resources, R.drawable.ic_big_city_night,null)!!"
                )

                layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_ground_road,
                    null,
                    "create(context.resources,  R.drawable.ic_ground_road,null)!!"
                )

                layer9 = when(layerFrontRnd) {

                    0 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_lamps3,
                            null,
                            "create(context.resources, R.drawable.ic_front_lamps3,null)!!")

                    1 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_trees,
                            null,
                            "create(context.resources, R.drawable.ic_front_trees,null)!!")

                    2 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_semafor,
                            null,
                            "create(context.resources, R.drawable.ic_front_semafor,null)!!")

                    3 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_lamps1,
                            null,
                            "create(context.resources, R.drawable.ic_front_lamps1,null)!!")

                    4 -> layerEmpty
                    else -> {
                        layer9
                    }
                }

                // Cars are chosen with a 1 in 2 chance on each initLayers call.
                if (!displayNextHours
                    && (random.nextInt(2) == 0 || debugLayersAnim)) {
                    showCarsAnim = true

                    arrCars[0] = ToolbarDrawableLoader.loadThemedDrawable(this,
                        R.drawable.ic_car1, null)

                    arrCars[1] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car2, null)

                    arrCars[2] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car3, null)

                    arrCars[3] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car4, null)

                    arrCars[4] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car1, null)

                    arrCars[5] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car2, null)

                    arrCars[6] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car3, null)

                    // Slot 7 stays empty, leaving a gap in the line of cars.
                    arrCars[7] = null

                    arrCars[8] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car3, null)

                    arrCars[9] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car4, null)


                    // draw boats with cars
                    if (isWater) {
                        // cars + boats
                        showBoatsAnim = true
                        // Boat 1 crosses in 25 s, boat 2 in 60 s.
                        if(random.nextBoolean()) {
                            boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                                -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                                boatHeightRatio,
                                25, 60, 5)
                            arrBoats[0] = ToolbarDrawableLoader.loadThemedDrawable(this,
                                R.drawable.ic_boat1, null)
                        }
                        else {
                            boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                                -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                                boatHeightRatio,
                                60, 60, 5)
                            arrBoats[0] = ToolbarDrawableLoader.loadThemedDrawable(this,
                                R.drawable.ic_boat2, null)
                        }
                    }
                } // set cars anim
            }

            // ----------------------------------------------
            "2" -> {
                layer3 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_town_back,
                    null,
                    "create(context.resources, R.drawable.ic_town_back,null)!!"
                )

                layer4 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_town,
                    null,
                    "create(context.resources, R.drawable.ic_town,null)!!"
                )

                layer5 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_town_night,
                    null,
                    "create(context.resources, R.drawable.ic_town_night,null)!!"
                )

                layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_ground_asphalt,
                    null,
                    "create(context.resources,  R.drawable.ic_ground_asphalt,null)!!"
                )

                layer9 = when(layerFrontRnd) {

                    0 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_trees,
                            null,
                            "create(context.resources, R.drawable.ic_front_trees,null)!!")

                    1 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_electricyt,
                        null,
                    "create(context.resources, R.drawable.ic_front_electricyt,null)!!")

                    2 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_bush,
                        null,
                    "create(context.resources, R.drawable.ic_front_bush,null)!!")

                    3 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_lamps2,
                            null,
                            "create(context.resources, R.drawable.ic_front_lamps2,null)!!")

                    4 -> layerEmpty

                    else -> {
                        layer9
                    }
                }

                // draw cars
                if (!displayNextHours
                    && (random.nextInt(2) == 0 || debugLayersAnim)) {
                    showCarsAnim = true

                    arrCars[0] =
                        ToolbarDrawableLoader.loadThemedDrawable(
                            this, R.drawable.ic_car1, null
                        )

                    // Two cars, in slots 0 and 2, with the empty slot between them spacing them
                    // apart.
                    arrCars[1] = null

                    arrCars[2] =
                        ToolbarDrawableLoader.loadThemedDrawable(
                            this, R.drawable.ic_car2, null
                        )

                }

                // draw one boat
                if (!displayNextHours
                    && isWater && (random.nextInt(5) == 0 || debugLayersAnim)) {
                    // A single boat with a 1 in 5 chance, only for the water condition codes.
                    showBoatsAnim = true

                    boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                        -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                        boatHeightRatio,
                        60, 60, 5)

                    arrBoats[0] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_boat2, null)
                }
            }

            // ----------------------------------------------
            "3" -> {
                layer3 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_village_back,
                    null,
                    "create(context.resources, R.drawable.ic_village_back,null)!!"
                )

                layer4 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_village,
                    null,
                    "create(context.resources, R.drawable.ic_village,null)!!"
                )

                layer5 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                    this,
                    R.drawable.ic_village_night,
                    null,
                    "create(context.resources, R.drawable.ic_village_night,null)!!"
                )

                layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                    this,
                    R.drawable.ic_ground_field,
                    null,
                    "create(context.resources,  R.drawable.ic_ground_field,null)!!"
                )

                layer9 = when(layerFrontRnd) {

                    0 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_trees,
                            null,
                            "create(context.resources, R.drawable.ic_front_trees,null)!!")

                    1 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_electricyt,
                            null,
                            "create(context.resources, R.drawable.ic_front_electricyt,null)!!")

                    2 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_leaves,
                            null,
                            "create(context.resources, R.drawable.ic_front_leaves,null)!!")

                    3 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_big_tree,
                            null,
                            "create(context.resources, R.drawable.ic_front_big_tree,null)!!")

                    4 -> layerEmpty

                    else -> {
                        layer9
                    }
                }

                // village - may draw a boat
                if (!displayNextHours
                    && isWater && (random.nextInt(5) == 0 || debugLayersAnim)) {
                    showBoatsAnim = true

                    boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                        -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                        boatHeightRatio,
                        60, 60, 5)

                    arrBoats[0] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_boat2, null)
                }

            }

            // ----------------------------------------------
            "5" -> {

                layer3 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_sm_city_back,
                    null,
                    "create(context.resources, R.drawable.ic_sm_city_back,null)!!"
                )

                layer4 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_sm_city,
                    null,
                    "create(context.resources, R.drawable.ic_sm_city,null)!!"
                )

                layer5 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_sm_city_night,
                    null,
                    "create(context.resources, R.drawable.ic_sm_city_night,null)!!"
                )

                layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_ground_asphalt,
                    null,
                    "create(context.resources,  R.drawable.ic_ground_asphalt,null)!!"
                )

                layer9 = when(layerFrontRnd) {

                    0 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_trees,
                            null,
                            "create(context.resources, R.drawable.ic_front_trees,null)!!")

                    1 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_leaves,
                            null,
                            "create(context.resources, R.drawable.ic_front_leaves,null)!!")

                    2 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_lamps2,
                            null,
                            "create(context.resources, R.drawable.ic_front_lamps2,null)!!")

                    3 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_lamps1,
                            null,
                            "create(context.resources, R.drawable.ic_front_lamps1,null)!!")

                    4 -> layerEmpty

                    else -> {
                        layer9
                    }
                }

                if (!displayNextHours
                    && (random.nextInt(2) == 0 || debugLayersAnim)) {
                    showCarsAnim = true

                    arrCars[0] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car2, null)

                    arrCars[1] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car3, null)

                    // Three cars, with an empty slot between the second and the third.
                    arrCars[2] = null

                    arrCars[3] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car4, null)

                    // draw boat with cars
                    if (isWater) {
                        showBoatsAnim = true
                        if(random.nextBoolean()) {
                            boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                                -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                                boatHeightRatio,
                                25, 60, 5)
                            arrBoats[0] = ToolbarDrawableLoader.loadThemedDrawable(this,
                                R.drawable.ic_boat1, null)
                        }
                        else {
                            boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                                -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                                boatHeightRatio,
                                60, 60, 5)
                            arrBoats[0] = ToolbarDrawableLoader.loadThemedDrawable(this,
                                R.drawable.ic_boat2, null)
                        }
                    }
                }

            }

            // ----------------------------------------------
            "6" -> { // hamlet

                layer3 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_hamlet_back,
                    null,
                    "create(context.resources, R.drawable.ic_hamlet_back,null)!!"
                )

                layer4 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_hamlet,
                    null,
                    "create(context.resources, R.drawable.ic_hamlet,null)!!"
                )

                layer5 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this,
                    R.drawable.ic_hamlet_night,
                    null,
                    "create(context.resources, R.drawable.ic_hamlet_night,null)!!"
                )

                layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(
                    this, R.drawable.ic_ground_field,
                    null,
                    "create(context.resources,  R.drawable.ic_ground_field,null)!!"
                )

                layer9 = when(layerFrontRnd) {

                    0 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_trees,
                            null,
                            "create(context.resources, R.drawable.ic_front_trees,null)!!")

                    1 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_pines,
                            null,
                            "create(context.resources, R.drawable.ic_front_pines,null)!!")

                    2 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_leaves,
                            null,
                            "create(context.resources, R.drawable.ic_front_leaves,null)!!")

                    3 ->
                        ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_front_bush,
                            null,
                            "create(context.resources, R.drawable.ic_front_bush,null)!!")

                    4 -> layerEmpty

                    else -> {
                        layer9
                    }
                }

                // Hamlets get a single car only with the water condition codes and a 1 in 5
                // chance; it has its own size and line, 30 s travel and a 60 s delay.
                if (!displayNextHours &&
                    isWater && (random.nextInt(5) == 0
                    || debugLayersAnim)) {

                    showCarsAnim = true

                    val carWidth = 100
                    val carHeight = 35

                    carAnimDefArray = intArrayOf(DisplayUtils.DIPtoPX(carWidth),
                        DisplayUtils.DIPtoPX(carHeight), -DisplayUtils.DIPtoPX(300),
                        hamletHeightRatio, width, hamletHeightRatio,
                        30, 60, 5)

                    arrCars[0] = ToolbarDrawableLoader
                        .loadThemedDrawable(this, R.drawable.ic_car5, null)
                    // The hamlet car starts one car width left of the start x, replacing the
                    // position set for slot 0 earlier.
                    arrCarsXpos[0] = (carAnimDefArray[2] - carAnimDefArray[0]).toFloat()
                    arrCarsYpos[0] = carAnimDefArray[3].toFloat()
                }

            }

            else -> {}
        }

        // ---------------------------------------------------------------
        // Check if place with water
        // ---------------------------------------------------------------

        if(PlaceInfoProvider.isPlaceWithWater(placeInfo)) {
            // Water places drop cars and show the water ground, other places drop boats, so after
            // this block at most one vehicle kind stays on.
            showCarsAnim = false
            layer8 = ToolbarTaggedDrawableLoader.loadTaggedDrawable(this, R.drawable.ic_ground_water,
                null,
                "create(context.resources,  R.drawable.ic_ground_water,null)!!"
            )
        }
        else {
            showBoatsAnim = false
        }

        // ---------------------------------------------------------------
        // Check if low-end device - disable animation
        // ---------------------------------------------------------------
        if(!checkSlowDevice
            && PreferenceManager.getDefaultSharedPreferences(context).contains("testSlowDeviceDone")) {
            // A stored pass from an earlier run skips the measurement.
            checkSlowDevice = true
            slowDeviceMode = false
            if(Logger.LOG) {
                Logger.debug(TAG, "test slow device already done")
            }
        }
        // Vehicles stay off on slow devices and until the device check has finished.
        if(slowDeviceMode || !checkSlowDevice) {
            showCarsAnim = false
            showBoatsAnim = false
        }
        if(Logger.LOG) {
            Logger.debug(TAG, "create layers showCarsAnim=$showCarsAnim showBoatsAnim=$showBoatsAnim slowDeviceMode=$slowDeviceMode checkSlowDevice=$checkSlowDevice")
        }

        // Bakes the new layers; this needs the buffers from onSizeChanged, otherwise the lateinit
        // access throws and setWeatherCondition's catch ends the update.
        createLayers()

        // Compared on the next call to decide whether the particles need resetting.
        prevPrecType = precType
    }

    /**
     * Resets position and speed for the start (true) or end (false) message and measures its text
     * for the rounded background.
     */
    private fun initTextMsgAnim(isAnimStart: Boolean) {
        textMessageYpos = 0f
        textMessageAnimSpeed = 0.4f
        displayEndMsg = !isAnimStart
        val msgStr = context.getString(
            if (isAnimStart) R.string.next_hours_start
            else R.string.next_hours_end
        )
        val bounds = Rect()
        textMessagePaint.getTextBounds(msgStr, 0, msgStr.length, bounds)
        textMessageXSize = bounds.width()
        textMessageYSize = bounds.height()
    }

    /**
     * Cubic ease (1 − (1 − 2x)³) / 2: 0 maps to 0, 0.5 to 0.5 and 1 to 1, steep at the ends and
     * flat around 0.5. Inputs above 1 are clamped to 1; negative inputs pass through.
     */
    private fun interpolate(phase: Float): Float {

        val x =
            if (phase > 1.0f) 1.0f else phase// Our phase shouldn't be more the 1.0f, else it will go outside our normal range(-1.0f, 1.0f)
        return ((1 - (1 - 2.0 * x).pow(3.0)) / 2).toFloat()
    }

    /**
     * Grey when the rate character at index 2 is "1", except for the two scattered-rain codes: a
     * code whose characters from index 1 are "410" is grey, one ending in "210" is not.
     */
    private fun isGreyCond(curCond: String): Boolean {
        return (curCond.substring(1) != "210"
                && curCond.substring(1) != "310"
                && curCond.substring(2, 3) == "1")
    }

    // Grey tint for cloudy weather, faded in or out between the current and the next hour, then the night tint
    private fun tintGradientGreyNight(canvas: Canvas) {
        // Grey tint as in createLayers, then the night tint: at night 96 until timeScale 0.7 and
        // fading to 0 by sunrise; by day nothing until 0.7, then rising to 96 by sunset, so the
        // tint is continuous across sunset and sunrise.
        if (backIsGrey || backIsGreyNextHour) {
            layerTintRainPaint.alpha = tintRainAlpha.toInt()
            if (backIsGrey && !backIsGreyNextHour) {
                layerTintRainPaint.alpha =
                    DisplayUtils.remap(curHourColFrac, 1f, 0f, tintRainAlpha, 0f).toInt()
            } else if (!backIsGrey && backIsGreyNextHour) {
                layerTintRainPaint.alpha =
                    DisplayUtils.remap(curHourColFrac, 0f, 1f, 0f, tintRainAlpha).toInt()
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), layerTintRainPaint)
        }
        if (isNight) {
            layerTintNightPaint.alpha = tintNightAlpha.toInt()
            if (timeScale >= 0.7f) {
                layerTintNightPaint.alpha =
                    DisplayUtils.remap(timeScale, 0.7f, 1f, tintNightAlpha, 0f).toInt()
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), layerTintNightPaint)
        } else {
            if (timeScale >= 0.7f) {
                layerTintNightPaint.alpha =
                    DisplayUtils.remap(timeScale, 0.7f, 1f, 0f, tintNightAlpha).toInt()
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), layerTintNightPaint)
            }
        }
    }

    // Snow tint, faded in or out while the snow colour shifts
    private fun tintSnowGradient(canvas: Canvas) {
        // Snow tint on the ground and front layers: 150 when both hours have snow, otherwise faded
        // by shiftSnowCol / 40, e.g. snow arriving next hour with shiftSnowCol 20 gives 75.
        if (displaySnow || snowNextHour) {
            layerTintSnowPaint.alpha = tintSnowAlpha.toInt()
            val shiftFrac = 1f / shiftColSteps * shiftSnowCol
            if (displaySnow && !snowNextHour) {
                layerTintSnowPaint.alpha =
                    DisplayUtils.remap(shiftFrac, 1f, 0f, tintSnowAlpha, 0f).toInt()
            } else if (!displaySnow && snowNextHour) {
                layerTintSnowPaint.alpha =
                    DisplayUtils.remap(shiftFrac, 0f, 1f, 0f, tintSnowAlpha).toInt()
            }
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), layerTintSnowPaint)
        }
    }

    /**
     * Advances one boat per animation tick by the start-to-end distance / (travel s × 1000) × 30,
     * about one 30 ms share of the trip; a 1980-pixel trip over 60 s moves 0.99 px per tick. Past
     * the end it restarts from the start with the delay and the other direction during 11–18 h, or
     * is parked at twice the width.
     */
    private fun updateBoatAnim(i: Int) {
        if (arrBoatsAnimTime[i] > System.currentTimeMillis()) return
        val mirrored = arrBoatsMirrored[i]
        val w = boatsAnimDefArray[0]
        val h = boatsAnimDefArray[1]
        val animOutsideTime = (if (debugLayersAnim) 4 else boatsAnimDefArray[6])
        val animInsideTime = (if (debugLayersAnim) 1 else boatsAnimDefArray[7])
        val animMoveInX = (boatsAnimDefArray[4] - boatsAnimDefArray[2]).toFloat()
        val animMoveInXSpeed = animMoveInX / (animOutsideTime * 1000.0f) * 30f
        val animMoveInY = (boatsAnimDefArray[5] - boatsAnimDefArray[3]).toFloat()
        val animMoveInYSpeed = animMoveInY / (animOutsideTime * 1000.0f) * 30f
        if (arrBoatsXpos[i] < boatsAnimDefArray[4]) {
            arrBoatsXpos[i] += animMoveInXSpeed
            arrBoatsYpos[i] += animMoveInYSpeed
            val x = arrBoatsXpos[i].toInt()
            var y = arrBoatsYpos[i].toInt()
            if (mirrored) {
                // Mirrored boats sit 5dp lower, scaled like the other vehicle offsets.
                y += (DisplayUtils.DIPtoPX(5) * objAnimPosScale).toInt()
            }
            // The drawable spans y + h to y + 2h, one boat height below the stored y.
            arrBoats[i]?.setBounds(x, y + h, x + w, y + (2 * h))
        } else {
            val animHoursStart = hoursRangeAnimBoats.first
            val animHoursEnd = hoursRangeAnimBoats.last
            val curHour = calendar[Calendar.HOUR_OF_DAY]
            if (curHour in animHoursStart..animHoursEnd) {
                arrBoatsXpos[i] =
                    (boatsAnimDefArray[2] - (w * i)).toFloat()
                arrBoatsYpos[i] = boatsAnimDefArray[3].toFloat()
                arrBoatsAnimTime[i] =
                    System.currentTimeMillis() + animInsideTime * 1000
                arrBoatsMirrored[i] = !mirrored
            } else arrBoatsXpos[i] = (width * 2).toFloat()
        }
    }

    /**
     * Advances one car per tick like updateBoatAnim, but with a factor of 40 per 30 ms tick, so a
     * trip takes about 0.75 of the travel time, roughly 7.5 s for 10 s; past the end it restarts
     * during 6–21 h or is parked.
     */
    private fun updateCarAnim(carnum: Int) {
        if (arrCarsAnimTime[carnum] > System.currentTimeMillis()) return
        val direct = arrCarsMirrored[carnum]
        val w = carAnimDefArray[0]
        val h = carAnimDefArray[1]
        val speed = if (debugLayersAnim) 4 else carAnimDefArray[6]
        val delay = if (debugLayersAnim) 1 else carAnimDefArray[7]

        val inc = (carAnimDefArray[4] - carAnimDefArray[2]).toFloat() / (speed * 1000.0f) * 40.0f
        val incy = (carAnimDefArray[5] - carAnimDefArray[3]).toFloat() / (speed * 1000.0f) * 40.0f
        if (arrCarsXpos[carnum] < carAnimDefArray[4].toFloat()) {
            arrCarsXpos[carnum] += inc
            arrCarsYpos[carnum] += incy

            val xpos = arrCarsXpos[carnum].toInt()
            var ypos = arrCarsYpos[carnum].toInt()
            // Mirrored cars are drawn 10dp lower, scaled like the boats.
            if (direct) ypos += (objAnimPosScale * DisplayUtils.DIPtoPX(10)).toInt()

            arrCars[carnum]?.setBounds(xpos, ypos + h, xpos + w, ypos + h * 2)

        } else {
            val fromH = hoursRangeAnimCars.first
            val toH = hoursRangeAnimCars.last
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            if (fromH <= hour && hour <= toH) {
                    arrCarsXpos[carnum] = (carAnimDefArray[2] - (carAnimDefArray[0] * carnum)).toFloat()
                    arrCarsYpos[carnum] = carAnimDefArray[3].toFloat()
                    // Car 0 restarts 22 s plus the delay later; other slots restart 1 s per slot
                    // after car 0's stored start time.
                    arrCarsAnimTime[carnum] = if (carnum == 0) System.currentTimeMillis() + 22000 + delay * 1000 else arrCarsAnimTime[0] + carnum * 1000
                    arrCarsMirrored[carnum] = !direct
            } else {
                arrCarsXpos[carnum] = getWidth()*2.toFloat()
            }
        }
    }

    /**
     * Ends next-hours mode; the loop notices within one sleep and restores the current condition,
     * refreshing the view model.
     */
    fun disableDisplayNextHourMode() {
        displayNextHours = false
        WeatherForecast.setHoursDelta(0)
    }

    /**
     * Like disableDisplayNextHourMode, but also sets forceExit so the restore skips the view model
     * refresh.
     */
    fun disableDisplayNextHourModeImmediate() {
        displayNextHours = false
        WeatherForecast.setHoursDelta(0)
        forceExit = true
    }

    // ---------------------------------------------------------------------
    fun initCalendar(cal: Calendar, start_hour: Int, start_min: Int, end_hour: Int, end_min: Int) {

        // A disabled view keeps its previous calendar and timeScale.
        if (disabled) return

        calendar = cal

        val timeZone = calendar.timeZone

        // The shown time follows the calendar's zone.
        hourFormat.timeZone = timeZone

        val curHour = calendar.get(Calendar.HOUR_OF_DAY)

        // cal dans la fourchette alors jour sinon Nuit
        isNight = WeatherData.isNight(cal, start_hour, start_min, end_hour, end_min)

        // Sunset and sunrise on today's date in that zone; if the sunrise hour is later than the
        // sunset hour, sunrise moves to the day before so the day length stays positive.
        val calDawn = Calendar.getInstance(timeZone)
        calDawn.set(Calendar.HOUR_OF_DAY, end_hour)
        calDawn.set(Calendar.MINUTE, end_min)
        calDawn.set(Calendar.SECOND, 0)

        val calSun = Calendar.getInstance(timeZone)
        calSun.set(Calendar.HOUR_OF_DAY, start_hour)
        calSun.set(Calendar.MINUTE, start_min)
        calSun.set(Calendar.SECOND, 0)
        if (start_hour > end_hour) calSun.add(Calendar.DATE, -1)

        // Day length in minutes: sunrise 06:30 and sunset 20:15 give 825, so the night is 1440 −
        // 825 = 615.
        val dayDuration = (calDawn.time.time - calSun.time.time) / 1000f / 60
        dayDurationMins = dayDuration.toInt()
        nightDurationMins = 1440 - dayDurationMins
        nightDurationMinsFrac = 0
        dayDurationMinsFrac = 0
        // Night: minutes until the next sunrise, taken on the next day when the current hour is
        // past the sunrise hour. At 23:00 with sunrise 06:30 that is 450, so elapsed = 615 − 450 =
        // 165 and timeScale = 165 / 615 ≈ 0.27.
        if (isNight) {
            val calSun3 = calendar.clone() as Calendar
            calSun3.set(Calendar.HOUR_OF_DAY, start_hour)
            calSun3.set(Calendar.MINUTE, start_min)
            calSun3.set(Calendar.SECOND, 0)
            calSun3.add(Calendar.DATE, if (curHour > start_hour) 1 else 0)

            val durEnd = (calSun3.time.time - cal.time.time) / 1000 / 60
            nightDurationMinsFrac = nightDurationMins - durEnd.toInt()

            timeScale = 1.0f / nightDurationMins * nightDurationMinsFrac
        } else {
            val calSun2 = calendar.clone() as Calendar
            calSun2.set(Calendar.HOUR_OF_DAY, end_hour)
            calSun2.set(Calendar.MINUTE, end_min)
            calSun2.set(Calendar.SECOND, 0)
            // Day: minutes until sunset; at 12:00 with sunset 20:15 that is 495, so elapsed = 825
            // − 495 = 330 and timeScale = 0.4.
            calSun2.add(Calendar.DATE, if (curHour > end_hour) 1 else 0)

            val durEnd = (calSun2.time.time - cal.time.time) / 1000 / 60
            dayDurationMinsFrac = dayDurationMins - durEnd.toInt()

            timeScale = 1.0f / dayDurationMins * dayDurationMinsFrac
        }
        // 0 at sunrise or sunset, 90 halfway, 180 at the end.
        arcAngleIcoSunMoon = (timeScale * 180).toInt()

        if (Logger.LOG) Logger.d(TAG, "init initCalendar curHour:"+curHour+" min:"+calendar.get(Calendar.MINUTE)+ "  isnight=" + isNight + " dayDurationMins=" + dayDurationMins + " dayFrac:" + dayDurationMinsFrac + " nightDurationMins=" + nightDurationMins + "  nightFrac=" + nightDurationMinsFrac + "  backgroundIsGrey=" + backIsGrey + " backIsGreyNextHour=" + backIsGreyNextHour + " curHourColFrac=" + curHourColFrac + " shiftGreyCol=" + shiftGreyCol)
        // Forces the next onDraw to rebuild layers and gradients for the new time.
        lastTimeScale = 0.0f
        firstInitDone = true

        post { initCalendarLambda(this) }

    }

    /**
     * True whenever the view is not at full scale.
     */
    fun isReduced(): Boolean {
        return !(scale == 1.0f)
    }

    /**
     * Reloads calendar and condition for the current location unless next-hours mode or its end
     * message is running; exceptions, including the one thrown before any provider has been set,
     * are ignored.
     */
    fun notifyDataUpdated() {
        if (disabled) return

        if (Logger.LOG) Logger.d(TAG, "notifyDataUpdated")

        if (!displayNextHours && !displayEndMsg) {
            try {
                val timeZone = TimeZone
                    .getTimeZone(LocationManager2.getInstance().curLocation.getTimeZone(context))

                val placeInfo =
                    PlaceInfoProvider.getPlaceInfo(context, LocationManager2.getInstance().curLocation.locGeoID)
                val timeZone_Calendar = Calendar.getInstance(timeZone)

                val start_hour = dispDataProvider!!.getSunriseHour(0)
                val start_min = dispDataProvider!!.getSunriseMin(0)
                val end_hour = dispDataProvider!!.getSunsetHour(0)
                val end_min = dispDataProvider!!.getSunsetMin(0)
                initCalendar(timeZone_Calendar, start_hour, start_min, end_hour, end_min)
                setWeatherCondition(dispDataProvider!!, placeInfo, timeZone_Calendar)

            } catch (ignored: Exception) {
            }

        }
    }

    /**
     * Starts the animation thread on every attach. Each 30 ms tick it moves and sorts particles,
     * times thunder strikes, steps fadeColAnim and the cloud fade, and advances cars and boats;
     * onDraw reads what it writes.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (disabled) return

        if (Logger.LOG) Logger.d(TAG, "onAttachedToWindow")

        updateView = true
        val animThread = Thread {
            var isScaleOne: Boolean
            try {
                while (updateView) {
                    isScaleOne = scale == 1f
                    // Particles move only at full scale; while collapsed they hold still.
                    if ((displayRain or displaySnow) and (precipDropSize > 0)) {
                        var j = 0
                        while (j < precipDropSize) {
                            // Rain falls without extra force; sleet gets twice the shared gravity
                            // and snow the gravity once before falling.
                            if (precipDropArray[j] != null && precipDropArray[j]!!.type == WeatherParticle.TYPE_RAIN) {
                                if (isScaleOne) precipDropArray[j]?.fall()
                            } else {
                                if (isScaleOne) {
                                    if (precipDropArray[j] != null && precipDropArray[j]!!.type == WeatherParticle.TYPE_SLEET) {
                                        val gravity = WeatherParticle.gravity
                                        precipDropArray[j]?.applyForce(
                                            Vector3(
                                                gravity.x * 2,
                                                gravity.y * 2,
                                                gravity.z * 2
                                            )
                                        )
                                    } else {
                                        precipDropArray[j]?.applyForce(WeatherParticle.gravity)
                                    }
                                    precipDropArray[j]?.fall()
                                }
                            }
                            j++
                        }
                        // Copies the active particles and sorts them by ascending zIndex, so
                        // onDraw paints them back to front; the comparator's !! relies on
                        // onSizeChanged having filled every entry.
                        tempDropArray = precipDropArray.copyOf(precipDropSize)

                        // sort the array
                        val compareZindex: Comparator<WeatherParticle?> =
                            Comparator { p1, p2 -> compareValues(p1!!.zIndex, p2!!.zIndex) }
                        if (tempDropArray.size > 1) Arrays.sort(
                            tempDropArray,
                            compareZindex
                        )
                    }
                    // A strike at most every 5 s when the code contains "440" (ignoring case),
                    // otherwise every 7 s.
                    if (displayThunder && (System.currentTimeMillis() - thunderRepeatTime) > (if (wLayersCurCond.contains(
                            "440",
                            true
                        )
                    )
                        5000
                    else
                        7000)
                    ) {
                        // The offset goes up to 80% of the width to the left. nextInt needs a
                        // bound above 0, so a view narrower than 2 px gets the offset 0.
                        rndThunderXpos =
                            -random.nextInt((width.toFloat() * .8f).toInt().coerceAtLeast(1))
                        // Time of this strike, read by onDraw to fade the thunder layer.
                        thunderRepeatTime = System.currentTimeMillis()
                    }
                    // Reaches 1 after 25 ticks of 0.04.
                    if (fadeColAnim < 1f) {
                        fadeColAnim += .04f
                        if (fadeColAnim > 1f) fadeColAnim = 1f
                    }

                    // Cross-fade of the cloud layers, run only while something is shown.
                    if (layerBUF0 != null) {
                        if (changeWLayers) {
                            // Fade out; at 0 the shown layers switch to the new ones at alpha 0,
                            // and the next ticks take the fade-in branch.
                            wLayersAlpha -= .05f
                            if (wLayersAlpha <= 0) {
                                wLayersAlpha = 0f
                                layerBUF0 = layerSky
                                layerBUF1 = layerSky2
                                layerSky?.setAlpha(0)
                                layerBUF1?.setAlpha(0)
                                // A null new layer leaves that slot empty.
                                if (layerSky == null) layerBUF0 = null
                                if (layerSky2 == null) layerBUF1 = null
                                changeWLayers = false
                            } else {
                                layerBUF0?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                                layerBUF1?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                            }
                        } else {
                            // Fade in by 0.05 per tick up to the 130 maximum.
                            if (wLayersAlpha < 1f) {
                                wLayersAlpha += .05f
                                layerBUF0?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                                layerBUF1?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                            }
                        }
                    }

                    // Vehicles advance only while their flags are on; empty slots are skipped.
                    if (showCarsAnim && maxCars > 0) {
                        for (i in 0 until maxCars) {
                            if (arrCars[i] != null) updateCarAnim(i)
                        }
                    }
                    if (showBoatsAnim && maxBoats > 0) {
                        for (i in 0 until maxBoats) {
                            if (arrBoats[i] != null) updateBoatAnim(i)
                        }
                    }

                    Thread.sleep(30)
                }
            } catch (e: Exception) {
                // Any exception, including an interrupt during sleep, ends the thread; a later
                // attach starts a new one.
                if (Logger.LOG) Logger.e(
                    TAG,
                    "main loop animation thread error :" + e.message
                )
            }
            if (Logger.LOG) Logger.d(TAG, "onAttachedToWindow end of anim thread")
        }
        animThread.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The animation thread sees this on its next tick and ends.
        updateView = false

        if (Logger.LOG) Logger.d(TAG, "onDetachedFromWindow")
    }

    /**
     * Paints one frame in order: sky gradient, stars, sun or moon with clouds cut out plus halo,
     * the baked scenery, vehicles with the front layer, thunder, particles, the front layer again
     * over rain or snow, the slow device overlay, then the bottom oval, arcs, labels and arc icon.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (disabled)
            return
        if (dispDataProvider == null) return

        // Grey blend fraction for this frame, 0..1.
        calcShiftGrey()
        curHourColFrac = (1f / shiftColSteps * shiftGreyCol)

        val height = this.height
        // Animate weather alpha
        val alphaScale = if (scale == 1f) 1f else Math.max(0f, scale - ((1f - scale) * 1.6f))
        // First frame after layers were loaded: show them directly.
        if (layerBUF0 == null) {
            // Change buffer image
            layerBUF0 = layerSky
            layerBUF1 = layerSky2
        }
        // While collapsing, clouds fade faster than the scale: alphaScale = scale − 1.6 × (1 −
        // scale), 0.48 at 0.8 and 0 below about 0.615.
        if (scale != 1f) {
            layerBUF0?.alpha = (weatherMaxAlpha * alphaScale).toInt()
            layerBUF1?.alpha = (weatherMaxAlpha * alphaScale).toInt()
        }
        arcSize = DisplayUtils.DIPtoPX(36) + tabletMargin
        extendOverBoundary = arcSize / 2f

        ovalPaint.color = colorBackground
        ovalPaint.alpha = 255
        // Before the first initCalendar only the sky and the oval are drawn.
        if (!firstInitDone) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundSkyPaint)
            canvas.drawOval(-extendOverBoundary, height - arcSize * scale,
                    width.toFloat() + extendOverBoundary, height + arcSize * scale, ovalPaint)
            return
        }
        // Rebuild the baked scenery when the scale or the time moved, and on every frame until the
        // slow device check has finished.
        if (scale != lastScale || timeScale != lastTimeScale || !checkSlowDevice) {
            if (slowDeviceMode) {
                if (scale == 1f)
                    createLayers()
            } else {
                val testTime = System.currentTimeMillis()
                createLayers()

                if (!checkSlowDevice) {
                    checkLayerGenTime = (System.currentTimeMillis() - testTime) + checkLayerGenTime
                    checkSlowDeviceIter++
                    if (checkSlowDeviceIter == 3) {
                        checkSlowDevice = true
                        if (Logger.LOG) Logger.d(TAG, "check slow device done, lost frames to createLayers: " + (checkLayerGenTime / 3))
                        // An average over 60 ms per rebuild means slow: 210 ms in total gives 70.
                        slowDeviceMode = checkLayerGenTime / 3 > 60

                        // Remember that the device passed the check
                        if (!slowDeviceMode) {
                            // A pass is stored so later runs skip the check; a failure is not
                            // stored, so the check runs again next time.
                            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                            defaultSharedPreferences.edit().putBoolean("testSlowDeviceDone", true).apply()
                        }
                    }
                }
            }
            lastScale = scale
            lastTimeScale = timeScale
        }

        // Sky first. bgColor below is the brightness of stars, sun and moon: 0 when both hours are
        // grey, 255 when neither is, and fading with the grey fraction during a transition, e.g.
        // 127 halfway into clear turning grey.
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundSkyPaint)
        //------------------------------------------------------
        // STARS
        //------------------------------------------------------
        val bgColor = if (backIsGreyNextHour && backIsGrey)
            0
        else if (backIsGrey)
            DisplayUtils.remap(curHourColFrac, 1f, 0f, 0f, 255f).toInt()
        else if (backIsGreyNextHour)
            DisplayUtils.remap(curHourColFrac, 0f, 1f, 255f, 0f).toInt()
        else
            255

        // Stars only at night and while the sky is not fully grey.
        if (isNight && bgColor > (0)) {
            // Draw stars
            // Iterate all sky stars and apply a different starlight alpha
            if (amountOfStars - 1 > 0) {
                var skStar = 0
                do {
                    // Star alpha = half the brightness minus half the star's height share; at
                    // height 300 a star at y 150 with full brightness gets 127 − 127 / 2 = 64.
                    // Negative values become 0.
                    val curAlpha: Int = ((bgColor / 2) * alphaScale).toInt() - ((255f / height) * skyStarsYP[skStar]).toInt() / 2
                    starsPaint.alpha = if (curAlpha < 0) 0 else curAlpha
                    canvas.drawCircle(skyStarsXP[skStar].toFloat(), 0f + DisplayUtils.scaleOffset(1f, scale, height - arcSize, skyStarsYP[skStar].toFloat()),
                            DisplayUtils.DIPtoPX(1).toFloat(), starsPaint)
                    skStar++
                } while (skStar < amountOfStars - 1)
            }
        }

        //------------------------------------------------------
        // DRAW SUN/MOON
        //------------------------------------------------------
        var cxSun = width * timeScale - sunMoonMaskSize / 2
        // The sun rises by |sin(timeScale × 180°)| × mask size above height / 4: highest at
        // timeScale 0.5 and at height / 4 at both ends. Its x runs from minus half a mask to width
        // minus half a mask.
        val verticalOffset = abs(Math.sin(Math.toRadians((timeScale * 180f).toDouble())) * sunMoonMaskSize)
        val cySun = (height / 4 - verticalOffset).toInt()
        cxSun = cxSun.toInt().toFloat()

        canvasSunMoonMask.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvasSunMoonMask2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // Vertical span of the cloud layer: it follows the collapse offset, except in slow mode,
        // where it covers the full height.
        val tp = if (slowDeviceMode) (0) else ((height * (1f - scale)).toInt())
        val tp2 = if (slowDeviceMode) height else (DisplayUtils.scaleOffset(1f, scale, height.toFloat(), height.toFloat()).toInt())
        val tp3 = 0

        // Prepare Sun/Moon mask
        val sunRadius = (sunMoonMaskSize / 2).toFloat()
        // Offsets that place the cloud layer in mask coordinates, so the piece drawn into the mask
        // is the piece over the sun.
        val cx = (sunMoonMaskSize / 2 + -cxSun).toInt()
        val cy = (sunMoonMaskSize / 2 + -cySun).toInt()
        // Start radius of the halo rings; each ring adds 15dp to it.
        var radius = sin(296.08813203268073).toFloat() * 15f + 75f
        // Sun or moon is drawn into the mask at the sky brightness; at brightness 0 nothing is
        // drawn.
        if (isNight) {
            moon.setBounds(0, 0, sunMoonMaskSize, sunMoonMaskSize)
            moon.alpha = (bgColor * alphaScale).toInt()
            if (moon.alpha > 0)
                moon.draw(canvasSunMoonMask)
        } else {
            sun.setBounds(0, 0, sunMoonMaskSize, sunMoonMaskSize)
            sun.alpha = (bgColor * alphaScale).toInt()
            if (sun.alpha > 0)
                sun.draw(canvasSunMoonMask)
        }
        layerBUF0?.setBounds(0 + cx, tp + tp3 + cy,
                cx + width + 0, tp3 + tp2 + cy)
        layerBUF0?.draw(canvasSunMoonMask2)
        // DST_OUT removes the cloud shape from the sun or moon, so the sun bitmap drawn after the
        // clouds looks as if it were behind them.
        canvasSunMoonMask.drawBitmap(sunMoonMask2Bitmap, 0f, 0f, layerSunMoonPaint)
        layerBUF0?.setBounds(0, 0 + tp, 0 + width, 0 + tp2)
        layerBUF0?.draw(canvas)
        canvas.drawBitmap(sunMoonMaskBitmap, cxSun - sunRadius, cySun - sunRadius, null)
        // Rings 2 to 4 are drawn while ring 1 only grows the radius; alpha = 0.2 / ring ×
        // brightness, e.g. 0.1 × 255 = 25 for ring 2 at full scale.
        if (bgColor > 0) {
            var index = 1
            do {
                val alpha = 0.2 / index * (if (scale == 1f) bgColor else ((bgColor * alphaScale).toInt()))
                glowingHaloPaint.color = Color.argb((alpha * (if (scale == 1f) 1f else Math.max(0f, scale - ((1f - scale) * 1.6f)))).toInt(), 255, 255, 255)
                if (index > 1)
                    canvas.drawCircle(cxSun, cySun.toFloat(), radius, glowingHaloPaint)
                radius += DisplayUtils.DIPtoPX(15).toFloat()
                index++
            } while (index <= 4)
        }
        // Rain or snow means particles and the front layer are drawn after the vehicles.
        val isWeatherFront = displayRain || displaySnow
        //------------------------------------------------------
        // WEATHER ANIMATIONS
        //------------------------------------------------------
        canvas.drawBitmap(bufImgBitmap, 0f, 0f, null)

        val fullScale = scale == 1f
        // Vehicles are composed in buf3 so particles and the front layer can join them there; slow
        // devices and snow skip this.
        val drawCars = !slowDeviceMode && !displaySnow && (showCarsAnim || showBoatsAnim)
        if (drawCars) {
            canvas3ImgBuf.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // Vehicles move only at full scale outside next-hours mode, so only then are they
            // drawn.
            if (fullScale && !displayNextHours)
                drawCarsBoats(canvas3ImgBuf)

            // Without rain or snow, the front layer and tints go over the vehicles here.
            if (!isWeatherFront) {
                if (layer9 != layerEmpty && !displayWater)
                    createFrontLayers(canvas3ImgBuf)

                tintGradientGreyNight(canvas3ImgBuf)
                tintSnowGradient(canvas3ImgBuf)
            }
            canvas.drawBitmap(buf3ImgBitmap, 0f, 0f, null)
        }

        if (displayThunder) {
            // Fade out the lightning layer after a strike
            val lastTimeDisplayThunder = System.currentTimeMillis() - thunderRepeatTime
            // The thunder layer fades over 1.5 s after a strike: alpha = 255 − 0.17 × ms, so 127
            // at 750 ms.
            if (lastTimeDisplayThunder <= 1500L) {
                val thunderAlpha = 255f - lastTimeDisplayThunder * 0.17f
                layerBUF1?.alpha = thunderAlpha.toInt()
                layerBUF1?.setBounds(0 + rndThunderXpos, tp + tp3, rndThunderXpos + 0 + width, tp3 + tp2)
                layerBUF1?.draw(canvas)
            }
        }

        // Particles are fully opaque at full scale and fade with alphaScale while collapsing.
        var particleAlpha = if (isWeatherFront) (255f * alphaScale).toInt() else (0)

        // No precipitation, no vehicles and zero particle alpha: the frame needs no follow-up
        // redraw.
        var isRainAnimated = true
        if (!isWeatherFront) {
            if (particleAlpha <= (0) && !showCarsAnim && !showBoatsAnim)
                isRainAnimated = false
        }
        if (fullScale) {
            // While rain or snow is switching, particle alpha follows fadeColAnim: rising to 255
            // when precipitation starts, falling to 0 when it stops.
            if (prevDrawRainStatus != displayRain || prevDrawSnowStatus != displaySnow) {
                particleAlpha = ((fadeColAnim * 255f).toInt())
                if (!isWeatherFront)
                    particleAlpha = 255 - particleAlpha
            }
        }
        // Draw rain/snow
        if (isWeatherFront || particleAlpha > (0)) {
            // RAIN:
            if (scatteredRain) {
                // Scattered rain shows particles for 3.5 s, then hides them for 3.5 s.
                if (System.currentTimeMillis() - scatteredRainInterm > 3500) {
                    scatteredRainInterm = System.currentTimeMillis()
                    scatteredRainSwitch = !scatteredRainSwitch
                }
                if (scatteredRainSwitch) {
                    for (weatherParticle in tempDropArray) {
                        if (weatherParticle != null) {
                            // With vehicles, particles go into buf3 over them; otherwise straight
                            // onto the canvas.
                            weatherParticle.draw(if (drawCars) canvas3ImgBuf else canvas, tp, particleAlpha)
                        }
                    }
                }
            } else {
                // REGULAR RAIN/SNOW
                for (weatherParticle in tempDropArray) {
                    if (weatherParticle != null) {
                        weatherParticle.draw(if (drawCars) canvas3ImgBuf else canvas, tp, particleAlpha)
                    }
                }
            }
        }
        //------------------------------
        // DRAW FRONT LAYERS OVER RAIN/SNOW
        //------------------------------
        if (!slowDeviceMode && isWeatherFront && layer9 != layerEmpty && !displayWater) {
            // The front layer goes over the particles; when vehicles already filled buf3 its
            // content is kept, otherwise it is cleared first.
            if (!drawCars) canvas3ImgBuf.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            createFrontLayers(canvas3ImgBuf)
            tintSnowGradient(canvas3ImgBuf)
            tintGradientGreyNight(canvas3ImgBuf)
            canvas.drawBitmap(buf3ImgBitmap, 0f, 0f, null)
        }

        // Self-invalidate only at full scale with something moving; next-hours mode redraws
        // through drawTextNextHours and initCalendar.
        if (!displayNextHours && fullScale && isRainAnimated) {
            post { invalidate() }
        }
        if (displayNextHours || displayEndMsg) drawTextNextHours(canvas)

        if (slowDeviceMode) {
            // SLOW DEVICE layer
            val deviceAlpha = ((1f - scale) * 2 * 255).toInt()
            slowDevicePaint.alpha = (if ((255) <= deviceAlpha) 255 else deviceAlpha)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), slowDevicePaint)
        }

        //------------------------------------------------------
        // DRAW TOP INFO LABELS
        //------------------------------------------------------
        // Draw at the ending of the animation the time message
        val labelScale = if (scale == 1f) 1f else Math.max(0f, scale - ((1f - scale) * 2.5f))
        // Labels fade faster still: labelScale = scale − 2.5 × (1 − scale), 0.3 at scale 0.8
        // (alpha 76) and 0 below about 0.714.
        val animAlpha = (255f * labelScale).toInt()

        ovalPaint.color = colorBackground
        ovalPaint.alpha = 255
        // The oval reaches half an arc size past both sides and arcSize × scale above and below
        // the bottom edge; its upper half shows as the arc covering the scene.
        canvas.drawOval(-extendOverBoundary, height - arcSize * scale,
                width.toFloat() + extendOverBoundary, height + arcSize * scale, ovalPaint)

        // Arc anchor points
        val cX = (width / 2f)
        // Half width of the oval, overhang included.
        val ovalW = (width.toFloat() + extendOverBoundary + extendOverBoundary) / 2f
        val ovalH = (arcSize * scale)

        // Draw the arc line
        arcLinePaint.color = colorPrimary
        arcLinePaint.alpha = animAlpha
        arcLineRect.set((cX - ovalW), (height - ovalH), (cX + ovalW), (height + ovalH))
        // Angles start at 3 o'clock and run clockwise, so 180° for 180° traces the visible upper
        // half.
        canvas.drawArc(arcLineRect, 180f, 180f, false, arcLinePaint)
        // Draw arc line (colored)
        arcLinePaint.color = colorAccent
        arcLinePaint.alpha = animAlpha
        // Progress arc from 30° at timeScale 0 to 30 + 0.7 × 180 = 156° at the end.
        canvas.drawArc(arcLineRect, 180f, (30f + arcAngleIcoSunMoon * 0.7f), false, arcLinePaint)

        val text = if (timeMode) hourFormat.format(calendar.time) else titleMessage

        //----------------------
        // DRAW TEXTS
        //----------------------
        textFontPaint.alpha = animAlpha
        val y: Int
        // In next-hours mode the weather description is the main label and the time moves to the
        // subtitle.
        if (displayNextHours) {
            // Display center weather text label
            textFontPaint.getTextBounds(curWeatherTxt, 0, curWeatherTxt.length, textBounds)
            // Baseline at height − text height − 2dp.
            y = (height - textBounds.height() - DisplayUtils.DIPtoPX(2)).toInt()
            canvas.drawText(curWeatherTxt, 0 + width / 2f, y.toFloat(), textFontPaint)
        } else {
            textFontPaint.getTextBounds(text, 0, text.length, textBounds)
            y = (height - textBounds.height() - DisplayUtils.DIPtoPX(2)).toInt()
            canvas.drawText(text, (0 + width / 2f), y.toFloat(), textFontPaint)
        }

        //---------------------------
        // Draw 'Local time' subtitle
        //---------------------------
        textFontSmallPaint.alpha = animAlpha
        // Subtitle one text height below, using the main label's measured height.
        val y2: Int = (y + textBounds.height())
        textFontSmallPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(if (displayNextHours) text else resources.getString(R.string.local_time), 0 + width / 2f, y2.toFloat(), textFontSmallPaint)
        //---------------------------
        // Draw time labels at sides
        //---------------------------
        var x: Float = (0f + DisplayUtils.DIPtoPX(15) + tabletMargin)
        // Left label left-aligned and right label right-aligned, each 15dp plus the tablet margin
        // from its edge.
        textFontSmallPaint.textAlign = Paint.Align.LEFT
        canvas.drawText(labelTimeLeftSide, x, y2.toFloat(), textFontSmallPaint)
        textFontSmallPaint.textAlign = Paint.Align.RIGHT
        x = (0 + width - x)
        canvas.drawText(labelTimeRightSide, x, y2.toFloat(), textFontSmallPaint)

        //------------------------------------------------------
        // DRAW GLOWING HALO FOR SUN/MOON ON ARC LINE
        //------------------------------------------------------
        val anchorDP = DisplayUtils.DIPtoPX(16)
        // Angle of the sun/moon icon on the arc, in degrees
        val iconAngle = (arcAngleIcoSunMoon * 0.7 + 300) % 360.0
        // Point on the oval at the progress arc's end, with the angle measured clockwise from the
        // top: arcAngle 0 gives 300°, drawArc's 210°, 30° after the arc start; 180 gives 66°,
        // drawArc's 336°.
        val scaledCx: Int = (cX + sin(Math.toRadians(iconAngle)) * ovalW).toInt()
        val scaledCy: Int = (0 + height - cos(Math.toRadians(iconAngle)) * ovalH).toInt()
        val alpha: Float
        if (isNight) {
            // The night halo follows scale directly, the day halo labelScale.
            alpha = 16 * scale

            smallMoon.alpha = animAlpha

            // centered moon ico
            x = (anchorDP / 2).toFloat()
            // Moon icon centred on the point.
            val sms0: Int = (scaledCx - x).toInt()
            val sms1: Int = (scaledCy - x).toInt()

            // glowing halo (night)
            glowingHaloPaint.color = Color.argb(alpha.toInt(), 255, 255, 160)
            canvas.drawCircle(scaledCx.toFloat(), scaledCy.toFloat(), DisplayUtils.DIPtoPX(10).toFloat(), glowingHaloPaint)

            smallMoon.setBounds(sms0, sms1, sms0 + anchorDP, sms1 + anchorDP)
            smallMoon.draw(canvas)
        } else {
            alpha = 16f * labelScale

            // glowing halo (day)
            glowingHaloPaint.color = Color.argb(alpha.toInt(), 255, 255, 160)
            canvas.drawCircle(scaledCx.toFloat(), scaledCy.toFloat(), DisplayUtils.DIPtoPX(10).toFloat(), glowingHaloPaint)

            // small yellow dot
            glowingHaloPaint.color = Color.argb(animAlpha, 253, 218, 160)
            canvas.drawCircle(scaledCx.toFloat(), scaledCy.toFloat(), (DisplayUtils.DIPtoPX(7)).toFloat(), glowingHaloPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (Logger.LOG) Logger.d(TAG, "onMeasure $widthMeasureSpec x $heightMeasureSpec arcSize=$arcSize extendOverBoundary=$extendOverBoundary")
    }

    /**
     * Recreates everything that depends on the size: the sky shader, the mirror matrix, the tile
     * width, the buffers, particles and stars, and then reloads the layers.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Zero sizes are ignored, so buffers are never created with a zero dimension.
        if (w == 0 || h == 0) return

        if (Logger.LOG) Logger.d(TAG,"onSizeChanged w:$width h:$height")

        // Sky gradient for the new height, ending 10dp above the bottom.
        backgroundSkyPaint.shader = getGradient(BackgroundLayer.SKY,0F,0F,0F, height.toFloat() - DisplayUtils.DIPtoPX(10))

        matrixFlipH.reset()
        matrixFlipH.postScale(-1f, 1f, width / 2f, height / 2f)
        val doubleHeight = h * 2
        // Tile width = min(w, 2h).
        maxWidthRatio = if (w > doubleHeight) doubleHeight else w

        // Later size changes recreate the buffers only when the size really changed.
        if (::bufImgBitmap.isInitialized) {
            if (bufImgBitmap.width != w || bufImgBitmap.height != h) {
                bufImgBitmap.recycle()
                buf2ImgBitmap.recycle()
                buf3ImgBitmap.recycle()
                sunMoonMaskBitmap.recycle()
                sunMoonMask2Bitmap.recycle()
                try {
                    bufImgBitmap = Bitmap.createBitmap(null as DisplayMetrics?, w, h, Bitmap.Config.ARGB_8888)
                    canvasImgBuf.setBitmap(bufImgBitmap)
                    buf2ImgBitmap = Bitmap.createBitmap(null as DisplayMetrics?, w, h, Bitmap.Config.ARGB_8888)
                    canvas2ImgBuf.setBitmap(buf2ImgBitmap)
                    buf3ImgBitmap = Bitmap.createBitmap(null as DisplayMetrics?, w, h, Bitmap.Config.ARGB_8888)
                    canvas3ImgBuf.setBitmap(buf3ImgBitmap)
                    sunMoonMaskBitmap = Bitmap.createBitmap(null as DisplayMetrics?, sunMoonMaskSize, sunMoonMaskSize, Bitmap.Config.ARGB_8888)
                    canvasSunMoonMask = Canvas(sunMoonMaskBitmap)
                    sunMoonMask2Bitmap = Bitmap.createBitmap(null as DisplayMetrics?, sunMoonMaskSize, sunMoonMaskSize, Bitmap.Config.ARGB_8888)
                    canvasSunMoonMask2 = Canvas(sunMoonMask2Bitmap)
                    outofmem = false
                }
                catch (e: OutOfMemoryError) {
                    // On failure every buffer reference is recycled, the view is disabled and the
                    // method returns before particles, stars and layers are reset.
                    bufImgBitmap.recycle()
                    buf2ImgBitmap.recycle()
                    buf3ImgBitmap.recycle()
                    sunMoonMaskBitmap.recycle()
                    sunMoonMask2Bitmap.recycle()
                    disabled = true
                    outofmem = true
                    return
                }
                if (Logger.LOG) Logger.d(TAG,"onSizeChanged create buf img w:$width h:$height")
            }
            // Particles take the new size and restart.
            for(i in precipDropArray) {
                i?.width = width
                i?.height = height
                i?.initDrop()
            }
        } else { //first time
            if (Logger.LOG) Logger.d(TAG,"onSizeChanged create buf img w:$width h:$height")
            bufImgBitmap = Bitmap.createBitmap(null as DisplayMetrics?, w, h, Bitmap.Config.ARGB_8888)
            canvasImgBuf = Canvas(bufImgBitmap)
            buf2ImgBitmap = Bitmap.createBitmap(null as DisplayMetrics?, w, h, Bitmap.Config.ARGB_8888)
            canvas2ImgBuf = Canvas(buf2ImgBitmap)
            buf3ImgBitmap = Bitmap.createBitmap(null as DisplayMetrics?, w, h, Bitmap.Config.ARGB_8888)
            canvas3ImgBuf = Canvas(buf3ImgBitmap)
            sunMoonMaskBitmap = Bitmap.createBitmap(null as DisplayMetrics?, sunMoonMaskSize, sunMoonMaskSize, Bitmap.Config.ARGB_8888)
            canvasSunMoonMask = Canvas(sunMoonMaskBitmap)
            sunMoonMask2Bitmap = Bitmap.createBitmap(null as DisplayMetrics?, sunMoonMaskSize, sunMoonMaskSize, Bitmap.Config.ARGB_8888)
            canvasSunMoonMask2 = Canvas(sunMoonMask2Bitmap)
            // First time: 300 snow particles with no wind; initLayers sets the real type when it
            // differs from prevPrecType.
            precipDropArray = Array(precipDropMaxSize) {
                WeatherParticle(width, height, WeatherParticle.TYPE_SNOW, 0f)
            }
        }

        // New random star positions for the new size.
        if (amountOfStars - 1 > 0) for (i in 0 until amountOfStars - 1) {
            skyStarsXP[i] = random.nextInt(width)
            skyStarsYP[i] = random.nextInt((height * 0.8f).toInt())
        }

        // carAnimDefArray is set once initLayers has run its vehicle setup; the layers are then
        // reloaded with the same code so the widths and positions follow the new size, and
        // clearing wLayersCurCond defeats the duplicate check.
        if (::carAnimDefArray.isInitialized) {
            val retrigger = wLayersCurCond
            wLayersCurCond = ""
            initLayers(
                retrigger,
                wLayersCurPI,
                dispDataProvider?.windDirValue!!,
                dispDataProvider?.beaufortForce!!
            )
        }

    }

    fun setScale(value: Float) {
        // Negative values become 0; values above 1 pass through.
        scale = if (value < 0f) 0f else value
        invalidate()
    }

    fun setTimeMode(value: Boolean) {
        timeMode = value
    }

    /**
     * Setting a title switches the centre label from the clock to this text and redraws.
     */
    var titleMessage = ""
        set(value) {
            field = value
            timeMode = false
            invalidate()
        }

    /**
     * Main update entry: works out the shown hour's condition and grey state (provider values when
     * time is null, the hourly forecast for that hour otherwise), the next hour's grey and snow
     * state, reloads the layers, starts or resets the cloud fade and sets the side labels. Any
     * exception is printed and ends the update.
     */
    public fun setWeatherCondition(displayDataProvider: WeatherForecast, placeInfo: String, time: Calendar?) {
        if (disabled) return

        try {
            dispDataProvider = displayDataProvider

            // Current weather condition icon
            var curCond = displayDataProvider.getCurIco()
            if (Logger.LOG) {
                Logger.d(
                    TAG, "setWeatherCondition curCond:" + curCond +
                            " placeInfo=" + placeInfo +
                            " for Geoid:" + LocationManager2.getInstance().curLocation.locGeoID +
                            " futureTime?:" + (time != null) +
                            " layerFrontRnd=" + layerFrontRnd
                )
            }

            // Forecast store of the current location; hourly values are looked up by year, month,
            // day and hour keys.
            val storeCurrent: WeatherData = WeatherData.getInstance(
                LocationManager2.getInstance().curLocation.locationName
            )
            // For a given hour its icon code replaces the provider's; the pop and sky values must
            // parse as ints, otherwise the catch ends the update.
            if ((time != null)) {
                val futureHour = time.get(Calendar.HOUR_OF_DAY)
                val futureDay = time.get(Calendar.DAY_OF_MONTH)
                val futureMonth = time.get(Calendar.MONTH) + 1
                val futureYear = time.get(Calendar.YEAR)

                val map_key_values = HashMap<String, String>()
                map_key_values.put("fcttime_year", futureYear.toString())
                map_key_values.put("fcttime_month", futureMonth.toString())
                map_key_values.put("fcttime_mday", futureDay.toString())
                map_key_values.put("fcttime_hour", futureHour.toString())

                // Condition icon of the requested hour replaces the current one
                curCond = storeCurrent.getWeatherValueByCriteria(
                    "hourly10day", "icon", map_key_values, map_key_values
                )

                val bBackIsGreyTemp = isGreyCond(curCond)
                val precipValStr = storeCurrent.getWeatherValueByCriteria(
                    "hourly10day", "pop", map_key_values, map_key_values
                )

                // Precipitation probability in percent
                val precipVal = precipValStr.toInt()

                // Get the sky condition
                val skyValStr = storeCurrent.getWeatherValueByCriteria(
                    "hourly10day", "sky", map_key_values, map_key_values
                )
                cloudCover = skyValStr.toInt()
                val skyCover = cloudCover

                // Grey when the probability is at least 60, the code itself is grey, or the cloud
                // cover is at least 75.
                backIsGrey = (precipVal >= thresholdPctPrec) || bBackIsGreyTemp || (skyCover >= thresholdPctCloudCover)
            } else {
                val bBackIsGreyTemp = isGreyCond(curCond)
                cloudCover = displayDataProvider.getCloudCoverValue()
                // grey when precipitation probability >= thresholdPctPrec %
                // or grey condition or cloud cover >= thresholdPctCloudCover %
                val snParam = (
                        displayDataProvider.getProbPrecPct() >= thresholdPctPrec
                        ) || bBackIsGreyTemp || cloudCover >= thresholdPctCloudCover
                backIsGrey = snParam
            }
            val descString = WeatherData.getWeatherDescFromID(
                getContext(),
                curCond,
                true
            )

            curWeatherTxt = descString

            // Calculate next hour condition
            // If the time was null, we are in the current conditions
            var cYrHourCalendar: Calendar = if (time != null) time.clone() as Calendar else displayDataProvider.getCurCalendar()

            // Next hour; the keys roll over day, month and year, so 23:00 on a month's last day
            // gives 0:00 on the first.
            cYrHourCalendar.add(Calendar.HOUR, 1)
            val futureHour = cYrHourCalendar.get(Calendar.HOUR_OF_DAY)
            val futureDay = cYrHourCalendar.get(Calendar.DAY_OF_MONTH)
            val futureMonth = cYrHourCalendar.get(Calendar.MONTH) + 1
            val futureYear = cYrHourCalendar.get(Calendar.YEAR)


            val map_key_values = HashMap<String, String>()
            map_key_values.put("fcttime_year", futureYear.toString())
            map_key_values.put("fcttime_month", futureMonth.toString())
            map_key_values.put("fcttime_mday", futureDay.toString())
            map_key_values.put("fcttime_hour", futureHour.toString())

            val nextHourCond: String = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "icon", map_key_values, map_key_values
            )
            val bBackIsGreyTemp = isGreyCond(nextHourCond)
            val precipValStr = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "pop", map_key_values, map_key_values
            )
            val precipVal = precipValStr.toInt()
            val skyValStr = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "sky", map_key_values, map_key_values
            )
            val skyCover = skyValStr.toInt()
            backIsGreyNextHour = (precipVal >= thresholdPctPrec) || bBackIsGreyTemp || (skyCover >= thresholdPctCloudCover)

            // Next hour condition icon name
            val nextHourWeatherIcon: String = storeCurrent.getWeatherValueByCriteria(
                "hourly10day", "icon", map_key_values, map_key_values
            )
            // Precipitation type character of the next hour's code.
            val snow = nextHourWeatherIcon.substring(3, 4)
            snowNextHour = (snow != "0")

            // comparison of previous layers condition and new layers condition
            var cloudOrShowerNbrh =
                (wLayersCurCond == "" || curCond == "") && (wLayersCurCond != curCond)

            // when both conditions are set, only the second character of the icon is compared
            if ((!cloudOrShowerNbrh) && (wLayersCurCond != "" && curCond != "")) {
                // Compared before initLayers, which overwrites wLayersCurCond; only the cloudiness
                // character decides whether the clouds need a fade.
                cloudOrShowerNbrh = (wLayersCurCond.substring(1, 2).substring(0) != curCond.substring(1, 2).substring(0))
            }

            initLayers(curCond, placeInfo, displayDataProvider.getWindDirValue(), displayDataProvider.getBeaufortForce())

            if ((time != null)) {
                // For a future hour with new cloudiness, any running fade thread is interrupted
                // and a new fade starts unless the shown layers already are the new ones.
                if (cloudOrShowerNbrh) {
                    // if thread is running (the animation) then interrupt it
                    if (cloudFadeAnim != null) {
                        cloudFadeAnim!!.interrupt()
                    }
                    fadeColAnim = 0.0f
                    // if (is the same clouds layer) then don't change
                    if (layerBUF0 != layerSky || layerBUF1 != layerSky2) {
                        cloudFadeAnim = Thread { cloudFadeAnimation() }

                        cloudFadeAnim!!.start()
                    }
                }
            } else {
                // For the current condition everything jumps to its final state: no grey or snow
                // shift, no particle fade, no running fade, and the new layers shown at alpha 130.
                curHourColFrac = 0f
                shiftGreyCol = 0f
                shiftSnowCol = 0f

                prevDrawRainStatus = false
                prevDrawSnowStatus = false

                // if thread is running (the animation) then interrupt it
                if (cloudFadeAnim != null) {
                    cloudFadeAnim!!.interrupt()
                }

                // If we are in the current condition, restore layers to the initial [and complete] state
                cloudFadeAnim = null
                wLayersAlpha = 1.0f
                changeWLayers = false

                layerBUF0 = layerSky
                layerBUF1 = layerSky2
                // reset layer alpha
                layerBUF0?.setAlpha(((weatherMaxAlpha * 1.0f)).toInt())
                layerBUF1?.setAlpha(((weatherMaxAlpha * wLayersAlpha)).toInt())
            }
            // "-" as the remaining day time means night: only the sunrise is shown, on the right.
            if ((displayDataProvider.getDayRemainingTime() == "-")) {
                // night
                labelTimeLeftSide = ""
                labelTimeRightSide = displayDataProvider.getSunrise()
            } else {
                // day
                labelTimeLeftSide = displayDataProvider.getSunrise()
                labelTimeRightSide = displayDataProvider.getSunset()
            }
            // redraw right away only for the current conditions outside next hour mode
            if(!displayNextHours && (time ==null)) {
                // In next-hours mode the redraw comes from the invalidate that initCalendar posts.
                invalidate()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // toggles the next hours display mode
    public fun switchDisplayNextHourMode(vm: WeatherViewModel, anim: Boolean): Boolean {
        // Toggles next-hours mode and returns the new state; it returns false when disabled or
        // when entering is refused because the view is not at full scale. Leaving only clears the
        // flag and lets the loop clean up.
        if (disabled) return false

        if (Logger.LOG) {
            Logger.d(TAG, "setDisplayNextHourMode")
        }
        var toogle = !displayNextHours
        // refuse to enter next hours mode while the scale is not 1
        if (toogle && scale != 1f) {
            if (Logger.LOG) {
                Logger.d(TAG, "setDisplayNextHourMode do nothing")
            }
            return false
        }
        displayNextHours = toogle
        if (displayNextHours) {
            viewModel = vm
            if (anim) {
                // The start message animates first; once it leaves the view, drawTextNextHours
                // launches the hour loop.
                initTextMsgAnim(true)
            }
        }

        // must be in UI thread
        invalidate()
        return toogle
    }

    // Body of the cloudFadeAnim thread. The animation loop (onAttachedToWindow) does the fading:
    // with changeWLayers set it fades the shown sky layers out and the new layerSky/layerSky2 in;
    // with nothing shown yet the new layers start transparent and only fade in.
    private fun cloudFadeAnimation() {
        // Only sets the starting state and returns, so the thread ends at once and the animation
        // thread does the actual fading.
        if (layerBUF0 == null) {
            layerSky?.setAlpha(0)
            layerSky2?.setAlpha(0)
            layerBUF0 = layerSky
            layerBUF1 = layerSky2
            wLayersAlpha = 0f
        } else {
            changeWLayers = true
        }
    }
}
