package app.weather;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.geo.LocationManager2;
import app.settings.WeatherData;

// Getters that format night, sunrise, sunset, pressure, precipitation, wind and snow values for display.
public final class WeatherForecast {

    private final SimpleDateFormat hourMinFormat;
    private final DateFormat hourMinAmPmFormat;

    private final String TAG;
    /**
     * Static, so every instance uses the same icon style prefix.
     */
    private static String curIcoStyle;

    private boolean useMetric;
    private int pressureUnit;

    private String pressureTrend,pressure,solarRad;
    private String windSpeed,windDir;
    private String sunset_hours,sunset_mins,sunrise_hours,sunrise_mins;
    private String nextEventTime,nextEventIco,nextEventDesc,nextEventTemp;

    private String rainFullDay,rainDay,rainNight;
    private String snowFullDay,snowDay,snowNight;
    private String prob_prec;

    private int sunrise_hour,sunrise_min,sunset_hour,sunset_min;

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
            // The name is the shared style, an underscore and the icon, so style "a" with icon "b"
            // looks up "a_b".
            return WeatherData.getDrawableResourceByIdentifier(getContext(), curIcoStyle + "_" + nextEventIco);
        } catch (Exception e) {
            // A missing drawable or any lookup error yields 0 instead of an exception.
            return 0;
        }
    }

    public final String getNightDurationTime() {
        try {
            final WeatherData locationWeatherData = WeatherData.getInstance(getLocationName());
            Calendar curLocCal = WeatherData.getCalendar(getContext(), LocationManager2.getInstance().getLocation(getLocationName()));
            Calendar curLocCalWithMin = locationWeatherData.checkPossibleDatesRetrieval(curLocCal);
            // End of the current day in the location's zone. useNextDay holds only from today's
            // sunrise up to 23:59:59.
            Calendar tmpCalTodayEnd = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalTodayEnd.set(Calendar.DAY_OF_YEAR, curLocCalWithMin.get(Calendar.DAY_OF_YEAR));
            tmpCalTodayEnd.set(Calendar.HOUR_OF_DAY, 23);
            tmpCalTodayEnd.set(Calendar.MINUTE, 59);
            tmpCalTodayEnd.set(Calendar.SECOND, 59);
            Calendar tmpCalSunrise = Calendar.getInstance();
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, sunrise_hour);
            tmpCalSunrise.set(Calendar.MINUTE, sunrise_min);
            tmpCalSunrise.set(Calendar.SECOND, 0);
            // after today's sunrise the second entry (next sunrise) is used
            boolean useNextDay = ((curLocCalWithMin.getTimeInMillis() > tmpCalSunrise.getTimeInMillis()) && curLocCalWithMin.getTimeInMillis() <= tmpCalTodayEnd.getTimeInMillis());
            // Only the hour and minute are replaced from the chosen entry. The sunrise_hour field
            // still drives the day shift further down.
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String) n7.h_2.I(sunrise_hours, new String[]{","}, false, 0, 6).get(useNextDay ? 1 : 0)));
            tmpCalSunrise.set(Calendar.MINUTE, Integer.parseInt((String) n7.h_2.I(sunrise_mins, new String[]{","}, false, 0, 6).get(useNextDay ? 1 : 0)));
            Calendar tmpCalSunset = Calendar.getInstance();
            tmpCalSunset.set(Calendar.HOUR_OF_DAY, sunset_hour);
            tmpCalSunset.set(Calendar.MINUTE, sunset_min);
            tmpCalSunset.set(Calendar.SECOND, 0);
            // An earlier sunrise hour is moved to the next day, so the span runs from sunset to
            // the following morning. With sunset 20:30 and sunrise 06:15, the span is 9h45m.
            if (sunrise_hour < sunset_hour) tmpCalSunrise.add(Calendar.DATE, 1);
            //return sunrise-sunset
            long diff = tmpCalSunrise.getTimeInMillis() - tmpCalSunset.getTimeInMillis();
            // Hours are truncated whole hours and minutes are the full total. 585 minutes gives
            // hours 9 and 585 % 60 = 45.
            long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            // the duration is put into the calendar's time so it can be formatted as hours and minutes
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, (int) hours);
            tmpCalSunrise.set(Calendar.MINUTE, (int) (minutes % 60));
            return hourMinFormat.format(tmpCalSunrise.getTime());
        } catch (Exception e) {
            // Any failure, such as a non-numeric entry, a missing second entry or null data, shows
            // "-".
            return "-";
        }
    }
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
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, Integer.parseInt((String) n7.h_2.I(sunrise_hours, new String[]{","}, false, 0, 6).get(useNextDay ? 1 : 0)));
            tmpCalSunrise.set(Calendar.MINUTE, Integer.parseInt((String) n7.h_2.I(sunrise_mins, new String[]{","}, false, 0, 6).get(useNextDay ? 1 : 0)));
            Calendar tmpCalSunset = Calendar.getInstance(curLocCalWithMin.getTimeZone());
            tmpCalSunset.set(Calendar.HOUR_OF_DAY, sunset_hour);
            tmpCalSunset.set(Calendar.MINUTE, sunset_min);
            tmpCalSunset.set(Calendar.SECOND, 0);
            Logger.Companion logger = Logger.Companion;
            if (logger.getLOG()) logger.d(TAG, "use sunrise: " + tmpCalSunrise.get(Calendar.HOUR_OF_DAY) + ":" + tmpCalSunrise.get(Calendar.MINUTE));
            // Between the chosen sunrise and today's sunset it is daytime, so there is no
            // remaining night to show.
            if (curLocCalWithMin.getTimeInMillis()>tmpCalSunrise.getTimeInMillis() && curLocCalWithMin.getTimeInMillis()<tmpCalSunset.getTimeInMillis()) return "-";
            // Counts toward the next morning's sunrise rather than one already passed.
            if (sunrise_hour < sunset_hour) tmpCalSunrise.add(Calendar.DATE, 1);
            //return sunrise-now
            long diff = tmpCalSunrise.getTimeInMillis() - curLocCalWithMin.getTimeInMillis();
            long hours = TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS);
            long minutes = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
            // the remaining time is put into the calendar's time so it can be formatted as hours and minutes
            tmpCalSunrise.set(Calendar.HOUR_OF_DAY, (int) hours);
            tmpCalSunrise.set(Calendar.MINUTE, (int) (minutes % 60));
            return hourMinFormat.format(tmpCalSunrise.getTime());
        } catch (Exception e) {
            // Any failure while computing the remaining time shows "-".
            return "-";
        }
    }


    public final String getPressureTxt() {
        if (getContext()==null) return "";
        // The trend is combined with the formatted pressure only when it is non-empty. Otherwise
        // the pressure is shown alone.
        if (!pressureTrend.equals("")) return getContext().getString(R.string.text_with_prefix,WeatherData.getPressureFormatted(getContext(), pressure, pressureUnit),pressureTrend);
        else return WeatherData.getPressureFormatted(getContext(), pressure, pressureUnit);
    }

    public final String getProbPrec() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_value_pct,prob_prec);
    }

    public final int getProbPrecPct() {
        // This is not guarded. A value that is not a plain integer throws NumberFormatException to
        // the caller.
        return Integer.parseInt(prob_prec);
    }

    public final String getRainDay() {
        if (getContext()==null) return "";
        // Metric amounts get the millimetre suffix and imperial ones get inches.
        return getContext().getString(R.string.text_with_prefix,rainDay,getContext().getString(useMetric? R.string.millimeters_short : R.string.inches_short));
    }


    public final String getRainFullDay() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,rainFullDay,getContext().getString(useMetric? R.string.millimeters_short : R.string.inches_short));
    }

    public final float getRainFullDayValue() {
        if (getContext()==null) return 0.0f;
        // "-" and empty strings count as no rain, so they give 0 rather than a parse error.
        if (rainFullDay.equals("-") || rainFullDay.equals("")) return 0.0f;
        return Float.parseFloat(rainFullDay);
    }

    public final String getRainNight() {
        if (getContext()==null) return "";
        return getContext().getString(R.string.text_with_prefix,rainNight,getContext().getString(useMetric? R.string.millimeters_short : R.string.inches_short));
    }

    public final String getSimpleWindDir() {
        if (getContext()==null) return "";
        // windSpeed must parse as an integer, otherwise the exception reaches the caller.
        String humanWindTxt = WeatherData.WindForceScale.getHumanWindScaleText(getContext(), Integer.parseInt(windSpeed), useMetric);
        return getContext().getString(R.string.text_with_prefix,humanWindTxt,WeatherData.getLongWindDir(getContext(),windDir));
    }

    public final String getSnowDay() {
        if (getContext()==null) return "";
        // Snow uses centimetres for metric, unlike rain, which uses millimetres.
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
        // A sunset earlier than the sunrise on the same date is moved to the next day, so the
        // window can span midnight.
        if (sunset.getTimeInMillis()<sunrise.getTimeInMillis()) sunset.add(Calendar.DAY_OF_YEAR,1);


        // Outside the sunrise to sunset window the result is -1, never a scaled value.
        if (curLocCalWithMin.getTimeInMillis()<sunrise.getTimeInMillis() || curLocCalWithMin.getTimeInMillis()>sunset.getTimeInMillis()) return -1.0f;

        long diff_min = sunset.getTimeInMillis() - sunrise.getTimeInMillis();
        diff_min = TimeUnit.MINUTES.convert(diff_min, TimeUnit.MILLISECONDS);
        long diff_min_asc = sunset.getTimeInMillis() - curLocCalWithMin.getTimeInMillis();
        diff_min_asc = TimeUnit.MINUTES.convert(diff_min_asc, TimeUnit.MILLISECONDS);
        // Scales the elapsed share of daylight. With sunrise 06:00, sunset 18:00 and now 12:00,
        // diff_min is 720, diff_min_asc is 360, and a startAngleBase of 180 gives 180 / 720 * 360
        // = 90.
        return startAngleBase / diff_min * (diff_min - diff_min_asc);
    }

    public final String getSunrise() {
        try {
            Calendar tmpCal = Calendar.getInstance();
            tmpCal.set(Calendar.HOUR_OF_DAY,sunrise_hour);
            tmpCal.set(Calendar.MINUTE,sunrise_min);
            // Only the hour and minute are set, and the date part is today's. Any formatting error
            // shows "-".
            return hourMinAmPmFormat.format(tmpCal.getTime());
        } catch (Exception e) {
            e.printStackTrace();
            return "-";
        }
    }

    public final int getSunriseHour(int index) {
        // Unlike the display getters, a non-numeric or absent entry at index throws here.
        return Integer.parseInt((String) n7.h_2.I(sunrise_hours, new String[]{","}, false, 0, 6).get(index));
    }

    public final int getSunriseMin(int index) {
        return Integer.parseInt((String) n7.h_2.I(sunrise_mins, new String[]{","}, false, 0, 6).get(index));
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

    /**
     * Unlike the display getters, a non-numeric or absent entry at index throws here.
     */
    public final int getSunsetHour(int index) {
        return Integer.parseInt((String) n7.h_2.I(sunset_hours, new String[]{","}, false, 0, 6).get(index));
    }

    public final int getSunsetMin(int index) {
        return Integer.parseInt((String) n7.h_2.I(sunset_mins, new String[]{","}, false, 0, 6).get(index));
    }



}
