package app.weather;

import android.content.Context;
import java.util.Calendar;

import app.settings.WeatherData;

public final class WeatherForecast {
    /**
     * Static fields are shared by all instances and read and written through Companion.
     */
    private static int hoursDelta;
    private static String curIcoStyle;

    /* weather info */
    private String curTemp;
    private String windSpeed;
    private String windSpeedKmh;
    private String windDir;
    private String windGust;
    private String visibilityKM;
    public String moonPhase;
    public String moonIllumination;
    private String probPrecipitation;
    private int moonAge;
    private String sunset_hours,sunset_mins;
    private String sunrise_hours,sunrise_mins;
    private String rainFullDay, rainDay, rainNight;
    private String snowFullDay, snowDay, snowNight;
    private int dailySize;
    private int firstHourlyYear;
    private int firstHourlyMonth;
    private int firstHourlyDay;
    private int firstHourlyHour;
    private boolean isInitDone;

    public Calendar locCal;

    public String[] dailyIcoArray;
    public Integer[] dailyMinMaxTempArray;
    public Integer[] dailyUVArray;
    public Integer[] dailyNebulosityArray;
    public Integer[] dailyWindArray;
    public Integer[] dailyWindDegArray;
    public String[] dailyWindDirArray;
    /* avg daily humidity */
    public Integer[] dailyAvgHumidityArray;
    public Integer[] dailyprobPrecArray;
    public Integer[] dailyFeelArray;
    public Float[] dailyRainArray;
    public Float[] dailySnowArray;
    public Double[] dailyPressureArray;

    public String[] hourlyIcoArray;
    public Integer[] hourlyTempArray;
    public Integer[] hourlyHumidityArray;
    public Integer[] hourlyWindArray;
    public Integer[] hourlyWindDegArray;
    public Float[] hourlyRainArray;
    public Integer[] hourlyNebulosityArray;
    public Integer[] hourlyprobPrecArray;
    public Double[] hourlyPressureArray;

    public String[] dailyShortNamesArray;


    private boolean useMetric;

    public final boolean isSunriseSunsetInitialized() {
        // All four parts must be non-null. Empty strings still count as initialized.
        return (this.sunset_hours == null || this.sunset_mins == null || this.sunrise_hours == null || this.sunrise_mins == null) ? false : true;
    }

    public final String getTempTxt() {
        return WeatherData.getTempFormattedByRegion(this.curTemp, this.useMetric);
    }

    public final String getWeatherTxt() {
        return WeatherData.getWeatherDescFromID(getContext(), getCurIco(), true);
    }

    public final String getWindSpeedWithDirec(boolean longWindDesc) {
        // Without a context, no string resource can be read, so an empty text is returned.
        if (getContext() == null) {
            return "";
        }
        Context context = getContext();
        int resId = R.string.text_with_prefix;
        Object[] formatArgs = new Object[2];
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
        // An empty visibility shows "-". A null one throws here.
        if (this.visibilityKM.equals("")) {
            return "-";
        }
        Context context = getContext();
        int resId = R.string.text_with_prefix;
        Object[] formatArgs = new Object[2];
        // The value is shown as stored. Only the unit label follows useMetric.
        formatArgs[0] = this.visibilityKM;
        formatArgs[1] = this.useMetric ? getContext().getString(R.string.km_short) : getContext().getString(R.string.miles_short);
        return context.getString(resId, formatArgs);
    }


    public final String getWindDirValue() {
        return this.windDir;
    }

    public final int getWindSpeedValue() {
        // Throws NumberFormatException for text that is not a whole number, e.g. "12.5".
        return Integer.parseInt(this.windSpeed);
    }

    public final String getWindGust() {
        return getSpeedFromUnit(this.windGust);
    }


    /**
     * The icons set to use
     *
     * @param style String the style value
     * @return void, it only populates the curIcoStyle variable
     */
    public final void setNewIcoStyle(String style) {
        // curIcoStyle is static, so this changes the style for every instance, the same as
        // Companion.setCurIcoStyle.
        curIcoStyle = style;
    }

    /**
     * Looks up the drawable of an icon in the current icon style.
     *
     * @param ico String the icon name
     * @return int the drawable resource id, or 0 when the lookup fails
     */
    public final int getIcoResourceID(String ico) {
        // The drawable name is the shared style, an underscore and the icon, e.g. style "s" and
        // icon "rain" give "s_rain".
        try {
            return WeatherData.getDrawableResourceByIdentifier(getContext(), curIcoStyle + "_" + ico);
        } catch (Exception e) {
            // Any failure of the lookup maps to 0, which Android never uses as a valid resource
            // id, so callers can test for 0.
            return 0;
        }
    }

