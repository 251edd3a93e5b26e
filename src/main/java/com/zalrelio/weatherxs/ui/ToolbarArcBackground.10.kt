package com.zalrelio.weatherxs.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.data.WeatherViewModel
import app.weather.ui.WeatherParticle
import java.util.Random

class ToolbarArcBackground : View {
    enum class BackgroundLayer {
        SKY,
        CITY,
        HILL,
        FRONT_CITY_NIGHT,
        FRONT_CITY_RAIN,
        FRONT_CITY_SNOW
    }

    private val TAG = ToolbarArcBackground::class.java.simpleName
    private val precipDropMaxSize = 100
    private var precipDropArray = arrayOfNulls<WeatherParticle>(precipDropMaxSize)
    private val matrixFlipH = Matrix()
    private val amountOfStars = 10
    private val random = Random()
    private var arcSize = 0F
    private var maxWidthRatio = 0
    private val sunMoonMaskSize = 200
    private val backgroundSkyPaint = Paint()

    private lateinit var skyStarsXP : IntArray
    private lateinit var skyStarsYP : IntArray

    private lateinit var bufImgBitmap: Bitmap
    private lateinit var canvasImgBuf: Canvas
    private lateinit var buf2ImgBitmap: Bitmap
    private lateinit var canvas2ImgBuf: Canvas
    private lateinit var buf3ImgBitmap: Bitmap
    private lateinit var canvas3ImgBuf: Canvas
    private lateinit var sunMoonMaskBitmap: Bitmap
    private lateinit var canvasSunMoonMask: Canvas
    private lateinit var sunMoonMask2Bitmap: Bitmap
    private lateinit var canvasSunMoonMask2: Canvas

    private var carAnimDefArray: IntArray? = null
    private var dispDataProvider: WeatherViewModel? = null
    private var wLayersCurCond = ""
    private var wLayersCurPI = ""

    private var extendOverBoundary = 0F

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (Logger.LOG) Logger.d(TAG, "onMeasure $widthMeasureSpec x $heightMeasureSpec arcSize=$arcSize extendOverBoundary=$extendOverBoundary")
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width or height is skipped because Bitmap.createBitmap throws for non-positive
        // sizes, so the buffers wait for a real layout.
        if (w == 0 || h == 0) return

        if (Logger.LOG) Logger.d(TAG,"onSizeChanged w:$width h:$height")

        backgroundSkyPaint.shader = getGradient(BackgroundLayer.SKY,0F,0F,0F, height.toFloat() - DisplayUtils.DIPtoPX(10))

        matrixFlipH.reset()
        // Mirrors horizontally about the view centre, so flipped drawing stays inside the view.
        matrixFlipH.postScale(-1f, 1f, width / 2f, height / 2f)
        val doubleHeight = h * 2
        // The smaller of the width and twice the height. For example, w=1080 and h=300 give 600,
        // while w=500 and h=300 give 500.
        maxWidthRatio = if (w > doubleHeight) doubleHeight else w

        // Buffers are reallocated only when the size really changes. The view-sized canvases are
        // rebound with setBitmap, while the fixed-size masks get new canvases.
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
                    // On OutOfMemoryError the view stops drawing through the companion flags,
                    // which every instance shares.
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
            // The existing particles are resized in place and restarted so their drops span the
            // new bounds.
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
            // On first layout the particle pool is filled to its full capacity.
            precipDropArray = Array(precipDropMaxSize) {
                WeatherParticle(width, height, WeatherParticle.TYPE_SNOW, 0f)
            }
        }

        // Only amountOfStars - 1 positions are filled. Y stays in the top 80% of the height, for
        // example below 240 when the height is 300.
        if (amountOfStars - 1 > 0) for (i in 0 until amountOfStars - 1) {
            skyStarsXP[i] = random.nextInt(width)
            skyStarsYP[i] = random.nextInt((height * 0.8f).toInt())
        }

        if (carAnimDefArray != null) {
            // The current condition is cleared before being passed back, so the stored value no
            // longer matches the one given to initLayers. The !! throws if the view model or its
            // wind values are null.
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

    var scale: Float = 0f
        set(value) {
            // Negative scales are clamped to 0.
            field = if (value < 0f) 0f else value
            invalidate()
        }

    var titleMessage = ""
        set(value) {
            field = value
            // Setting a title always leaves time mode.
            timeMode = false
            invalidate()
        }

    var displayEndMsg = false

    var timeMode = false

    companion object {

        /**
         * These flags are static, so one out-of-memory failure disables every instance.
         */
        private var disabled = false
        private var outofmem = false

    }
}
