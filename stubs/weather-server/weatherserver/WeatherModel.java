// Part of the stand-in for the app's weather backend: places and the computed weather of one place.
package weatherserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.*;

/**
 * Weather of one place at one instant, computed (not canned): seasonal normals from the places
 * file, a per-day "regime" and per-hour noise seeded from geoid and local date/hour, a daily
 * temperature cycle, sun times from the solar declination and the moon age from a known new moon.
 * The same place, local date and local hour always give the same data, so the digest stays equal
 * within an hour. Field names are those of the app's settings JSON.
 */
final class WeatherModel {
    static final int HOURLY_ROWS = 48, DAILY_ROWS = 10;
    private static final String[] DIRS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    private static final Instant NEW_MOON = Instant.parse("2000-01-06T18:14:00Z");
    private static final double SYNODIC_DAYS = 29.530588853;
    /** 8-sector phase (0 new, 1 waxing crescent, 2 first quarter, 3 waxing gibbous, 4 full, ...) to the app's moon_phase_N: getMoonName has 3 = full, 4 = waxing gibbous. */
    private static final int[] APP_PHASE = {0, 1, 2, 4, 3, 5, 6, 7};

    /** One line of the places file; all its columns, also ones added later, stay readable through column(). */
    record Place(long id, String name, String countryCode, double lat, double lon, ZoneId zone,
                 double winterLowC, double winterHighC, double summerLowC, double summerHighC, Map<String, String> columns) {
        String column(String header) { return columns.getOrDefault(header, ""); }
    }

    private static Place place(Map<String, String> c) {
        java.util.function.Function<String, String> s = k -> {
            if (c.getOrDefault(k, "").isEmpty()) throw new IllegalArgumentException("places file: no " + k + " in " + c);
            return c.get(k);
        };
        java.util.function.ToDoubleFunction<String> d = k -> Double.parseDouble(s.apply(k));
        return new Place(Long.parseLong(s.apply("id")), s.apply("name"), s.apply("countryCode"), d.applyAsDouble("lat"),
                d.applyAsDouble("lon"), ZoneId.of(s.apply("timeZone")), d.applyAsDouble("winterLowC"), d.applyAsDouble("winterHighC"),
                d.applyAsDouble("summerLowC"), d.applyAsDouble("summerHighC"), c);
    }

