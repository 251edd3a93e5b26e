/*
 * Builds a snapshot of current, next-event, hourly and daily weather for one named location,
 * entirely inside the constructor. Values come as strings from the location's WeatherData
 * instance, and unit choices come from the LocationManager2 settings. The constructor takes the
 * location's current time and uses its year, month, day and hour as search keys into the hourly
 * and daily sections. It drops hourly rows older than that time and fills parallel per-hour and
 * per-day arrays, plus daily cloud, pressure and UV aggregates. Most getters only format those
 * stored values through Android string resources. The sun, night and moon timing getters fetch the
 * location's current time again on each call. Any exception during construction leaves isInitDone
 * false, and the static hoursDelta and curIcoStyle are shared by every instance.
 */
package app.weather;

import android.content.Context;

import app.geo.LocationManager2;
import app.settings.WeatherData;

import com.zalrelio.weatherxs.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

// Weather values of one location, read from the data provider when the object is created.
public final class WeatherForecast {
    /**
     * Single shared instance created in the static block. Its accessors read and write the same
     * static hoursDelta and curIcoStyle fields that the class also uses directly.
     */
    public static final Companion Companion;
    /**
     * Set once in the constructor after a non-null check. Many getters still test it and return an
     * empty string when it is null.
     */
    private Context context;
    /**
     * Key for both the WeatherData instance and the user location. The sun, night and moon timing
     * getters look both up again with it on every call.
     */
    private String locationName;
    /**
     * Simple class name, used as the tag of every debug and error log line written by the
     * constructor and the night-time getter.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Static, so changing it through setNewIcoStyle or the companion changes icon lookups in every
     * instance. Both icon resource getters join it with an underscore and the icon name to form a
     * drawable name.
     */
    public static String curIcoStyle = "st1";
    /**
     * Stays -1 until the constructor copies the user's setting. The value 4 makes the constructor
     * read the pressure_in column, and any other value reads pressure_mb; getPressureTxt passes it
     * on to the formatter.
     */
    private int pressureUnit = -1;
    // comma separated sunrise and sunset hours and minutes, one value per day
    private String sunrise_hours;
    private String sunrise_mins;
    private String sunset_hours;
    private String sunset_mins;
    /**
     * Read from the user location settings in the constructor. It decides which metric or English
     * column is read for each unit-dependent value, and which unit label the getters append.
     */
    private boolean useMetric;
    /**
     * Static hour offset applied to the calendar of each instance built afterwards. Only values
     * above zero have an effect, and they also clear the calendar minutes.
     */
    public static int hoursDelta = 0;
    // date formats
    private final SimpleDateFormat hourMinFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
    /**
     * hourMinFormat prints durations that were stored in a calendar's hour and minute fields, such
     * as 9:45. This locale short-time format prints clock times such as sunrise and moonrise.
     */
    private final DateFormat hourMinAmPmFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * The per-day and per-hour arrays hold boxed values, so any entry may be null.
     */
    // wind directions for each day
    public String[] dailyWindDirArray;
    // maximum wind in km/h or mph for each day
    public Integer[] dailyWindArray;
    // wind direction in degrees for each day
    public Integer[] dailyWindDegArray;
    // short day names for each day
    public String[] dailyShortNamesArray;
    // icon names from the weather provider api for each day
    public String[] dailyIcoArray;
    /**
     * Felt temperature per day from calculateHeatIndex, truncated to int. It is in Celsius when
     * useMetric is set, otherwise in Fahrenheit.
     */
    public Integer[] dailyFeelArray;
    // rain quantities for each day
    public Float[] dailyRainArray;
    // snow quantities for each day
    public Float[] dailySnowArray;
    /**
     * Average of the kept hourly pressure values that fall on each day. A day reached by no hourly
     * row keeps its pre-filled 0.0.
     */
    public Double[] dailyPressureArray;
    // average humidity percentage for each day
    public Integer[] dailyAvgHumidityArray;
    // maximum daily uv index
    public Integer[] dailyUVArray;
    /**
     * Integer average of the hourly sky cover per day. For example, hours with 20, 40 and 61 give
     * 121 / 3 = 40.
     */
    public Integer[] dailyNebulosityArray;
    // probability of precipitation for each day
    public Integer[] dailyprobPrecArray;
    // daily minimum and maximum temperatures, two values per day
    public Integer[] dailyMinMaxTempArray;
    // hourly weather values
    public String[] hourlyIcoArray;
    /**
     * All hourly arrays have the same length: one entry per hourly row at or after the location's
     * current hour. Index 0 is the first kept row, not the first row the provider returned.
     */
    public Integer[] hourlyTempArray;
    public Integer[] hourlyWindArray;
    public Integer[] hourlyWindDegArray;
    public Float[] hourlyRainArray;
    public Integer[] hourlyNebulosityArray;
    public Integer[] hourlyHumidityArray;
    public Integer[] hourlyprobPrecArray;
    public Double[] hourlyPressureArray;
    // current temperature as a string value
    private String curTemp;
    // current weather icon
    private String curIco;
    // current cloud cover amount as a string value
    private String cloud_cover;
    // current feels-like temperature
    private String feel_temp;
    // minimum temperature for present day
    private String min_temp;
    // maximum temperature for present day
    private String max_temp;
    // probability of precipitation for the current hour
    private String prob_prec;
    // current relative humidity value as a string
    private String humidity;
    // current wind speed value as a string in km/h or mph
    private String windSpeed;
    // formatted current wind speed
    private String windSpeedKmh;
    // current wind direction value as a string
    private String windDir;
    // average wind speed for a day as a string in km/h or mph
    private String avgWindSpeed;
    // maximum wind speed for a day as a string in km/h or mph
    private String maxWindSpeed;
    // current wind gust value in km/h or mph
    private String windGust;
    // text description of when the next weather condition starts
    private String nextEventTime;
    // icon for the next weather condition change
    private String nextEventIco;
    // short description of the next weather condition
    private String nextEventDesc;
    // temperature for the next weather condition
    private String nextEventTemp;
    // dew point
    private String dewpoint;
    // pressure trend
    private String pressureTrend;
    // pressure in inHg or mb, depending on the user's pressure unit
    private String pressure;
    // current ultra violet index
    private String indexUV;
    // solar radiation
    private String solarRad;
    // visibility in kilometers or miles
    private String visibilityKM;
    // number of days in the forecast
    private int dailySize;
    // first hourly day month year hour values from the data response
    private int firstHourlyYear;
    private int firstHourlyMonth;
    private int firstHourlyDay;
    private int firstHourlyHour;
    // probability of precipitation for today
    private String probPrecipitation;
    // rain predicted for the whole day
    private String rainFullDay;
    // rain predicted for the day time
    private String rainDay;
    // rain predicted for the night
    private String rainNight;
    // rain for the current part of the day
    private String currentRain;
    // average relative humidity for the day
    private String humidityAvg;
    // minimum relative humidity for the day
    private String humidityMin;
    // maximum relative humidity for the day
    private String humidityMax;
    // predicted snow for the whole day
    private String snowFullDay;
    // predicted snow for the day time
    private String snowDay;
    // predicted snow for the night
    private String snowNight;
    // sunrise hour
    private int sunrise_hour;
    // sunrise min
    private int sunrise_min;
    // sunset hour
    private int sunset_hour;
    // sunset min
    private int sunset_min;
    // moon values
    private String moonrise;
    private String moonset;
    public String moonPhase;
    public String moonIllumination;
    /**
     * Whole days, parsed in the constructor. getMoonAgeTxt and getMoonDays pick the word for one,
     * two or more days from it.
     */
    private int moonAge;
    // normal temperatures and record years from the almanac
    private String almanac_low_temp;
    private String almanac_high_temp;
    private String almanac_low_year;
    private String almanac_high_year;
    /**
     * Location time set by the constructor, with hoursDelta added and minutes and seconds cleared.
     * getCurCalendar hands out a clone, but the field itself is public.
     */
    public Calendar locCal;
    // true once all values were read
    private boolean isInitDone;

    public static final class Companion {
        private Companion() {
        }

        public final int getHoursDelta() {
            return WeatherForecast.hoursDelta;
        }

        /**
         * Takes effect only for instances constructed afterwards, because the offset is applied
         * inside the constructor.
         */
        public final void setHoursDelta(int value) {
            WeatherForecast.hoursDelta = value;
        }

        /**
         * Get the currently used weather icons style/set.
         *
         * @return String the prefix of the weather icon drawable names
         */
        public final String getCurIcoStyle() {
            return WeatherForecast.curIcoStyle;
        }

        public final void setCurIcoStyle(String value) {
            // The null check throws before the static field is touched, so curIcoStyle never
            // becomes null through this setter.
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            WeatherForecast.curIcoStyle = value;
        }

        /**
         * Delegates to the private constructor. The static block uses it with a null marker to
         * create the single Companion.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        Companion = new WeatherForecast.Companion((DefaultConstructorMarker) null);
    }

    /**
     * Same effect as the companion setter: it writes the shared static offset read by later
     * constructors.
     */
    public static void setHoursDelta(int value) {
        WeatherForecast.hoursDelta = value;
    }

