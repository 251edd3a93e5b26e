package com.zalrelio.weatherxs.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import com.zalrelio.weatherxs.R
import layers.WeatherLayer
import math.Vector3
import app.weather.ui.WeatherParticle
import app.weather.DisplayUtils
import app.weather.Logger
import java.util.Arrays
import java.util.Calendar
import java.util.Comparator
import java.util.Random
import kotlin.math.pow

class ToolbarArcBackground(context: Context?) : View(context) {

    private val TAG: String

    enum class BackgroundLayer {
        SKY, CITY, HILL, FRONT_CITY_NIGHT, FRONT_CITY_RAIN, FRONT_CITY_SNOW
    }

    private var backIsGrey = false
    private var backIsGreyNextHour = false
    private lateinit var boatsAnimDefArray: IntArray
    private var changeWLayers = false
    private var curHourColFrac = 0f
    private var debugLayersAnim = false
    private var displayRain = false
    private var displaySnow = false
    private var displayThunder = false
    private var fadeColAnim = 0f
    private var isNight = false
    private var layerBUF0: WeatherLayer? = null
    private var layerBUF1: WeatherLayer? = null
    private var layerSky: WeatherLayer? = null
    private var layerSky2: WeatherLayer? = null
    private var rndThunderXpos = 0
    private var scale = 0f
    private var shiftSnowCol = 0f
    private var showBoatsAnim = false
    private var showCarsAnim = false
    private var snowNextHour = false
    private var textMessageAnimSpeed = 0f
    private var textMessageXSize = 0
    private var textMessageYSize = 0
    private var textMessageYpos = 0f
    private var thunderRepeatTime = 0L
    private var timeScale = 0f

    private var precipDropSize = 0

    private var precipDropArray = arrayOfNulls<WeatherParticle>(0)
    private var tempDropArray = arrayOfNulls<WeatherParticle>(0)

    private val maxCars: Int

    private var arrCars = arrayOfNulls<WeatherLayer>(0)
    private val hoursRangeAnimBoats: IntRange

    private val maxBoats: Int

    private var arrBoats = arrayOfNulls<WeatherLayer>(0)
    private var arrBoatsMirrored = BooleanArray(0)
    private var arrBoatsAnimTime = LongArray(0)
    private var arrBoatsXpos = FloatArray(0)
    private var arrBoatsYpos = FloatArray(0)

    private var calendar: Calendar = Calendar.getInstance()

    private val random: Random = Random()

    private var updateView = false
    private val weatherMaxAlpha: Float
    private var wLayersAlpha = 0f
    private var wLayersCurCond = ""

    private val layerTintRainPaint = Paint()
    private val layerTintSnowPaint = Paint()
    private val layerTintNightPaint = Paint()

    private val textMessagePaint = Paint()

    private var objAnimPosScale = 0f

    private var displayEndMsg = false

    private val tintRainAlpha: Float
    private val tintSnowAlpha: Float
    private val tintNightAlpha: Float
    private val shiftColSteps: Float

