package com.zalrelio.weatherxs.ui

import android.animation.ArgbEvaluator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import layer.WeatherLayer
import app.weather.ui.WeatherParticle
import provider.DisplayDataProvider
import range.HoursRange2
import app.weather.data.WeatherViewModel
import java.text.DateFormat
import java.util.Calendar
import java.util.Random

class ToolbarArcBackground : View {

    /**
     * Companion fields exist once per process, not once per view, so every ToolbarArcBackground
     * instance shares the same scroll minutes and mode flags. The public ones can be changed from
     * any code, and the change affects all instances at once.
     */
    companion object {
        /**
         * Shared with totalScrollMins, so two views on screen at once would share one scroll
         * position.
         */
        private var curScrollMins: Int = 0      // current scroll mins
        private var disabled: Boolean = false
        var displayNextHours = false
        var forceExit = false
        var outofmem = false  // for loading layers images - if not enough memory
        var manualMode = false                // for manual mode = true - manual setting some view, false - normal view
        private var totalScrollMins = 0   // total mins that can be scrolled
    }

    /**
     * This and the other vals declared without an initializer must be assigned on every
     * constructor path, or the class does not compile. After that their references never change,
     * although the objects they hold can still be changed.
     */
    private val TAG: String

    var viewModel: WeatherViewModel? = null
    private var dispDataProvider: DisplayDataProvider? = null

    //layer with Background (Sky) gradient
    var layerSky: WeatherLayer? = null
    var layerSky2: WeatherLayer? = null

    //bitmap and canvas for Masking/clipping Sun and Moon
    var sunMoonMaskBitmap: Bitmap? = null
    var sunMoonMask2Bitmap: Bitmap? = null
    var canvasSunMoonMask: Canvas? = null
    var canvasSunMoonMask2: Canvas? = null

    private val thresholdPctPrec: Int  // set precipitation type only if weather precipitation percentage > thresholdPctPrec
    private val thresholdPctCloudCover: Int  // set "cloudy" layers only if cloud cover percentage > thresholdPctCloudCover
    private val tintWaterSnowAlpha: Float      // Alpha value of water/snow tint
    private val tintRainAlpha: Float      // Alpha value of rain tint
    private val tintSnowAlpha: Float      // Alpha value of snow tint
    private val tintNightAlpha: Float      // Alpha value of darkening tint

    private val shiftColSteps: Float    // define steps of gradient colors shifting

    var animAreaHeight = 0    // static sky objects (sun, moon) max Y position
    var tabletMargin = 0F           // tablet margin area

    /**
     * This and the other scale fields start at zero, so any value multiplied by them is zero until
     * they are set.
     */
    var objAnimPosScale: Float = 0F  // animation position scale
    private var objAnimYPosFactor = 0F
    private var objAnimYPosOffset = 0
    var timeScale = 0F    // animation time scale
    private var lastTimeScale = 0F
    var lastScale = 0F    // previous animation scale
    var scale = 0F   // screen scale ( ratio px to dp )
    private var saveParallaxDeep = 0F    // last parallax deep value

    var updateView = false  // To update layers pictures
    var changeWLayers =
        false  // to decide whether or not to load new weather layers images
    private var curHourColFrac = 0F

    private var checkLayerGenTime = 0L   // check how much time takes redrawing layers

    private var layerFrontRnd =
        0   // for city layers - to select which of city images will be displayed
    private var lastDrawTime =
        0L   // time of last animation calculation

    private var firstInitDone = false

    var backIsGrey =
        false
    var backIsGreyNextHour =
        false
    val sun: WeatherLayer
    val moon: WeatherLayer
    val smallMoon: WeatherLayer
    var arcAngleIcoSunMoon = 0


    /**
     * The default of 1000 ms allows thunder to appear again at most once per second.
     */
    var thunderRepeatTime =
        1000L      // min time in ms before thunder can be shown again
    private var dayDurationMinsFrac = 0  // fractional part of total number of day (daytime) minutes
    private var nightDurationMinsFrac = 0  // fractional part of total number of night minutes
    var arcSize = 0F
    var extendOverBoundary = 0F


    //helper constants
    private val gradColorsRange: Int // gradient colours range
    private val amountOfStars: Int // default amount of stars displayed on the sky (only at night)
    private val sunMoonMaskSize: Int
    private var rndThunderXpos = -1 // x position on screen of random thunder

