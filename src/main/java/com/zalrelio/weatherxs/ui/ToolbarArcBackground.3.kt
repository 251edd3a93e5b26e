package com.zalrelio.weatherxs.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Shader
import android.view.View
import calc.AppLog
import layer.WeatherLayer
import app.weather.DisplayUtils
import java.util.Calendar

/**
 * Paints the toolbar scenery as stacked layers with a vertical parallax offset per layer, tinted
 * for rain, snow and night.
 */
class ToolbarArcBackground : View {

    companion object {
        /**
         * Depth step added for each drawn layer.
         */
        private const val HILL_FRONT_ALPHA = 0.35f

        private const val CREATE_LAYERS_PLACE_V3 = "3"
    }

    enum class BackgroundLayer {
        SKY,
        CITY,
        HILL,
        FRONT_CITY_NIGHT,
        FRONT_CITY_RAIN,
        FRONT_CITY_SNOW
    }

    /**
     * Width in pixels of one layer tile; wider views repeat tiles to the right.
     */
    private var maxWidthRatio = 0

    private val shiftColSteps: Float
    private val tintRainAlpha: Float
    private var shiftGreyCol = 0f
    private var shiftSnowCol = 0f
    private var curPlaceInfo: String
    private var curHourColFrac = 0f
    private var backIsGrey = false
    private var backIsGreyNextHour = false
    private var snowNextHour = false

    private var lastTimeScale = 0f
    private var saveParallaxDeep = 0f
    private var timeScale: Float = 0.toFloat()
    private var scale: Float = 0.toFloat()
    private var isNight: Boolean = false
    private var displaySnow: Boolean = false
    private var displayWater: Boolean = false
    private var displayMountains: Boolean = false
    private var showCarsAnim: Boolean = false
    private var showBoatsAnim: Boolean = false

    private val backgroundSkyPaint = Paint()
    private val layersHillPaint = Paint()
    private val layersCityPaint = Paint()
    private val layerTintRainPaint = Paint()
    private val layerTintSnowPaint = Paint()
    private val layerTintWaterPaint = Paint()
    private val layerTintNightPaint = Paint()
    private val lighterPaint = Paint()
    private val lighterNightPaint = Paint()

    private var calendar: Calendar

    private lateinit var buf2ImgBitmap: Bitmap
    private lateinit var canvasImgBuf: Canvas
    private lateinit var canvas2ImgBuf: Canvas

    private var layerEmpty: WeatherLayer
    private var layer1: WeatherLayer
    private var layer2: WeatherLayer
    private var layer3: WeatherLayer
    private var layer4: WeatherLayer
    private var layer5: WeatherLayer
    private var layer6: WeatherLayer
    private var layer7: WeatherLayer
    private var layer8: WeatherLayer
    private var layer9: WeatherLayer

