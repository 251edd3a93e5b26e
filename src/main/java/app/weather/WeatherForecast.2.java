package app.weather;

import android.content.Context;

import data.DataProvider;
import app.geo.LocationManager2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import k5.u_2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.Delegates;
import kotlin.properties.ReadWriteProperty;
import kotlin.text.StringsKt;

// Weather values of one location, read from the data provider when the object is created.
public final class WeatherForecast {
    /**
     * Static, so it shifts the location time of every instance created afterwards. Zero or
     * negative leaves the time unchanged.
     */
    private static int hoursDelta = 0;
    public static final Companion Companion;

    // average humidity percentage for each day
    public Integer[] dailyAvgHumidityArray;
    // icon names from the weather provider api for each day
    public String[] dailyIcoArray;
    // daily minimum and maximum temperatures, two values per day
    public Integer[] dailyMinMaxTempArray;
    // rain quantities for each day
    public Float[] dailyRainArray;
    // short day names for each day
    public String[] dailyShortNamesArray;
    // snow quantities for each day
    public Float[] dailySnowArray;
    // maximum daily uv index
    public Integer[] dailyUVArray;
    // maximum wind in km/h or mph for each day
    public Integer[] dailyWindArray;
    // wind direction in degrees for each day
    public Integer[] dailyWindDegArray;
    // wind directions for each day
    public String[] dailyWindDirArray;
    // probability of precipitation for each day
    public Integer[] dailyprobPrecArray;
    // hourly weather values
    public Integer[] hourlyHumidityArray;
    public String[] hourlyIcoArray;
    public Integer[] hourlyNebulosityArray;
    public Double[] hourlyPressureArray;
    public Float[] hourlyRainArray;
    public Integer[] hourlyTempArray;
    public Integer[] hourlyWindArray;
    public Integer[] hourlyWindDegArray;
    public Integer[] hourlyprobPrecArray;
    /**
     * Location time after the hoursDelta shift. From line 198 on, its minutes and seconds are
     * zero.
     */
    public Calendar locCal;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Stays -1 until the user's pressure unit is read in the constructor.
     */
    private int pressureUnit = -1;
    // date formats
    private final SimpleDateFormat hourMinFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
    private final DateFormat hourMinAmPmFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Reading this before the constructor sets it throws. For that reason setContext and
     * setLocationName run before any other step.
     */
    private final ReadWriteProperty<Object, Context> context$delegate = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty<Object, String> locationName$delegate = Delegates.INSTANCE.notNull();
    // comma separated sunrise and sunset hours and minutes, one value per day
    private String sunrise_hours;
    private String sunrise_mins;
    private String sunset_hours;
    private String sunset_mins;
    private boolean useMetric;
    // current weather icon
    private String curIco;
    // current temperature as a string value
    private String curTemp;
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
    /**
     * Set on every pass of the skip loop, so these end up holding the date and hour of the first
     * kept hourly row.
     */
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
    private int moonAge;
    // normal temperatures and record years from the almanac
    private String almanac_low_temp;
    private String almanac_high_temp;
    private String almanac_low_year;
    private String almanac_high_year;
    // true once all values were read
    private boolean isInitDone;