    var precipDropSize = -10  // rain/snow drop size
    private val precipDropMaxSize: Int              // rain/snow drop max size (width)

    private var precipDropArray: Array<WeatherParticle?>? = null
    private var tempDropArray: Array<WeatherParticle?>? = null
    var scatteredRain =
        false  // scattered rain switch
    var scatteredRainSwitch =
        false  // helper scattered rain switch
    var scatteredRainInterm =
        0L            // interval to switch scattered rain
    var displayRain = false  // for Rain mode - display rain
    var prevDrawRainStatus = false  // for Rain mode - previous rain displaying status
    var displaySnow = false  // for Snow mode - display snow
    var prevDrawSnowStatus = false  // for Snow mode - previous snow displaying status
    var displayThunder = false   // display Thunder or not
    var displayMountains = false // display Mountains or not
    private var prevPrecType = 0
    var cloudCover = 0

    private var nextEventsThread: Thread? = null
    private var cloudFadeAnim: Thread? = null

    var isNight = false

    var layerEmpty: WeatherLayer? =
        null   // helper-empty layer

    // ----- Cars and Boats animation ------
    private var showCarsAnim = false
    private var showBoatsAnim = false

    private val hoursRangeAnimCars: HoursRange2
    private val maxCars: Int
    /**
     * The per-car arrays below are kept separately, so index i in each one describes the same car.
     * All of them are null until allocated, so they must be checked or allocated before any index
     * is read.
     */
    private var carAnimDefArray:IntArray?= null
    private var arrCars: Array<WeatherLayer?>? = null
    private var arrCarsMirrored: BooleanArray? = null
    private var arrCarsAnimTime: LongArray? = null
    private var arrCarsXpos: FloatArray? = null
    private var arrCarsYpos: FloatArray? = null

    private val hoursRangeAnimBoats: HoursRange2
    private val maxBoats: Int
    /**
     * The boat arrays follow the same rules as the car arrays: one index per boat across all of
     * them, and null until allocated.
     */
    private var boatsAnimDefArray:IntArray?= null
    private var arrBoats: Array<WeatherLayer?>? = null
    private var arrBoatsMirrored: BooleanArray? = null
    private var arrBoatsAnimTime: LongArray? = null
    private var arrBoatsXpos: FloatArray? = null
    private var arrBoatsYpos: FloatArray? = null

    private val matrixFlipH: Matrix  // horizontal flip matrix

    private val textBounds: Rect                     // needed to calculate text bounds
    private val colourEvaluator: ArgbEvaluator       // needed to animate colour changing

    /**
     * Like bufImgBitmap, this throws UninitializedPropertyAccessException if read before it is
     * assigned.
     */
    private lateinit var calendar: Calendar
    private val random: Random                       // random generator
    private var lastLocName: String? = null
    val defaultPaint: Paint                      // simple paint object to paint layers with transparency
    val layersHillPaint: Paint                   // paint object for drawing mountain gradient
    val layersCityPaint: Paint                   // paint object for drawing city gradient
    val layerTintRainPaint: Paint                  // paint object for tinting Hills/City with rain tint
    val layerTintSnowPaint: Paint                   // paint object for tinting Hills/City with snow tint
    val layerTintWaterPaint: Paint                   // paint object for tinting Hills/City with water/snow tint
    val layerTintNightPaint: Paint                   // paint object for tinting with night tint
    val backgroundSkyPaint: Paint                // paint object for drawing background gradient
    val layerSunMoonPaint: Paint                   // paint object for sun/moon
    val lighterPaint: Paint                          // paint object for lightening images
    private val lighterNightPaint: Paint
    private val glowingHaloPaint: Paint
    private val transPainter: Paint

    private val gradSkyArray: IntArray
    val gradSkyRainArray: IntArray             // gradient sky during RAINY mode
    val gradHillArray: IntArray      // gradient colour table for mountains drawing
    val gradCityArray: IntArray             // gradient colour table for city drawing
    val gradHillRainArray: IntArray      // gradient colour table for mountains drawing DURING RAIN/SNOW
    val gradCityRainArray: IntArray             // gradient colour table for city drawing DURING RAIN/SNOW
    val gradFrontCityNightArray: IntArray
    val gradFrontCityRainArray: IntArray
    val gradFrontCitySnowArray: IntArray

