package app.weather;

import internal.DefaultConstructorMarker;
import internal.MutablePropertyReference1Impl;
import internal.Reflection;
import internal.ReflectionFactory;
import intrinsics.Intrinsics;
import properties.ReadWriteProperty;
import reflect.KProperty;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

public final class WeatherForecast {
    /**
     * Index 0 holds the reference for "context" and index 1 the one for "locationName"; code that
     * reads this array by position depends on that order.
     */
    public static final KProperty[] $$delegatedProperties;
    public static final Companion Companion;
    private final ReadWriteProperty context$delegate;
    private final ReadWriteProperty locationName$delegate;
    private final String TAG;
    /**
     * Static, so every instance shares one icon style; it starts as "st1" until the Companion
     * setter changes it.
     */
    private static String curIcoStyle = "st1";
    private int pressureUnit;
    private String sunrise_hours;
    private String sunrise_mins;
    private String sunset_hours;
    private String sunset_mins;
    private boolean useMetric;
    /**
     * Static and shared by all instances; it can be read and changed only through the Companion
     * accessors.
     */
    private static int hoursDelta;
    private final SimpleDateFormat hourMinFormat;
    private final DateFormat hourMinAmPmFormat;
    /**
     * The per-day and per-hour arrays hold boxed values, so any entry may be null.
     */
    public String[] dailyWindDirArray;
    public Integer[] dailyWindArray;
    public Integer[] dailyWindDegArray;
    public String[] dailyShortNamesArray;
    public String[] dailyIcoArray;
    public Integer[] dailyFeelArray;
    public Float[] dailyRainArray;
    public Float[] dailySnowArray;
    public Double[] dailyPressureArray;
    public Integer[] dailyAvgHumidityArray;
    public Integer[] dailyUVArray;
    public Integer[] dailyNebulosityArray;
    public Integer[] dailyprobPrecArray;
    public Integer[] dailyMinMaxTempArray;
    public String[] hourlyIcoArray;
    public Integer[] hourlyTempArray;
    public Integer[] hourlyWindArray;
    public Integer[] hourlyWindDegArray;
    public Float[] hourlyRainArray;
    public Integer[] hourlyNebulosityArray;
    public Integer[] hourlyHumidityArray;
    public Integer[] hourlyprobPrecArray;
    public Double[] hourlyPressureArray;
    private String curTemp;
    private String curIco;
    private String cloud_cover;
    private String feel_temp;
    private String min_temp;
    private String max_temp;
    private String prob_prec;
    private String humidity;
    private String windSpeed;
    private String windSpeedKmh;
    private String windDir;
    private String avgWindSpeed;
    private String maxWindSpeed;
    private String windGust;
    private String nextEventTime;
    private String nextEventIco;
    private String nextEventDesc;
    private String nextEventTemp;
    private String dewpoint;
    private String pressureTrend;
    private String pressure;
    private String indexUV;
    private String solarRad;
    private String visibilityKM;
    private int dailySize;
    private int firstHourlyYear;
    private int firstHourlyMonth;
    private int firstHourlyDay;
    private int firstHourlyHour;
    private String probPrecipitation;
    private String rainFullDay;
    private String rainDay;
    private String rainNight;
    private String currentRain;
    private String humidityAvg;
    private String humidityMin;
    private String humidityMax;
    private String snowFullDay;
    private String snowDay;
    private String snowNight;
    private int sunrise_hour;
    private int sunrise_min;
    private int sunset_hour;
    private int sunset_min;
    private String moonrise;
    private String moonset;
    public String moonPhase;
    public String moonIllumination;
    private int moonAge;
    private String almanac_low_temp;
    private String almanac_high_temp;
    private String almanac_low_year;
    private String almanac_high_year;
    public Calendar locCal;
    private boolean isInitDone;

    public static final class Companion {
        private Companion() {
        }

        public final int getHoursDelta() {
            return WeatherForecast.hoursDelta;
        }

        public final void setHoursDelta(int value) {
            WeatherForecast.hoursDelta = value;
        }

        public final String getCurIcoStyle() {
            return WeatherForecast.curIcoStyle;
        }

        public final void setCurIcoStyle(String value) {
            // Rejects null before the assignment, so this setter can never leave curIcoStyle null.
            Intrinsics.checkNotNullParameter(value, "<set-?>");
            WeatherForecast.curIcoStyle = value;
        }

        /**
         * The marker argument is ignored; it only gives this constructor a signature distinct from
         * the private no-argument one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        // Property references for the delegated "context" and "locationName" properties.
        KProperty[] properties = new KProperty[2];
        // The name and descriptor string must match the property's getter exactly, or reflective
        // lookups by this reference will not resolve.
        MutablePropertyReference1Impl contextProperty = new MutablePropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(WeatherForecast.class), "context",
                "getContext()Landroid/content/Context;");
        ReflectionFactory factory = Reflection.factory;
        Objects.requireNonNull(factory);
        properties[0] = contextProperty;
        MutablePropertyReference1Impl locationNameProperty = new MutablePropertyReference1Impl(
                Reflection.getOrCreateKotlinClass(WeatherForecast.class), "locationName",
                "getLocationName()Ljava/lang/String;");
        Objects.requireNonNull(factory);
        properties[1] = locationNameProperty;
        // Published only after both slots are filled, so readers never see a partly built array.
        $$delegatedProperties = properties;
        // Created last in the static block, after the property references are ready.
        Companion = new WeatherForecast.Companion((DefaultConstructorMarker) null);
    }
}