    // constructor for a new weather forecast
    public WeatherForecast(Context ctx, String locName) {
        // Reads every value once, in order, from the provider instance for locName. Any exception
        // along the way ends construction quietly: isInitDone stays false, fields set before the
        // failure keep their values, and the rest stay null or zero.
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(locName, "locName");
        setContext(ctx);
        setLocationName(locName);
        try {
            DataProvider dataProvider = DataProvider.getInstance(getLocationName());
            Intrinsics.checkNotNullExpressionValue(dataProvider, "getInstance(locationName)");
            Calendar checkPossibleDatesRetrieval = dataProvider.checkPossibleDatesRetrieval(DataProvider.getCalendar(getContext(), LocationManager2.getInstance().getLocation(getLocationName())));
            Intrinsics.checkNotNullExpressionValue(checkPossibleDatesRetrieval, "dataProvider.checkPossibleDatesRetrieval(DataProvider.getCalendar(context, UserLocation.getInstance().getLocation(locationName)))");
            setLocCal(checkPossibleDatesRetrieval);
            Logger.LogFunctions logFunctions = Logger.Companion;
            if (logFunctions.getLOG()) {
                logFunctions.debug(TAG, Intrinsics.stringPlus("DataProvider calendar=", getLocCal().getTime()));
            }
            // Only a positive shift is applied. Calendar.add on HOUR (10) carries across midnight.
            // For example, 22:40 with a delta of 3 becomes 01:00 the next day, because MINUTE (12)
            // is then zeroed.
            if (hoursDelta > 0) {
                getLocCal().add(10, hoursDelta);
                getLocCal().set(12, 0);
                if (logFunctions.getLOG()) {
                    logFunctions.debug(TAG, Intrinsics.stringPlus("DataProvider hoursDelta=", Integer.valueOf(hoursDelta)));
                }
            }
            // The clone keeps the real minutes and seconds, which isNight needs near sunrise or
            // sunset. locCal gets its minutes and seconds zeroed below for the hour-based row
            // comparison. Its milliseconds are not cleared.
            Calendar check_localCalendar = (Calendar) getLocCal().clone();
            // Calendar field numbers: 11 is HOUR_OF_DAY (0 to 23), 5 is DAY_OF_MONTH, 2 is MONTH
            // (zero-based) and 1 is YEAR.
            int hour = getLocCal().get(11);
            int day = getLocCal().get(5);
            int m = getLocCal().get(2);
            int year = getLocCal().get(1);
            // Zeroed only after hour, day, month and year were read. Clearing MINUTE and SECOND
            // (12, 13) cannot change those fields.
            getLocCal().set(12, 0);
            getLocCal().set(13, 0);
            // Calendar.MONTH is zero-based, while the provider rows use 1-based months. For
            // example, March reads as 2 and is stored as "3".
            int month = m + 1;
            if (logFunctions.getLOG()) {
                logFunctions.debug(TAG, "DataProvider get new calendar " + day + "." + month + "." + year + " " + hour);
            }
            // search parameters for hourly parts
            HashMap searchParams = new HashMap();
            searchParams.put("fcttime_year", String.valueOf(year));
            searchParams.put("fcttime_month", String.valueOf(month));
            searchParams.put("fcttime_mday", String.valueOf(day));
            // String.valueOf gives no leading zero. Hour 7 is searched as "7", and day and month
            // are written the same way.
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
            searchForecastParams.put("date_year", String.valueOf(year));
            searchForecastParams.put("date_month", String.valueOf(month));
            searchForecastParams.put("date_day", String.valueOf(day));

            String iconstr;
            String icoTmp;
            // Single-day values parsed first, as defaults that the per-day lists may replace. A
            // non-numeric value here throws to the outer catch.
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
                    // getDiffDaysFromFirstWundergroundDay gives the index of locCal's day in the
                    // comma-separated lists, with -1 meaning not found. It is evaluated only for a
                    // non-empty sunrise list. If that list is empty, diff stays 0 and the sunset
                    // step below reads entry 0.
                    if (!Intrinsics.areEqual(sunriseHoursStr, "") && (diff = DataProvider.getDiffDaysFromFirstWundergroundDay(getLocCal(), dataProvider, getLocationName())) != -1) {
                        String str2 = this.sunrise_hours;
                        if (str2 != null) {
                            // An index past the end of the list, or a non-numeric entry, throws.
                            // The catch below then fills the ten-entry lists.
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
                // Ten copies of the single value, one per day. For example, "18" becomes
                // "18,18,18,18,18,18,18,18,18,18", so indices 0 to 9 are valid.
                this.sunset_hours = sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr + "," + sunsetHourStr;
                this.sunset_mins = sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr + "," + sunsetMinuteStr;
                String sunriseHourStr = dataProvider.getWeatherValue("astronomy", "sunrise_hour");
                String sunriseMinuteStr = dataProvider.getWeatherValue("astronomy", "sunrise_minute");
                this.sunrise_hours = sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr + "," + sunriseHourStr;
                this.sunrise_mins = sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr + "," + sunriseMinuteStr;
            }
            // Uses the clone with the real minutes, so a time such as 18:45 is judged against an
            // 18:30 sunset correctly.
            boolean isNight = DataProvider.isNight(check_localCalendar, sunrise_hour2, sunrise_min2, sunset_hour2, sunset_min2);
            String ico = dataProvider.getWeatherValueByCriteria("hourly10day", "icon", searchParams, searchParamsFallback);
            // Is metric used
            this.useMetric = LocationManager2.getInstance().getUseMetric();
            if (isNight) {
                icoTmp = DataProvider.getForecaNightIco(ico);
                iconstr = "getForecaNightIco(ico)";
            } else {
                icoTmp = DataProvider.getForecaDayIco(ico);
                iconstr = "getForecaDayIco(ico)";
            }
            Intrinsics.checkNotNullExpressionValue(icoTmp, iconstr);
            this.curIco = icoTmp;
            // The hourly lookups use the exact hour and fall back to any row of the same day.
            String curTemp2 = dataProvider.getWeatherValueByCriteria("hourly10day", this.useMetric ? "temp_metric" : "temp_english", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(curTemp2, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, if (useMetric) WundergroundTags.HOURLY_TEMP_METRIC else WundergroundTags.HOURLY_TEMP_ENGLISH, searchHourly, searchHourlyFallback)");
            this.curTemp = curTemp2;
            String cloudcover = dataProvider.getWeatherValueByCriteria("hourly10day", "sky", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(cloudcover, "dataProvider.getWeatherValueByCriteria(WundergroundTags.DATA_SECTION_HOURLY, WundergroundTags.HOURLY_SKY, searchHourly, searchHourlyFallback)");
            this.cloud_cover = cloudcover;
            String feelTemp = dataProvider.getWeatherValueByCriteria("hourly10day", this.useMetric ? "feelslike_metric" : "feelslike_english", searchParams, searchParamsFallback);
            Intrinsics.checkNotNullExpressionValue(feelTemp, "dataProvider.getWeatherValueByCriteria(\n                WundergroundTags.DATA_SECTION_HOURLY,\n                if (useMetric) WundergroundTags.HOURLY_FEELSLIKE_METRIC else WundergroundTags.HOURLY_FEELSLIKE_ENGLISH,\n                searchHourly,\n                searchHourlyFallback\n            )");
            this.feel_temp = feelTemp;
            // Forecast lookups match by date only and pass no fallback map.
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
            String speedFormatted = DataProvider.getSpeedFormatted(context, str7, LocationManager2.getInstance());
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
            // Gust comes from the observation section, not from the hourly rows.
            String windGust2 = dataProvider.getWeatherValue("observation", this.useMetric ? "wind_gust_kph" : "wind_gust_mph");
            Intrinsics.checkNotNullExpressionValue(windGust2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION, if (useMetric) WundergroundTags.OBSERVATION_WIND_GUST_KPH else WundergroundTags.OBSERVATION_WIND_GUST_MPH )");
            this.windGust = windGust2;
            // retrieve next hourly event values
            HashMap nextParams = new HashMap();
            nextParams.put("icon", "");
            nextParams.put("fcttime_hour", "");
            nextParams.put("temp_metric", "");
            nextParams.put("temp_english", "");
            // The copy is taken before either search runs, so both start from the same empty
            // values. Each search fills its own map.
            HashMap nextParamsFallback = new HashMap(nextParams);
            dataProvider.getNextForecastByCriteria("hourly10day", "icon", searchParams, ico, nextParams, searchNextParams, false);
            dataProvider.getNextForecastByCriteria("hourly10day", "icon", searchParams, ico, nextParamsFallback, searchNextParams, true);
            Object hourlyNextIco = nextParams.get("icon");
            // When the first search found an icon, the result of the second search replaces it if
            // that one also has an icon.
            if (hourlyNextIco != null && !Intrinsics.areEqual(hourlyNextIco, "")) {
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
                    // A missing or non-numeric hour leaves the retried icon in place. The
                    // exception is ignored on purpose, so processing goes on.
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
                    // The next event's hour is shown with minute 0. A non-numeric hour throws to
                    // the outer catch.
                    String formattedHour = DataProvider.getFormattedHour(context2, Integer.parseInt((String) next_time2), 0);
                    Intrinsics.checkNotNullExpressionValue(formattedHour, "getFormattedHour(context, Integer.parseInt(hourlyNextHour!!), 0)");
                    this.nextEventTime = StringsKt.replace(string, "#1", formattedHour, false);
                    int hours = Integer.parseInt((String) next_time2);
                    // Built from the clone's time, so the next icon is judged for day or night on
                    // the same date as the current one.
                    Calendar tmp = Calendar.getInstance(check_localCalendar.getTimeZone());
                    tmp.setTime(check_localCalendar.getTime());
                    tmp.set(11, hours);
                    // Minutes are zeroed only for hours before 23. At hour 23 the current minute
                    // is kept.
                    if (tmp.get(11) < 23) {
                        tmp.set(12, 0);
                    }
                    String nextIco;
                    if (DataProvider.isNight(tmp, sunrise_hour2, sunrise_min2, sunset_hour2, sunset_min2)) {
                        nextIco = DataProvider.getForecaNightIco((String) hourlyNextIco);
                    } else {
                        nextIco = DataProvider.getForecaDayIco((String) hourlyNextIco);
                    }
                    // String.valueOf turns a null icon into the text "null".
                    this.nextEventIco = String.valueOf(nextIco);
                    Object hourlyNextTemp = nextParams.get(this.useMetric ? "temp_metric" : "temp_english");
                    String shortWeatherDescFromID = DataProvider.getShortWeatherDescFromID(getContext(), nextIco);
                    Intrinsics.checkNotNullExpressionValue(shortWeatherDescFromID, "getShortWeatherDescFromID(context, hourlyNextIco)");
                    this.nextEventDesc = shortWeatherDescFromID;
                    // A missing temperature is passed on as null.
                    String tempFormatted = DataProvider.getTempFormatted(hourlyNextTemp != null ? hourlyNextTemp.toString() : null, this.useMetric);
                    Intrinsics.checkNotNullExpressionValue(tempFormatted, "getTempFormatted(hourlyNextTemp, useMetric)");
                    this.nextEventTemp = tempFormatted;
                } else {
                    // No next event was found. The current icon is reused, judged for day or night
                    // one hour ahead, and shown with no temperature.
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
                        Calendar tmp2 = Calendar.getInstance(getLocCal().getTimeZone());
                        tmp2.setTime(getLocCal().getTime());
                        // Advances to the next full hour. For example, 14:37 becomes 15:00. At
                        // hour 23 the time is left as is, so the date cannot roll over.
                        if (tmp2.get(11) < 23) {
                            tmp2.add(11, 1);
                            tmp2.set(12, 0);
                        }
                        if (DataProvider.isNight(tmp2, sunrise_hour2, sunrise_min2, sunset_hour2, sunset_min2)) {
                            String str11 = this.curIco;
                            if (str11 != null) {
                                String iconstr6 = DataProvider.getForecaNightIco(str11);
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
                                String iconstr7 = DataProvider.getForecaDayIco(str12);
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
                            String shortWeatherDescFromID2 = DataProvider.getShortWeatherDescFromID(context3, str13);
                            Intrinsics.checkNotNullExpressionValue(shortWeatherDescFromID2, "getShortWeatherDescFromID(context, nextEventIco)");
                            this.nextEventDesc = shortWeatherDescFromID2;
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
                // An empty trend stays empty. "-" maps to falling, "+" to rising, and anything
                // else to steady, each wrapped by text_value_parenthesis.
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
            // Unit 4 selects the inch value. Every other unit, including the unread -1, uses the
            // millibar value.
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
            String visibilityKM2 = dataProvider.getWeatherValue("observation", this.useMetric ? "visibility_km" : "visibility_mi");
            Intrinsics.checkNotNullExpressionValue(visibilityKM2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_OBSERVATION,\n                if (useMetric) WundergroundTags.OBSERVATION_VISIBILITY_KM else WundergroundTags.OBSERVATION_VISIBILITY_IM\n            )");
            this.visibilityKM = visibilityKM2;
            // The section definition maps a column name to its index within each row. A name
            // missing from the map makes intValue() throw, ending construction.
            HashMap<String, Integer> houryRef = dataProvider.getSectionDefinition("hourly10day");
            Intrinsics.checkNotNullExpressionValue(houryRef, "dataProvider.getSectionDefinition(WundergroundTags.DATA_SECTION_HOURLY)");
            String[][] hourlydata = dataProvider.getSectionValuesRows("hourly10day");
            HashMap<String, Integer> dailyRef = dataProvider.getSectionDefinition("forecast10day");
            Intrinsics.checkNotNullExpressionValue(dailyRef, "dataProvider.getSectionDefinition(WundergroundTags.DATA_SECTION_FORECAST10)");
            String[][] dailyData = dataProvider.getSectionValuesRows("forecast10day");
            // One daily row per forecast day. Every daily array is sized from this.
            this.dailySize = dailyData.length;
            // Every slot gets 0 or "" first, so a day the data never reaches reads as zero instead
            // of failing on a null unboxing.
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
            int startHourly = 0;
            int day2 = 0;
            boolean useIdx = false;
            while (!useIdx) {
                int hour2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_hour").intValue()]);
                int year2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_year").intValue()]);
                int month2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_month").intValue()]);
                // After the loop, day2 holds the day of the first kept row. The hourly loop below
                // uses it to detect day changes, so the first kept row never closes a day.
                day2 = Integer.parseInt(hourlydata[startHourly][houryRef.get("fcttime_mday").intValue()]);
                this.firstHourlyYear = year2;
                this.firstHourlyMonth = month2;
                this.firstHourlyDay = day2;
                this.firstHourlyHour = hour2;
                // Only year, month, day and hour are set. Minutes and seconds come from the
                // current clock, while locCal's are zero, so the row for locCal's own hour
                // normally counts as current and is kept.
                Calendar tmp3 = Calendar.getInstance(getLocCal().getTimeZone());
                tmp3.set(1, year2);
                // Turns the row's 1-based month back into Calendar's zero-based month.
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
            // Hourly arrays hold only the kept rows. Index 0 is row startHourly, and sectionIdx
            // maps back to rowIdx = sectionIdx + startHourly.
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
                // Read on every pass, but used only when the first day closes.
                String dayUV2 = dataProvider.getWeatherValue("observation", "UV");
                // A different day of month closes the previous day at dayIdx. There must be fewer
                // day changes than daily rows, or the write goes past the daily arrays and the
                // outer catch ends construction.
                if (Integer.parseInt(hourlydata[rowIdx][houryRef.get("fcttime_mday").intValue()]) != day2) {
                    // a new day starts: store the values of the previous one
                    Integer[] dailyUVArray = getDailyUVArray();
                    // Only the first closed day takes its UV from the current observation instead
                    // of the hourly maximum. For example, with observation UV 3 and hourly maximum
                    // 6 on day 0, the value stored is 3. dayUV2 must then parse as an integer.
                    if (dayIdx == 0) {
                        dayUV = Integer.parseInt(dayUV2);
                    }
                    dailyUVArray[dayIdx] = dayUV;
                    // Guards the divisions below against zero. A day is only closed after at least
                    // one counted row, so this normally does not trigger.
                    if (hoursCount == 0) {
                        hoursCount = 1;
                    }
                    // Integer division truncates. A nebulosity sum of 250 over 3 hours stores 83.
                    getDailyNebulosityArray()[dayIdx] = Integer.valueOf(dayNebulositySum / hoursCount);
                    getDailyPressureArray()[dayIdx] = Double.valueOf(dayPressureSum / hoursCount);
                    dayIdx++;
                    day2 = Integer.parseInt(hourlydata[rowIdx][houryRef.get("fcttime_mday").intValue()]);
                    dayUV = 0;
                    hoursCount = 0;
                    dayNebulositySum = 0;
                    dayPressureSum = 0.0d;
                }
                // An empty uvi cell is skipped rather than parsed, so it does not end
                // construction. dayUV stays at its running maximum.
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
            // The first hour shows the current icon, already adjusted for day or night, instead of
            // the raw row icon.
            hourlyIcos[0] = currentIco;
            // The last day is never closed inside the loop, so it is stored here if a daily slot
            // exists. If all kept rows fall on one day, day 0 gets the hourly UV maximum here, not
            // the observation value.
            if (dayIdx < getDailyUVArray().length) {
                getDailyUVArray()[dayIdx] = Integer.valueOf(dayUV);
                getDailyNebulosityArray()[dayIdx] = Integer.valueOf(dayNebulositySum / u_2.e(1, hoursCount));
                // hoursCount is at least 1 here whenever the loop ran, because each pass ends by
                // counting its row.
                getDailyPressureArray()[dayIdx] = Double.valueOf(dayPressureSum / hoursCount);
            }
            // Two slots per day: 2*d holds the low and 2*d+1 the high. Day 3 uses indices 6 and 7.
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
            // Runs once per daily row and does nothing when there are none. The break ends it
            // after the last row.
            if (dayCount > 0) {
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
                    // Combines the uppercase short day name with the day number through
                    // text_with_prefix.
                    getDailyShortNamesArray()[dayIdx3] = getContext().getString(StringResources.text_with_prefix, DataProvider.getShortDayNameUppercase(day4, month3, year3), String.valueOf(day4));
                    getDailyprobPrecArray()[dayIdx3] = Integer.parseInt(dailyData[dayIdx3][dailyRef.get("pop").intValue()]);
                    float max_humidity = Float.parseFloat(dailyData[dayIdx3][dailyRef.get("maxhumidity").intValue()]);
                    // Always the Fahrenheit high, whatever useMetric is set to.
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
            // currentRain takes the night amount after sunset and the day amount otherwise, using
            // the same isNight as the current icon.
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
            // Re-reads the provider's per-day lists and takes entry 0, not the day at diff, and
            // not the ten-copy strings from the fallback. A list that is empty or non-numeric
            // there throws to the outer catch.
            String sunriseHourStr = dataProvider.getWeatherValue("astronomy", "cal_sunrise_hour");
            Intrinsics.checkNotNullExpressionValue(sunriseHourStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNRISE_HOUR)");
            this.sunrise_hour = Integer.parseInt(StringsKt.split(sunriseHourStr, new String[]{","}, false, 0).get(0));
            String sunriseMinuteStr2 = dataProvider.getWeatherValue("astronomy", "cal_sunrise_minute");
            Intrinsics.checkNotNullExpressionValue(sunriseMinuteStr2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNRISE_MINUTE)");
            this.sunrise_min = Integer.parseInt(StringsKt.split(sunriseMinuteStr2, new String[]{","}, false, 0).get(0));
            String sunsetHourStr = dataProvider.getWeatherValue("astronomy", "cal_sunset_hour");
            Intrinsics.checkNotNullExpressionValue(sunsetHourStr, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNSET_HOUR)");
            this.sunset_hour = Integer.parseInt(StringsKt.split(sunsetHourStr, new String[]{","}, false, 0).get(0));
            String sunsetMinuteStr2 = dataProvider.getWeatherValue("astronomy", "cal_sunset_minute");
            Intrinsics.checkNotNullExpressionValue(sunsetMinuteStr2, "dataProvider.getWeatherValue(WundergroundTags.DATA_SECTION_ASTRONOMY, WundergroundTags.ASTRONOMY_CAL_SUNSET_MINUTE)");
            this.sunset_min = Integer.parseInt(StringsKt.split(sunsetMinuteStr2, new String[]{","}, false, 0).get(0));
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
            // ageOfMoon must parse as an integer, or construction ends in the outer catch.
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
            // Set as the very last step, so true means no step above threw.
            this.isInitDone = true;
            return;
        } catch (Exception e4) {
            Exception ex = e4;
            Logger.LogFunctions logFunctions5 = Logger.Companion;
            if (logFunctions5.getLOG()) {
                logFunctions5.error(TAG, Intrinsics.stringPlus("ERROR DisplayDataProvider :", ex.getMessage()));
            }
            ex.printStackTrace();
        }
    }
}