    /**
     * True when any of the three snow amounts is above zero. NaN compares false, so it counts as
     * no snow. A null or non-numeric string throws.
     */
    public final boolean mustDisplaySnowInfo() {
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
            text = age != 2 ? getContext().getString(R.string.text_three_values, getContext().getString(R.string.moon_age), String.valueOf(this.moonAge), getContext().getString(R.string.days_3)) : getContext().getString(R.string.text_three_values, getContext().getString(R.string.moon_age), String.valueOf(this.moonAge), getContext().getString(R.string.days_2));
        } else {
            text = getContext().getString(R.string.text_three_values, getContext().getString(R.string.moon_age), String.valueOf(this.moonAge), getContext().getString(R.string.day_1));
        }
        return text;
    }

    /**
     * Checks run in a fixed order and the first match wins, so moving a block changes the message.
     * Every parse throws if its string is null or not a number.
     */
    public final String getTodayRiskPrecipitation(boolean includeSnow) {
        if (getContext() == null) {
            return "";
        }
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
        // A probability of 0 to 10 ends here even when some rain amount is non-zero, so the rain
        // and snow messages below are reached only above 10.
        if (probability >= 0 && probability <= 10) {
            return getContext().getString(R.string.day_rain_very_low);
        }
        // Snow is checked before rain, so a day with both snow and rain reports snow.
        if (includeSnow) {
            if (Integer.parseInt(this.probPrecipitation) > 0) {
                if (Float.parseFloat(this.snowFullDay) > 0.0f) {
                    // The night-only message needs snow at night and exactly zero by day. Any snow
                    // by day, or none at night, gives the general snow message.
                    if (Float.parseFloat(this.snowNight) > 0.0f) {
                        if (Float.parseFloat(this.snowDay) == 0.0f) {
                            return getContext().getString(R.string.day_snow_night);
                        }
                    }
                    return getContext().getString(R.string.day_snow);
                }
            }
        }
        if (Integer.parseInt(this.probPrecipitation) > 0) {
            if (Float.parseFloat(this.rainFullDay) > 0.0f) {
                // Same rule as for snow: rain only at night gives the night message, otherwise the
                // general rain message.
                if (Float.parseFloat(this.rainNight) > 0.0f) {
                    if (Float.parseFloat(this.rainDay) == 0.0f) {
                        return getContext().getString(R.string.day_rain_night);
                    }
                }
                return getContext().getString(R.string.day_rain);
            }
        }
        // Probability above 10 with no full-day rain amount.
        if (Integer.parseInt(this.probPrecipitation) > 0) {
            if (Float.parseFloat(this.rainFullDay) == 0.0f) {
                return getContext().getString(R.string.day_rain_low);
            }
        }
        Context context = getContext();
        int resId = R.string.text_dot_value_pct;
        Object[] formatArgs = new Object[2];
        formatArgs[0] = getContext().getString(R.string.chance_of_rain);
        formatArgs[1] = this.probPrecipitation;
        return context.getString(resId, formatArgs);
    }

    public final boolean isWindDangerCondition() {
        // The limit depends on the unit system of the stored speed, and the test is strict: metric
        // 40 is not a danger, 41 is. A decimal speed such as "12.5" makes parseInt throw.
        return Integer.parseInt(this.windSpeed) > (this.useMetric ? 40 : 24);
    }

    public final boolean isInitDone() {
        return this.isInitDone;
    }

    public final void setDailySize(int dailySize) {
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
        this.locCal = locCal;
    }

    /**
     * The array reference is stored as given. Later changes by the caller show through here, and
     * the same holds for every array setter below.
     */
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

    public static final class Companion {
        private Companion() {
        }

        /**
         * Get the currently used weather icons style/set.
         *
         * @return String the prefix of the weather icon drawable names
         */
        public final String getCurIcoStyle() {
            return WeatherForecast.curIcoStyle;
        }

        public final void setCurIcoStyle(String style) {
            WeatherForecast.curIcoStyle = style;
        }

        public final int getHoursDelta() {
            return WeatherForecast.hoursDelta;
        }

        public final void setHoursDelta(int hoursDelta) {
            WeatherForecast.hoursDelta = hoursDelta;
        }
    }
}
