package com.zalrelio.weatherxs.ui

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalrelio.weatherxs.R
import app.weather.ui.WeatherParticle
import app.weather.DisplayUtils
import app.weather.Logger
import java.text.DateFormat
import java.util.Calendar
import java.util.Random

/**
 * The background view in ToolBar
 */
class ToolbarArcBackground(context: Context, attrs: AttributeSet) : View(context, attrs)  {

    enum class BackgroundLayer {
        SKY, CITY, HILL, FRONT_CITY_NIGHT, FRONT_CITY_RAIN, FRONT_CITY_SNOW
    }

    private val TAG = "ToolbarArcBackground"
    /**
     * Percentages, from 0 to 100.
     */
    private val thresholdPctPrec = 60
    private val thresholdPctCloudCover = 75
    /**
     * Alpha values on the 0–255 scale, kept as Float and truncated with toInt() when the paints
     * are built.
     */
    private val tintWaterSnowAlpha = 160f
    private val tintRainAlpha = 96f
    private val tintSnowAlpha = 150f
    private val tintNightAlpha = 96f
    private val shiftColSteps = 40f
    private val precipDropMaxSize = 300
    /**
     * A fixed pool of 300 particle slots, with a second array of the same size. Any particle count
     * must stay within precipDropMaxSize.
     */
    private var precipDropArray = arrayOfNulls<WeatherParticle>(precipDropMaxSize)
    private var tempDropArray = arrayOfNulls<WeatherParticle>(precipDropMaxSize)
    /**
     * VectorDrawableCompat.create returns null when the resource can't be inflated. The !! turns
     * that into an exception while the view is being constructed.
     */
    private var layerEmpty: VectorDrawableCompat = VectorDrawableCompat.create(context.resources, R.drawable.ic_empty, null)!!

    // CAR VARS
    private val hoursRangeAnimCars = IntRange(6, 21)
    private val maxCars = 10
    private var arrCars = arrayOfNulls<VectorDrawableCompat>(maxCars)
    /**
     * Index i in every car array describes the same car, and all of them hold maxCars entries.
     */
    private var arrCarsMirrored = BooleanArray(maxCars)
    private var arrCarsAnimTime = LongArray(maxCars)
    private var arrCarsXpos = FloatArray(maxCars)
    private var arrCarsYpos = FloatArray(maxCars)

    // BOAT VARS
    private val hoursRangeAnimBoats = IntRange(11, 18)
    private val maxBoats = 2
    private var arrBoats = arrayOfNulls<VectorDrawableCompat>(maxBoats)
    /**
     * Parallel per-boat arrays of maxBoats entries, indexed as for the cars.
     */
    private var arrBoatsMirrored = BooleanArray(maxBoats)
    private var arrBoatsAnimTime = LongArray(maxBoats)
    private var arrBoatsXpos = FloatArray(maxBoats)
    private var arrBoatsYpos = FloatArray(maxBoats)
    private val matrixFlipH = Matrix()
    private var lastLocName = ""
    private val textBounds = Rect()
    private val arcLineRect = RectF()
    private val colourEvaluator = ArgbEvaluator()
    private var calendar: Calendar = Calendar.getInstance()
    private val random = Random()
    private val amountOfStars = 100
    /**
     * 50dp converted to pixels once, so a density change after construction isn't picked up.
     */
    private val sunMoonMaskSize = DisplayUtils.DIPtoPX(50)
    private val weatherMaxAlpha = 130f
    /**
     * Must equal the bitmap width used in init (256), and gardTmpArray is sized from it.
     */
    private val gradColorsRange = 256  // The sunrise/sunset gradient array range
    private val gardTmpArray = IntArray(gradColorsRange)
    /**
     * 100dp in pixels.
     */
    private var maxWidthRatio = DisplayUtils.DIPtoPX(100)
    private var testLayoutIter = -1
    private var wLayersAlpha = 1f
    private var wLayersCurCond = ""
    private var wLayersCurPI = ""
    private val pathLine = Path()
    private val pathRect1 = Path()
    /**
     * The star coordinates are kept in two parallel arrays of amountOfStars entries each. Index i
     * in skyStarsXP and skyStarsYP is the same star.
     */
    private var skyStarsXP = IntArray(amountOfStars) //pre-array to store stars positions
    private var skyStarsYP = IntArray(amountOfStars)
    private var labelTimeRightSide = ""
    private var labelTimeLeftSide = ""
    /**
     * Uses the default locale at construction, and the SHORT style follows that locale's hour
     * format.
     */
    private val hourFormat: DateFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    private var curPlaceInfo = ""
    private var prevPrecType = -1
    private var curWeatherTxt = ""
    private var timeMode = true
    private var titleMessage = ""

