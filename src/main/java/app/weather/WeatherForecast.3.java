package app.weather;

import android.content.Context;

import app.geo.LocationManager2;
import app.settings.WeatherData;
import app.util.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class WeatherForecast {
    /**
     * Index 0 is the context delegate and index 1 the location name; accessors and setters must
     * use the same slots.
     */
    public static final KProperty[] $$delegatedProperties;
    public Integer[] dailyAvgHumidityArray;
    public Integer[] dailyFeelArray;
    public String[] dailyIcoArray;
    public Integer[] dailyMinMaxTempArray;
    public Integer[] dailyNebulosityArray;
    public Double[] dailyPressureArray;
    public Float[] dailyRainArray;
    public String[] dailyShortNamesArray;
    public Float[] dailySnowArray;
    public Integer[] dailyUVArray;
    public Integer[] dailyWindArray;
    public Integer[] dailyWindDegArray;
    public String[] dailyWindDirArray;
    public Integer[] dailyprobPrecArray;
    private final DateFormat hourMinAmPmFormat;
    private final ReadWriteProperty context$delegate;
    private final ReadWriteProperty locationName$delegate;
    private String sunrise_hours;
    private String sunrise_mins;
    private String sunset_hours;
    private String sunset_mins;
    private boolean useMetric;
    private String curIco;
    private String cloud_cover;
    private String windSpeed;
    private String avgWindSpeed;
    private int dailySize;
    private String currentRain;
    private String almanac_low_temp;
    private String almanac_high_temp;
    private String almanac_low_year;

    // Heat index from humidity and temperature (Fahrenheit), converted to Celsius when metric is used.
    private final int calculateHeatIndex(float iHumidity, float iTemperature) {
        double _rain_next_6_hours = (double)iTemperature;
        double _hum = (double)iHumidity;
        // The regression expects Fahrenheit, so both inputs must be °F and _rain_next_6_hours
        // holds the temperature, not rain; the result converts to Celsius only at return.
        double heatIndex = -42.379 + 2.04901523 * _rain_next_6_hours + 10.14333127 * _hum - 0.22475541 * _rain_next_6_hours * _hum - 0.00683783 * _rain_next_6_hours * _rain_next_6_hours - 0.05481717 * _hum * _hum + 0.00122874 * _rain_next_6_hours * _rain_next_6_hours * _hum + 0.00085282 * _rain_next_6_hours * _hum * _hum - 1.99E-6 * _rain_next_6_hours * _rain_next_6_hours * _hum * _hum;
        // Dry-air correction applies only when humidity is below 13% and the temperature is 80–112
        // °F; outside that range the square root would get a negative argument.
        if (iHumidity < 13.0F && iTemperature >= 80.0 && _rain_next_6_hours <= 112.0) {
            heatIndex -= Math.sqrt((17.0F - Math.abs(_rain_next_6_hours - 95.0)) / 17.0F) * ((13.0F - iHumidity) / 4.0F);
            return (int)(useMetric ? (heatIndex - 32.0) * 0.5555555555555556 : heatIndex);
        } else if (iHumidity > 85.0F && iTemperature >= 80.0 && _rain_next_6_hours <= 87.0) {
            heatIndex = heatIndex - (double)((87.0F - iTemperature) / 5.0F * ((iHumidity - 85.0F) / 10.0F));
            return (int)(useMetric ? (heatIndex - 32.0) * 0.5555555555555556 : heatIndex);
        } else {
            // Below 80 °F the simple formula replaces the regression result entirely. Example: 70
            // °F at 50% gives 0.5 * (70 + 61 + 2.4 + 4.7) = 69.05, returned as 69, or as 20 in
            // metric, since the int cast truncates 20.58.
            if (iTemperature < 80.0) {
                heatIndex = 0.5 * (_rain_next_6_hours + 61.0 + (_rain_next_6_hours - 68.0) * 1.2 + _hum * 0.094);
            }
            return (int)(useMetric ? (heatIndex - 32.0) * 0.5555555555555556 : heatIndex);
        }
    }

    private final Context getContext() {
        return (Context)this.context$delegate.getValue(this, $$delegatedProperties[0]);
    }

    private final String getLocationName() {
        return (String)this.locationName$delegate.getValue(this, $$delegatedProperties[1]);
    }

    // Converts a speed given in km/h (or mph when not metric) to the configured wind speed unit.
    private final String getSpeedFromUnit(String speed) {
        float result = 0.0F;

        try {
            result = Float.parseFloat(speed);
            // Non-metric input is read as mph and brought to km/h first, so every case below
            // starts from km/h.
            result = useMetric? result : result * 1.609344F;
            // Factors from km/h: 0.6213712 gives mph, 0.2777778 gives m/s, 0.9113444 gives ft/s
            // and 0.5399568 gives knots. Example: 10 km/h in case 3 is 2.777778, formatted as
            // "2.8". The default case keeps km/h.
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
                    // The Beaufort lookup gets the km/h value truncated to an int and is told it
                    // is metric, since the value was already converted above.
                    result = (float)WeatherData.BeaufortScale.getBeaufortScale((int) result, true);
                    break;
                default:
                    break;
            }

            // Prints at most one decimal, with the default locale's decimal separator.
            return new DecimalFormat("#.#").format(result);
        } catch (Exception e){
            return speed;
        }
    }

    private final void setContext(Context context) {
        this.context$delegate.setValue(this, $$delegatedProperties[0], context);
    }

    private final void setLocationName(String locationName) {
        this.locationName$delegate.setValue(this, $$delegatedProperties[1], locationName);
    }

    public final String getAlmanacHighInfo() {
        // An empty stored temperature or a missing context gives "".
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
        // windSpeed must be an integer string; "12.5" or "" throws NumberFormatException here.
        return WeatherData.BeaufortScale.getBeaufortScale(Integer.parseInt(windSpeed), this.useMetric);
    }

    public final String getCLoudCoverPct() {
        if (this.getContext() != null) {
            Context context = this.getContext();
            return context.getString(R.string.text_value_pct, this.cloud_cover);
        } else {
            return "";
        }
    }

    public final int getCloudCoverValue() {
        // Throws NumberFormatException if cloud_cover is not an integer string.
        int pct = Integer.parseInt(this.cloud_cover);
        return pct;
    }

    public final Calendar getCurCalendar() {
        // Returns a clone so callers can change it without altering the held calendar.
        return (Calendar) this.getLocCal().clone();
    }

    public final String getCurIco() {
        return curIco;
    }

    public final int getCurWindDegree() {
        // Uses the first hourly entry as the current value; an empty array throws.
        return getHourlyWindDegArray()[0];
    }

    public final float getCurrentRainDayNight() {
        // "-" and "" both mean no rain value and give 0, as does a missing context.
        return this.getContext() != null && !this.currentRain.equals("-") && !this.currentRain.equals("")
                ? Float.parseFloat(this.currentRain) : 0.0F;
    }

    public final Integer[] getDailyAvgHumidityArray() {
        return this.dailyAvgHumidityArray;
    }

    public final Integer[] getDailyFeelArray() {
        return this.dailyFeelArray;
    }

    public final String getDailyFeelTemp(int day) {
        if (this.getContext() == null) {
            return "";
        }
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
        // Min and max temperatures are interleaved per day: day d uses index 2d for min and 2d+1
        // for max, so day 2 reads indices 4 and 5.
        return WeatherData.getTempFormattedByRegion(String.valueOf(getDailyMinMaxTempArray()[day * 2 + 1].intValue()), useMetric);
    }

    public final Integer[] getDailyMinMaxTempArray() {
        return this.dailyMinMaxTempArray;
    }

    public final String getDailyMinTempTxt(int day) {
        return WeatherData.getTempFormattedByRegion(String.valueOf(getDailyMinMaxTempArray()[day * 2 + 0].intValue()), useMetric);
    }

    public final Integer[] getDailyNebulosityArray() {
        return this.dailyNebulosityArray;
    }

    public final Double[] getDailyPressureArray() {
        return this.dailyPressureArray;
    }

    /**
     * Auto-unboxing throws NullPointerException if this day's entry is null.
     */
    public final int getDailyProbPrecipitation(int day) {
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
        return this.getContext().getString(R.string.text_three_values, this.getContext().getString(R.string.snow),
                String.valueOf(getDailySnowArray()[day].floatValue()),
                this.getContext().getString(useMetric ? R.string.centimeters_short : R.string.inches_short));
    }

    public final String getDailySunrise(int day) {
        String calRise;
        try {
            if (this.sunrise_hours.equals("")) {
                calRise = "-";
            } else {
                // Only hour and minute are set on today's calendar; the date part is never used
                // for the day index.
                Calendar tmpCal = Calendar.getInstance();
                // Hours and minutes are comma-separated lists indexed by day; a missing entry or a
                // non-numeric value throws, and the catch below turns it into "-".
                int hh = Integer.parseInt((String)StringUtils.split(this.sunrise_hours, new String[]{","}, false, 0, 6).get(day));
                int mm = Integer.parseInt((String)StringUtils.split(this.sunrise_mins, new String[]{","}, false, 0, 6).get(day));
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

    public final String getDailySunset(int day) {
        String calSet;
        try {
            if (this.sunset_hours.equals("")) {
                calSet = "-";
            } else {
                Calendar tmpCal = Calendar.getInstance();
                int hh = Integer.parseInt((String)StringUtils.split(this.sunset_hours, new String[]{","}, false, 0, 6).get(day));
                int mm = Integer.parseInt((String)StringUtils.split(this.sunset_mins, new String[]{","}, false, 0, 6).get(day));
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
        // Force is derived from the daily speed with the current unit flag, and the speed text
        // uses the user's speed-unit setting.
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
}