    private fun buildLinearGradient(idResourceColors: Int, idResourceOffset: Int): LinearGradient {
        val arrayT = resources.obtainTypedArray(idResourceOffset)
        val offsetF = FloatArray(arrayT.length())
        for (i in offsetF.indices) {
            // Missing or non-float entries read as 0.
            offsetF[i] = arrayT.getFloat(i, 0.0f)
        }
        val arrayC = resources.getIntArray(idResourceColors)
        arrayT.recycle()
        // The gradient runs vertically from 0 to height * scale and clamps beyond. LinearGradient
        // requires as many offsets as colours.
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

    private fun calcShiftGrey() {
        val m = calendar.get(Calendar.MINUTE)
        if (!backIsGrey) {
            if (backIsGreyNextHour) {
                // Ramps from 0 at minute shiftColSteps up to shiftColSteps at minute 60. For
                // example, with shiftColSteps 20 at minute 40: 20 * 20 / 40 = 10. When the grey
                // state is the same this hour and next, shiftGreyCol is left unchanged.
                shiftGreyCol = if (m >= shiftColSteps) {
                    (m - shiftColSteps) * (shiftColSteps / (60 - shiftColSteps))
                } else {
                    0f
                }
            }
        } else {
            if (!backIsGreyNextHour) {
                shiftGreyCol = if (m >= shiftColSteps) {
                    // Mirror ramp: starts at shiftColSteps and falls to 0 by minute 60 as the grey
                    // state ends.
                    shiftColSteps - (m - shiftColSteps) * (shiftColSteps / (60 - shiftColSteps))
                } else {
                    shiftColSteps
                }
            }
        }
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

    private fun createFrontLayers(canvas: Canvas) {
        val par1 = (height * (1 - scale))

        var par2 = 0f
        // Uses the depth stored by createLayers, so createLayers must run first or layer9 will not
        // line up.
        par2 += saveParallaxDeep
        val par3 = (height / 4 * (1 - scale))
        val par5 = AppLog.scaleOffset(1f, scale, height.toFloat(), height.toFloat())
        val par5i = par5.toInt()

        var repeats = 0
        // repeats stays 0 unless the view is wider than one tile.
        if (width > maxWidthRatio) {
            repeats = width / maxWidthRatio
        }
        // Nothing to draw in front when layer9 is the empty layer.
        if (layer9 == layerEmpty) {
            return
        }
        var startLeft = 0
        // Both terms are 0 at scale 1. With height 400 and scale 0.5, par1 is 200 and par3 is 50.
        // height / 4 is integer division, so 402 gives the same par3 as 400.
        var startTop = (par1 + par2 * par3).toInt()
        var startBottom = par5i + (par2 * par3).toInt()

        layer9.setBounds(startLeft, startTop, maxWidthRatio + startLeft, startBottom)
        layer9.draw(canvas)
        if (width > maxWidthRatio && repeats >= 1) {
            for (i in 1..repeats) {
                // Each repeat starts one pixel left of the previous tile's right edge, so
                // neighbouring tiles overlap by a column. With width 1000 and maxWidthRatio 400,
                // repeats is 2 and tiles start at 0, 399 and 799.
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
        val par1 = (height - DisplayUtils.DIPtoPX(10))
        val par3 = (height * (1 - scale))

        // sky
        backgroundSkyPaint.shader = getGradient(BackgroundLayer.SKY, 0f, 0f, 0f, par1.toFloat())

        // layer gradients
        if (scale == 1f || timeScale != lastTimeScale) {
            layersHillPaint.shader =
                getGradient(BackgroundLayer.HILL, 0f, 0f, 0f, height.toFloat())
            layersCityPaint.shader =
                getGradient(BackgroundLayer.CITY, 0f, 0f, 0f, par1.toFloat())
            // Water tint shares the sky's shader object, not a copy.
            layerTintWaterPaint.shader = backgroundSkyPaint.shader
            layerTintNightPaint.shader = getGradient(BackgroundLayer.FRONT_CITY_NIGHT, 0f, 0f, 0f, par1.toFloat())
            layerTintRainPaint.shader = getGradient(BackgroundLayer.FRONT_CITY_RAIN, 0f, 0f, 0f, par1.toFloat())
            layerTintSnowPaint.shader = getGradient(BackgroundLayer.FRONT_CITY_SNOW, 0f, 0f, 0f, par1.toFloat())
        }
        // Both buffers start empty, or the previous frame's layers would remain.
        canvasImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)
        canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

        val par4 = (height / 4 * (1 - scale))
        val par5 = AppLog.scaleOffset(1f, scale, height.toFloat(), height.toFloat())
        val par5i = par5.toInt()

        var repeats = 0
        val startLeft1: Int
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

        if (width > maxWidthRatio) {
            repeats = width / maxWidthRatio
        }

        // parallax depth of the current layer
        var saveParallaxDeep = 0f

        for (layer in layersList) {

            if (layer != layerEmpty) {
                // layers skipped for the current display state
                if (displayWater && layer == layer9) {
                    continue
                }
                if (layer == layer9 && (showCarsAnim || showBoatsAnim)) {
                    continue
                }
                // layer7 is drawn only when curPlaceInfo equals CREATE_LAYERS_PLACE_V3.
                if (layer == layer7 && curPlaceInfo != CREATE_LAYERS_PLACE_V3) {
                    continue
                }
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
                    // Cleared so the next layer starts on an empty second buffer.
                    canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

                } else if (layer == layer2) {

                    // Hill band in 600-unit proportions: 80 to 480 with mountains, 120 to 470
                    // without. At height 300 that is 40 to 240 or 60 to 235.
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
                    canvasImgBuf.drawBitmap(buf2ImgBitmap, 0f, startTop, null)
                    if (repeats >= 1) {
                        for (i in 1..repeats) {
                            canvasImgBuf.drawBitmap(buf2ImgBitmap, maxWidthRatio * i - 1f, startTop, null)
                        }
                    }
                    canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

                } else if (layer == layer3) {

                    layer.setBounds(startLeft1, 0, rightEnd1, getHeight())
                    layer.draw(canvas2ImgBuf)

                    // Band starts at 1/12 of the height and spans 3/4 of it. At height 600 that is
                    // 50 to 500.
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
                        canvasImgBuf.drawRect(
                            0f,
                            0f,
                            getWidth().toFloat(),
                            getHeight().toFloat(),
                            layerTintRainPaint
                        )
                    }
                } else if (layer == layer5) {

                    if (isNight) {
                        val shift = par4 * saveParallaxDeep
                        val startTop = (par3 + shift).toInt()
                        val startBottom = par5i + shift.toInt()

                        layer.setBounds(startLeft1, startTop, rightEnd1, startBottom)

                        // alpha follows the time of day
                        if (timeScale > 0.8) {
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
                    val shift = par4 * saveParallaxDeep
                    val startTop = (par3 + shift).toInt()
                    val startBottom = par5i + shift.toInt()
                    // layer4 is centred like layer3; the others are anchored at the left edge.
                    if (layer == layer4) {
                        layer.setBounds(startLeft1, startTop, rightEnd1, startBottom)
                    } else {
                        layer.setBounds(0, startTop, maxWidthRatio, startBottom)
                    }

                    canvas2ImgBuf.drawColor(0, PorterDuff.Mode.CLEAR)

                    layer.draw(canvas2ImgBuf)
                    // Snow tint applies only to layers 8 and 9; grey/night tint applies to every
                    // layer in this branch.
                    if (layer == layer8 || layer == layer9) {
                        tintSnowGradient(canvas2ImgBuf)
                    }
                    tintGradientGreyNight(canvas2ImgBuf)

                    // Only layers 6 to 9 are tiled. Repeats draw at y 0 because the layer bounds
                    // already carry the vertical offset.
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

                // Skipped layers never add depth, and neither does layer4 at night. In daytime,
                // layer5 draws nothing but still adds depth.
                if (!isNight || layer != layer4) {
                    saveParallaxDeep += HILL_FRONT_ALPHA
                    // Stored after layer8's step is added, so createFrontLayers draws layer9 one
                    // depth step behind layer8.
                    if (layer == layer8) {
                        // save depth for the front layers
                        this.saveParallaxDeep = saveParallaxDeep
                    }
                }
            }
        }
    }
}
