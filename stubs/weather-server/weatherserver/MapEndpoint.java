// Stand-in for the backend's radar / satellite map service: the map URL list and the tile packs (see MapViewModel).
package weatherserver;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * <pre>
 * /mapurlv2?locale&amp;min                          OK:MAP, then radar|webp|&lt;base&gt;/radar/ and sat|webp|&lt;base&gt;/sat/
 * /{radar|sat}/tile_z{z}/x{x}_y{y}.webp.v2.bin   the tile's animation pack (z 4..6, x and y within the zoom's grid)
 * </pre>
 * Pack, big-endian: int x, y, z, frame count (17); per frame 48 bytes: int time (unix s), int precalc flag (0),
 * 32 zero bytes, int offset of the image in the whole pack, int length; then the images. Entries run from the last
 * frame (16) to the first (0). Frames 0-4 are observations 50..10 min before "now" (the time floored to 10 min),
 * 5 is now, 6-10 are 10..50 min after, 11-16 one to six hours after. Each image is a 256x256 PNG of one colour,
 * {@link #frameColour}. System property weatherserver.maps=off: the URL list answers ERR:MAPS_OFF, packs 404.
 */
public final class MapEndpoint {
    static final int FRAMES = 17;
    private static final Pattern PACK = Pattern.compile("/(radar|sat)/tile_z(\\d+)/x(\\d+)_y(\\d+)\\.webp\\.v2\\.bin");
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

    private MapEndpoint() {}

    /** Answers the map paths; false for any other path. */
    static boolean handle(HttpExchange ex, Map<String, String> query, Clock clock) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean off = "off".equals(System.getProperty("weatherserver.maps"));
        if (path.equals("/mapurlv2")) {
            String body;
            if (off) body = "ERR:MAPS_OFF";
            else if (query.get("locale") == null || query.get("min") == null) body = "ERR:BAD_REQUEST";
            else {
                String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
                body = "OK:MAP\nradar|webp|" + base + "/radar/\nsat|webp|" + base + "/sat/\n";
            }
            send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            return true;
        }
        Matcher m = PACK.matcher(path);
        if (!m.matches()) return false;
        int z = Integer.parseInt(m.group(2)), x = Integer.parseInt(m.group(3)), y = Integer.parseInt(m.group(4));
        if (off || z < 4 || z > 6 || x >= 1 << z || y >= 1 << z) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        send(ex, 200, "application/octet-stream", pack(m.group(1), x, y, z, frameTimes(clock)));
        return true;
    }

    /** Unix seconds of frames 0..16. */
    public static int[] frameTimes(Clock clock) {
        long now = clock.instant().getEpochSecond() / 600 * 600;
        int[] t = new int[FRAMES];
        for (int f = 0; f < FRAMES; f++) t[f] = (int) (now + (f <= 10 ? (f - 5) * 600L : (f - 10) * 3600L));
        return t;
    }

    /** The RGB colour of a frame's image: the frame picks the hue; radar is vivid, satellite pale. */
    public static int frameColour(String type, int frame) {
        return Color.HSBtoRGB(frame / (float) FRAMES, type.equals("radar") ? 1f : 0.3f, type.equals("radar") ? 1f : 0.9f) & 0xFFFFFF;
    }

    private static byte[] pack(String type, int x, int y, int z, int[] times) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(x);
            out.writeInt(y);
            out.writeInt(z);
            out.writeInt(FRAMES);
            int offset = 16 + 48 * FRAMES;
            for (int i = 0; i < FRAMES; i++) {
                int frame = FRAMES - 1 - i;
                out.writeInt(times[frame]);
                out.writeInt(0);
                out.write(new byte[32]);
                out.writeInt(offset);
                out.writeInt(image(type, frame).length);
                offset += image(type, frame).length;
            }
            for (int i = 0; i < FRAMES; i++) out.write(image(type, FRAMES - 1 - i));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] image(String type, int frame) {
        return IMAGES.computeIfAbsent(type + frame, k -> {
            BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256; i++) for (int j = 0; j < 256; j++) img.setRGB(i, j, frameColour(type, frame));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", png);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return png.toByteArray();
        });
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
