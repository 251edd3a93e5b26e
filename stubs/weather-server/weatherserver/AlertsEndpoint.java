// Part of the stand-in for the app's weather backend: the weather alerts of a place (/aalerts).
package weatherserver;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * /aalerts?geoid&amp;ctm&amp;md5: the alerts the places file gives the place (column "alerts": entries
 * "severity:awarenessType:startHours:lengthHours" separated by ';', start relative to the current
 * hour at the place). Reply: one record per alert, records separated by '|', each of 12 fields
 * separated by '§': language, source, severity, awareness type, effective, onset, expires (ISO-8601
 * with offset), area, headline, description, instruction (empty below severe), sender.
 * No alerts, or no such place: null (HTTP 404).
 */
final class AlertsEndpoint {
    private static final String[] SEVERITY = {"", "Minor", "Moderate", "Severe", "Extreme"};
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");

    private AlertsEndpoint() {}

    static String reply(List<WeatherModel.Place> places, Instant now, Map<String, String> q) {
        long geoid = Long.parseLong(need(q, "geoid"));
        Long.parseLong(need(q, "ctm"));
        need(q, "md5");  // the app's md5 uses a placeholder secret: not checked
        WeatherModel.Place p = places.stream().filter(x -> x.id() == geoid).findFirst().orElse(null);
        if (p == null || p.column("alerts").isBlank()) return null;
        ZonedDateTime hour = now.atZone(p.zone()).truncatedTo(ChronoUnit.HOURS);
        List<String> records = new ArrayList<>();
        for (String entry : p.column("alerts").split(";")) {
            String[] f = entry.strip().split(":");
            int severity = Integer.parseInt(f[0]), type = Integer.parseInt(f[1]);
            ZonedDateTime onset = hour.plusHours(Integer.parseInt(f[2])), expires = onset.plusHours(Integer.parseInt(f[3]));
            String what = typeName(type);
            records.add(String.join("\u00A7", "en", "Weather stand-in", "" + severity, "" + type, iso(hour), iso(onset),
                    iso(expires), p.name(), SEVERITY[severity] + " " + what + " warning for " + p.name(),
                    Character.toUpperCase(what.charAt(0)) + what.substring(1) + " expected in " + p.name() + " from "
                            + HOUR.format(onset) + " to " + HOUR.format(expires) + ".",
                    severity >= 3 ? "Stay indoors and keep away from exposed places." : "",
                    "Stand-in met service (" + p.countryCode() + ")"));
        }
        return String.join("|", records);
    }

    private static String typeName(int type) {
        return switch (type) {
            case 1 -> "wind"; case 2 -> "snow and ice"; case 3 -> "thunderstorm"; case 4 -> "fog";
            case 5 -> "high temperature"; case 6 -> "low temperature"; case 7 -> "coastal event"; case 8 -> "forest fire";
            case 9 -> "avalanche"; case 10 -> "rain"; case 12 -> "flood"; case 13 -> "rain and flood"; case 15 -> "storm";
            case 16 -> "frost"; case 17 -> "freezing rain"; case 18 -> "mudflow"; case 19 -> "dust storm"; case 21 -> "tornado";
            default -> "weather";
        };
    }

    private static String iso(ZonedDateTime t) { return t.toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME); }

    private static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("bad request");
        return v;
    }
}