    // INIT COLORS
    private var textColorPrimary = context.resources.getColor(R.color.textColor)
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
    private val starsPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
    }
    private val defaultPaint = Paint().apply { isAntiAlias = true }
    private val backgroundSkyPaint = Paint().apply { style = Paint.Style.FILL }
    @Suppress("DEPRECATION")
    private val layersHillPaint = Paint().apply {
        // SRC_IN draws only where the destination already has alpha and takes the source colour.
        // The tint therefore stays inside the existing hill shape.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }
    @Suppress("DEPRECATION")
    private val layersCityPaint = Paint().apply {
        // SRC_IN, as for the hills: colour lands only on pixels the city layer already covers.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }
    @Suppress("DEPRECATION")
    private val layerTintRainPaint = Paint().apply {
        // SRC_ATOP keeps the destination's alpha and blends the source over it at 96/255. The tint
        // never spreads past the layer's outline.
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
    @Suppress("DEPRECATION")
    private val layerSunMoonPaint = Paint().apply {
        // DST_OUT clears the destination wherever the source is opaque, cutting a hole instead of
        // painting.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private val lighterPaint = Paint().apply {
        // A multiplier of -1 (0xFFFFFFFF) keeps every channel, and 0x090909 then adds 9 to red,
        // green and blue. For example, 0x202020 becomes 0x292929, clamped at 0xFF.
        colorFilter = LightingColorFilter(-1, 0x090909)
    }
    private val lighterNightPaint = Paint().apply {
        // Same filter as lighterPaint, but it adds only 4 per channel, so 0x202020 becomes
        // 0x242424.
        colorFilter = LightingColorFilter(-1, 0x040404)
    }
    private val glowingHaloPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        strokeWidth = DisplayUtils.DIPtoPX(2).toFloat()
    }
    private val mountainPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
    }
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
    private val arcLinePaint = Paint().apply {
        isAntiAlias = true
        // ARGB literal: red at alpha 0x7f (127), about half transparent.
        color = 0x7fff0000
        strokeWidth = DisplayUtils.DIPtoPX(2).toFloat()
        style = Paint.Style.STROKE
    }

    // INIT WEATHER LAYERS
    private val sun = VectorDrawableCompat.create(context.resources, R.drawable.ic_sun, null)!!
    private val moon = VectorDrawableCompat.create(context.resources, R.drawable.ic_moon, null)!!
    private val smallMoon = VectorDrawableCompat.create(context.resources, R.drawable.ic_small_ico_moon, null)!!

    /**
     * Declared var so a layer can be swapped for another drawable, for example layerEmpty.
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
     * The 10dp margin applies only when tablet_large_screen is true, otherwise 0.
     */
    private var tabletMargin = if(context.resources.getBoolean(R.bool.tablet_large_screen)) DisplayUtils.DIPtoPX(10).toFloat() else 0f
    /**
     * These four are set only in init, from the 220dp animation height and collapse_top_bar_size.
     */
    private var animAreaHeight: Int
    private var objAnimYPosFactor: Float
    private var objAnimPosScale: Float
    private var objAnimYPosOffset: Int

    /**
     * The 256x1 bitmap width matches gradColorsRange. Each gradient table is built once here, so
     * changing a colour resource needs a new view instance.
     */
    init {

        // colour matrix that turns the alpha channel into the colour channels
        val matrix = ColorMatrix(floatArrayOf(
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f, 0f,
            1f, 1f, 1f, 0f, 0f,
            0f, 0f, 0f, 0f, 1f))
        // ColorMatrix is 4x5, so only the first 20 values are read and the fifth row has no
        // effect. Output red, green and blue each take the source alpha, and output alpha is R+G+B
        // clamped to 255. A fully opaque black pixel therefore becomes white but fully
        // transparent.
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


        // The rain sky table joins the same time segments in the same order as gradSkyArray, from
        // 4h through 24h and ending with 0–4h. Keep the two in step.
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

        // Example, assuming collapse_top_bar_size is 56dp: the factor is 220/56 ≈ 3.93, the scale
        // is 56/220 ≈ 0.25, and the offset is 164dp expressed in pixels.
        if (Logger.LOG) {
            Logger.d("ToolbarArcBackground", "objAnimYPosOffset=$objAnimYPosOffset objAnimYPosFactor=$objAnimYPosFactor " +
                    "objAnimPosScale=$objAnimPosScale collapse_top_bar_size=${resources.getDimension(R.dimen.collapse_top_bar_size)/Resources.getSystem().displayMetrics.density} " +
                    "height px=${Resources.getSystem().displayMetrics.heightPixels} height dpi=${Resources.getSystem().displayMetrics.heightPixels/Resources.getSystem().displayMetrics.density}")
        }
    }

}
