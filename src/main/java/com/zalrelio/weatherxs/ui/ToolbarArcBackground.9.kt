package com.zalrelio.weatherxs.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.preference.PreferenceManager
import app.weather.DisplayUtils
import app.weather.Logger
import app.weather.WeatherForecast
import app.weather.ui.ToolbarArcTask
import app.weather.ui.WeatherParticle
import com.zalrelio.weatherxs.R
import math.Interpolation
import layers.WeatherLayer
import java.text.DateFormat
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class ToolbarArcBackground(context: Context?) : View(context) {

    private val weatherMaxAlpha: Float

    private val TAG: String = this::class.java.simpleName
    private var skyStarsXP: IntArray
    private var skyStarsYP: IntArray
    private var displayRain: Boolean = false
    private var displayWater: Boolean = false
    private var displaySnow: Boolean = false
    private var displayThunder: Boolean = false
    private var tempDropArray: Array<WeatherParticle?>
    private var showCarsAnim: Boolean = false
    private var showBoatsAnim: Boolean = false
    private var titleMessage: String
    private var colorBackground: Int = 0
    private var colorAccent: Int = 0
    private var colorPrimary: Int = 0
    private var ovalPaint: Paint
    private val textFontPaint: Paint
    private val textFontSmallPaint: Paint
    private val starsPaint: Paint
    private val arcLinePaint: Paint
    private val backgroundSkyPaint: Paint
    private val layerSunMoonPaint: Paint
    private val glowingHaloPaint: Paint
    private val slowDevicePaint: Paint
    private var layerBUF0: WeatherLayer? = null
    private var layerBUF1: WeatherLayer? = null
    private var layerSky: WeatherLayer? = null
    private var layerSky2: WeatherLayer? = null
    private val sun: WeatherLayer
    private val moon: WeatherLayer
    private var layer9: WeatherLayer? = null
    private var scale: Float = 0f
    private var curHourColFrac: Float = 0f
    private var lastScale: Float = 0f
    private var arcSize: Float = 0f
    private var slowDeviceMode: Boolean = false
    private var fadeColAnim: Float = 0f
    private var prevDrawRainStatus: Boolean = false
    private var prevDrawSnowStatus: Boolean = false
    private var extendOverBoundary: Float = 0f
    private val hourFormat: DateFormat
    private var displayEndMsg: Boolean = false
    private var arcAngleIcoSunMoon: Int = 0
    private var curWeatherTxt: String
    private var layerEmpty: WeatherLayer? = null
    private lateinit var bufImgBitmap: Bitmap
    private lateinit var sunMoonMaskBitmap: Bitmap
    private lateinit var sunMoonMask2Bitmap: Bitmap
    private lateinit var canvasSunMoonMask: Canvas
    private lateinit var canvasSunMoonMask2: Canvas
    private var lastTimeScale: Float = 0f
    private var timeScale: Float = 0f
    private var checkSlowDevice: Boolean = false
    private var checkSlowDeviceIter: Int = 0
    private var checkLayerGenTime: Long = 0L
    private var firstInitDone: Boolean = false
    private val amountOfStars: Int
    private val sunMoonMaskSize: Int
    private var isNight: Boolean = false
    private var backIsGrey: Boolean = false
    private var backIsGreyNextHour: Boolean = false
    private var shiftGreyCol: Float = 0f
    private val shiftColSteps: Float
    private var dispDataProvider: WeatherForecast? = null
    private val smallMoon: WeatherLayer
    private var scatteredRain: Boolean = false
    private var scatteredRainInterm: Long = 0L
    private var scatteredRainSwitch: Boolean = false
    private var rndThunderXpos: Int = 0
    private var thunderRepeatTime: Long = 0L
    private lateinit var buf3ImgBitmap: Bitmap
    private lateinit var canvas3ImgBuf: Canvas
    private var tabletMargin: Float = 0f

    private var labelTimeLeftSide: String
    private var labelTimeRightSide: String
    private val textBounds: Rect
    private val arcLineRect: RectF
    private var calendar: Calendar
    private var timeMode: Boolean = false

    private fun calcShiftGrey() {
        if (backIsGrey) {
            shiftGreyCol = if (backIsGreyNextHour)
                shiftColSteps
            else
                (shiftColSteps * scale)
        } else {
            shiftGreyCol = if (backIsGreyNextHour)
                (shiftColSteps * (1 - scale))
            else
                0f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (disabled)
            return
        if (dispDataProvider == null) return

        calcShiftGrey()
        // Converts shiftGreyCol back to a 0..1 fraction. backIsGrey alone gives scale,
        // backIsGreyNextHour alone gives 1 - scale, both give 1, and neither gives 0.
        curHourColFrac = (1f / shiftColSteps * shiftGreyCol)

        val height = this.height
        // Animate weather alpha
        val alphaScale = if (scale == 1f) 1f else Math.max(0f, scale - ((1f - scale) * 1.6f))
        if (layerBUF0 == null) {
            // Change buffer image
            layerBUF0 = layerSky
            layerBUF1 = layerSky2
        }
        // At full scale the alpha set on the last animated frame is kept.
        if (scale != 1f) {
            layerBUF0?.alpha = (weatherMaxAlpha * alphaScale).toInt()
            layerBUF1?.alpha = (weatherMaxAlpha * alphaScale).toInt()
        }
        arcSize = DisplayUtils.DIPtoPX(36) + tabletMargin
        extendOverBoundary = arcSize / 2f

        ovalPaint.color = colorBackground
        ovalPaint.alpha = 255
        // Until the first init completes, only the background and oval are drawn, and the method
        // returns before any lateinit bitmap or layer is touched.
        if (!firstInitDone) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundSkyPaint)
            canvas.drawOval(-extendOverBoundary, height - arcSize * scale,
                    width.toFloat() + extendOverBoundary, height + arcSize * scale, ovalPaint)
            return
        }
        // While checkSlowDevice is false, createLayers runs on every frame so it can be timed,
        // even if the scale has not changed.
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
                        slowDeviceMode = checkLayerGenTime / 3 > 60

                        // Remember that the device passed the check
                        if (!slowDeviceMode) {
                            // The flag is only written when the device passes, so a slow result is
                            // never stored.
                            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                            defaultSharedPreferences.edit().putBoolean("testSlowDeviceDone", true).apply()
                        }
                    }
                }
            }
            lastScale = scale
            lastTimeScale = timeScale
        }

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

        if (isNight && bgColor > (0)) {
            // Draw stars
            // Iterate all sky stars and apply a different starlight alpha
            if (amountOfStars - 1 > 0) {
                var skStar = 0
                do {
                    // Half of bgColor, scaled by alphaScale, minus a fade that grows toward the
                    // bottom. With bgColor 255, alphaScale 1 and a star at half height: 127 - 63 =
                    // 64.
                    val curAlpha: Int = ((bgColor / 2) * alphaScale).toInt() - ((255f / height) * skyStarsYP[skStar]).toInt() / 2
                    starsPaint.alpha = if (curAlpha < 0) 0 else curAlpha
                    canvas.drawCircle(skyStarsXP[skStar].toFloat(), 0f + Interpolation.interpolate(1, scale, height - arcSize, skyStarsYP[skStar].toFloat()),
                            DisplayUtils.DIPtoPX(1).toFloat(), starsPaint)
                    skStar++
                } while (skStar < amountOfStars - 1)
            }
        }

        //------------------------------------------------------
        // DRAW SUN/MOON
        //------------------------------------------------------
        var cxSun = width * timeScale - sunMoonMaskSize / 2
        // Rises by up to one mask size at midday. timeScale 0.5 gives sin(90°) = 1, so cySun =
        // height / 4 - sunMoonMaskSize.
        val verticalOffset = abs(Math.sin(Math.toRadians((timeScale * 180f).toDouble())) * sunMoonMaskSize)
        val cySun = (height / 4 - verticalOffset).toInt()
        // Truncated so that the mask offset cx and the bitmap position below use the same whole
        // pixel.
        cxSun = cxSun.toInt().toFloat()

        // The mask bitmaps are reused between frames and must be wiped first.
        canvasSunMoonMask.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvasSunMoonMask2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // The sky layer slides down from the top while the toolbar opens. Height 200 at scale 0.75
        // gives tp 50. In slow mode it is pinned at 0.
        val tp = if (slowDeviceMode) (0) else ((height * (1f - scale)).toInt())
        val tp2 = if (slowDeviceMode) height else (Interpolation.interpolate(1, scale, height.toFloat(), height.toFloat()).toInt())
        val tp3 = 0

        // Prepare Sun/Moon mask
        val sunRadius = (sunMoonMaskSize / 2).toFloat()
        // Offsets the layer inside the mask so that, once the mask is drawn at cxSun - sunRadius,
        // the layer lands at x 0 and y tp, matching the layer drawn directly on the canvas.
        val cx = (sunMoonMaskSize / 2 + -cxSun).toInt()
        val cy = (sunMoonMaskSize / 2 + -cySun).toInt()
        var radius = sin(296.08813203268073).toFloat() * 15f + 75f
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
        canvasSunMoonMask.drawBitmap(sunMoonMask2Bitmap, 0f, 0f, layerSunMoonPaint)
        layerBUF0?.setBounds(0, 0 + tp, 0 + width, 0 + tp2)
        layerBUF0?.draw(canvas)
        canvas.drawBitmap(sunMoonMaskBitmap, cxSun - sunRadius, cySun - sunRadius, null)
        if (bgColor > 0) {
            // Index 1 only grows the radius. Rings 2..4 are drawn at +15, +30 and +45 dp. At full
            // scale with bgColor 255, their alphas are 25, 17 and 12.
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
        val isWeatherFront = displayRain || displaySnow
        //------------------------------------------------------
        // WEATHER ANIMATIONS
        //------------------------------------------------------
        canvas.drawBitmap(bufImgBitmap, 0f, 0f, null)

        val fullScale = scale == 1f
        val drawCars = !slowDeviceMode && !displaySnow && (showCarsAnim || showBoatsAnim)
        if (drawCars) {
            // Cars, front layers and tints are composed off-screen, then blitted in one
            // drawBitmap.
            canvas3ImgBuf.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (fullScale && !displayNextHours)
                drawCarsBoats(canvas3ImgBuf)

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
            // The strike fades linearly to 0 at exactly 1500 ms (0.17 * 1500 = 255).
            if (lastTimeDisplayThunder <= 1500L) {
                val thunderAlpha = 255f - lastTimeDisplayThunder * 0.17f
                layerBUF1?.alpha = thunderAlpha.toInt()
                layerBUF1?.setBounds(0 + rndThunderXpos, tp + tp3, rndThunderXpos + 0 + width, tp3 + tp2)
                layerBUF1?.draw(canvas)
            }
        }

        var particleAlpha = if (isWeatherFront) (255f * alphaScale).toInt() else (0)

        var isRainAnimated = true
        if (!isWeatherFront) {
            if (particleAlpha <= (0) && !showCarsAnim && !showBoatsAnim)
                isRainAnimated = false
        }
        // When rain or snow starts or stops, particles fade with fadeColAnim. If the weather
        // ended, the fade is inverted so they fade out.
        if (fullScale) {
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
                // Scattered rain toggles every 3.5 s and shows drops only during the "on" half.
                if (System.currentTimeMillis() - scatteredRainInterm > 3500) {
                    scatteredRainInterm = System.currentTimeMillis()
                    scatteredRainSwitch = !scatteredRainSwitch
                }
                if (scatteredRainSwitch) {
                    for (weatherParticle in tempDropArray) {
                        if (weatherParticle != null) {
                            // With cars shown, drops go into the off-screen buffer so that front
                            // layers can be composited over them.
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
            // Clears only when the buffer was not already cleared for cars, so cars drawn earlier
            // survive.
            if (!drawCars) canvas3ImgBuf.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            createFrontLayers(canvas3ImgBuf)
            tintSnowGradient(canvas3ImgBuf)
            tintGradientGreyNight(canvas3ImgBuf)
            canvas.drawBitmap(buf3ImgBitmap, 0f, 0f, null)
        }

        // Only queued at full scale, with the next-hours view off, and when rain, snow or vehicles
        // need movement.
        if (!displayNextHours && fullScale && isRainAnimated) {
            post(ToolbarArcTask(this, 7))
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
        val animAlpha = (255f * labelScale).toInt()

        ovalPaint.color = colorBackground
        ovalPaint.alpha = 255
        // The oval extends arcSize / 2 past each side so its curve, not its ends, shows at the
        // edges.
        canvas.drawOval(-extendOverBoundary, height - arcSize * scale,
                width.toFloat() + extendOverBoundary, height + arcSize * scale, ovalPaint)

        // Arc anchor points
        val cX = (width / 2f)
        val ovalW = (width.toFloat() + extendOverBoundary + extendOverBoundary) / 2f
        val ovalH = (arcSize * scale)

        // Draw the arc line
        arcLinePaint.color = colorPrimary
        arcLinePaint.alpha = animAlpha
        arcLineRect.set((cX - ovalW), (height - ovalH), (cX + ovalW), (height + ovalH))
        // Android angles start at 3 o'clock and run clockwise, so 180° plus a 180° sweep is the
        // upper half.
        canvas.drawArc(arcLineRect, 180f, 180f, false, arcLinePaint)
        // Draw arc line (colored)
        arcLinePaint.color = colorAccent
        arcLinePaint.alpha = animAlpha
        // Progress sweep from the left edge: 30° plus 0.7° per arcAngleIcoSunMoon step.
        canvas.drawArc(arcLineRect, 180f, (30f + arcAngleIcoSunMoon * 0.7f), false, arcLinePaint)

        val text = if (timeMode) hourFormat.format(calendar.time) else titleMessage

        //----------------------
        // DRAW TEXTS
        //----------------------
        textFontPaint.alpha = animAlpha
        val y: Int
        if (displayNextHours) {
            // Display center weather text label
            textFontPaint.getTextBounds(curWeatherTxt, 0, curWeatherTxt.length, textBounds)
            // Text baseline is one text height plus 2 dp above the bottom edge. The subtitle below
            // uses the same textBounds, one height lower.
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
        val y2: Int = (y + textBounds.height())
        textFontSmallPaint.textAlign = Paint.Align.CENTER
        canvas.drawText(if (displayNextHours) text else resources.getString(R.string.local_time), 0 + width / 2f, y2.toFloat(), textFontSmallPaint)
        //---------------------------
        // Draw time labels at sides
        //---------------------------
        var x: Float = (0f + DisplayUtils.DIPtoPX(15) + tabletMargin)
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
        // Using sin for x and cos for y puts 0° at the top. That makes iconAngle equal the Android
        // angle + 90, so the icon sits at the tip of the coloured arc (210 + 0.7·a).
        val scaledCx: Int = (cX + sin(Math.toRadians(iconAngle)) * ovalW).toInt()
        val scaledCy: Int = (0 + height - cos(Math.toRadians(iconAngle)) * ovalH).toInt()
        val alpha: Float
        if (isNight) {
            // The night halo follows the raw scale, while the day halo follows labelScale.
            alpha = 16 * scale

            smallMoon.alpha = animAlpha

            // centered moon ico
            x = (anchorDP / 2).toFloat()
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

    /**
     * These flags are shared by every instance, so setting them affects all toolbars.
     */
    companion object {
        private var disabled: Boolean = false
        private var displayNextHours: Boolean = false

        fun setDisplayNextHours(displayNextHours: Boolean) {
            Companion.displayNextHours = displayNextHours
        }
    }
}
