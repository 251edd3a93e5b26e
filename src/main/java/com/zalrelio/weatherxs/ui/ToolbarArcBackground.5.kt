package com.zalrelio.weatherxs.ui

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import com.zalrelio.weatherxs.R

// Builds the gradient colours for each background layer and provides the helpers that
// read gradient colours and height ratios.
class ToolbarArcBackground @JvmOverloads constructor(context: Context) : View(context) {
    enum class BackgroundLayer {
        SKY,
        CITY,
        HILL,
        FRONT_CITY_NIGHT,
        FRONT_CITY_RAIN,
        FRONT_CITY_SNOW
    }

    private var colorPrimary = 0
    /**
     * The length of one time segment. The palette index math in getGradient treats the colour
     * space as 8 of these segments: 6 for day and 2 for night.
     */
    private val gradColorsRange = gradArraySize * gradNumSegments
    /**
     * Scratch colours reused by every getGradient call.
     */
    private val gardTmpArray = IntArray(gradColorsRange)
    private val colourEvaluator = ArgbEvaluator()
    private var scale = 0f
    private var isNight = false
    private var backIsGrey = false
    private var backIsGreyNextHour = false
    private var curHourColFrac = 0f
    private var timeScale = 0f
    private lateinit var gradSkyArray: IntArray
    private lateinit var gradSkyRainArray: IntArray
    private lateinit var gradCityArray: IntArray
    private lateinit var gradCityRainArray: IntArray
    private lateinit var gradHillArray: IntArray
    private lateinit var gradHillRainArray: IntArray
    private lateinit var gradFrontCityNightArray: IntArray
    private lateinit var gradFrontCityRainArray: IntArray
    private lateinit var gradFrontCitySnowArray: IntArray
    private var objAnimYPosOffset = 0
    /**
     * Builds the shader for one layer from the current time of day and weather state. Every call
     * overwrites all gradColorsRange slots of gardTmpArray, which is shared by all layers.
     */
    private fun getGradient(layer: BackgroundLayer, x0: Float, y0: Float, x1: Float, y1: Float): LinearGradient {
        val lenColAry = gradColorsRange * 6
        val shiftColAry = if (isNight) gradColorsRange * 2 else gradColorsRange * 6
        val numElemCol = gradColorsRange * 8
        val scaleTmp = if (isNight) 0.5 else 0.16666666666666666
        // Picks a segment of width gradColorsRange. For timeScale in [0,1), day (factor 6) gives
        // segments 0..5, and night (factor 2 plus offset 6) gives segments 6 or 7. For example,
        // day timeScale 0.5 gives 3 * gradColorsRange, and night 0.75 gives 7 * gradColorsRange.
        var startIdx = (timeScale * shiftColAry.toFloat() / gradColorsRange).toInt() * gradColorsRange + if (isNight) lenColAry else 0
        // The next segment, wrapped modulo 8 segments. Night segment 7 wraps back to segment 0.
        var endIdx = (startIdx + gradColorsRange) % numElemCol
        // Position inside the current segment, rescaled to 0..1. For example, day 0.25 % (1/6) =
        // 0.0833, and times 6 that is 0.5. Night 0.75 % 0.5 = 0.25, and times 2 that is 0.5.
        val timeScaleInner = (timeScale % scaleTmp * (1f / scaleTmp)).toFloat()
        // Squaring eases the blend toward the next segment: an inner position of 0.5 gives a
        // weight of only 0.25.
        val timeScaleQuad = timeScaleInner * timeScaleInner
        // Is 1 exactly when the grey state differs between this hour and the next hour (an XOR).
        val solidRain = (if (!backIsGrey && backIsGreyNextHour) 1 else 0) or (if (backIsGrey && !backIsGreyNextHour) 1 else 0)
        // Grey in both hours, so only the rain arrays are used and no weather blend is needed.
        val solidGrey = backIsGrey && backIsGreyNextHour

        // Only these three layers change with time and weather; the front layers below are fixed.
        if (layer == BackgroundLayer.SKY || layer == BackgroundLayer.CITY || layer == BackgroundLayer.HILL) {
            if (solidRain != 0) {
                // Clear now, grey next hour. Each slot first mixes clear toward rain by
                // curHourColFrac, for both the current and the next segment. Then the two results
                // are mixed by timeScaleQuad.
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
                        // Final per-slot colour: current segment at weight 0 and next segment at
                        // weight 1.
                        gardTmpArray[idxCol] = colourEvaluator.evaluate(timeScaleQuad, transitionCurrent, transitionNext) as Int
                    }
                } else {
                    // Current to next is no rain
                    for (idxCol in 0 until gradColorsRange) {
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
                // Steady weather: blends only between the two time segments.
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
            // Front layers ignore time and weather and always use the first gradColorsRange
            // colours of their array.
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
            // Fades the sky toward colorPrimary as scale drops. The weight is min((1 - scale) * 2,
            // 1): scale 1 gives pure gradient, 0.75 gives a half mix, and 0.5 or less gives fully
            // colorPrimary.
            for (idxCol in 0 until gradColorsRange) {
                gardTmpArray[idxCol] = (
                        colourEvaluator.evaluate(kotlin.math.min((1f - scale) * 2f, 1f), gardTmpArray[idxCol], colorPrimary) as Int)
            }
        }

        // With null positions the colours are spaced evenly from start to end. CLAMP repeats the
        // end colours outside that span.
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
        val rectPaint = Paint()
        rectPaint.style = Paint.Style.FILL
        // Stop offsets come from a separate resource. Its length must equal the colour array's
        // length, or the LinearGradient constructor throws.
        val gradCol: TypedArray = resources.obtainTypedArray(idResourceOffset)
        val lenResGradCol = gradCol.length()
        val colOffsets = FloatArray(lenResGradCol)
        for (idxGradCol in 0 until lenResGradCol) {
            // An entry that is missing or not a float reads as 0f.
            colOffsets[idxGradCol] = gradCol.getFloat(idxGradCol, 0f)
        }
        // The gradient spans x 0..gradColorsRange, so each bitmap column becomes one sampled
        // colour.
        rectPaint.shader = LinearGradient(
            0f,
            0f,
            gradColorsRange.toFloat(),
            0f,
            resources.getIntArray(idResourceColors),
            colOffsets,
            Shader.TileMode.CLAMP
        )
        // Only row 0 is drawn and read, so a height of 1 is enough.
        c.drawRect(0f, 0f, gradColorsRange.toFloat(), 1f, rectPaint)

        // Convert the pixels generated from the gradient to an array
        val pixels = IntArray(gradColorsRange)
        for (x in 0 until gradColorsRange) {
            pixels[x] = bitmap.getPixel(x, 0)
        }
        // Release the typed array
        gradCol.recycle()
        return pixels
    }

    /**
     * A zero offset returns the height unchanged. Otherwise the result is (height - offset) *
     * factor, truncated toward zero. For example, height 200, offset 50 and factor 0.5 give 75.
     * While objAnimYPosFactor is still 0f, any nonzero offset yields 0.
     */
    private fun getHeightRatio(height: Int): Int {
        return if (objAnimYPosOffset == 0) {
            height
        } else {
            (((height - objAnimYPosOffset) * objAnimYPosFactor)).toInt()
        }
    }

    companion object {
        private fun initCalendarLambda(view: ToolbarArcBackground) {
            view.invalidate()
        }
    }

    private var objAnimYPosFactor = 0f

    /**
     * Must stay below the gradColorsRange declaration, because property initialisers and init
     * blocks run in textual order. Each layer gets its own bitmap and the same shared offset
     * array.
     */
    init {
        gradSkyArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_sky_col_clear, R.array.grad_col_offset)
        gradSkyRainArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_sky_col_rain, R.array.grad_col_offset)
        gradCityArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_city_col_clear, R.array.grad_col_offset)
        gradCityRainArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_city_col_rain, R.array.grad_col_offset)
        gradHillArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_hill_col_clear, R.array.grad_col_offset)
        gradHillRainArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_hill_col_rain, R.array.grad_col_offset)
        gradFrontCityNightArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_front_city_night_col, R.array.grad_col_offset)
        gradFrontCityRainArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_front_city_rain_col, R.array.grad_col_offset)
        gradFrontCitySnowArray = getGradientCols(Bitmap.createBitmap(gradColorsRange, 1, Bitmap.Config.ARGB_8888), R.array.grad_front_city_snow_col, R.array.grad_col_offset)
    }
}