    // constructor for a new weather forecast
    public WeatherForecast(Context ctx, String locName) {
        // Both arguments are checked non-null before anything else. The context and name are
        // stored outside the try, so they stay set even when reading the provider fails.
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(locName, "locName");
        setContext(ctx);
        setLocationName(locName);
        try {
            // Every value below comes from this one provider instance for the location. A failure
            // anywhere in the try jumps to the catch at the end, which leaves later fields unset
            // and isInitDone false.
            WeatherData dataProvider = WeatherData.getInstance(getLocationName());
            Intrinsics.checkNotNullExpressionValue(dataProvider, "getInstance(locationName)");
            Calendar checkPossibleDatesRetrieval = dataProvider.checkPossibleDatesRetrieval(WeatherData.getCalendar(getContext(), LocationManager2.getInstance().getLocation(getLocationName())));
            Intrinsics.checkNotNullExpressionValue(checkPossibleDatesRetrieval, "dataProvider.checkPossibleDatesRetrieval(DataProvider.getCalendar(context, UserLocation.getInstance().getLocation(locationName)))");
            setLocCal(checkPossibleDatesRetrieval);
            Logger.LogFunctions logFunctions = Logger.Companion;
            if (logFunctions.getLOG()) {
                logFunctions.debug(TAG, Intrinsics.stringPlus("DataProvider calendar=", getLocCal().getTime()));
            }
            // Calendar field 10 is HOUR and field 12 is MINUTE. With hoursDelta 3, a time of 14:37
            // becomes 17:00, so the whole forecast is built as if that hour had come.
            if (hoursDelta > 0) {
                getLocCal().add(10, hoursDelta);
                getLocCal().set(12, 0);
                if (logFunctions.getLOG()) {
                    logFunctions.debug(TAG, Intrinsics.stringPlus("DataProvider hoursDelta=", Integer.valueOf(hoursDelta)));
                }
            }
            // The clone keeps the real minutes for the day or night test further down. locCal
            // itself is cut to the whole hour (field 13 is SECOND) and is the comparison point for
            // skipping hourly rows.
            Calendar check_localCalendar = (Calendar) getLocCal().clone();
            // Fields 11, 5, 2 and 1 are HOUR_OF_DAY, DAY_OF_MONTH, MONTH and YEAR. MONTH is
            // zero-based, hence the +1 below.
            int hour = getLocCal().get(11);
            int day = getLocCal().get(5);
            int m = getLocCal().get(2);
            int year = getLocCal().get(1);
            getLocCal().set(12, 0);
            getLocCal().set(13, 0);
            int month = m + 1;
            if (logFunctions.getLOG()) {
                logFunctions.debug(TAG, "DataProvider get new calendar " + day + "." + month + "." + year + " " + hour);
            }
            // search parameters for hourly parts
            HashMap searchParams = new HashMap();
            searchParams.put("fcttime_year", String.valueOf(year));
            searchParams.put("fcttime_month", String.valueOf(month));
            searchParams.put("fcttime_mday", String.valueOf(day));
            searchParams.put("fcttime_hour", String.valueOf(hour));
            // search parameters for hourly parts if nothing found here for the given hour
            HashMap searchParamsFallback = new HashMap();
            searchParamsFallback.put("fcttime_year", String.valueOf(year));
            searchParamsFallback.put("fcttime_month", String.valueOf(month));
            searchParamsFallback.put("fcttime_mday", String.valueOf(day));
            // search parameters for finding the next forecast
            HashMap searchNextParams = new HashMap();
            searchNextParams.put("fcttime_year", String.valueOf(year));
            searchNextParams.put("fcttime_month", String.valueOf(month));
            searchNextParams.put("fcttime_mday", String.valueOf(day));
            // search parameters for daily parts
            HashMap searchForecastParams = new HashMap();
            // The daily section is searched with date_ keys instead of the fcttime_ keys used for
            // the hourly section.
            searchForecastParams.put("date_year", String.valueOf(year));
            searchForecastParams.put("date_month", String.valueOf(month));
            searchForecastParams.put("date_day", String.valueOf(day));

            String iconstr;
            String icoTmp;
            // The single sunrise and sunset values are the defaults for today. If any of them is
            // missing or not a whole number, parseInt throws and the whole constructor fails.
            int sunset_hour2 = Integer.parseInt(dataProvider.getWeatherValue("astronomy", "sunset_hour"));
            int sunset_min2 = Integer.parseInt(dataProvider.getWeatherValue("astronomy", "sunset_minute"));
            int sunrise_hour2 = Integer.parseInt(dataProvider.getWeatherValue("astronomy", "sunrise_hour"));
            int sunrise_min2 = Integer.parseInt(dataProvider.getWeatherValue("astronomy", "sunrise_minute"));

            // sunrise and sunset of the requested day; on any failure the single values are repeated for all days
            int diff = 0;
            try {
                String calSunriseHour = dataProvider.getWeatherValue("astronomy", "cal_sunrise_hour");
                Intrinsics.checkNotNullExpressionValue(calSunriseHour, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNRISE_HOUR)");
                this.sunrise_hours = calSunriseHour;
                String calSunriseMin = dataProvider.getWeatherValue("astronomy", "cal_sunrise_minute");
                Intrinsics.checkNotNullExpressionValue(calSunriseMin, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNRISE_MINUTE)");
                this.sunrise_mins = calSunriseMin;
                String sunriseHoursStr = this.sunrise_hours;
                if (sunriseHoursStr != null) {
                    // diff is the offset of the requested day from the first day in the provider's
                    // data, or -1 when it is not found. It is only computed when the sunrise list
                    // is non-empty. Otherwise it stays 0, and the sunset list below is read at
                    // entry 0. Example: list "6,6,7" with diff 2 gives sunrise hour 7.
                    if (!Intrinsics.areEqual(sunriseHoursStr, "") && (diff = WeatherData.getDiffDaysFromFirstWundergroundDay(getLocCal(), dataProvider, getLocationName())) != -1) {
                        String str2 = this.sunrise_hours;
                        if (str2 != null) {
                            // split with limit 0 keeps every comma-separated piece. get(diff)
                            // throws IndexOutOfBoundsException when the list has no entry at diff,
                            // and the catch below handles it.
                            sunrise_hour2 = Integer.parseInt(StringsKt.split(str2, new String[]{","}, false, 0).get(diff));
                            String str3 = this.sunrise_mins;
                            if (str3 != null) {
                                sunrise_min2 = Integer.parseInt(StringsKt.split(str3, new String[]{","}, false, 0).get(diff));
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("sunrise_mins");
                                throw null;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("sunrise_hours");
                            throw null;
                        }
                    }
                    // Sunset reuses the diff found for sunrise, so both lists must start at the
                    // same first day for the picked values to belong together.
                    String calSunsetHour = dataProvider.getWeatherValue("astronomy", "cal_sunset_hour");
                    Intrinsics.checkNotNullExpressionValue(calSunsetHour, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNSET_HOUR)");
                    this.sunset_hours = calSunsetHour;
                    String calSunsetMin = dataProvider.getWeatherValue("astronomy", "cal_sunset_minute");
                    Intrinsics.checkNotNullExpressionValue(calSunsetMin, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNSET_MINUTE)");
                    this.sunset_mins = calSunsetMin;
                    String str4 = this.sunset_hours;
                    if (str4 != null) {
                        if (!Intrinsics.areEqual(str4, "") && diff != -1) {
                            String str5 = this.sunset_hours;
                            if (str5 != null) {
                                sunset_hour2 = Integer.parseInt(StringsKt.split(str5, new String[]{","}, false, 0).get(diff));
                                String str6 = this.sunset_mins;
                                if (str6 != null) {
                                    sunset_min2 = Integer.parseInt(StringsKt.split(str6, new String[]{","}, false, 0).get(diff));
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("sunset_mins");
                                    throw null;
                                }
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("sunset_hours");
                                throw null;
                            }
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("sunset_hours");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("sunrise_hours");
                    throw null;
                }
            } catch (Exception e2) {
                String sunsetHourStr = dataProvider.getWeatherValue("astronomy", "sunset_hour");
                String sunsetMinuteStr = dataProvider.getWeatherValue("astronomy", "sunset_minute");
                this.sunset_hours = sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr;
                this.sunset_mins = sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr;
                String sunriseHourStr = dataProvider.getWeatherValue("astronomy", "sunrise_hour");
                String sunriseMinuteStr = dataProvider.getWeatherValue("astronomy", "sunrise_minute");
                this.sunrise_hours = sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr;
                this.sunrise_mins = sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr;
            }
            // Uses the clone with the real minutes rather than locCal cut to the hour. The result
            // chooses the icon variant here, and the day or night rain amount further down.
            boolean isNight = WeatherData.isNight(check_localCalendar, sunrise_hour2, sunrise_min2, sunset_hour2, sunset_min2);
            // Raw provider icon for the current hour, with the day-only map as the second criteria
            // set. The raw value goes to the next-event search, while curIco stores its day or
            // night variant.
            String ico = dataProvider.getWeatherValueByCriteria("hourly10day", "icon", searchParams, searchParamsFallback);
            // Is metric used
            this.useMetric = LocationManager2.getInstance().getUseMetric();
            if (isNight) {
                icoTmp = WeatherData.getForecaNightIco(ico);
                iconstr = "getForecaNightIco(ico)";
            } else {
                icoTmp = WeatherData.getForecaDayIco(ico);
                iconstr = "getForecaDayIco(ico)";
            }
            // iconstr only serves as the message of this null check.
            Intrinsics.checkNotNullExpressionValue(icoTmp, iconstr);
            this.curIco = icoTmp;
            // Each current reading comes from the hourly row found by searchParams, in its metric
            // or English column, for example temp_metric or temp_english.
            String curTemp2 = dataProvider.getWeatherValueByCriteria("hourly10day", this.useMetric ? "temp_metric" : "temp_english", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(curTemp2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, if (useMetric) WundergroundTags.HOURLY_TEMP_METRIC else WundergroundTags.HOURLY_TEMP_ENGLISH, searchHourly, searchHourlyFallback)");
            this.curTemp = curTemp2;
            String cloudcover = dataProvider.getWeatherValueByCriteria("hourly10day", "sky", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(cloudcover, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, WundergroundTags.HOURLY_SKY, searchHourly, searchHourlyFallback)");
            this.cloud_cover = cloudcover;
            String feelTemp = dataProvider.getWeatherValueByCriteria("hourly10day", this.useMetric ? "feelslike_metric" : "feelslike_english", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(feelTemp, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_HOURLY,\n                if (useMetric) WundergroundTags.HOURLY_FEELSLIKE_METRIC else WundergroundTags.HOURLY_FEELSLIKE_ENGLISH,\n                searchHourly,\n                searchHourlyFallback\n            )");
            this.feel_temp = feelTemp;
            // Today's low and high come from the daily row matched by date, with no fallback map.
            String minTemp = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "low_celsius" : "low_fahrenheit", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(minTemp, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_FORECAST10,\n                if (useMetric) WundergroundTags.FORECAST10_LOW_CELSIUS else WundergroundTags.FORECAST10_LOW_FAHRENHEIT,\n                searchForecast10,\n                null\n            )");
            this.min_temp = minTemp;
            String maxTemp = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "high_celsius" : "high_fahrenheit", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(maxTemp, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_FORECAST10,\n                if (useMetric) WundergroundTags.FORECAST10_HIGH_CELSIUS else WundergroundTags.FORECAST10_HIGH_FAHRENHEIT,\n                searchForecast10,\n                null\n            )");
            this.max_temp = maxTemp;
            String probPrecipitation2 = dataProvider.getWeatherValueByCriteria("hourly10day", "pop", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(probPrecipitation2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, WundergroundTags.HOURLY_PROBABILITY_PRECIPITATION, searchHourly, searchHourlyFallback)");
            this.prob_prec = probPrecipitation2;
            String humidity2 = dataProvider.getWeatherValueByCriteria("hourly10day", "humidity", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(humidity2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, WundergroundTags.HOURLY_HUMIDITY, searchHourly, searchHourlyFallback)");
            this.humidity = humidity2;
            String windSpeed2 = dataProvider.getWeatherValueByCriteria("hourly10day", this.useMetric ? "wspd_metric" : "wspd_english", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(windSpeed2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, if (useMetric) WundergroundTags.HOURLY_WSPD_METRIC else WundergroundTags.HOURLY_WSPD_ENGLISH, searchHourly,\n                searchHourlyFallback)");
            this.windSpeed = windSpeed2;
            Context context = getContext();
            String str7 = this.windSpeed;
            if (str7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("windSpeed");
                throw null;
            }
            // windSpeedKmh holds the speed already formatted for the user's wind unit. windSpeed
            // keeps the raw number that isWindDangerCondition, getBeaufortForce and the wind text
            // getters parse.
            String speedFormatted = WeatherData.getSpeedFormatted(context, str7, LocationManager2.getInstance());
            Intrinsics.checkNotNullExpressionValue(speedFormatted, "getSpeedFormatted(context, windSpeed, UserLocation.getInstance())");
            this.windSpeedKmh = speedFormatted;
            String windDir2 = dataProvider.getWeatherValueByCriteria("hourly10day", "wdir_dir", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(windDir2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, WundergroundTags.HOURLY_WDIR_DIR, searchHourly, searchHourlyFallback)");
            this.windDir = windDir2;
            String avgWindSpeed2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "avewind_kph" : "avewind_mph", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(avgWindSpeed2, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_FORECAST10,\n                if (useMetric) WundergroundTags.FORECAST10_AVEWIND_KPH else WundergroundTags.FORECAST10_AVEWIND_MPH,\n                searchForecast10,\n                null\n            )");
            this.avgWindSpeed = avgWindSpeed2;
            String maxWindSpeed2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "maxwind_kph" : "maxwind_mph", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(maxWindSpeed2, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_FORECAST10,\n                if (useMetric) WundergroundTags.FORECAST10_MAXWIND_KPH else WundergroundTags.FORECAST10_MAXWIND_MPH,\n                searchForecast10,\n                null\n            )");
            this.maxWindSpeed = maxWindSpeed2;
            // Gusts come from the current observation section, not from the hourly forecast rows.
            String windGust2 = dataProvider.getWeatherValue("observation", this.useMetric ? "wind_gust_kph" : "wind_gust_mph");
            Intrinsics.checkNotNullExpressionValue(windGust2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION, if (useMetric) WundergroundTags.OBSERVATION_WIND_GUST_KPH else WundergroundTags.OBSERVATION_WIND_GUST_MPH )");
            this.windGust = windGust2;
            // retrieve next hourly event values
            HashMap nextParams = new HashMap();
            nextParams.put("icon", "");
            nextParams.put("fcttime_hour", "");
            nextParams.put("temp_metric", "");
            nextParams.put("temp_english", "");
            HashMap nextParamsFallback = new HashMap(nextParams);
            // Both searches start from the current hour's criteria and the current raw icon. Only
            // the final flag and the map they fill differ.
            dataProvider.getNextForecastByCriteria("hourly10day", "icon", searchParams, ico, nextParams, searchNextParams, false);
            dataProvider.getNextForecastByCriteria("hourly10day", "icon", searchParams, ico, nextParamsFallback, searchNextParams, true);
            Object hourlyNextIco = nextParams.get("icon");
            if (hourlyNextIco != null && !Intrinsics.areEqual(hourlyNextIco, "")) {
                // When the first search found an icon, the flagged search's map replaces it
                // whenever its own icon is non-empty.
                if (!Intrinsics.areEqual(nextParamsFallback.get("icon"), "")) {
                    nextParams = nextParamsFallback;
                }
                hourlyNextIco = nextParams.get("icon");
            } else {
                // retry with the day criteria only; a result for an earlier hour is dropped
                dataProvider.getNextForecastByCriteria("hourly10day", "icon", searchNextParams, ico, nextParams, searchNextParams, false);
                dataProvider.getNextForecastByCriteria("hourly10day", "icon", searchNextParams, ico, nextParamsFallback, searchNextParams, true);
                if (!Intrinsics.areEqual(nextParamsFallback.get("icon"), "")) {
                    nextParams = nextParamsFallback;
                }
                hourlyNextIco = nextParams.get("icon");
                try {
                    // A missing or non-numeric hour makes the null check or parseInt throw. The
                    // empty catch then keeps the icon that was found.
                    Object next_time = nextParams.get("fcttime_hour");
                    Intrinsics.checkNotNull(next_time);
                    int next_hour = Integer.parseInt((String) next_time);
                    if (next_hour < hour) {
                        hourlyNextIco = null;
                    }
                } catch (Exception e3) {
                }
            }
            if (getContext() != null) {
                // With a next event, nextEventTime replaces the "#1" of the from_x_hour string
                // with the formatted event hour. For example, hour "15" is passed to
                // getFormattedHour with minute 0.
                if (hourlyNextIco != null && !Intrinsics.areEqual(hourlyNextIco, "")) {
                    Logger.LogFunctions logFunctions2 = Logger.Companion;
                    if (logFunctions2.getLOG()) {
                        logFunctions2.debug(TAG, Intrinsics.stringPlus("hourly next ico use ico:", hourlyNextIco));
                    }
                    Object next_time2 = nextParams.get("fcttime_hour");
                    String string = getContext().getString(StringResources.from_x_hour);
                    Intrinsics.checkNotNullExpressionValue(string, "context.getString(R.string.from_x_hour)");
                    Context context2 = getContext();
                    Intrinsics.checkNotNull(next_time2);
                    String formattedHour = WeatherData.getFormattedHour(context2, Integer.parseInt((String) next_time2), 0);
                    Intrinsics.checkNotNullExpressionValue(formattedHour, "getFormattedHour(context, Integer.parseInt(hourlyNextHour!!), 0)");
                    this.nextEventTime = StringsKt.replace(string, "#1", formattedHour, false);
                    int hours = Integer.parseInt((String) next_time2);
                    // tmp is the real current time with its hour set to the event hour. Minutes
                    // are cleared except at hour 23, and the night or day icon variant is then
                    // chosen for that moment.
                    Calendar tmp = Calendar.getInstance(check_localCalendar.getTimeZone());
                    tmp.setTime(check_localCalendar.getTime());
                    tmp.set(11, hours);
                    if (tmp.get(11) < 23) {
                        tmp.set(12, 0);
                    }
                    String nextIco;
                    if (WeatherData.isNight(tmp, sunrise_hour2, sunrise_min2, sunset_hour2, sunset_min2)) {
                        nextIco = WeatherData.getForecaNightIco((String) hourlyNextIco);
                    } else {
                        nextIco = WeatherData.getForecaDayIco((String) hourlyNextIco);
                    }
                    this.nextEventIco = String.valueOf(nextIco);
                    // The event temperature uses the same unit column as the current temperature.
                    // A missing entry passes null to getTempFormatted.
                    Object hourlyNextTemp = nextParams.get(this.useMetric ? "temp_metric" : "temp_english");
                    String shortWeatherDescFromID = WeatherData.getShortWeatherDescFromID(getContext(), nextIco);
                    Intrinsics.checkNotNullExpressionValue(shortWeatherDescFromID, "getShortWeatherDescFromID(context, hourlyNextIco)");
                    this.nextEventDesc = shortWeatherDescFromID;
                    String tempFormatted = WeatherData.getTempFormatted(hourlyNextTemp != null ? hourlyNextTemp.toString() : null, this.useMetric);
                    Intrinsics.checkNotNullExpressionValue(tempFormatted, "getTempFormatted(hourlyNextTemp, useMetric)");
                    this.nextEventTemp = tempFormatted;
                } else {
                    // With no next event, the current icon is reused, and nextEventTime says the
                    // conditions last for the rest of the evening or the rest of the day.
                    String str8 = this.curIco;
                    if (str8 != null) {
                        this.nextEventIco = str8;
                        Logger.LogFunctions logFunctions3 = Logger.Companion;
                        if (logFunctions3.getLOG()) {
                            String str9 = TAG;
                            String str10 = this.nextEventIco;
                            if (str10 != null) {
                                logFunctions3.debug(str9, Intrinsics.stringPlus("hourly next ico use fall back:", str10));
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("nextEventIco");
                                throw null;
                            }
                        }
                        // Night or day is judged one whole hour after locCal, so 17:00 becomes
                        // 18:00. At hour 23 the time is left as is, which keeps the calendar on
                        // the same day.
                        Calendar tmp2 = Calendar.getInstance(getLocCal().getTimeZone());
                        tmp2.setTime(getLocCal().getTime());
                        if (tmp2.get(11) < 23) {
                            tmp2.add(11, 1);
                            tmp2.set(12, 0);
                        }
                        if (WeatherData.isNight(tmp2, sunrise_hour2, sunrise_min2, sunset_hour2, sunset_min2)) {
                            String str11 = this.curIco;
                            if (str11 != null) {
                                String iconstr6 = WeatherData.getForecaNightIco(str11);
                                Intrinsics.checkNotNullExpressionValue(iconstr6, "getForecaNightIco(curIco)");
                                this.nextEventIco = iconstr6;
                                String string2 = getContext().getString(StringResources.remainder_of_evening);
                                Intrinsics.checkNotNullExpressionValue(string2, "context.getString(R.string.remainder_of_evening)");
                                this.nextEventTime = string2;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("curIco");
                                throw null;
                            }
                        } else {
                            String str12 = this.curIco;
                            if (str12 != null) {
                                String iconstr7 = WeatherData.getForecaDayIco(str12);
                                Intrinsics.checkNotNullExpressionValue(iconstr7, "getForecaDayIco(curIco)");
                                this.nextEventIco = iconstr7;
                                String string3 = getContext().getString(StringResources.remainder_of_day);
                                Intrinsics.checkNotNullExpressionValue(string3, "context.getString(R.string.remainder_of_day)");
                                this.nextEventTime = string3;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("curIco");
                                throw null;
                            }
                        }
                        Context context3 = getContext();
                        String str13 = this.nextEventIco;
                        if (str13 != null) {
                            String shortWeatherDescFromID2 = WeatherData.getShortWeatherDescFromID(context3, str13);
                            Intrinsics.checkNotNullExpressionValue(shortWeatherDescFromID2, "getShortWeatherDescFromID(context, nextEventIco)");
                            this.nextEventDesc = shortWeatherDescFromID2;
                            // The fallback event gets no temperature of its own.
                            this.nextEventTemp = "";
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("nextEventIco");
                            throw null;
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("curIco");
                        throw null;
                    }
                }
            }
            // end of hourly event values
            // dew point
            String dewpoint2 = dataProvider.getWeatherValueByCriteria("hourly10day", this.useMetric ? "dewpoint_metric" : "dewpoint_english", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(dewpoint2, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_HOURLY, if (useMetric) WundergroundTags.HOURLY_DEWPOINT_METRIC else WundergroundTags.HOURLY_DEWPOINT_ENGLISH,\n                searchHourly,\n                searchHourlyFallback\n            )");
            this.dewpoint = dewpoint2;
            // pressure trend
            if (getContext() != null) {
                String pressure_trend = dataProvider.getWeatherValue("observation", "pressure_trend");
                Intrinsics.checkNotNullExpressionValue(pressure_trend, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION, WundergroundTags.OBSERVATION_PRESSURE_TREND)");
                this.pressureTrend = pressure_trend;
                // The trend symbol becomes text: "-" means falling, "+" rising, and any other
                // non-empty value steady, each wrapped by text_value_parenthesis. An empty trend
                // stays empty, which getPressureTxt checks before appending it.
                if (!pressure_trend.equals("")) {
                    String str14 = this.pressureTrend;
                    if (str14 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pressureTrend");
                        throw null;
                    } else if (str14.equals("-")) {
                        String string4 = getContext().getString(StringResources.text_value_parenthesis, getContext().getString(StringResources.pressure_trend_falling));
                        Intrinsics.checkNotNullExpressionValue(string4, "context.getString(R.string.text_value_parenthesis, context.getString(R.string.pressure_trend_falling))");
                        this.pressureTrend = string4;
                    } else {
                        String str15 = this.pressureTrend;
                        if (str15 != null) {
                            if (str15.equals("+")) {
                                String string5 = getContext().getString(StringResources.text_value_parenthesis, getContext().getString(StringResources.pressure_trend_rising));
                                Intrinsics.checkNotNullExpressionValue(string5, "context.getString(R.string.text_value_parenthesis, context.getString(R.string.pressure_trend_rising))");
                                this.pressureTrend = string5;
                            } else {
                                String string6 = getContext().getString(StringResources.text_value_parenthesis, getContext().getString(StringResources.pressure_trend_steady));
                                Intrinsics.checkNotNullExpressionValue(string6, "context.getString(R.string.text_value_parenthesis, context.getString(R.string.pressure_trend_steady))");
                                this.pressureTrend = string6;
                            }
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("pressureTrend");
                            throw null;
                        }
                    }
                }
            }
            // pressure
            int pressureUnit = LocationManager2.getInstance().getPressureUnit();
            this.pressureUnit = pressureUnit;
            String pressure2;
            // Only the setting value 4 reads pressure_in. The default -1 and every other value
            // read pressure_mb, and the stored unit later tells the formatter which one it got.
            if (pressureUnit != -1 && pressureUnit == 4) {
                pressure2 = dataProvider.getWeatherValue("observation", "pressure_in");
                Intrinsics.checkNotNullExpressionValue(pressure2, "{\n                dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION, WundergroundTags.OBSERVATION_PRESSURE_IN)\n            }");
            } else {
                pressure2 = dataProvider.getWeatherValue("observation", "pressure_mb");
                Intrinsics.checkNotNullExpressionValue(pressure2, "{\n                dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION, WundergroundTags.OBSERVATION_PRESSURE_MB)\n            }");
            }
            this.pressure = pressure2;
            String indexUV2 = dataProvider.getWeatherValueByCriteria("hourly10day", "uvi", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(indexUV2, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_HOURLY,  WundergroundTags.HOURLY_UVI,\n                searchHourly,\n                searchHourlyFallback\n            )");
            this.indexUV = indexUV2;
            String solarRad2 = dataProvider.getWeatherValue("observation", "solarradiation");
            Intrinsics.checkNotNullExpressionValue(solarRad2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION, WundergroundTags.OBSERVATION_SOLAR_RADIATION)");
            this.solarRad = solarRad2;
            // Holds kilometres when useMetric is set and miles otherwise. getVisibilityDistTxt
            // adds the matching unit label.
            String visibilityKM2 = dataProvider.getWeatherValue("observation", this.useMetric ? "visibility_km" : "visibility_mi");
            Intrinsics.checkNotNullExpressionValue(visibilityKM2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION,\n                if (useMetric) WundergroundTags.OBSERVATION_VISIBILITY_KM else WundergroundTags.OBSERVATION_VISIBILITY_IM\n            )");
            this.visibilityKM = visibilityKM2;
            // Each section definition maps a column name to its index within a row, and the rows
            // come as String arrays. A column missing from a map gives a null Integer, whose
            // unboxing throws into the outer catch.
            HashMap<String, Integer> houryRef = dataProvider.getSectionDefinition("hourly10day");
            Intrinsics.checkNotNullExpressionValue(houryRef, "dataProvider.getSectionDefinition(WundergroundTags.DATA_SECTION_HOURLY)");
            String[][] hourlydata = dataProvider.getSectionValuesRows("hourly10day");
            HashMap<String, Integer> dailyRef = dataProvider.getSectionDefinition("forecast10day");
            Intrinsics.checkNotNullExpressionValue(dailyRef, "dataProvider.getSectionDefinition(WundergroundTags.DATA_SECTION_FORECAST10)");
            String[][] dailyData = dataProvider.getSectionValuesRows("forecast10day");
            // dailySize is the number of daily rows. Each daily array gets that length and is
            // pre-filled with 0 or an empty string, so untouched entries are never null.
            this.dailySize = dailyData.length;
            setDailyNebulosityArray(new Integer[this.dailySize]);
            int i = 0;
            int length = this.dailySize;
            while (i < length) {
                int i2 = i + 1;
                getDailyNebulosityArray()[i] = 0;
                i = i2;
            }
            setDailyPressureArray(new Double[this.dailySize]);
            int i3 = 0;
            int length2 = this.dailySize;
            while (i3 < length2) {
                int i4 = i3 + 1;
                getDailyPressureArray()[i3] = Double.valueOf(0.0d);
                i3 = i4;
            }
            setDailyIcoArray(new String[this.dailySize]);
            int i5 = 0;
            int length3 = this.dailySize;
            while (i5 < length3) {
                int i6 = i5 + 1;
                getDailyIcoArray()[i5] = "";
                i5 = i6;
            }
            setDailyShortNamesArray(new String[this.dailySize]);
            int i7 = 0;
            int length4 = this.dailySize;
            while (i7 < length4) {
                int i8 = i7 + 1;
                getDailyShortNamesArray()[i7] = "";
                i7 = i8;
            }
            setDailyprobPrecArray(new Integer[this.dailySize]);
            int i9 = 0;
            int length5 = this.dailySize;
            while (i9 < length5) {
                int i10 = i9 + 1;
                getDailyprobPrecArray()[i9] = 0;
                i9 = i10;
            }
            setDailyFeelArray(new Integer[this.dailySize]);
            int i11 = 0;
            int length6 = this.dailySize;
            while (i11 < length6) {
                int i12 = i11 + 1;
                getDailyFeelArray()[i11] = 0;
                i11 = i12;
            }
            setDailyUVArray(new Integer[this.dailySize]);
            int i13 = 0;
            int length7 = this.dailySize;
            while (i13 < length7) {
                int i14 = i13 + 1;
                getDailyUVArray()[i13] = 0;
                i13 = i14;
            }
            setDailyAvgHumidityArray(new Integer[this.dailySize]);
            int i15 = 0;
            int length8 = this.dailySize;
            while (i15 < length8) {
                int i16 = i15 + 1;
                getDailyAvgHumidityArray()[i15] = 0;
                i15 = i16;
            }
            // skip the hourly rows that lie before the location's current time
            int hourIdx = hourlydata.length;
            // hourIdx starts at the row count and drops by one for each skipped row, while
            // startHourly counts them. Example: locCal at 14:00 and rows for 12, 13, 14 and 15
            // o'clock skip two rows, giving startHourly 2 and hourIdx 2.
            int startHourly = 0;
            int day2 = 0;
            boolean useIdx = false;
            while (!useIdx) {
                int hour2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_hour").intValue()]);
                int year2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_year").intValue()]);
                int month2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_month").intValue()]);
                day2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_mday").intValue()]);
                // When the loop ends, the firstHourly fields hold the date and hour of the first
                // kept row, and day2 holds its day of month, which the aggregation below starts
                // from.
                this.firstHourlyYear = year2;
                this.firstHourlyMonth = month2;
                this.firstHourlyDay = day2;
                this.firstHourlyHour = hour2;
                // tmp3 takes the row's date and hour in the location's time zone. The first row
                // not earlier than locCal ends the loop.
                Calendar tmp3 = Calendar.getInstance(getLocCal().getTimeZone());
                tmp3.set(1, year2);
                tmp3.set(2, month2 - 1);
                tmp3.set(5, day2);
                tmp3.set(11, hour2);
                if (tmp3.getTimeInMillis() >= getLocCal().getTimeInMillis()) {
                    useIdx = true;
                } else {
                    Logger.LogFunctions logFunctions4 = Logger.Companion;
                    if (logFunctions4.getLOG()) {
                        logFunctions4.debug(TAG, "skip old data for line hour: " + day2 + "." + month2 + "." + year2 + " " + hour2);
                    }
                    hourIdx--;
                    startHourly++;
                }
            }
            // Hourly arrays are sized to the kept rows and pre-filled, so no entry is null even if
            // a parse below fails halfway.
            setHourlyIcoArray(new String[hourIdx]);
            int i17 = 0;
            int length9 = hourIdx;
            while (i17 < length9) {
                int i18 = i17 + 1;
                getHourlyIcoArray()[i17] = "";
                i17 = i18;
            }
            setHourlyTempArray(new Integer[hourIdx]);
            int i19 = 0;
            int length10 = hourIdx;
            while (i19 < length10) {
                int i20 = i19 + 1;
                getHourlyTempArray()[i19] = 0;
                i19 = i20;
            }
            setHourlyWindArray(new Integer[hourIdx]);
            int i21 = 0;
            int length11 = hourIdx;
            while (i21 < length11) {
                int i22 = i21 + 1;
                getHourlyWindArray()[i21] = 0;
                i21 = i22;
            }
            setHourlyWindDegArray(new Integer[hourIdx]);
            int i23 = 0;
            int length12 = hourIdx;
            while (i23 < length12) {
                int i24 = i23 + 1;
                getHourlyWindDegArray()[i23] = 0;
                i23 = i24;
            }
            setHourlyNebulosityArray(new Integer[hourIdx]);
            int i25 = 0;
            int length13 = hourIdx;
            while (i25 < length13) {
                int i26 = i25 + 1;
                getHourlyNebulosityArray()[i25] = 0;
                i25 = i26;
            }
            setHourlyRainArray(new Float[hourIdx]);
            int i27 = 0;
            int length14 = hourIdx;
            while (i27 < length14) {
                int i28 = i27 + 1;
                getHourlyRainArray()[i27] = Float.valueOf(0.0f);
                i27 = i28;
            }
            setHourlyprobPrecArray(new Integer[hourIdx]);
            int i29 = 0;
            int length15 = hourIdx;
            while (i29 < length15) {
                int i30 = i29 + 1;
                getHourlyprobPrecArray()[i29] = 0;
                i29 = i30;
            }
            setHourlyHumidityArray(new Integer[hourIdx]);
            int i31 = 0;
            int length16 = hourIdx;
            while (i31 < length16) {
                int i32 = i31 + 1;
                getHourlyHumidityArray()[i31] = 0;
                i31 = i32;
            }
            setHourlyPressureArray(new Double[hourIdx]);
            int i33 = 0;
            int length17 = hourIdx;
            while (i33 < length17) {
                int i34 = i33 + 1;
                getHourlyPressureArray()[i33] = Double.valueOf(0.0d);
                i33 = i34;
            }
            // fill the hourly values and collect the daily sums of nebulosity and pressure
            double dayPressureSum = 0.0d;
            int dayNebulositySum = 0;
            int dayIdx = 0;
            int hoursCount = 0;
            int dayUV = 0;
            for (int sectionIdx = 0; sectionIdx < hourIdx; sectionIdx++) {
                // sectionIdx indexes the hourly arrays, and rowIdx the provider rows, shifted past
                // the skipped ones.
                int rowIdx = sectionIdx + startHourly;
                getHourlyIcoArray()[sectionIdx] = hourlydata[rowIdx][houryRef.get("icon").intValue()];
                getHourlyTempArray()[sectionIdx] = Integer.parseInt(hourlydata[rowIdx][houryRef.get(this.useMetric ? "temp_metric" : "temp_english").intValue()]);
                getHourlyWindArray()[sectionIdx] = Integer.parseInt(hourlydata[rowIdx][houryRef.get(this.useMetric ? "wspd_metric" : "wspd_english").intValue()]);
                getHourlyWindDegArray()[sectionIdx] = Integer.parseInt(hourlydata[rowIdx][houryRef.get("wdir_degrees").intValue()]);
                getHourlyNebulosityArray()[sectionIdx] = Integer.parseInt(hourlydata[rowIdx][houryRef.get("sky").intValue()]);
                getHourlyRainArray()[sectionIdx] = Float.parseFloat(hourlydata[rowIdx][houryRef.get(this.useMetric ? "qpf_metric" : "qpf_english").intValue()]);
                getHourlyprobPrecArray()[sectionIdx] = Integer.parseInt(hourlydata[rowIdx][houryRef.get("pop").intValue()]);
                getHourlyPressureArray()[sectionIdx] = Double.parseDouble(hourlydata[rowIdx][houryRef.get(this.useMetric ? "mslp_metric" : "mslp_english").intValue()]);
                getHourlyHumidityArray()[sectionIdx] = Integer.parseInt(hourlydata[rowIdx][houryRef.get("humidity").intValue()]);
                // The observation UV is read on every pass but only becomes the value of day 0,
                // when that day is closed. Later days take the highest hourly uvi seen for them.
                String dayUV2 = dataProvider.getWeatherValue("observation", "UV");
                // A change in day of month closes the running day: its UV, average cloud cover and
                // average pressure go to index dayIdx, and the sums reset. Example: pressures
                // 1012, 1014 and 1016 give 3042 / 3 = 1014.0.
                if (Integer.parseInt(hourlydata[rowIdx][houryRef.get("fcttime_mday").intValue()]) != day2) {
                    // a new day starts: store the values of the previous one
                    Integer[] dailyUVArray = getDailyUVArray();
                    if (dayIdx == 0) {
                        dayUV = Integer.parseInt(dayUV2);
                    }
                    dailyUVArray[dayIdx] = dayUV;
                    // Keeps the two averages from dividing by zero when a day closes with no
                    // counted hours.
                    if (hoursCount == 0) {
                        hoursCount = 1;
                    }
                    getDailyNebulosityArray()[dayIdx] = Integer.valueOf(dayNebulositySum / hoursCount);
                    getDailyPressureArray()[dayIdx] = Double.valueOf(dayPressureSum / hoursCount);
                    dayIdx++;
                    day2 = Integer.parseInt(hourlydata[rowIdx][houryRef.get("fcttime_mday").intValue()]);
                    dayUV = 0;
                    hoursCount = 0;
                    dayNebulositySum = 0;
                    dayPressureSum = 0.0d;
                }
                // Empty uvi entries are skipped rather than parsed, so they neither throw nor
                // lower the day's maximum.
                if (!Intrinsics.areEqual(hourlydata[rowIdx][houryRef.get("uvi").intValue()], "")) {
                    dayUV = Math.max(dayUV, Integer.parseInt(hourlydata[rowIdx][houryRef.get("uvi").intValue()]));
                }
                dayNebulositySum += getHourlyNebulosityArray()[sectionIdx].intValue();
                dayPressureSum += getHourlyPressureArray()[sectionIdx].doubleValue();
                hoursCount++;
            }
            String[] hourlyIcos = getHourlyIcoArray();
            String currentIco = this.curIco;
            if (currentIco == null) {
                Intrinsics.throwUninitializedPropertyAccessException("curIco");
                throw null;
            }
            // The first hourly icon is replaced by the current day or night icon, so the first
            // hour shows the same icon as the current conditions.
            hourlyIcos[0] = currentIco;
            // The last day reached by the hourly rows is still open after the loop. Its values are
            // stored only if that index exists in the daily arrays.
            if (dayIdx < getDailyUVArray().length) {
                getDailyUVArray()[dayIdx] = Integer.valueOf(dayUV);
                getDailyNebulosityArray()[dayIdx] = Integer.valueOf(dayNebulositySum / RangesKt.coerceAtLeast(1, hoursCount));
                getDailyPressureArray()[dayIdx] = Double.valueOf(dayPressureSum / hoursCount);
            }
            // Low and high temperatures are interleaved: day d keeps its low at 2d and its high at
            // 2d+1, so day 1 uses indexes 2 and 3.
            setDailyMinMaxTempArray(new Integer[this.dailySize * 2]);
            int i37 = 0;
            int length18 = this.dailySize * 2;
            while (i37 < length18) {
                int i38 = i37 + 1;
                getDailyMinMaxTempArray()[i37] = 0;
                i37 = i38;
            }
            setDailyWindArray(new Integer[this.dailySize]);
            int i39 = 0;
            int length19 = this.dailySize;
            while (i39 < length19) {
                int i40 = i39 + 1;
                getDailyWindArray()[i39] = 0;
                i39 = i40;
            }
            setDailyWindDegArray(new Integer[this.dailySize]);
            int i41 = 0;
            int length20 = this.dailySize;
            while (i41 < length20) {
                int i42 = i41 + 1;
                getDailyWindDegArray()[i41] = 0;
                i41 = i42;
            }
            setDailyWindDirArray(new String[this.dailySize]);
            int i43 = 0;
            int length21 = this.dailySize;
            while (i43 < length21) {
                int i44 = i43 + 1;
                getDailyWindDirArray()[i43] = "";
                i43 = i44;
            }
            setDailyRainArray(new Float[this.dailySize]);
            int i45 = 0;
            int length22 = this.dailySize;
            while (i45 < length22) {
                int i46 = i45 + 1;
                getDailyRainArray()[i45] = Float.valueOf(0.0f);
                i45 = i46;
            }
            setDailySnowArray(new Float[this.dailySize]);
            int i47 = 0;
            int length23 = this.dailySize;
            while (i47 < length23) {
                int i48 = i47 + 1;
                getDailySnowArray()[i47] = Float.valueOf(0.0f);
                i47 = i48;
            }
            setDailyAvgHumidityArray(new Integer[this.dailySize]);
            int i49 = 0;
            int length24 = this.dailySize;
            while (i49 < length24) {
                int i50 = i49 + 1;
                getDailyAvgHumidityArray()[i49] = 0;
                i49 = i50;
            }
            int dayIdx3 = 0;
            int dayCount = this.dailySize;
            if (dayCount > 0) {
                // Runs once per daily row. The break takes the place of a loop condition, so with
                // dailySize 3 the indexes 0, 1 and 2 are filled.
                while (true) {
                    int day_idx_tmp = dayIdx3 + 1;
                    getDailyMinMaxTempArray()[dayIdx3 * 2] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get(this.useMetric ? "low_celsius" : "low_fahrenheit").intValue()]);
                    getDailyMinMaxTempArray()[(dayIdx3 * 2) + 1] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get(this.useMetric ? "high_celsius" : "high_fahrenheit").intValue()]);
                    getDailyWindArray()[dayIdx3] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get(this.useMetric ? "maxwind_kph" : "maxwind_mph").intValue()]);
                    getDailyWindDegArray()[dayIdx3] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("maxwind_degrees").intValue()]);
                    getDailyWindDirArray()[dayIdx3] = dailyData[dayIdx3][dailyRef.get("maxwind_dir").intValue()];
                    getDailyRainArray()[dayIdx3] = Float.parseFloat(dailyData[dayIdx3][dailyRef.get(this.useMetric ? "qpf_allday_mm" : "qpf_allday_in").intValue()]);
                    getDailySnowArray()[dayIdx3] = Float.parseFloat(dailyData[dayIdx3][dailyRef.get(this.useMetric ? "snow_allday_cm" : "snow_allday_in").intValue()]);
                    getDailyIcoArray()[dayIdx3] = dailyData[dayIdx3][dailyRef.get("icon").intValue()];
                    int day4 = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("date_day").intValue()]);
                    int month3 = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("date_month").intValue()]);
                    int year3 = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("date_year").intValue()]);
                    // Each label is built from the row's own date through text_with_prefix: the
                    // upper-case short day name, then the day number.
                    getDailyShortNamesArray()[dayIdx3] = getContext().getString(StringResources.text_with_prefix, WeatherData.getShortDayNameUppercase(day4, month3, year3), String.valueOf(day4));
                    getDailyprobPrecArray()[dayIdx3] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("pop").intValue()]);
                    float max_humidity = Float.parseFloat(dailyData[dayIdx3][dailyRef.get("maxhumidity").intValue()]);
                    // Always the Fahrenheit high, because calculateHeatIndex works in Fahrenheit
                    // and converts its result itself when useMetric is set.
                    float max_temp2 = Float.parseFloat(dailyData[dayIdx3][dailyRef.get("high_fahrenheit").intValue()]);
                    getDailyFeelArray()[dayIdx3] = calculateHeatIndex(max_humidity, max_temp2);
                    getDailyAvgHumidityArray()[dayIdx3] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("avehumidity").intValue()]);
                    if (day_idx_tmp >= dayCount) {
                        break;
                    }
                    dayIdx3 = day_idx_tmp;
                }
            }
            // today's precipitation, humidity and snow values
            String probPrecipitation3 = dataProvider.getWeatherValueByCriteria("forecast10day", "pop", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(probPrecipitation3, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, WundergroundTags.FORECAST10_PROBABILITY_PRECIPITATION, searchForecast10, null)");
            this.probPrecipitation = probPrecipitation3;
            String rainFullDay2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "qpf_allday_mm" : "qpf_allday_in", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(rainFullDay2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, if (useMetric) WundergroundTags.FORECAST10_QPF_ALLDAY_MM else WundergroundTags.FORECAST10_QPF_ALLDAY_IN, searchForecast10, null)");
            this.rainFullDay = rainFullDay2;
            String rainDay2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "qpf_day_mm" : "qpf_day_in", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(rainDay2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, if (useMetric) WundergroundTags.FORECAST10_QPF_DAY_MM else WundergroundTags.FORECAST10_QPF_DAY_IN, searchForecast10, null)");
            this.rainDay = rainDay2;
            String rainNight2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "qpf_night_mm" : "qpf_night_in", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(rainNight2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, if (useMetric) WundergroundTags.FORECAST10_QPF_NIGHT_MM else WundergroundTags.FORECAST10_QPF_NIGHT_IN, searchForecast10, null)");
            this.rainNight = rainNight2;
            String str16 = this.rainDay;
            if (str16 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rainDay");
                throw null;
            }
            // currentRain follows the earlier isNight test: the night amount at night, otherwise
            // the day amount.
            if (isNight) {
                str16 = this.rainNight;
                if (str16 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("rainNight");
                    throw null;
                }
            }
            this.currentRain = str16;
            String humidityAvg2 = dataProvider.getWeatherValueByCriteria("forecast10day", "avehumidity", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(humidityAvg2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, WundergroundTags.FORECAST10_AVEHUMIDITY, searchForecast10, null)");
            this.humidityAvg = humidityAvg2;
            String humidityMin2 = dataProvider.getWeatherValueByCriteria("forecast10day", "minhumidity", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(humidityMin2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, WundergroundTags.FORECAST10_MINHUMIDITY, searchForecast10, null)");
            this.humidityMin = humidityMin2;
            String humidityMax2 = dataProvider.getWeatherValueByCriteria("forecast10day", "maxhumidity", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(humidityMax2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, WundergroundTags.FORECAST10_MAXHUMIDITY, searchForecast10, null)");
            this.humidityMax = humidityMax2;
            String snowFullDay2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "snow_allday_cm" : "snow_allday_in", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(snowFullDay2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, if (useMetric) WundergroundTags.FORECAST10_SNOW_ALLDAY_CM else WundergroundTags.FORECAST10_SNOW_ALLDAY_IN, searchForecast10, null)");
            this.snowFullDay = snowFullDay2;
            String snowDay2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "snow_day_cm" : "snow_day_in", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(snowDay2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, if (useMetric) WundergroundTags.FORECAST10_SNOW_DAY_CM else WundergroundTags.FORECAST10_SNOW_DAY_IN, searchForecast10, null)");
            this.snowDay = snowDay2;
            String snowNight2 = dataProvider.getWeatherValueByCriteria("forecast10day", this.useMetric ? "snow_night_cm" : "snow_night_in", searchForecastParams, null);
            Intrinsics.checkNotNullExpressionValue(snowNight2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_FORECAST10, if (useMetric) WundergroundTags.FORECAST10_SNOW_NIGHT_CM else WundergroundTags.FORECAST10_SNOW_NIGHT_IN, searchForecast10, null)");
            this.snowNight = snowNight2;
            // Today's sunrise and sunset are the values picked above: the entry at diff of the
            // per-day lists, or the single values when those lists cannot be used.
            String sunriseHourStr = dataProvider.getWeatherValue("astronomy", "cal_sunrise_hour");
            Intrinsics.checkNotNullExpressionValue(sunriseHourStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNRISE_HOUR)");
            this.sunrise_hour = sunrise_hour2;
            String sunriseMinuteStr2 = dataProvider.getWeatherValue("astronomy", "cal_sunrise_minute");
            Intrinsics.checkNotNullExpressionValue(sunriseMinuteStr2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNRISE_MINUTE)");
            this.sunrise_min = sunrise_min2;
            String sunsetHourStr = dataProvider.getWeatherValue("astronomy", "cal_sunset_hour");
            Intrinsics.checkNotNullExpressionValue(sunsetHourStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNSET_HOUR)");
            this.sunset_hour = sunset_hour2;
            String sunsetMinuteStr2 = dataProvider.getWeatherValue("astronomy", "cal_sunset_minute");
            Intrinsics.checkNotNullExpressionValue(sunsetMinuteStr2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNSET_MINUTE)");
            this.sunset_min = sunset_min2;
            // moon setup
            String moonriseStr = dataProvider.getWeatherValue("almanac", "moonrise");
            Intrinsics.checkNotNullExpressionValue(moonriseStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ALMANAC, WundergroundTags.ALMANAC_MOONRISE)");
            this.moonrise = moonriseStr;
            String moonsetStr = dataProvider.getWeatherValue("almanac", "moonset");
            Intrinsics.checkNotNullExpressionValue(moonsetStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ALMANAC, WundergroundTags.ALMANAC_MOONSET)");
            this.moonset = moonsetStr;
            setMoonIllumination(dataProvider.getWeatherValue("astronomy", "moon_phase_percentIlluminated"));
            setMoonPhase(dataProvider.getWeatherValue("astronomy", "phaseofMoon"));
            String moonAgeStr = dataProvider.getWeatherValue("astronomy", "ageOfMoon");
            Intrinsics.checkNotNullExpressionValue(moonAgeStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_AGE_OF_MOON)");
            // A moon age that is not a whole number throws here. The almanac values below then
            // stay unset, and isInitDone stays false.
            this.moonAge = Integer.parseInt(moonAgeStr);
            // almanac values
            String almanacLowTemp = dataProvider.getWeatherValue("almanac", this.useMetric ? "low_normal_c" : "low_normal_f");
            Intrinsics.checkNotNullExpressionValue(almanacLowTemp, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ALMANAC, if (useMetric) WundergroundTags.ALMANAC_LOW_NORMAL_C else WundergroundTags.ALMANAC_LOW_NORMAL_F)");
            this.almanac_low_temp = almanacLowTemp;
            String almanacHighTemp = dataProvider.getWeatherValue("almanac", this.useMetric ? "high_normal_c" : "high_normal_f");
            Intrinsics.checkNotNullExpressionValue(almanacHighTemp, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ALMANAC, if (useMetric) WundergroundTags.ALMANAC_HIGH_NORMAL_C else WundergroundTags.ALMANAC_HIGH_NORMAL_F)");
            this.almanac_high_temp = almanacHighTemp;
            String almanacLowYear = dataProvider.getWeatherValue("almanac", "record_year_low");
            Intrinsics.checkNotNullExpressionValue(almanacLowYear, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ALMANAC,WundergroundTags.ALMANAC_LOW_RECORD_YEAR)");
            this.almanac_low_year = almanacLowYear;
            String almanacHighYear = dataProvider.getWeatherValue("almanac", "record_year_high");
            Intrinsics.checkNotNullExpressionValue(almanacHighYear, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ALMANAC,WundergroundTags.ALMANAC_HIGH_RECORD_YEAR)");
            this.almanac_high_year = almanacHighYear;
            // Reached only when every step above succeeded, so callers can rely on this flag
            // before reading values.
            this.isInitDone = true;
            return;
        } catch (Exception e4) {
            // Every failure lands here. The error is logged and printed, and the object keeps
            // whatever was filled so far, with isInitDone false.
            Exception ex = e4;
            Logger.LogFunctions logFunctions5 = Logger.Companion;
            if (logFunctions5.getLOG()) {
                logFunctions5.error(TAG, Intrinsics.stringPlus("ERROR DisplayDataProvider :", ex.getMessage()));
            }
            ex.printStackTrace();
        }
    }

    // Heat index from humidity and temperature (Fahrenheit), converted to Celsius when metric is used.
    private final int calculateHeatIndex(float iHumidity, float iTemperature) {
        // The temperature, held in _rain_next_6_hours, and the humidity feed a polynomial
        // regression. Example: 90 °F at 60% gives about 99.7, returned as 99, or as (99.7 - 32) *
        // 5/9 = 37 when useMetric is set.
        double _rain_next_6_hours = (double)iTemperature;
        double _hum = (double)iHumidity;
        double heatIndex = -42.379 + 2.04901523 * _rain_next_6_hours + 10.14333127 * _hum - 0.22475541 * _rain_next_6_hours * _hum - 0.00683783 * _rain_next_6_hours * _rain_next_6_hours - 0.05481717 * _hum * _hum + 0.00122874 * _rain_next_6_hours * _rain_next_6_hours * _hum + 0.00085282 * _rain_next_6_hours * _hum * _hum - 1.99E-6 * _rain_next_6_hours * _rain_next_6_hours * _hum * _hum;
        // Below 13% humidity, between 80 and 112 °F, the value is lowered by a square-root term.
        // For example, 95 °F at 10% subtracts sqrt(17/17) * 3/4 = 0.75.
        if (iHumidity < 13.0F && iTemperature >= 80.0 && _rain_next_6_hours <= 112.0) {
            heatIndex -= Math.sqrt((17.0F - Math.abs(_rain_next_6_hours - 95.0)) / 17.0F) * ((13.0F - iHumidity) / 4.0F);
            return (int)(useMetric ? (heatIndex - 32.0) * 0.5555555555555556 : heatIndex);
        } else if (iHumidity > 85.0F && iTemperature >= 80.0 && _rain_next_6_hours <= 87.0) {
            heatIndex = heatIndex + (double)((87.0F - iTemperature) / 5.0F * ((iHumidity - 85.0F) / 10.0F));
            return (int)(useMetric ? (heatIndex - 32.0) * 0.5555555555555556 : heatIndex);
        } else {
            // Below 80 °F the regression is replaced by a simple formula. For example, 70 °F at
            // 50% gives 0.5 * (70 + 61 + 2.4 + 4.7) = 69.05, returned as 69, or as 20 in Celsius.
            if (iTemperature < 80.0) {
                heatIndex = 0.5 * (_rain_next_6_hours + 61.0 + (_rain_next_6_hours - 68.0) * 1.2 + _hum * 0.094);
            }
            return (int)(useMetric ? (heatIndex - 32.0) * 0.5555555555555556 : heatIndex);
        }
    }

    private final Context getContext() {
        return this.context;
    }

    private final String getLocationName() {
        return this.locationName;
    }

    // Converts a speed given in km/h (or mph when not metric) to the configured wind speed unit.
    private final String getSpeedFromUnit(String speed) {
        // Non-metric input is first multiplied by 1.609344, so every case starts from the km/h
        // basis. Type 6 replaces the value with a Beaufort number, and unlisted types keep it
        // unchanged. Example: "10" non-metric with type 3 gives 16.09 * 0.2777778 = 4.47,
        // formatted "#.#" as 4.5. Text that does not parse is returned as it came.
        float result = 0.0F;

        try {
            result = Float.parseFloat(speed);
            result = useMetric? result : result * 1.609344F;
            switch(LocationManager2.getInstance().getWindSpeedType()) {
                case 2:
                    result *= 0.6213712F;
                    break;
                case 3:
                    result *= 0.2777778F;
                    break;
                case 4:
                    result *= 0.9113444F;
                    break;
                case 5:
                    result *= 0.5399568F;
                    break;
                case 6:
                    result = (float)WeatherData.BeaufortScale.getBeaufortScale((int) result, true);
                    break;
                default:
                    break;
            }

            return new DecimalFormat("#.#").format(result);
        } catch (Exception e){
            return speed;
        }
    }

    private final void setContext(Context context) {
        this.context = context;
    }

    private final void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public final String getAlmanacHighInfo() {
        // An empty almanac value, or no context, gives an empty string instead of formatting
        // nothing.
        if (this.getContext() != null && !Intrinsics.areEqual(almanac_high_temp, "")) {
            return WeatherData.getTempFormattedByRegion(almanac_high_temp, useMetric);
        }
        return "";
    }

    public final String getAlmanacLowInfo() {
        if (this.getContext() != null && !Intrinsics.areEqual(almanac_low_temp, "")) {
            return WeatherData.getTempFormattedByRegion(almanac_low_temp, useMetric);
        }
        return "";
    }

    public final String getAlmancLowYear() {
        return almanac_low_year;
    }

    public final String getAvgWindSpeed() {
        return avgWindSpeed;
    }

    public final int getBeaufortForce() {
        // Parses the raw current wind speed, so a reading that is not a whole number throws
        // NumberFormatException to the caller.
        return WeatherData.BeaufortScale.getBeaufortScale(Integer.parseInt(windSpeed), this.useMetric);
    }

    public final String getCLoudCoverPct() {
        if (this.getContext() != null) {
            Context context = this.getContext();
            // Wraps the raw sky cover text with the percent format string, without parsing it.
            return context.getString(R.string.text_value_pct, this.cloud_cover);
        } else {
            return "";
        }
    }

    public final int getCloudCoverValue() {
        // Parses the same text as a whole number; a blank or decimal value throws to the caller.
        int pct = Integer.parseInt(this.cloud_cover);
        return pct;
    }

    public final Calendar getCurCalendar() {
        // Returns a clone, so callers cannot shift locCal through the returned object.
        return (Calendar) this.getLocCal().clone();
    }

    public final String getCurIco() {
        // Holds the day or night variant chosen in the constructor, not the raw provider icon.
        return curIco;
    }

    public final int getCurWindDegree() {
        // The current wind direction is the degrees of the first kept hourly row, not a value from
        // the hourly search used for the other current readings.
        return getHourlyWindDegArray()[0];
    }

    public final float getCurrentRainDayNight() {
        // The provider's "-" and an empty string both count as no rain. Any other text goes to
        // parseFloat and may throw.
        return this.getContext() != null && !this.currentRain.equals("-") && !this.currentRain.equals("")
                ? Float.parseFloat(this.currentRain) : 0.0F;
    }

    public final Integer[] getDailyAvgHumidityArray() {
        // Returns the live array, not a copy, so writes through it change what the formatting
        // getters read.
        return this.dailyAvgHumidityArray;
    }

    public final Integer[] getDailyFeelArray() {
        return this.dailyFeelArray;
    }

    public final String getDailyFeelTemp(int day) {
        if (this.getContext() == null) {
            return "";
        }
        // day indexes the daily arrays from 0 to getDailySize() - 1; a larger index throws
        // ArrayIndexOutOfBoundsException.
        return this.getContext().getString(R.string.text_dot_value_degree, this.getContext().getString(R.string.sensation),
                String.valueOf(getDailyFeelArray()[day].intValue()));
    }

    public final String getDailyHumidity(int day) {
        if (this.getContext() == null) {
            return "";
        }
        return this.getContext().getString(R.string.text_dot_value_pct, this.getContext().getString(R.string.humidity),
                String.valueOf(getDailyAvgHumidityArray()[day].intValue()));
    }

    public final String[] getDailyIcoArray() {
        return this.dailyIcoArray;
    }

    public final String getDailyIndexUV(int day) {
        if (this.getContext() == null) {
            return "";
        }
        return this.getContext().getString(R.string.text_two_values, this.getContext().getString(R.string.uv_index),
                String.valueOf(getDailyUVArray()[day].intValue()));
    }

    public final String getDailyMaxTempTxt(int day) {
        // Reads index 2 * day + 1 of the interleaved array, e.g. day 2 reads index 5.
        return WeatherData.getTempFormattedByRegion(String.valueOf(getDailyMinMaxTempArray()[day * 2 + 1].intValue()), useMetric);
    }

    public final Integer[] getDailyMinMaxTempArray() {
        return this.dailyMinMaxTempArray;
    }

    public final String getDailyMinTempTxt(int day) {
        // Reads index 2 * day of the interleaved array, e.g. day 2 reads index 4.
        return WeatherData.getTempFormattedByRegion(String.valueOf(getDailyMinMaxTempArray()[day * 2 + 0].intValue()), useMetric);
    }

    public final Integer[] getDailyNebulosityArray() {
        return this.dailyNebulosityArray;
    }

    public final Double[] getDailyPressureArray() {
        return this.dailyPressureArray;
    }

    public final int getDailyProbPrecipitation(int day) {
        // Unboxes the stored Integer. The constructor pre-fills every entry, so after a successful
        // run none is null.
        return getDailyprobPrecArray()[day];
    }

    public final float getDailyRain(int day) {
       return getDailyRainArray()[day];
    }

    public final Float[] getDailyRainArray() {
        return this.dailyRainArray;
    }

    public final String getDailyRainString(int day) {
        if (this.getContext() == null) {
            return "";
        }
        // The unit label follows useMetric: millimetres, or inches otherwise.
        return this.getContext().getString(R.string.text_three_values, this.getContext().getString(R.string.rain),
                String.valueOf(getDailyRainArray()[day].floatValue()),
                this.getContext().getString(useMetric ? R.string.millimeters_short : R.string.inches_short));
    }

    public final String getDailyRiskPrecipitation(int day) {
        if (this.getContext() == null) {
            return "";
        }
        return this.getContext().getString(R.string.text_value_pct, String.valueOf(getDailyprobPrecArray()[day].intValue()));
    }

    public final String[] getDailyShortNamesArray() {
        return this.dailyShortNamesArray;
    }

    public final int getDailySize() {
        return this.dailySize;
    }

    public final float getDailySnow(int day){
        return getDailySnowArray()[day];
    }

    public final Float[] getDailySnowArray() {
        return this.dailySnowArray;
    }

    public final String getDailySnowText(int day) {
        if (this.getContext() == null) {
            return "";
        }
        // The unit label follows useMetric: centimetres, or inches otherwise.
        return this.getContext().getString(R.string.text_three_values, this.getContext().getString(R.string.snow),
                String.valueOf(getDailySnowArray()[day].floatValue()),
                this.getContext().getString(useMetric ? R.string.centimeters_short : R.string.inches_short));
    }

    /**
     * day indexes the comma list built in the constructor; with the fallback lists any index from
     * 0 to 9 works. The hour and minute are set on today's device calendar and printed in the
     * locale's short time. An empty list, a bad index or unparsable text gives "-".
     */
    public final String getDailySunrise(int day) {
        String calRise;
        try {
            if (this.sunrise_hours.equals("")) {
                calRise = "-";
            } else {
                Calendar tmpCal = Calendar.getInstance();
                int hh = Integer.parseInt((String)StringsKt.split(this.sunrise_hours, new String[]{","}, false, 0).get(day));
                int mm = Integer.parseInt((String)StringsKt.split(this.sunrise_mins, new String[]{","}, false, 0).get(day));
                tmpCal.set(Calendar.HOUR_OF_DAY, hh);
                tmpCal.set(Calendar.MINUTE, mm);
                calRise = this.hourMinAmPmFormat.format(tmpCal.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
            calRise = "-";
        }

        return calRise;
    }

    /**
     * Same steps as getDailySunrise, applied to the sunset lists.
     */
    public final String getDailySunset(int day) {
        String calSet;
        try {
            if (this.sunset_hours.equals("")) {
                calSet = "-";
            } else {
                Calendar tmpCal = Calendar.getInstance();
                int hh = Integer.parseInt((String)StringsKt.split(this.sunset_hours, new String[]{","}, false, 0).get(day));
                int mm = Integer.parseInt((String)StringsKt.split(this.sunset_mins, new String[]{","}, false, 0).get(day));
                tmpCal.set(Calendar.HOUR_OF_DAY, hh);
                tmpCal.set(Calendar.MINUTE, mm);
                calSet = this.hourMinAmPmFormat.format(tmpCal.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
            calSet = "-";
        }

        return calSet;
    }

    public final Integer[] getDailyUVArray() {
        return this.dailyUVArray;
    }

    public final String getDailyWeatherTxt(int day) {
        return WeatherData.getWeatherDescFromID(this.getContext(), getDailyIcoArray()[day], true);
    }

    public final String getDailyWind(int day) {
        if (this.getContext() == null) {
            return "";
        }
        // Joins the Beaufort force of the day's maximum wind, the short direction, and the speed
        // formatted for the user's unit. The last two are separated by a space.
        int force = WeatherData.BeaufortScale.getBeaufortScale(getDailyWindArray()[day], useMetric);
        String beaufort = this.getContext().getString(R.string.text_dot_value, this.getContext().getString(R.string.wind_force),
                String.valueOf(force));
        String windDir = WeatherData.getShortWindDir(this.getContext(), getDailyWindDirArray()[day]);
        String speedFormatted = WeatherData.getSpeedFormatted(this.getContext(), String.valueOf(getDailyWindArray()[day].intValue()),
                LocationManager2.getInstance());
        return this.getContext().getString(R.string.text_two_values_coma, beaufort, windDir + " " + speedFormatted);
    }

    public final Integer[] getDailyWindArray() {
        return this.dailyWindArray;
    }

    public final Integer[] getDailyWindDegArray() {
        return this.dailyWindDegArray;
    }

    public final String[] getDailyWindDirArray() {
        return this.dailyWindDirArray;
    }

    public final Integer[] getDailyprobPrecArray() {
        return this.dailyprobPrecArray;
    }

// Getters that format night, sunrise, sunset, pressure, precipitation, wind and snow values for display.
    public final String getNextEventDescTxt() {
        return nextEventDesc;
    }

    public final String getNextEventTempTxt() {
        return nextEventTemp;
    }

    public final String getNextEventTimeTxt() {
        return  nextEventTime;
    }

    public final int getNextIcoResourceID() {
        try {
            // Builds the drawable name from the shared style, an underscore and the next icon,
            // e.g. "st1_" followed by the icon. A failed lookup gives 0.
            return WeatherData.getDrawableResourceByIdentifier(getContext(), curIcoStyle + "_" + nextEventIco);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Night length from today's sunset to the next sunrise. Example: sunset at 20:30 and next
     * sunrise at 6:15. Because the sunrise hour is earlier than the sunset hour, the sunrise moves
     * one day forward, giving 9 h 45 min, printed "9:45". Any exception gives "-".
     */
    public final String getNightDurationTime() {
        try {
            final WeatherData locationWeatherData = WeatherData.getInstance(getLocationName());
            Calendar curLocCal = WeatherData.getCalendar(getContext(), LocationManager2.getInstance().getLocation(getLocationName()));
            Calendar curLocCalWithMin = locationWeatherData.checkPossibleDatesRetrieval(curLocCal);
            // tmpCalTodayEnd marks 23:59:59 on the location's current day of the year, the upper
            // bound of the window in which the next sunrise is used.
            Calendar tmpCalTodayEnd = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalTodayEnd.set(Calendar.DAY_OF_YEAR, curLocCalWithMin.get(Calendar.DAY_OF_YEAR));
            tmpCalTodayEnd.set(Calendar.HOUR_OF_DAY, 23);
            tmpCalTodayEnd.set(Calendar.MINUTE, 59);
            tmpCalTodayEnd.set(Calendar.SECOND, 59);
            Calendar tmpCalSunrise = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, sunrise_hour);
            tmpCalSunrise.set(Calendar.MINUTE, sunrise_min);
            tmpCalSunrise.set(Calendar.SECOND, 0);
            tmpCalSunrise.set(Calendar.MILLISECOND, 0);
            // after today's sunrise the second entry (next sunrise) is used
            boolean useNextDay = ((curLocCalWithMin.getTimeInMillis() > tmpCalSunrise.getTimeInMillis()) && curLocCalWithMin.getTimeInMillis() <= tmpCalTodayEnd.getTimeInMillis());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StringsKt.split(sunrise_hours, new String[]{","}, false, 0).get(useNextDay ? 1 : 0)));
            tmpCalSunrise.set(Calendar.MINUTE, Integer.parseInt(StringsKt.split(sunrise_mins, new String[]{","}, false, 0).get(useNextDay ? 1 : 0)));
            Calendar tmpCalSunset = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunset.set(Calendar.HOUR_OF_DAY, sunset_hour);
            tmpCalSunset.set(Calendar.MINUTE, sunset_min);
            tmpCalSunset.set(Calendar.SECOND, 0);
            tmpCalSunset.set(Calendar.MILLISECOND, 0);
            if (sunrise_hour < sunset_hour) tmpCalSunrise.add(Calendar.DATE, 1);
            //return sunrise-sunset
            long diff = tmpCalSunrise.getTimeInMillis() - tmpCalSunset.getTimeInMillis();
            // hours is truncated, and minutes % 60 keeps the remainder: 585 minutes give 9 and 45.
            long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            // the duration is put into the calendar's time so it can be formatted as hours and minutes
            tmpCalSunrise = Calendar.getInstance(hourMinFormat.getTimeZone());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, (int) hours);
            tmpCalSunrise.set(Calendar.MINUTE, (int) (minutes % 60));
            return hourMinFormat.format(tmpCalSunrise.getTime());
        } catch (Exception e) {
            return "-";
        }
    }
    /**
     * Time left until sunrise, or "-" while the location's time lies between sunrise and sunset.
     * Example: at 22:00 the second entry, 6:15, is used and moved to tomorrow, giving 8 h 15 min,
     * printed "8:15".
     */
    public final String getNightRemainingTime() {
        try {
            final WeatherData locationWeatherData = WeatherData.getInstance(getLocationName());
            Calendar curLocCal = WeatherData.getCalendar(getContext(), LocationManager2.getInstance().getLocation(getLocationName()));
            Calendar curLocCalWithMin = locationWeatherData.checkPossibleDatesRetrieval(curLocCal);
            Calendar tmpCalTodayEnd = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalTodayEnd.set(Calendar.DAY_OF_YEAR, curLocCalWithMin.get(Calendar.DAY_OF_YEAR));
            tmpCalTodayEnd.set(Calendar.HOUR_OF_DAY, 23);
            tmpCalTodayEnd.set(Calendar.MINUTE, 59);
            tmpCalTodayEnd.set(Calendar.SECOND, 59);
            Calendar tmpCalSunrise = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, sunrise_hour);
            tmpCalSunrise.set(Calendar.MINUTE, sunrise_min);
            tmpCalSunrise.set(Calendar.SECOND, 0);
            // after today's sunrise the second entry (next sunrise) is used
            boolean useNextDay = ((curLocCalWithMin.getTimeInMillis() > tmpCalSunrise.getTimeInMillis()) && curLocCalWithMin.getTimeInMillis() <= tmpCalTodayEnd.getTimeInMillis());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StringsKt.split(sunrise_hours, new String[]{","}, false, 0).get(useNextDay ? 1 : 0)));
            tmpCalSunrise.set(Calendar.MINUTE, Integer.parseInt(StringsKt.split(sunrise_mins, new String[]{","}, false, 0).get(useNextDay ? 1 : 0)));
            Calendar tmpCalSunset = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunset.set(Calendar.HOUR_OF_DAY, sunset_hour);
            tmpCalSunset.set(Calendar.MINUTE, sunset_min);
            tmpCalSunset.set(Calendar.SECOND, 0);
            Logger.Companion logger = Logger.Companion;
            if (logger.getLOG()) logger.d(TAG, "use sunrise: " + tmpCalSunrise.get(Calendar.HOUR_OF_DAY) + ":" + tmpCalSunrise.get(Calendar.MINUTE));
            if (curLocCalWithMin.getTimeInMillis()>tmpCalSunrise.getTimeInMillis() && curLocCalWithMin.getTimeInMillis()<tmpCalSunset.getTimeInMillis()) return "-";
            if (sunrise_hour < sunset_hour) tmpCalSunrise.add(Calendar.DATE, 1);
            //return sunrise-now
            long diff = tmpCalSunrise.getTimeInMillis() - curLocCalWithMin.getTimeInMillis();
            long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            // the remaining time is put into the calendar's time so it can be formatted as hours and minutes
            tmpCalSunrise = Calendar.getInstance(hourMinFormat.getTimeZone());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, (int) hours);
            tmpCalSunrise.set(Calendar.MINUTE, (int) (minutes % 60));
            return hourMinFormat.format(tmpCalSunrise.getTime());
        } catch (Exception e) {
            return "-";
        }
    }


    public final String getPressureTxt() {
        if (getContext()==null) return "";
        // The trend text is appended only when the constructor produced one. Otherwise only the
        // formatted pressure is returned.
        if (!pressureTrend.equals("")) return getContext().getString(R.string.text_with_prefix,WeatherData.getPressureFormatted(getContext(), pressure, pressureUnit),pressureTrend);
        else return WeatherData.getPressureFormatted(getContext(), pressure, pressureUnit);
    }

    public final String getProbPrec() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_value_pct,prob_prec);
    }

    public final int getProbPrecPct() {
        // Parses the current hour's precipitation chance, so a blank value throws to the caller.
        return Integer.parseInt(prob_prec);
    }

    public final String getRainDay() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,rainDay,getContext().getString(useMetric? R.string.millimeters_short : R.string.inches_short));
    }


    public final String getRainFullDay() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,rainFullDay,getContext().getString(useMetric? R.string.millimeters_short : R.string.inches_short));
    }

    public final float getRainFullDayValue() {
        if (getContext()==null) return 0.0f;
        // The provider's "-" and an empty string both count as no rain, rather than reaching
        // parseFloat.
        if (rainFullDay.equals("-") || rainFullDay.equals("")) return 0.0f;
        return Float.parseFloat(rainFullDay);
    }

    public final String getRainNight() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,rainNight,getContext().getString(useMetric? R.string.millimeters_short : R.string.inches_short));
    }

    public final String getSimpleWindDir() {
        if (getContext()==null) return "";
        // Joins the wind scale words for the raw speed with the long direction name; a speed that
        // is not a whole number throws.
        String humanWindTxt = WeatherData.WindForceScale.getHumanWindScaleText(getContext(), Integer.parseInt(windSpeed), useMetric);
        return getContext().getString(R.string.text_with_prefix,humanWindTxt,WeatherData.getLongWindDir(getContext(),windDir));
    }

    public final String getSnowDay() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,snowDay,getContext().getString(useMetric? R.string.centimeters_short : R.string.inches_short));
    }


    public final String getSnowFullDay() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,snowFullDay,getContext().getString(useMetric? R.string.centimeters_short : R.string.inches_short));
    }


    public final String getSnowNight() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,snowNight,getContext().getString(useMetric? R.string.centimeters_short : R.string.inches_short));
    }

    public final String getSolarRadTxt() {
        if (getContext()==null) return "";
        // Returns the raw observation text with no unit added.
        return solarRad;
    }

    /**
     * calculate a time factor between sunrise and sunset
     * @param startAngleBase the value the passed part of the daylight span is scaled to
     * @return -1 if before sunrise or after sunset, otherwise the passed part of the time between sunrise and sunset, scaled by startAngleBase
     */
    public final float getSunTimeFactor(float startAngleBase) {
        final WeatherData locationWeatherData = WeatherData.getInstance(getLocationName());
        Calendar curLocCal = WeatherData.getCalendar(getContext(), LocationManager2.getInstance().getLocation(getLocationName()));
        Calendar curLocCalWithMin = locationWeatherData.checkPossibleDatesRetrieval(curLocCal);

        Calendar sunrise = Calendar.getInstance();
        sunrise.setTimeZone(curLocCalWithMin.getTimeZone());
        sunrise.set(Calendar.HOUR_OF_DAY,sunrise_hour);
        sunrise.set(Calendar.MINUTE,sunrise_min);
        Calendar sunset = Calendar.getInstance();
        sunset.setTimeZone(curLocCalWithMin.getTimeZone());
        sunset.set(Calendar.HOUR_OF_DAY,sunset_hour);
        sunset.set(Calendar.MINUTE,sunset_min);
        // A sunset earlier than the sunrise is taken to be on the next day.
        if (sunset.getTimeInMillis()<sunrise.getTimeInMillis()) sunset.add(Calendar.DAY_OF_YEAR,1);


        if (curLocCalWithMin.getTimeInMillis()<sunrise.getTimeInMillis() || curLocCalWithMin.getTimeInMillis()>sunset.getTimeInMillis()) return -1.0f;

        long diff_min = sunset.getTimeInMillis() - sunrise.getTimeInMillis();
        diff_min = TimeUnit.MINUTES.convert(diff_min, TimeUnit.MILLISECONDS);
        long diff_min_asc = sunset.getTimeInMillis() - curLocCalWithMin.getTimeInMillis();
        diff_min_asc = TimeUnit.MINUTES.convert(diff_min_asc, TimeUnit.MILLISECONDS);
        // Example: sunrise 6:00, sunset 18:00, time 12:00 and base 180 give 720 minutes in all and
        // 360 left, so 180 / 720 * 360 = 90.
        return startAngleBase / diff_min * (diff_min - diff_min_asc);
    }

    public final String getSunrise() {
        try {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(Calendar.HOUR_OF_DAY,sunrise_hour);
            tmpCal.set(Calendar.MINUTE,sunrise_min);
            return hourMinAmPmFormat.format(tmpCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    public final int getSunriseHour(int index) {
        // index selects an entry of the comma list. There is no catch here, so an empty or
        // too-short list throws to the caller.
        return Integer.parseInt(StringsKt.split(sunrise_hours, new String[]{","}, false, 0).get(index));
    }

    public final int getSunriseMin(int index) {
        return Integer.parseInt(StringsKt.split(sunrise_mins, new String[]{","}, false, 0).get(index));
    }


    public final String getSunset() {
        try {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(Calendar.HOUR_OF_DAY,sunset_hour);
            tmpCal.set(Calendar.MINUTE,sunset_min);
            return hourMinAmPmFormat.format(tmpCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    public final int getSunsetHour(int index) {
        return Integer.parseInt(StringsKt.split(sunset_hours, new String[]{","}, false, 0).get(index));
    }

    public final int getSunsetMin(int index) {
        return Integer.parseInt(StringsKt.split(sunset_mins, new String[]{","}, false, 0).get(index));
    }

    public final boolean isSunriseSunsetInitialized() {
        // The four lists stay null only when the constructor failed before the astronomy step.
        // After that step they are set, from the per-day lists or from the fallback.
        return (this.sunset_hours == null || this.sunset_mins == null || this.sunrise_hours == null || this.sunrise_mins == null) ? false : true;
    }

    public final String getTempTxt() {
        // Formats the current hour's temperature with the region's unit symbol.
        return WeatherData.getTempFormattedByRegion(this.curTemp, this.useMetric);
    }

    public final String getWeatherTxt() {
        return WeatherData.getWeatherDescFromID(getContext(), getCurIco(), true);
    }

    public final String getWindSpeedWithDirec(boolean longWindDesc) {
        if (getContext() == null) {
            return "";
        }
        Context context = getContext();
        int resId = R.string.text_with_prefix;
        Object[] formatArgs = new Object[2];
        // Joins the already formatted speed with the long or short direction text through
        // text_with_prefix.
        formatArgs[0] = this.windSpeedKmh;
        String windDirText;
        if (longWindDesc) {
            windDirText = WeatherData.getLongWindDir(getContext(), this.windDir);
        } else {
            windDirText = WeatherData.getShortWindDir(getContext(), this.windDir);
        }
        formatArgs[1] = windDirText;
        return context.getString(resId, formatArgs);
    }

    public final String getVisibilityDistTxt() {
        if (getContext() == null) {
            return "";
        }
        // An empty visibility shows "-" instead of a bare unit label.
        if (this.visibilityKM.equals("")) {
            return "-";
        }
        Context context = getContext();
        int resId = R.string.text_with_prefix;
        Object[] formatArgs = new Object[2];
        formatArgs[0] = this.visibilityKM;
        formatArgs[1] = this.useMetric ? getContext().getString(R.string.km_short) : getContext().getString(R.string.miles_short);
        return context.getString(resId, formatArgs);
    }


    public final String getWindDirValue() {
        return this.windDir;
    }

    public final int getWindSpeedValue() {
        // Parses the raw current speed; a blank or decimal value throws.
        return Integer.parseInt(this.windSpeed);
    }

    public final String getWindGust() {
        // Converts the observed gust with getSpeedFromUnit into the user's wind unit; a gust that
        // does not parse is returned as it came.
        return getSpeedFromUnit(this.windGust);
    }


    /**
     * The icons set to use
     *
     * @param style String the style value
     * @return void, it only populates the curIcoStyle variable
     */
    public final void setNewIcoStyle(String style) {
        // Writes the static field, so every instance and the companion see the new style at once.
        curIcoStyle = style;
    }

    /**
     * Looks up the drawable of an icon in the current icon style.
     *
     * @param ico String the icon name
     * @return int the drawable resource id, or 0 when the lookup fails
     */
    public final int getIcoResourceID(String ico) {
        try {
            return WeatherData.getDrawableResourceByIdentifier(getContext(), curIcoStyle + "_" + ico);
        } catch (Exception e) {
            return 0;
        }
    }

    public final boolean mustDisplaySnowInfo() {
        // True when the full-day, night or day snow amount is above zero. A non-numeric amount
        // throws to the caller.
        if (!(Float.parseFloat(this.snowFullDay) > 0.0f)) {
            if (!(Float.parseFloat(this.snowNight) > 0.0f)) {
                if (!(Float.parseFloat(this.snowDay) > 0.0f)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final String getMoonAgeTxt() {
        String text;
        if (getContext() == null) {
            return "";
        }
        int age = this.moonAge;
        // the word for "days" depends on the age: 1, 2 or more
        if (age != 1) {
            // Age 1 uses day_1, age 2 uses days_2, and every other age, including 0, uses days_3.
            text = age != 2 ? getContext().getString(R.string.text_three_values, getContext().getString(R.string.moon_age), String.valueOf(this.moonAge), getContext().getString(R.string.days_3)) : getContext().getString(R.string.text_three_values, getContext().getString(R.string.moon_age), String.valueOf(this.moonAge), getContext().getString(R.string.days_2));
        } else {
            text = getContext().getString(R.string.text_three_values, getContext().getString(R.string.moon_age), String.valueOf(this.moonAge), getContext().getString(R.string.day_1));
        }
        return text;
    }

    public final String getTodayRiskPrecipitation(boolean includeSnow) {
        if (getContext() == null) {
            return "";
        }
        // A zero chance with all three rain amounts at zero is the no-rain case.
        if (Integer.parseInt(this.probPrecipitation) == 0) {
            if (Float.parseFloat(this.rainDay) == 0.0f) {
                if (Float.parseFloat(this.rainNight) == 0.0f) {
                    if (Float.parseFloat(this.rainFullDay) == 0.0f) {
                        return getContext().getString(R.string.day_no_rain);
                    }
                }
            }
        }
        int probability = Integer.parseInt(this.probPrecipitation);
        // Any chance from 0 to 10 counts as very low, including a zero chance with some rain.
        if (probability >= 0 && probability <= 10) {
            return getContext().getString(R.string.day_rain_very_low);
        }
        if (includeSnow) {
            // With includeSnow and snow over the full day, the text is snow. It is night snow only
            // when night snow is positive and day snow is zero.
            if (Integer.parseInt(this.probPrecipitation) > 0) {
                if (Float.parseFloat(this.snowFullDay) > 0.0f) {
                    if (Float.parseFloat(this.snowNight) > 0.0f) {
                        if (Float.parseFloat(this.snowDay) == 0.0f) {
                            return getContext().getString(R.string.day_snow_night);
                        }
                    }
                    return getContext().getString(R.string.day_snow);
                }
            }
        }
        // The rain checks repeat the snow pattern: rain at night only when night rain is positive
        // and day rain is zero, otherwise plain rain.
        if (Integer.parseInt(this.probPrecipitation) > 0) {
            if (Float.parseFloat(this.rainFullDay) > 0.0f) {
                if (Float.parseFloat(this.rainNight) > 0.0f) {
                    if (Float.parseFloat(this.rainDay) == 0.0f) {
                        return getContext().getString(R.string.day_rain_night);
                    }
                }
                return getContext().getString(R.string.day_rain);
            }
        }
        if (Integer.parseInt(this.probPrecipitation) > 0) {
            // A positive chance with no full-day rain reads as low.
            if (Float.parseFloat(this.rainFullDay) == 0.0f) {
                return getContext().getString(R.string.day_rain_low);
            }
        }
        // Reached only when no case above returned, for example with a negative chance. It shows
        // the chance as a labelled percentage.
        Context context = getContext();
        int resId = R.string.text_dot_value_pct;
        Object[] formatArgs = new Object[2];
        formatArgs[0] = getContext().getString(R.string.chance_of_rain);
        formatArgs[1] = this.probPrecipitation;
        return context.getString(resId, formatArgs);
    }

    public final boolean isWindDangerCondition() {
        // The threshold is 40 when useMetric is set and 24 otherwise. For example, "41" metric
        // gives true and "24" non-metric gives false.
        return Integer.parseInt(this.windSpeed) > (this.useMetric ? 40 : 24);
    }

    public final boolean isInitDone() {
        return this.isInitDone;
    }

    public final void setDailySize(int dailySize) {
        // Changing this does not resize the daily arrays, which keep the lengths set in the
        // constructor.
        this.dailySize = dailySize;
    }

    public final void setFirstHourlyYear(int firstHourlyYear) {
        this.firstHourlyYear = firstHourlyYear;
    }

    public final void setFirstHourlyMonth(int firstHourlyMonth) {
        this.firstHourlyMonth = firstHourlyMonth;
    }

    public final void setFirstHourlyDay(int firstHourlyDay) {
        this.firstHourlyDay = firstHourlyDay;
    }

    public final void setFirstHourlyHour(int firstHourlyHour) {
        this.firstHourlyHour = firstHourlyHour;
    }

    public final void setInitDone(boolean isInitDone) {
        this.isInitDone = isInitDone;
    }

    public final void setLocCal(Calendar locCal) {
        // The constructor stores the location calendar here; getCurCalendar clones whatever was
        // set last.
        this.locCal = locCal;
    }

    public final void setDailyIcoArray(String[] dailyIcoArray) {
        this.dailyIcoArray = dailyIcoArray;
    }

    public final void setDailyMinMaxTempArray(Integer[] dailyMinMaxTempArray) {
        this.dailyMinMaxTempArray = dailyMinMaxTempArray;
    }

    public final void setDailyUVArray(Integer[] dailyUVArray) {
        this.dailyUVArray = dailyUVArray;
    }

    public final void setDailyNebulosityArray(Integer[] dailyNebulosityArray) {
        this.dailyNebulosityArray = dailyNebulosityArray;
    }

    public final void setDailyWindArray(Integer[] dailyWindArray) {
        this.dailyWindArray = dailyWindArray;
    }

    public final void setDailyWindDegArray(Integer[] dailyWindDegArray) {
        this.dailyWindDegArray = dailyWindDegArray;
    }

    public final void setDailyWindDirArray(String[] dailyWindDirArray) {
        this.dailyWindDirArray = dailyWindDirArray;
    }

    public final void setDailyAvgHumidityArray(Integer[] dailyAvgHumidityArray) {
        this.dailyAvgHumidityArray = dailyAvgHumidityArray;
    }

    public final void setDailyprobPrecArray(Integer[] dailyprobPrecArray) {
        this.dailyprobPrecArray = dailyprobPrecArray;
    }

    public final void setDailyFeelArray(Integer[] dailyFeelArray) {
        this.dailyFeelArray = dailyFeelArray;
    }

    public final void setDailyRainArray(Float[] dailyRainArray) {
        this.dailyRainArray = dailyRainArray;
    }

    public final void setDailySnowArray(Float[] dailySnowArray) {
        this.dailySnowArray = dailySnowArray;
    }

    public final void setDailyPressureArray(Double[] dailyPressureArray) {
        this.dailyPressureArray = dailyPressureArray;
    }

    public final void setDailyShortNamesArray(String[] dailyShortNamesArray) {
        this.dailyShortNamesArray = dailyShortNamesArray;
    }

    public final void setHourlyIcoArray(String[] hourlyIcoArray) {
        this.hourlyIcoArray = hourlyIcoArray;
    }

    public final void setHourlyTempArray(Integer[] hourlyTempArray) {
        this.hourlyTempArray = hourlyTempArray;
    }

    public final void setHourlyHumidityArray(Integer[] hourlyHumidityArray) {
        this.hourlyHumidityArray = hourlyHumidityArray;
    }

    public final void setHourlyWindArray(Integer[] hourlyWindArray) {
        this.hourlyWindArray = hourlyWindArray;
    }

    public final void setHourlyWindDegArray(Integer[] hourlyWindDegArray) {
        this.hourlyWindDegArray = hourlyWindDegArray;
    }

    public final void setHourlyRainArray(Float[] hourlyRainArray) {
        this.hourlyRainArray = hourlyRainArray;
    }

    public final void setHourlyNebulosityArray(Integer[] hourlyNebulosityArray) {
        this.hourlyNebulosityArray = hourlyNebulosityArray;
    }

    public final void setHourlyprobPrecArray(Integer[] hourlyprobPrecArray) {
        this.hourlyprobPrecArray = hourlyprobPrecArray;
    }

    public final void setHourlyPressureArray(Double[] hourlyPressureArray) {
        this.hourlyPressureArray = hourlyPressureArray;
    }

    public final void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    public final void setMoonIllumination(String moonIllumination) {
        this.moonIllumination = moonIllumination;
    }

    public final void setMoonAge(int moonAge) {
        this.moonAge = moonAge;
    }

    public final String getMoonPhase() {
        return this.moonPhase;
    }

    public final String getMoonIllumination() {
        return this.moonIllumination;
    }

    public final Calendar getLocCal() {
        return this.locCal;
    }

    /**
     * Uses device-default calendars for today, not the location's zone. Example: sunrise 6:10 and
     * sunset 20:40 give 14 h 30 min, printed "14:30". Any exception gives "-".
     */
    public final String getDayDurationTime() {
        try {
            Calendar curLocCal = Calendar.getInstance();
            curLocCal.set(Calendar.HOUR_OF_DAY, sunrise_hour);
            curLocCal.set(Calendar.MINUTE, sunrise_min);
            curLocCal.set(Calendar.SECOND, 0);
            curLocCal.set(Calendar.MILLISECOND, 0);
            Calendar curLocCal2 = Calendar.getInstance();
            curLocCal2.set(Calendar.HOUR_OF_DAY, sunset_hour);
            curLocCal2.set(Calendar.MINUTE, sunset_min);
            curLocCal2.set(Calendar.SECOND, 0);
            curLocCal2.set(Calendar.MILLISECOND, 0);
            long dayhour = curLocCal2.getTimeInMillis() - curLocCal.getTimeInMillis();
            long hour = TimeUnit.HOURS.convert(dayhour, TimeUnit.MILLISECONDS);
            long minute = TimeUnit.MINUTES.convert(dayhour, TimeUnit.MILLISECONDS) % 60;
            curLocCal2.set(Calendar.HOUR_OF_DAY, (int) hour);
            curLocCal2.set(Calendar.MINUTE, (int) minute);
            return hourMinFormat.format(curLocCal2.getTime());
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Remaining daylight from the location's current time to today's sunset. Example: 15:20 with
     * sunset at 18:05 gives 2 h 45 min, printed "2:45". Outside the sunrise-to-sunset span, or on
     * any exception, it returns "-".
     */
    public final String getDayRemainingTime() {
        try {
            WeatherData weather = WeatherData.getInstance(getLocationName());
            LocationManager2.Location2 loc = LocationManager2.getInstance().getLocation(getLocationName());
            Calendar curLocCalWithMin = weather.checkPossibleDatesRetrieval(WeatherData.getCalendar(getContext(), loc));
            Calendar tmpCalSunset = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunset.set(Calendar.HOUR_OF_DAY, sunset_hour);
            tmpCalSunset.set(Calendar.MINUTE, sunset_min);
            tmpCalSunset.set(Calendar.SECOND, 0);

            Calendar tmpCalSunrise = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, sunrise_hour);
            tmpCalSunrise.set(Calendar.MINUTE, sunrise_min);
            tmpCalSunrise.set(Calendar.SECOND, 0);

            if (Logger.LOG) Logger.d(TAG,
                "curLocCalWithMin.timeInMillis=" + curLocCalWithMin.getTimeInMillis() +
                " tmpCalSunset.timeInMillis=" + tmpCalSunset.getTimeInMillis() +
                " sunset hour " + sunset_hour + ":" + sunset_min + " " );

            // Only between sunrise and sunset
            if (curLocCalWithMin.getTimeInMillis() <= tmpCalSunset.getTimeInMillis()
                    && curLocCalWithMin.getTimeInMillis() >= tmpCalSunrise.getTimeInMillis()) {
                long dayhour = tmpCalSunset.getTimeInMillis() - curLocCalWithMin.getTimeInMillis();
                long hour = TimeUnit.HOURS.convert(dayhour, TimeUnit.MILLISECONDS);
                long minute = TimeUnit.MINUTES.convert(dayhour, TimeUnit.MILLISECONDS) % 60;
                tmpCalSunset = Calendar.getInstance(hourMinFormat.getTimeZone());
                tmpCalSunset.set(Calendar.HOUR_OF_DAY, (int) hour);
                tmpCalSunset.set(Calendar.MINUTE, (int) minute);
                return hourMinFormat.format(tmpCalSunset.getTime());
            }
        } catch (Exception e) {
        }
        return "-";
    }



    public final String getDewPointTxt() {
        if (getContext() != null) {
            String dewPointTxt = WeatherData.getTempFormattedByRegion(dewpoint, useMetric); //dewpoint is temperature units
            return dewPointTxt;
        }
        return "";
    }

    public final int getFeelTemp() {
        // Parses the felt temperature text; a blank or decimal value throws.
        int t = Integer.parseInt(feel_temp);
        return t;
    }

    public final String getFeelTempTxt() {
        if (getContext() != null) {
            String feelTempTxt = WeatherData.getTempFormattedByRegion(feel_temp, useMetric);
            return feelTempTxt;
        }
        return "";
    }


    /**
     * Date and hour of the first hourly row kept after skipping the rows older than the location
     * time.
     */
    public final int getFirstHourlyHour() {
        return this.firstHourlyHour;
    }

    public final int getFirstHourlyDay() {
        return this.firstHourlyDay;
    }

    public final int getFirstHourlyMonth() {
        return this.firstHourlyMonth;
    }

    public final int getFirstHourlyYear() {
        return this.firstHourlyYear;
    }

    public final Integer[] getHourlyHumidityArray() {
        return this.hourlyHumidityArray;
    }

    public final String[] getHourlyIcoArray() {
        return this.hourlyIcoArray;
    }

    public final Integer[] getHourlyNebulosityArray() {
        return this.hourlyNebulosityArray;
    }

    public final Double[] getHourlyPressureArray() {
        return this.hourlyPressureArray;
    }

    public final Float[] getHourlyRainArray() {
        return this.hourlyRainArray;
    }

    public final Integer[] getHourlyTempArray() {
        return this.hourlyTempArray;
    }

    public final Integer[] getHourlyWindArray() {
        return this.hourlyWindArray;
    }

    public final Integer[] getHourlyWindDegArray() {
        return this.hourlyWindDegArray;
    }

    public final Integer[] getHourlyprobPrecArray() {
        return this.hourlyprobPrecArray;
    }


    public final String getHumidityAvg() {
        if (getContext() != null) {
            // The three daily humidity getters wrap the stored text with the percent format and
            // return an empty string without a context.
            return getContext().getString(R.string.text_value_pct, humidityAvg);
        }
        return "";
    }


    public final String getHumidityMax() {
        if (getContext() != null) {
            String humidityMaxTxt = getContext().getString(R.string.text_value_pct, humidityMax);
            return humidityMaxTxt;
        }
        return "";
    }

    public final String getHumidityMin() {
        if (getContext() != null) {
            return getContext().getString(R.string.text_value_pct, humidityMin);
        }
        return "";
    }

    /** Humidity is a %, needs adding the % sign. */
    public final String getHumidityPct() {
        if (getContext() != null) {
            return getContext().getString(R.string.text_value_pct, humidity);
        }
        return "";
    }

    /** Resource id of the current icon. */
    public final int getIcoResourceID() {
        return getIcoResourceID(getCurIco());
    }



    public final String getIndexUVTxt() {
        if (getContext() != null) {
            // Returns the raw hourly UV text, with no label.
            return indexUV;
        }
        return "";
    }

    /**
     * Joins three parts: the wind scale words for the raw speed, the already formatted speed, and
     * the long direction name.
     */
    public final String getLongWindDir() {
        if (getContext() != null) {
            // parseInt on the String throws if windSpeed is not a whole number.
            String humanWindTxt = WeatherData.WindForceScale.getHumanWindScaleText(getContext(), Integer.parseInt(windSpeed), useMetric);
            String longWindDirTxt = getContext().getString(R.string.text_three_values, humanWindTxt, windSpeedKmh, WeatherData.getLongWindDir(getContext(), windDir));
            return longWindDirTxt;
        }
        return "";
    }

    public final String getMaxTempTxt() {
        if (getContext() != null) {
            String maxTempTxt = WeatherData.getTempFormattedByRegion(max_temp, useMetric);
            return maxTempTxt;
        }
        return "";
    }

    public final String getMaxWindSpeed() {
        // Converts the day's maximum to the user's wind unit. getAvgWindSpeed, by contrast,
        // returns the average without conversion.
        return getSpeedFromUnit(maxWindSpeed);
    }

    public final String getMinTempTxt() {
        if (getContext() != null) {
            String minTempTxt = WeatherData.getTempFormattedByRegion(min_temp, useMetric);
            return minTempTxt;
        }
        return "";
    }

    public final int getMoonAge() {
        return moonAge;
    }

    public final String getMoonDays() {
        if (getContext() != null) {
            String moonTxt;
            // Same day-word choice as getMoonAgeTxt, but without the moon age label in front.
            switch (moonAge) {
                case 1:
                    moonTxt = getContext().getString(R.string.text_two_values, String.valueOf(moonAge), getContext().getString(R.string.day_1));
                    break;
                case 2:
                    moonTxt = getContext().getString(R.string.text_two_values, String.valueOf(moonAge), getContext().getString(R.string.days_2));
                    break;
                default:
                    moonTxt = getContext().getString(R.string.text_two_values, String.valueOf(moonAge), getContext().getString(R.string.days_3));
                    break;
            }
            return moonTxt;
        }
        return "";
    }


    public final String getMoonPhaseName() {
        if (getContext() != null) {
            // Maps the stored phase text to a localized name through WeatherData.
            String moonPhaseName = WeatherData.getMoonName(getContext(), moonPhase);
            return moonPhaseName;
        }
        return "";
    }


/*
getMoonTimeFactor returns factor multiplied by the part of the moonrise to moonset span
that has already passed, or -1 when the current time is outside that span.
 */
    public final float getMoonTimeFactor(float factor) {

        WeatherData weather = WeatherData.getInstance(getLocationName());
        LocationManager2.Location2 loc = LocationManager2.getInstance().getLocation(getLocationName());
        Calendar curLocCalWithMin = weather.checkPossibleDatesRetrieval(WeatherData.getCalendar(getContext(), loc));

        Calendar tmpCalMoonrise = Calendar.getInstance();
        tmpCalMoonrise.setTimeZone(curLocCalWithMin.getTimeZone());
        // moonrise and moonset are times split at the colon: piece 0 is the hour and piece 1 the
        // minute. There is no try here, so malformed text throws to the caller.
        tmpCalMoonrise.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StringsKt.split(moonrise, new String[]{":"}, false, 0).get(0)));
        tmpCalMoonrise.set(Calendar.MINUTE, Integer.parseInt(StringsKt.split(moonrise, new String[]{":"}, false, 0).get(1)));

        Calendar tmpCalMoonset = Calendar.getInstance();
        tmpCalMoonset.setTimeZone(curLocCalWithMin.getTimeZone());
        tmpCalMoonset.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StringsKt.split(moonset, new String[]{":"}, false, 0).get(0)));
        tmpCalMoonset.set(Calendar.MINUTE, Integer.parseInt(StringsKt.split(moonset, new String[]{":"}, false, 0).get(1)));

        //Next day is expected
        if (tmpCalMoonset.getTimeInMillis() < tmpCalMoonrise.getTimeInMillis()) {
            tmpCalMoonset.add(Calendar.DATE, 1);
        }

        // curLoc is in between moonrise and moonset
        if (curLocCalWithMin.getTimeInMillis() >= tmpCalMoonrise.getTimeInMillis()
            && curLocCalWithMin.getTimeInMillis() <= tmpCalMoonset.getTimeInMillis()) {
            long totalMoontime = tmpCalMoonset.getTimeInMillis() - tmpCalMoonrise.getTimeInMillis();
            long totalMoontimeInMinutes = TimeUnit.MINUTES.convert(totalMoontime, TimeUnit.MILLISECONDS);
            //Elapsed part of the moon's time above the horizon, scaled by factor
            long curMoontime = tmpCalMoonset.getTimeInMillis() - curLocCalWithMin.getTimeInMillis();
            long curMoontimeInMinutes = TimeUnit.MINUTES.convert(curMoontime, TimeUnit.MILLISECONDS);
            // Example: moonrise 21:10 and moonset 09:40, moved to the next day, span 750 minutes.
            // At 23:40, 600 minutes are left, so a factor of 360 gives 360 / 750 * 150 = 72.
            return factor / totalMoontimeInMinutes * (totalMoontimeInMinutes - curMoontimeInMinutes);
        } else {
            return -1.0f;
        }
    }

    public final String getMoonrise() {
        // Prints the moonrise on today's device calendar in the locale's short time format.
        Calendar tmpCal = Calendar.getInstance();
        try {
            // An unset value returns "-" here instead of throwing. A malformed time
            // string is caught below and also gives "-".
            if (moonrise != null) {
                tmpCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StringsKt.split(moonrise, new String[]{":"}, false, 0).get(0)));
                tmpCal.set(Calendar.MINUTE, Integer.parseInt(StringsKt.split(moonrise, new String[]{":"}, false, 0).get(1)));
                return hourMinAmPmFormat.format(tmpCal.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  "-";
    }

    public final String getMoonset() {
        // Same steps as getMoonrise, applied to the moonset text; null or malformed text gives
        // "-".
        Calendar tmpCal = Calendar.getInstance();
        try {
            if (moonset != null) {
                tmpCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(StringsKt.split(moonset, new String[]{":"}, false, 0).get(0)));
                tmpCal.set(Calendar.MINUTE, Integer.parseInt(StringsKt.split(moonset, new String[]{":"}, false, 0).get(1)));
                return hourMinAmPmFormat.format(tmpCal.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  "-";
    }
}
