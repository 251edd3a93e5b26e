// Part of the stand-in for the app's weather backend: the current weather of several places at once.
package weatherserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ?pvd=fca&amp;ctm&amp;geoids=a,b (the favourites' request, on the root path): for each known id, in the
 * order asked, "geoid¦icon¦tempF¦tempC" of the place's current observation; records separated by
 * '§'. Unknown ids are left out; an empty or non-numeric id is a bad request.
 */
final class WMultiEndpoint {
    private WMultiEndpoint() {}

    @SuppressWarnings("unchecked")
    static String reply(List<WeatherModel.Place> places, Instant now, Map<String, String> q) {
        if (!"fca".equals(q.get("pvd")) || q.get("geoids") == null) throw new IllegalArgumentException("bad request");
        Long.parseLong(q.getOrDefault("ctm", ""));
        List<String> records = new ArrayList<>();
        for (String id : q.get("geoids").split(",", -1)) {
            long geoid = Long.parseLong(id);
            for (WeatherModel.Place p : places) {
                if (p.id() != geoid) continue;
                Map<String, String> obs = (Map<String, String>) new WeatherModel(p, now).sections().get("observation");
                records.add(geoid + "\u00A6" + obs.get("icon") + "\u00A6" + obs.get("temp_f") + "\u00A6" + obs.get("temp_c"));
            }
        }
        return String.join("\u00A7", records);
    }
}