    /**
     * The reference is fixed, but its contents can be overwritten, so anything it holds is only
     * valid until the next write.
     */
    private val gardTmpArray: IntArray           // auxiliary array for gradient colours

    private val pathLine: Path                          // line path for drawing lines
    private val pathRect1: Path                          // path for drawing trapezoid

    private val arcLineRect: RectF  // rect object needed for drawing arc line
    /**
     * Both start empty, so the stars X and Y positions hold nothing until they are filled. An X at
     * index i pairs with the Y at the same index, so the two arrays only line up while they have
     * equal lengths.
     */
    private var skyStarsXP =
        intArrayOf() // stars X positions
    private var skyStarsYP =
        intArrayOf() // stars Y positions

    // ----- Text time mode fields ------
    private var timeMode = false                // for TIME mode
    private var textMessageAnimSpeed = 8F       // speed of moving message
    private var textMessageYpos = 0F            // current Y position of moving message
    private var textMessageYSize = 0         // height of the text message
    private var textMessageXSize = 0         // width of the text message

    // ------ text painters ------------
    private var textColorPrimary =
        Color.WHITE
    private var textColorLabel =
        Color.WHITE               // Text labels colour
    private var colorBackground =
        Color.WHITE
    private var colorAccent =
        Color.WHITE
    private var colorPrimary = Color.WHITE
    private var ovalPaint: Paint? = null
    private val textFontPaint: Paint
    private val textFontSmallPaint: Paint
    private val starsPaint: Paint
    private val mountainPaint: Paint
    private val slowDevicePaint: Paint
    private val textMessagePaint: Paint
    private val arcLinePaint: Paint
    private var displayEndMsg = false // for TIME mode - display end message
    private val hourFormat: DateFormat


    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so the
     * bitmap must be created before any drawing uses it or canvas2ImgBuf.
     */
    lateinit var bufImgBitmap: Bitmap
    private var buf2ImgBitmap: Bitmap? = null
    private var buf3ImgBitmap: Bitmap? = null
    private var canvasImgBuf: Canvas? = null
    lateinit var canvas2ImgBuf: Canvas
    private var canvas3ImgBuf: Canvas? = null
    var layerBUF0: WeatherLayer? = null
    var layerBUF1: WeatherLayer? = null

    /**
     * 255 is full opacity on the usual 0 to 255 alpha scale, so cloud layers start fully visible.
     */
    private var wLayersAlpha = 255F   // alpha of cloud layers

    // Weather Layers calculation
    var wLayersCurCond: String? = "" // latest calculated weather layers weather condition
    var wLayersCurPI: String? = ""    // Precipitation Intensity

    var titleMessage: String? = ""             // informative message displayed on top

    var labelTimeLeftSide: String? = null
    var labelTimeRightSide: String? = null
    var curPlaceInfo: String? = ""
    var curWeatherTxt: String? = ""

    private val weatherMaxAlpha: Float   // max alpha of weather particles (rain, snow)

    var testPlacesIter = 0
    private var testLayoutIter = 0
    private var maxWidthRatio = 0
    var fadeColAnim = 0f
    var shiftGreyCol = 0F
    private var shiftSnowCol = 0F
    private var debugLayersAnim = false

    /**
     * The defaults add up to 1440, the number of minutes in 24 hours, split evenly as twelve hours
     * of day and twelve of night.
     */
    var dayDurationMins = 720  // total duration of all day minutes
    var nightDurationMins = 720  // total duration of all night minutes

    private var layer1: WeatherLayer? = null
    private var layer2: WeatherLayer? = null
    private var layer3: WeatherLayer? = null
    private var layer4: WeatherLayer? = null
    private var layer5: WeatherLayer? = null
    private var layer6: WeatherLayer? = null
    private var layer7: WeatherLayer? = null
    private var layer8: WeatherLayer? = null
    private var layer9: WeatherLayer? = null

    private var slowDeviceMode = false            // enable slow device mode

    private var checkSlowDevice = false        // to indicate that slow device mode checking is on
    private var checkSlowDeviceIter = 0       // check for slow device mode - counter
    private var displayWater = false


}