    private fun initTextMsgAnim(isAnimStart: Boolean) {
        textMessageYpos = 0f
        textMessageAnimSpeed = 0.4f
        // The end message sets displayEndMsg. Both messages restart at y 0 and speed 0.4.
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

    private fun interpolate(phase: Float): Float {

        val x =
            if (phase > 1.0f) 1.0f else phase// Our phase shouldn't be more the 1.0f, else it will go outside our normal range(-1.0f, 1.0f)
        // Ease-in-out curve that maps 0 to 0, 0.5 to 0.5 and 1 to 1. For example, 0.25 gives (1 -
        // 0.5³) / 2 = 0.4375. Only values above 1 are clamped, so a negative phase is not.
        return ((1 - (1 - 2.0 * x).pow(3.0)) / 2).toFloat()
    }

    private fun isGreyCond(curCond: String): Boolean {
        // The code must be at least 3 characters long, or substring(2, 3) throws. The part after
        // the first character must not be "210" or "310", and the third character must be "1".
        return (curCond.substring(1) != "210"
                && curCond.substring(1) != "310"
                && curCond.substring(2, 3) == "1")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateView = true
        val animThread = Thread {
            var isScaleOne: Boolean
            try {
                while (updateView) {
                    // Particles only move while scale is exactly 1.
                    isScaleOne = scale == 1f
                    if ((displayRain or displaySnow) and (precipDropSize > 0)) {
                        var j = 0
                        while (j < precipDropSize) {
                            if (precipDropArray[j] != null && precipDropArray[j]!!.type == WeatherParticle.TYPE_RAIN) {
                                if (isScaleOne) precipDropArray[j]?.fall()
                            } else {
                                if (isScaleOne) {
                                    // Sleet gets twice the gravity and other non-rain particles
                                    // get it once. Rain only calls fall().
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
                        // Draw order comes from a copy sorted by zIndex, so precipDropArray keeps
                        // its own order for the update pass above.
                        tempDropArray = precipDropArray.copyOf(precipDropSize)

                        // sort the array
                        val compareZindex: Comparator<WeatherParticle?> =
                            Comparator { p1, p2 -> compareValues(p1!!.zIndex, p2!!.zIndex) }
                        if (tempDropArray.size > 1) Arrays.sort(
                            tempDropArray,
                            compareZindex
                        )
                    }
                    // A new flash comes at most every 5 s when the condition contains "440"
                    // (case-insensitive), otherwise every 7 s.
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
                        // bound above 0, so the width must be at least 2 px.
                        rndThunderXpos =
                            -random.nextInt((width.toFloat() * .8f).toInt())
                        thunderRepeatTime = System.currentTimeMillis()
                    }
                    if (fadeColAnim < 1f) {
                        // 0.04 per tick reaches 1 after 25 ticks, about 750 ms.
                        fadeColAnim += .04f
                        if (fadeColAnim > 1f) fadeColAnim = 1f
                    }

                    if (layerBUF0 != null) {
                        if (changeWLayers) {
                            // The old layers fade out at 0.05 per tick, about 600 ms. Then the
                            // buffers take the new sky layers at alpha 0, and the branch below
                            // fades them back in.
                            wLayersAlpha -= .05f
                            if (wLayersAlpha <= 0) {
                                wLayersAlpha = 0f
                                layerBUF0 = layerSky
                                layerBUF1 = layerSky2
                                layerSky?.setAlpha(0)
                                layerBUF1?.setAlpha(0)
                                // A null new sky clears the buffer. A null layerBUF0 stops the
                                // whole fade block.
                                if (layerSky == null) layerBUF0 = null
                                if (layerSky2 == null) layerBUF1 = null
                                changeWLayers = false
                            } else {
                                layerBUF0?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                                layerBUF1?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                            }
                        } else {
                            if (wLayersAlpha < 1f) {
                                wLayersAlpha += .05f
                                layerBUF0?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                                layerBUF1?.setAlpha((weatherMaxAlpha * wLayersAlpha).toInt())
                            }
                        }
                    }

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

                    // All per-tick steps above assume this 30 ms period, about 33 updates per
                    // second.
                    Thread.sleep(30)
                }
            } catch (e: Exception) {
                if (Logger.LOG) Logger.e(
                    TAG,
                    "main loop animation thread error :" + e.message
                )
            }
            if (Logger.LOG) Logger.d(TAG, "onAttachedToWindow end of anim thread")
        }
        animThread.start()
    }

    // Grey tint for cloudy weather, faded in or out between the current and the next hour, then the night tint
    private fun tintGradientGreyNight(canvas: Canvas) {
        // Grey in both hours keeps the full tintRainAlpha. A change between the two hours scales
        // it by curHourColFrac.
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
            // From timeScale 0.7 to 1, the night tint fades out at night and fades in by day.
            // Before 0.7, daytime draws no night tint.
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
        if (displaySnow || snowNextHour) {
            layerTintSnowPaint.alpha = tintSnowAlpha.toInt()
            // The fraction of the colour shift done. For example, 5 of 10 steps gives 0.5.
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

    private fun updateBoatAnim(i: Int) {
        // The boat waits here until its pause time has passed.
        if (arrBoatsAnimTime[i] > System.currentTimeMillis()) return
        val mirrored = arrBoatsMirrored[i]
        // Layout of boatsAnimDefArray: [0] width, [1] height, [2]/[3] start x/y, [4]/[5] end x/y,
        // [6] travel seconds, [7] pause seconds.
        val w = boatsAnimDefArray[0]
        val h = boatsAnimDefArray[1]
        // Debug mode shortens the run to 4 s of travel and 1 s of pause.
        val animOutsideTime = (if (debugLayersAnim) 4 else boatsAnimDefArray[6])
        val animInsideTime = (if (debugLayersAnim) 1 else boatsAnimDefArray[7])
        val animMoveInX = (boatsAnimDefArray[4] - boatsAnimDefArray[2]).toFloat()
        // This is the distance per 30 ms tick, to match the loop's sleep. For example, 300 px over
        // 6 s gives 300 / 6000 * 30 = 1.5 px per tick.
        val animMoveInXSpeed = animMoveInX / (animOutsideTime * 1000.0f) * 30f
        val animMoveInY = (boatsAnimDefArray[5] - boatsAnimDefArray[3]).toFloat()
        val animMoveInYSpeed = animMoveInY / (animOutsideTime * 1000.0f) * 30f
        if (arrBoatsXpos[i] < boatsAnimDefArray[4]) {
            arrBoatsXpos[i] += animMoveInXSpeed
            arrBoatsYpos[i] += animMoveInYSpeed
            val x = arrBoatsXpos[i].toInt()
            var y = arrBoatsYpos[i].toInt()
            if (mirrored) {
                // Every other pass is drawn 5 dp lower, scaled by objAnimPosScale.
                y += (DisplayUtils.DIPtoPX(5) * objAnimPosScale).toInt()
            }
            // The boat is drawn one height below its tracked y, from y + h to y + 2h.
            arrBoats[i]?.setBounds(x, y + h, x + w, y + (2 * h))
        } else {
            val animHoursStart = hoursRangeAnimBoats.first
            val animHoursEnd = hoursRangeAnimBoats.last
            val curHour = calendar[Calendar.HOUR_OF_DAY]
            // The hour range is inclusive at both ends and uses the 0–23 HOUR_OF_DAY.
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

    companion object {
        var displayNextHours = false
    }
}
