// Stand-in for the app's weather backend (used by tests and by the README's start command); plain JDK 17, 127.0.0.1 only.
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Clock;
import java.util.*;

/**
 * Serves the app's backend protocol (one text line per reply, HTTP 200 unless the path is unknown):
 * <pre>
 * /aweather?lat&amp;lon&amp;ctm&amp;hash&amp;md5&amp;pvd   weather of the nearest place       OK:&lt;digest&gt;#&lt;data&gt; | OK:0
 * /awgeoloc?geoid&amp;ctm&amp;hash&amp;md5&amp;pvd      weather of the place with that id  ... | ERR:GEOID_NOT_FOUND
 * /asettings?os&amp;hash&amp;appver              the settings JSON                  OK:SAME_HASH | OK:&lt;digest&gt;#&lt;json&gt;
 * /aiploc                               "IP location" = system property weatherserver.iploc (a place id) or the first place
 *                                       OK:&lt;lat&gt;;&lt;lon&gt;;&lt;name&gt;;&lt;countryCode&gt;;&lt;timeZone&gt;;&lt;geoid&gt;
 * missing or invalid parameters: ERR:BAD_REQUEST; any other path: 404.
 * </pre>
 * OK:0 is sent when the request's hash (not "0") equals the digest of the data the server would send.
 * The data layout (separators, section order, column indexes) comes from the app's def_settings.xml.
 */
public final class WeatherServer {
    private final List<WeatherModel.Place> places;
    private final Definition definition;
    private final String definitionDigest;
    private final Clock clock;
    private final HttpServer http;
    private volatile boolean log;

    private WeatherServer(int port, Path placesFile, Path definitionFile, Clock clock) throws Exception {
        places = WeatherModel.loadPlaces(placesFile);
        definition = Definition.load(definitionFile);
        definitionDigest = md5(definition.json);
        this.clock = clock;
        // The app asks https first and falls back to http on an SSL error: a TLS hello, which never
        // ends a request line, is cut off after a second so that the client sees that error.
        System.setProperty("sun.net.httpserver.maxReqTime", "1");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port). Unreadable files: UncheckedIOException or IllegalArgumentException. */
    public static WeatherServer start(int port, Path placesFile, Path definitionFile) {
        return start(port, placesFile, definitionFile, Clock.systemUTC());
    }

    /** Same, with a fixed clock (for tests). */
    static WeatherServer start(int port, Path placesFile, Path definitionFile, Clock clock) {
        try {
            return new WeatherServer(port, placesFile, definitionFile, clock);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + definitionFile + ": " + e.getMessage(), e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Args: [port] (default 8765). Run from the project root (files are relative to it); runs until killed. */
    public static void main(String[] args) {
        WeatherServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                Path.of("stubs/weather-server/places.csv"), Path.of("src/main/res/values/def_settings.xml"));
        server.log = true;
        System.out.println("Weather stand-in on http://127.0.0.1:" + server.port() + " (" + server.places.size()
                + " places; try /aweather?lat=51.5&lon=-0.12&ctm=0&hash=0&md5=x&pvd=fca). Stop with Ctrl+C.");
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (MapEndpoint.handle(ex, q, clock)) return;
            body = switch (ex.getRequestURI().getPath()) {
                case "/aweather" -> aweather(q);
                case "/awgeoloc" -> awgeoloc(q);
                case "/asettings" -> asettings(q);
                case "/aiploc" -> aiploc();
                case "/aalerts" -> AlertsEndpoint.reply(places, clock.instant(), q);
                case "/" -> WMultiEndpoint.reply(places, clock.instant(), q);
                default -> null;
            };
            if (body == null) { status = 404; body = "not found"; }
        } catch (IllegalArgumentException e) {  // missing parameter, NumberFormatException, bad %-escape
            body = "ERR:BAD_REQUEST";
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = "ERR:INTERNAL";
        }
        if (log) System.out.println(ex.getRequestURI() + " -> " + status + " " + (body.length() > 70 ? body.substring(0, 70) + "..." : body));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String aweather(Map<String, String> q) {
        double lat = Double.parseDouble(need(q, "lat")), lon = Double.parseDouble(need(q, "lon"));
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) throw new IllegalArgumentException("bad request");
        checkWeatherParams(q);
        WeatherModel.Place nearest = places.get(0);
        for (WeatherModel.Place p : places) if (distance(lat, lon, p) < distance(lat, lon, nearest)) nearest = p;
        return weather(nearest, q.get("hash"));
    }

    private String awgeoloc(Map<String, String> q) {
        long geoid = Long.parseLong(need(q, "geoid"));
        checkWeatherParams(q);
        WeatherModel.Place p = byId(geoid);
        return p == null ? "ERR:GEOID_NOT_FOUND" : weather(p, q.get("hash"));
    }

    private static void checkWeatherParams(Map<String, String> q) {
        Long.parseLong(need(q, "ctm"));
        if (need(q, "hash").isEmpty()) throw new IllegalArgumentException("bad request");
        need(q, "md5");  // the app's md5 uses a placeholder secret: not checked
        need(q, "pvd");
    }

    private String weather(WeatherModel.Place p, String hash) {
        String data = definition.layout(new WeatherModel(p, clock.instant()).sections());
        String digest = md5(data);
        return !hash.equals("0") && hash.equals(digest) ? "OK:0" : "OK:" + digest + "#" + data;
    }

    private String asettings(Map<String, String> q) {
        need(q, "os");
        need(q, "appver");
        return need(q, "hash").equals(definitionDigest) ? "OK:SAME_HASH" : "OK:" + definitionDigest + "#" + definition.json;
    }

    private String aiploc() {
        String id = System.getProperty("weatherserver.iploc", "").strip();
        WeatherModel.Place p = id.isEmpty() ? places.get(0) : id.matches("\\d{1,18}") ? byId(Long.parseLong(id)) : null;
        if (p == null) return "ERR:GEOID_NOT_FOUND";
        return "OK:" + p.lat() + ";" + p.lon() + ";" + p.name().replaceAll("[;#\\r\\n]", " ") + ";" + p.countryCode()
                + ";" + p.zone().getId() + ";" + p.id();
    }

    private WeatherModel.Place byId(long id) {
        return places.stream().filter(p -> p.id() == id).findFirst().orElse(null);
    }

    /** Central angle (radians) between the point and the place. */
    private static double distance(double lat, double lon, WeatherModel.Place p) {
        double a = Math.toRadians(lat), b = Math.toRadians(p.lat()), dl = Math.toRadians(lon - p.lon());
        return Math.acos(Math.max(-1, Math.min(1, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(dl))));
    }

    private static String need(Map<String, String> q, String key) {
        return Optional.ofNullable(q.get(key)).orElseThrow(() -> new IllegalArgumentException("bad request"));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
