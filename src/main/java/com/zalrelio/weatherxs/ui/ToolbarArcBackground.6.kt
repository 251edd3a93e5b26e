package com.zalrelio.weatherxs.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceManager
import com.zalrelio.weatherxs.R
import app.weather.ui.ToolbarDrawableLoader
import app.weather.ui.ToolbarTaggedDrawableLoader
import app.weather.ui.WeatherParticle
import graphics.WeatherLayer
import app.weather.data.PlaceInfoProvider
import app.weather.DisplayUtils
import app.weather.Logger
import java.util.Calendar
import java.util.Random

class ToolbarArcBackground(context: Context, attrs: AttributeSet?)
    : View(context, attrs) {

    companion object {

        /**
         * Companion fields are shared by every instance of this view.
         */
        private var disabled = false

        private var displayNextHours = false
    }

    private var checkSlowDevice : Boolean = false
    private var slowDeviceMode : Boolean = false

    private var layerEmpty: WeatherLayer?= null

    /**
     * The range is inclusive: cars take their queue positions from 7:00 through 19:59.
     */
    private val hoursRangeAnimCars = 7..19
    private val maxCars = 10
    /**
     * The car arrays are parallel, indexed by car slot, and all have maxCars entries.
     */
    private var arrCars = arrayOfNulls<WeatherLayer?>(maxCars)
    private var arrCarsXpos = FloatArray(maxCars)
    private var arrCarsYpos = FloatArray(maxCars)
    private var arrCarsAnimTime = LongArray(maxCars)
    private var arrCarsMirrored = BooleanArray(maxCars)
    private lateinit var carAnimDefArray: IntArray

    /**
     * 0..24 covers every HOUR_OF_DAY value (0-23), so boats always take their left start position.
     */
    private val hoursRangeAnimBoats = 0..24
    private val maxBoats = 1
    private var arrBoats = arrayOfNulls<WeatherLayer?>(maxBoats)
    private var arrBoatsXpos = FloatArray(maxBoats)
    private var arrBoatsYpos = FloatArray(maxBoats)
    private var arrBoatsAnimTime = LongArray(maxBoats)
    private var arrBoatsMirrored = BooleanArray(maxBoats)
    private lateinit var boatsAnimDefArray: IntArray

    private val TAG = "WXS:View:ToolbarArcBG"

    private val random = Random()

    private var displaySnow     = false
    private var displayRain     = false
    private var displayThunder  = false
    private var displayMountains = false
    private var displayWater = false
    private var showCarsAnim = false
    private var showBoatsAnim = false

    // current weather layers condition and place info
    private var wLayersCurCond : String = ""
    private var wLayersCurPI : String = ""
    private var curPlaceInfo : String = ""

    private var prevDrawRainStatus = false
    private var prevDrawSnowStatus = false

    private var precipDropSize = PRECIPDROP_MIN_SIZE
    /**
     * Holds PRECIPDROP_MAX_COUNT slots that start as null; the drop init loop skips null entries.
     */
    private var precipDropArray: Array<WeatherParticle?> = arrayOfNulls<WeatherParticle?>(PRECIPDROP_MAX_COUNT)
    /**
     * Only the span above the minimum is converted to pixels; PRECIPDROP_MIN_SIZE is added
     * unconverted.
     */
    private val precipDropMaxSize = PRECIPDROP_MIN_SIZE + DisplayUtils.DIPtoPX(
        PRECIPDROP_MAX_SIZE - PRECIPDROP_MIN_SIZE)

    private var scatteredRain : Boolean = false;
    private var scatteredRainInterm: Long = 0

    private var scatteredRainSwitch : Boolean = false
    
    private var prevPrecType : Int = 0

    private var debugLayersAnim : Boolean = false
    
    // ---------------------------------------------------------------------
    // Random value selecting the front layer (4 - empty)
    // ---------------------------------------------------------------------

    private var layerFrontRnd: Int = (0..4).random()

    // ---------------------------------------------------------------------
    // Some common layers
    // ---------------------------------------------------------------------

    private var layerSky: WeatherLayer?= null
    private var layerSky2: WeatherLayer?= null
    private var layer1: WeatherLayer?= null
    private var layer2: WeatherLayer?= null
    private var layer3: WeatherLayer?= null
    private var layer4: WeatherLayer?= null
    private var layer5: WeatherLayer?= null
    private var layer8: WeatherLayer?= null // terrain
    private var layer9: WeatherLayer?= null // front

    // for animation time ranges
    private var calendar: Calendar = Calendar.getInstance()

    
    /**
     * Rebuilds the toolbar layers from a condition code and place info. It returns early when the
     * condition and place info are unchanged, or when the condition differs only in its first
     * character for the same place info.
     */
    private fun initLayers(
        curCond: String,
        placeInfo: String,
        windDir : String,
        windBeaufortForce: Int
    ) {
        // Returns before anything is recorded, so a disabled view keeps all its previous state.
        if (disabled) {
            return
        }

        // Updated on every call, unlike wLayersCurPI, which changes only when the layers are
        // rebuilt.
        curPlaceInfo = placeInfo

        // This is evaluated before the unchanged-condition checks. So any call whose curCond
        // contains "210" or "310" anywhere restarts scatteredRainInterm, even when the layers are
        // kept.
        scatteredRain = curCond.contains("210")
                || curCond.contains("310")

        if(scatteredRain) {
            scatteredRainInterm = System.currentTimeMillis()
            scatteredRainSwitch = true
        }

        // Captured before the early returns, so a repeated call with an unchanged condition leaves
        // the prev flags equal to the current ones.
        prevDrawRainStatus = displayRain
        prevDrawSnowStatus = displaySnow

        // If weather condition not changed - do nothing
        if (wLayersCurCond == curCond
                && placeInfo == wLayersCurPI) {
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

        // Stored only after both early-return checks pass, so the next call compares against the
        // condition that last rebuilt the layers.
        wLayersCurCond = curCond
        wLayersCurPI = placeInfo

        // sky = 0 clear, 1 almost clear,..

        val cloudiness  = curCond.substring( 1, 2)       //0-6
        // curCond must be at least four characters long. Index 1 is cloudiness, 2 the
        // precipitation rate and 3 the precipitation type. A shorter string throws
        // StringIndexOutOfBoundsException here. Index 0 is only used by the whole-string
        // comparisons.
        val precipRate  = curCond.substring( 2, 3)       //0-4
        val precipType  = curCond.substring( 3, 4)       //0-2

        if (Logger.LOG) {
            Logger.debug(TAG, "init layers curCond:$curCond cloudiness:$cloudiness precipRate:$precipRate precipType:$precipType")
        }

        // Values outside "0".."6" leave layerSky as set by the previous call.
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

        // True for sleet ("1") as well as snow ("2"), whatever the rate, including rate "0".
        displaySnow = (precipType != "0" )

        displayRain = (precipType == "0" && precipRate != "0" )

        // Depends on the rate alone, so rate "4" sets it for every precipitation type.
        displayThunder = (precipRate == "4" )

        if (Logger.LOG) {
            Logger.debug(TAG, "init layers displaySnow:$displaySnow displayRain:$displayRain displayThunder:$displayThunder prevDrawRainStatus=$prevDrawRainStatus")
        }
        // precType -1 means the particle set-up below is skipped; any rate that matches no branch
        // keeps it.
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

                        // With thunder, drops are medium only under cloudiness "4"; any other
                        // cloudiness gives small drops.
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
                        // Rate "4" lands here for sleet, as it does for snow. precType stays -1,
                        // so no particles are set up even though displayThunder is true.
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


        // Only the listed eastern and southern directions set 0. Any other value, including an
        // empty or unknown one, keeps 1 and makes windSpeed negative.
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
            // Example: force 12 gives 12 / 24 * 0.5 = 0.25, negated to -0.25 when windFlip is 1.
            // Force 0 gives 0.
            var windSpeed = (windBeaufortForce.toFloat() / 24F) * 0.5F
            if(windFlip == 1)
                windSpeed *= -1


            // Drops are re-initialised only when the particle type changes. A call with the same
            // type but a new wind leaves existing drops at their old windSpeed. Null slots are
            // skipped.
            if(precType != prevPrecType) {
                // init drops
                for (pdrop in precipDropArray) {

                    var myTyp = precType

                    // For sleet, each existing drop becomes rain with probability 0.7, so about
                    // seven in ten drops fall as rain.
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
                // Sizes 1 and 2 are fixed pixel values that are not converted from dp, while size
                // 3 uses the density-scaled precipDropMaxSize.
                1 ->
                precipDropSize = if(isSleet || displaySnow){
                    40
                } else {
                    15
                }

                // Sleet is tested before displaySnow because displaySnow is also true for sleet;
                // with the order swapped, sleet would get 240.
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

        showCarsAnim = false
        showBoatsAnim = false

        val hamletHeight = 85
        val hamletHeightRatio = getHeightRatio(DisplayUtils.DIPtoPX(hamletHeight))

        val boatHeightRatio = getHeightRatio(DisplayUtils.DIPtoPX(45))

        // Compares the full condition including the first character, so only these four exact
        // strings count. wLayersCurCond equals curCond at this point.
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

            // boatsAnimDefArray uses the same layout. Index 0 is the sprite width, 1 the height, 2
            // the start x of -300dp and 3 the y ratio. Index 4 takes width at call time, which is
            // 0 before layout. Both arrays are assigned only when displayNextHours is false.
            carAnimDefArray = intArrayOf(DisplayUtils.DIPtoPX(carWidth),
                DisplayUtils.DIPtoPX(carHeight), -DisplayUtils.DIPtoPX(300),
                carHeightRatio, width, carHeightRatio,
                10, 20, 5)

            boatsAnimDefArray = intArrayOf(boatWidth, boatHeight,
                -DisplayUtils.DIPtoPX(300), boatHeightRatio, width,
                boatHeightRatio,
                60, 60, 5)

            // init cars and boats
            for (i in 0 until maxCars) {
                // Every slot is cleared first and the place-type branches fill only some of them;
                // the rest stay null. For example, place type "2" sets only slots 0 and 2.
                arrCars[i] = null
                // The first car's time is 20 s from now and each following car is 1 s later, e.g.
                // car 3 at now + 23000 ms.
                arrCarsAnimTime[i] = (if (i == 0)
                    System.currentTimeMillis() + 20000
                else arrCarsAnimTime[0] + i * 1000)

                arrCarsMirrored[i] = random.nextBoolean()

                // time in range
                if(calendar.get(Calendar.HOUR_OF_DAY) in hoursRangeAnimCars) {
                    // Cars queue off the left edge, each one car-width further left. If DIPtoPX
                    // doubles values, car i starts at -600 - 240 * i px.
                    arrCarsXpos[i] = (carAnimDefArray[2] - carAnimDefArray[0] * i).toFloat()
                } else {
                    // 2 * width places the car past the right edge. Before layout width is 0, so
                    // this x is 0.
                    arrCarsXpos[i] = width * 2f
                }

                arrCarsYpos[i] = carAnimDefArray[3].toFloat()
            }

            for (i in 0 until maxBoats) {
                arrBoats[i] = null
                // The boat's time is 30 s from now, or 1 s with debugLayersAnim.
                arrBoatsAnimTime[i] = (
                        System.currentTimeMillis()
                                + if (debugLayersAnim) 1000 else 30000)

                arrBoatsMirrored[i] = random.nextBoolean()

                // time in range
                if(calendar.get(Calendar.HOUR_OF_DAY) in hoursRangeAnimBoats) {
                    // With maxBoats at 1, only i = 0 runs, so the boat starts at -300dp.
                    arrBoatsXpos[i] = (boatsAnimDefArray[2] - boatsAnimDefArray[0] * i).toFloat()
                } else {
                    arrBoatsXpos[i] = width * 2F
                }

                arrBoatsYpos[i] = boatsAnimDefArray[3].toFloat()
            }
        }

        // Place types "0", "1", "2", "3", "5" and "6" are handled. Any other value leaves layer3
        // to layer9 as set by the previous call.
        when (PlaceInfoProvider.getPlaceType(placeInfo)) {

            // ----------------------------------------------
            "0" -> { // nature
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

                // Cars are shown with a one-in-two chance unless debugLayersAnim forces them.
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

                    // Slot 7 stays null, leaving that position in the queue without a car.
                    arrCars[7] = null

                    arrCars[8] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car3, null)

                    arrCars[9] =
                        ToolbarDrawableLoader.loadThemedDrawable(this, R.drawable.ic_car4, null)


                    // draw boats with cars
                    if (isWater) {
                        // cars + boats
                        showBoatsAnim = true
                        // ic_boat1 gets 25 in the seventh value where ic_boat2 gets 60.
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

                    arrCars[1] = null

                    arrCars[2] =
                        ToolbarDrawableLoader.loadThemedDrawable(
                            this, R.drawable.ic_car2, null
                        )

                }

                // draw one boat
                if (!displayNextHours
                    && isWater && (random.nextInt(5) == 0 || debugLayersAnim)) {
                    // A boat is shown with a one-in-five chance, and only for the four isWater
                    // conditions.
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

                // showCarsAnim is cleared below for places with water, so this car survives only
                // when isWater holds for a place without water.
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
                    // The hamlet car starts one 100dp car-width left of -300dp. It uses
                    // hamletHeightRatio instead of the general car height ratio.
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
            // This runs after the place-type branch. For a place with water, the water ground
            // replaces that branch's layer8 and cars are turned off; otherwise boats are turned
            // off. After this step, cars and boats are never both shown.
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
            checkSlowDevice = true
            slowDeviceMode = false
            if(Logger.LOG) {
                Logger.debug(TAG, "test slow device already done")
            }
        }
        // Until the "testSlowDeviceDone" preference exists, checkSlowDevice stays false and both
        // animations are off. Once the key is found, checkSlowDevice stays true for this instance
        // and the preference is not read again.
        if(slowDeviceMode || !checkSlowDevice) {
            showCarsAnim = false
            showBoatsAnim = false
        }
        if(Logger.LOG) {
            Logger.debug(TAG, "create layers showCarsAnim=$showCarsAnim showBoatsAnim=$showBoatsAnim slowDeviceMode=$slowDeviceMode checkSlowDevice=$checkSlowDevice")
        }

        // Called once every layer and animation flag has its final value for this condition.
        createLayers()

        // Updated at the end and set to -1 when there is no precipitation, so the next
        // precipitating condition always re-initialises the drops.
        prevPrecType = precType
    }
}