    /** Reads the CSV by header name; blank lines and lines starting with # are skipped. */
    static List<Place> loadPlaces(Path file) throws IOException {
        List<Place> places = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            String[] cells = t.split(",", -1);
            if (header == null) { header = cells; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i].strip(), i < cells.length ? cells[i].strip() : "");
            places.add(place(row));
        }
        if (places.isEmpty()) throw new IllegalArgumentException("no places in " + file);
        return places;
    }

    /** Per-day regime; times are minutes of the local day. */
    private record Day(LocalDate date, double normLow, double normHigh, double low, double high, double cloud,
                       boolean wet, int rainStart, int rainLen, double rainRate, boolean thunder, boolean fog,
                       boolean haze, double windKph, int windDeg, double pressure, int sunrise, int sunset) {}

    private record Hour(ZonedDateTime t, double tempC, int sky, int pop, double qpfMm, int humidity,
                        int windKph, int windDeg, double mslp, int uvi, double elevation, String icon) {
        int temp() { return (int) Math.round(tempC); }
    }

    private final Place p;
    private final ZonedDateTime nowHour;
    private final Map<LocalDate, Day> days = new HashMap<>();

    WeatherModel(Place place, Instant now) {
        p = place;
        nowHour = now.atZone(place.zone()).truncatedTo(ChronoUnit.HOURS);
    }

    /** Section name -> record (Map) or rows (List of Map), for Definition.layout. */
    Map<String, Object> sections() {
        LocalDate today = nowHour.toLocalDate();
        return Map.of("geoid", kv("location_id", p.id(), "latitude", p.lat(), "longitude", p.lon()),
                "observation", observation(hour(nowHour), hour(nowHour.minusHours(3))),
                "astronomy", astronomy(today), "almanac", almanac(today),
                "hourly10day", java.util.stream.IntStream.range(0, HOURLY_ROWS).mapToObj(i -> hourlyRow(hour(nowHour.plusHours(i)))).toList(),
                "forecast10day", java.util.stream.IntStream.range(0, DAILY_ROWS).mapToObj(i -> forecastRow(today.plusDays(i))).toList());
    }

    // ---- sections ---------------------------------------------------------------------------

    private Map<String, String> observation(Hour h, Hour threeHoursAgo) {
        double dp = h.mslp() - threeHoursAgo.mslp(), sky = h.sky() / 100.0;
        int gust = (int) Math.round(h.windKph() * 1.4 + 3), feels = feelsLike(h);
        double visKm = h.icon().endsWith("600") ? 1 : h.qpfMm() >= 2 ? 4 : h.qpfMm() > 0 ? 8 : h.icon().endsWith("500") ? 6 : 10;
        return kv("icon", h.icon(), "temp_c", h.temp(), "temp_f", f(h.temp()), "feelslike_c", feels, "feelslike_f", f(feels),
                "relative_humidity", h.humidity(), "wind_dir", dirText(h.windDeg(), h.windKph()), "wind_gust_kph", gust,
                "wind_gust_mph", mph(gust), "pressure_mb", Math.round(h.mslp()), "pressure_in", fmt(2, h.mslp() * 0.02953),
                "pressure_trend", dp > 0.4 ? "+" : dp < -0.4 ? "-" : "0",
                "solarradiation", Math.max(0, Math.round(1000 * Math.sin(h.elevation()) * (1 - 0.75 * sky * sky * sky))),
                "visibility_km", fmt(0, visKm), "visibility_mi", fmt(1, visKm * 0.621371), "UV", h.uvi(),
                "local_tz_long", p.zone().getId());
    }

    private Map<String, String> astronomy(LocalDate today) {
        StringJoiner rh = new StringJoiner(","), rm = new StringJoiner(","), sh = new StringJoiner(","), sm = new StringJoiner(",");
        for (int i = 0; i < DAILY_ROWS; i++) {
            Day x = day(today.plusDays(i));
            rh.add("" + x.sunrise() / 60); rm.add("" + x.sunrise() % 60); sh.add("" + x.sunset() / 60); sm.add("" + x.sunset() % 60);
        }
        Day d = day(today);
        double age = moonAge();
        int sector = (int) Math.floor(age / SYNODIC_DAYS * 8 + 0.5) % 8;
        return kv("sunrise_hour", d.sunrise() / 60, "sunrise_minute", d.sunrise() % 60, "sunset_hour", d.sunset() / 60,
                "sunset_minute", d.sunset() % 60, "cal_sunrise_hour", rh, "cal_sunrise_minute", rm, "cal_sunset_hour", sh,
                "cal_sunset_minute", sm, "ageOfMoon", (int) age, "phaseofMoon", "moon_phase_" + APP_PHASE[sector],
                "moon_phase_percentIlluminated", Math.round(50 * (1 - Math.cos(2 * Math.PI * age / SYNODIC_DAYS))));
    }

    private Map<String, String> almanac(LocalDate today) {
        Day d = day(today);
        int moonrise = Math.floorMod(d.sunrise() + (int) (moonAge() / SYNODIC_DAYS * 1440), 1440);
        int moonset = (moonrise + 745) % 1440;  // about 12 h 25 min above the horizon
        Random r = rng(today.getDayOfYear(), 7);  // stable from year to year
        int low = (int) Math.round(d.normLow()), high = (int) Math.round(d.normHigh());
        return kv("moonrise", hhmm(moonrise), "moonset", hhmm(moonset), "low_normal_c", low, "low_normal_f", f(low),
                "high_normal_c", high, "high_normal_f", f(high),
                "record_year_low", 1930 + r.nextInt(90), "record_year_high", 1930 + r.nextInt(90));
    }

    private Map<String, String> hourlyRow(Hour h) {
        ZonedDateTime t = h.t();
        int feels = feelsLike(h), dew = dewPoint(h.tempC(), h.humidity());
        return kv("fcttime_year", t.getYear(), "fcttime_month", t.getMonthValue(), "fcttime_mday", t.getDayOfMonth(),
                "fcttime_hour", t.getHour(), "icon", h.icon(), "temp_metric", h.temp(), "temp_english", f(h.temp()),
                "feelslike_metric", feels, "feelslike_english", f(feels), "dewpoint_metric", dew, "dewpoint_english", f(dew),
                "wspd_metric", h.windKph(), "wspd_english", mph(h.windKph()), "wdir_dir", dirText(h.windDeg(), h.windKph()),
                "wdir_degrees", h.windDeg(), "sky", h.sky(), "pop", h.pop(), "humidity", h.humidity(), "uvi", h.uvi(),
                "qpf_metric", fmt(1, h.qpfMm()), "qpf_english", fmt(2, h.qpfMm() / 25.4),
                "mslp_metric", fmt(1, h.mslp()), "mslp_english", fmt(2, h.mslp() * 0.02953));
    }

    /** Aggregates the 24 (23/25 on DST days) hours of the local date, so daily and hourly values agree. */
    private Map<String, String> forecastRow(LocalDate date) {
        List<Hour> hours = new ArrayList<>();
        for (ZonedDateTime t = date.atStartOfDay(p.zone()); t.toLocalDate().equals(date); t = t.plusHours(1)) hours.add(hour(t));
        int low = 999, high = -999, pop = 0, humMin = 100, humMax = 0, humSum = 0, windSum = 0, skySum = 0;
        double rainDay = 0, rainNight = 0, snowDay = 0, snowNight = 0;  // snow: 1 mm of water ~ 1 cm
        Hour maxWind = hours.get(0), wettest = hours.get(0);
        for (Hour h : hours) {
            low = Math.min(low, h.temp()); high = Math.max(high, h.temp()); pop = Math.max(pop, h.pop());
            humMin = Math.min(humMin, h.humidity()); humMax = Math.max(humMax, h.humidity()); humSum += h.humidity();
            windSum += h.windKph(); skySum += h.sky();
            if (h.windKph() > maxWind.windKph()) maxWind = h;
            if (h.qpfMm() > wettest.qpfMm()) wettest = h;
            boolean daytime = h.t().getHour() >= 6 && h.t().getHour() < 18, snow = h.tempC() <= 0.5;
            if (daytime) rainDay += h.qpfMm(); else rainNight += h.qpfMm();
            if (snow && daytime) snowDay += h.qpfMm(); else if (snow) snowNight += h.qpfMm();
        }
        Day d = day(date);
        int n = hours.size(), aveWind = Math.round((float) windSum / n);
        Map<String, String> m = kv("date_year", date.getYear(), "date_month", date.getMonthValue(), "date_day", date.getDayOfMonth(),
                "icon", "d" + code(skySum / n, wettest.qpfMm(), wettest.tempC(), d.thunder(), d.fog(), d.haze()),
                "high_celsius", high, "high_fahrenheit", f(high), "low_celsius", low, "low_fahrenheit", f(low), "pop", pop,
                "avehumidity", Math.round((float) humSum / n), "maxhumidity", humMax, "minhumidity", humMin,
                "avewind_kph", aveWind, "avewind_mph", mph(aveWind), "maxwind_kph", maxWind.windKph(),
                "maxwind_mph", mph(maxWind.windKph()), "maxwind_dir", dirText(maxWind.windDeg(), maxWind.windKph()),
                "maxwind_degrees", maxWind.windDeg());
        double[] amounts = {rainDay + rainNight, rainDay, rainNight, snowDay + snowNight, snowDay, snowNight};
        String[] names = {"qpf_allday", "qpf_day", "qpf_night", "snow_allday", "snow_day", "snow_night"};
        for (int i = 0; i < 6; i++) {  // e.g. qpf_day_mm "1.2" + qpf_day_in "0.05"; snow_day_cm + snow_day_in
            m.put(names[i] + (i < 3 ? "_mm" : "_cm"), fmt(1, amounts[i]));
            m.put(names[i] + "_in", fmt(2, amounts[i] / (i < 3 ? 25.4 : 2.54)));
        }
        return m;
    }

    // ---- the model --------------------------------------------------------------------------

    private Day day(LocalDate date) { return days.computeIfAbsent(date, this::makeDay); }

    private Day makeDay(LocalDate date) {
        Random r = rng(date.toEpochDay(), 0);
        double s = (1 - Math.cos(2 * Math.PI * (date.getDayOfYear() - 15) / 365.25)) / 2;  // 0 mid-January, 1 mid-July
        if (p.lat() < 0) s = 1 - s;                                                           // southern hemisphere
        double normLow = p.winterLowC() + s * (p.summerLowC() - p.winterLowC());
        double normHigh = p.winterHighC() + s * (p.summerHighC() - p.winterHighC());
        double cloud = r.nextDouble(), anomaly = r.nextGaussian() * 2;
        boolean wet = r.nextDouble() < 0.12 + 0.45 * cloud;
        int rainStart = r.nextInt(24), rainLen = 2 + r.nextInt(8);
        double rate = 0.2 + r.nextDouble() * (r.nextDouble() < 0.2 ? 4 : 1.5);
        boolean thunder = wet && s > 0.6 && r.nextDouble() < 0.35;
        boolean fog = !wet && cloud < 0.6 && r.nextDouble() < 0.12;
        boolean haze = !wet && !fog && s > 0.7 && cloud < 0.3 && r.nextDouble() < 0.2;
        double low = normLow + anomaly + 1.5 * cloud;
        double high = Math.max(low + 1, normHigh + anomaly - 3 * cloud - (wet ? 1.5 : 0));
        int[] sun = sunTimes(date);
        return new Day(date, normLow, normHigh, low, high, cloud, wet, rainStart, rainLen, rate, thunder, fog, haze,
                4 + r.nextInt(18) + (wet ? 6 : 0), r.nextInt(360), 1016 + r.nextGaussian() * 6 - (wet ? 8 : 0), sun[0], sun[1]);
    }

    private Hour hour(ZonedDateTime t) {
        Day d = day(t.toLocalDate());
        int h = t.getHour();
        Random r = rng(d.date().toEpochDay(), 100 + h);
        double tempC = temperature(t) + r.nextGaussian() * 0.3;
        boolean raining = d.wet() && h >= d.rainStart() && h < d.rainStart() + d.rainLen();
        double qpf = raining ? Math.max(0.1, round1(d.rainRate() * (0.4 + 0.6 * r.nextDouble()))) : 0;
        int sky = clamp(d.cloud() * 100 + (raining ? 35 : 0) + r.nextInt(21) - 10, 0, 100);
        int pop = raining ? 55 + r.nextInt(40) : d.wet() ? 10 + r.nextInt(30) : r.nextInt(8);
        double afternoon = (1 - Math.cos(2 * Math.PI * (h - 4) / 24)) / 2;  // 0 at 4:00, 1 at 16:00
        int humidity = clamp(55 + 30 * d.cloud() - 25 * afternoon + (raining ? 15 : 0) + (d.fog() && h < 10 ? 20 : 0) + r.nextInt(11) - 5, 15, 100);
        int wind = Math.max(0, (int) Math.round(d.windKph() * (0.7 + 0.6 * afternoon)) + r.nextInt(5) - 2);
        int deg = Math.floorMod(d.windDeg() + r.nextInt(41) - 20, 360);
        double mslp = round1(d.pressure() + (day(d.date().plusDays(1)).pressure() - d.pressure()) * h / 24);
        double elevation = solarElevation(t.plusMinutes(30));
        int uvi = elevation <= 0 ? 0 : (int) Math.round(12.5 * Math.pow(Math.sin(elevation), 2.4) * (1 - 0.6 * sky / 100.0));
        int mid = h * 60 + 30;
        boolean daylight = d.sunrise() <= d.sunset() ? d.sunrise() < mid && mid < d.sunset() : mid > d.sunrise() || mid < d.sunset();
        String icon = (daylight ? "d" : "n") + code(sky, qpf, tempC, d.thunder() && raining, d.fog() && h >= 3 && h < 10, d.haze() && h >= 10 && h < 18);
        return new Hour(t, tempC, sky, pop, qpf, humidity, wind, deg, mslp, uvi, elevation, icon);
    }

    /** Daily cycle: low near sunrise (4-8 h), high at 15 h, cosine ramps joining the neighbouring days. */
    private double temperature(ZonedDateTime t) {
        LocalDate date = t.toLocalDate();
        Day today = day(date);
        double h = t.getHour(), tMax = 15, tMin = coolestHour(today);
        if (h < tMin) return ramp(day(date.minusDays(1)).high(), today.low(), (h + 24 - tMax) / (24 + tMin - tMax));
        if (h <= tMax) return ramp(today.low(), today.high(), (h - tMin) / (tMax - tMin));
        return ramp(today.high(), day(date.plusDays(1)).low(), (h - tMax) / (24 + coolestHour(day(date.plusDays(1))) - tMax));
    }

    private static double coolestHour(Day d) { return Math.max(4, Math.min(8, Math.round(d.sunrise() / 60.0))); }
    private static double ramp(double from, double to, double fraction) { return from + (to - from) * (1 - Math.cos(Math.PI * fraction)) / 2; }

    /** IconCode digits: cloud level, then for precipitation intensity and type (0 rain, 1 sleet, 2 snow); 500 haze, 600 fog. */
    private static String code(int sky, double qpf, double tempC, boolean thunder, boolean fog, boolean haze) {
        if (qpf > 0) {
            int cloud = sky < 50 ? 2 : sky < 80 ? 3 : 4;
            int type = tempC <= 0.5 ? 2 : tempC <= 2.5 ? 1 : 0;
            int intensity = thunder && type == 0 ? 4 : qpf < 0.5 ? 1 : qpf >= 2 && cloud == 4 ? 3 : 2;
            return "" + cloud + intensity + type;
        }
        if (fog) return "600";
        if (haze) return "500";
        return sky < 10 ? "000" : sky < 30 ? "100" : sky < 55 ? "200" : sky < 80 ? "300" : "400";
    }

    /** Sunrise and sunset in minutes of the local day; polar night gives sunrise = sunset, polar day 0:00-23:59. */
    private int[] sunTimes(LocalDate date) {
        int n = date.getDayOfYear();
        double lat = Math.toRadians(p.lat()), decl = declination(n);
        double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * Math.sin(decl)) / (Math.cos(lat) * Math.cos(decl));
        double utcOffsetH = p.zone().getRules().getOffset(date.atTime(12, 0).atZone(p.zone()).toInstant()).getTotalSeconds() / 3600.0;
        double noon = 12 - p.lon() / 15 - equationOfTime(n) / 60 + utcOffsetH;
        if (cosH <= -1) return new int[] {0, 1439};
        double half = cosH >= 1 ? 0 : Math.toDegrees(Math.acos(cosH)) / 15;
        return new int[] {minuteOfDay(noon - half), minuteOfDay(noon + half)};
    }

    private double solarElevation(ZonedDateTime t) {
        ZonedDateTime u = t.withZoneSameInstant(ZoneOffset.UTC);
        int n = u.getDayOfYear();
        double solarHour = u.getHour() + u.getMinute() / 60.0 + p.lon() / 15 + equationOfTime(n) / 60;
        double lat = Math.toRadians(p.lat()), decl = declination(n), ha = Math.toRadians(15 * (solarHour - 12));
        return Math.asin(Math.sin(lat) * Math.sin(decl) + Math.cos(lat) * Math.cos(decl) * Math.cos(ha));
    }

    private static double declination(int dayOfYear) { return Math.toRadians(-23.44 * Math.cos(2 * Math.PI / 365 * (dayOfYear + 10))); }

    private static double equationOfTime(int dayOfYear) {  // minutes
        double b = 2 * Math.PI * (dayOfYear - 81) / 364;
        return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
    }

    private double moonAge() {
        double days = (nowHour.toInstant().getEpochSecond() - NEW_MOON.getEpochSecond()) / 86400.0;
        return ((days % SYNODIC_DAYS) + SYNODIC_DAYS) % SYNODIC_DAYS;
    }

    private int feelsLike(Hour h) {
        double t = h.tempC(), v = h.windKph();
        if (t <= 10 && v > 4.8) return (int) Math.round(13.12 + 0.6215 * t - 11.37 * Math.pow(v, 0.16) + 0.3965 * t * Math.pow(v, 0.16));
        if (t < 27) return h.temp();
        double tf = t * 9 / 5 + 32, rh = h.humidity();  // NWS heat index (Rothfusz), in F
        double hi = -42.379 + 2.04901523 * tf + 10.14333127 * rh - .22475541 * tf * rh - .00683783 * tf * tf
                - .05481717 * rh * rh + .00122874 * tf * tf * rh + .00085282 * tf * rh * rh - .00000199 * tf * tf * rh * rh;
        return (int) Math.round(Math.max(t, (hi - 32) * 5 / 9));
    }

    private static int dewPoint(double t, int rh) {
        double g = Math.log(rh / 100.0) + 17.62 * t / (243.12 + t);
        return (int) Math.round(243.12 * g / (17.62 - g));
    }

    private static String dirText(int deg, int kph) { return kph <= 2 ? "Variable" : DIRS[(int) Math.round(deg / 22.5) % 16]; }

    private Random rng(long a, long b) {  // splitmix64 of (geoid, a, b)
        long z = p.id() * 0x9E3779B97F4A7C15L + a * 0xBF58476D1CE4E5B9L + b * 0x94D049BB133111EBL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return new Random(z ^ (z >>> 31));
    }

    static int f(int celsius) { return (int) Math.round(celsius * 9 / 5.0 + 32); }
    static int mph(int kph) { return (int) Math.round(kph / 1.609344); }
    private static int clamp(double v, int lo, int hi) { return (int) Math.max(lo, Math.min(hi, Math.round(v))); }
    private static int minuteOfDay(double hours) { return Math.floorMod((int) Math.round(hours * 60), 1440); }
    private static double round1(double v) { return Math.round(v * 10) / 10.0; }
    private static String hhmm(int minutes) { return minutes / 60 + ":" + String.format(Locale.ROOT, "%02d", minutes % 60); }

    private static Map<String, String> kv(Object... pairs) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return m;
    }

    private static String fmt(int decimals, double v) { return String.format(Locale.ROOT, "%." + decimals + "f", v + 0.0); }
}
