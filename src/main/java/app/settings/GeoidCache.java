/*
 * Resolves a latitude/longitude to the id of the nearest point listed in per-latitude-band data
 * files, and keeps those files current by downloading gzipped replacements on background threads.
 * Both public entry points build a box reaching 20 km each way around the position. They name one
 * or two band files by the whole-degree latitudes of the box's south and north edges. They ask
 * downloadNewL2gIfNeeded to compare each band's stored hash with the index hash, and may then scan
 * the files with searchGeoid. Band files are written and searched under the class lock, and a
 * finished download clears the in-memory result cache. SharedPreferences hold each band's hash,
 * its file timestamp and a download error counter.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import m6.GeoidIndex;

import app.net.NetUtils;

import u4.GeoidHash;

public class GeoidCache {

    /**
     * Backend settings for the download destination, created by the first download thread that
     * finds it null and reused by later ones.
     */
    private static BackendSettings mAppConnecL2g;
    /**
     * Result cache from a rounded-position key to the found id; getGeoidCache fills it and
     * fetchl2g clears it after writing a new band file, both under the class lock.
     */
    private static HashMap<Long, Long> mGeoidMap = new HashMap<>();
    /**
     * Throttle for refreshLocalCacheIfNeeded, mapping a position key to when it was last checked;
     * entries older than a day are pruned on each full check.
     */
    private static HashMap<Long, Long> mGeoidVerifiedMap = new HashMap<>();
    private static final String GEOID_PREFS_NAME = "l2gprefs";
    private static final String TAG = "d";

    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long OneDayExpMills = 24 * 60 * 60 * 1000L;
    /**
     * Fifteen days, 1,296,000,000 ms; a band whose stored timestamp is older than this makes
     * refreshLocalCacheIfNeeded return 0 without searching.
     */
    private static final long DaysExpMills = 15 * OneDayExpMills;

    /**
     * Downloads <geo_id>.gz from the backend on a new thread and, if the gunzipped body is not
     * empty, saves it as the private file geo_id; the preference named by value receives key, the
     * band hash, once the file is saved. Returns at once, so callers see the new data only through
     * later searches.
     */
    private static void fetchl2g(final SharedPreferences sp, final Context context, final String geo_id, final String value, final String key) {


        Thread threadConnect = new Thread() {

            public void run() {


                BufferedReader reader = null;
                HttpURLConnection con = null;

                StringBuilder total = new StringBuilder();

                try {


                    if (mAppConnecL2g == null)
                        mAppConnecL2g = new BackendSettings(context, BackendSettings.DST_L2G);


                    int timeout = BackendSettings.DEFAULT_BACKEND_TIMEOUT;

                    // slow-connection factor scales the default timeout
                    timeout = NetUtils.isMobileConnecSlow(context) * timeout;

                    boolean bError = false;
                    int respCode = 0;

                    // Up to three attempts: a 200 response breaks out with con still open for
                    // reading; any other code or I/O error reports a backend error and disconnects
                    // before the next try; any other exception ends the thread.
                    for (int i = 0; i < 3; i++) {

                        bError = false;
                        respCode = 0;
                        try {

                            String donwloadL2G = mAppConnecL2g.getBackendURL() + '/' + geo_id + ".gz";
                            URL url = new URL(donwloadL2G);
                            con = (HttpURLConnection) url.openConnection();

                            con.setConnectTimeout(timeout);
                            con.setReadTimeout(timeout);

                            con.connect();
                            respCode = con.getResponseCode();

                            if (respCode == HttpURLConnection.HTTP_OK)
                                break;
                            else
                                throw new IOException("no resp");
                        } catch (IOException ioex) {

                            mAppConnecL2g.notifyErrorConnection();

                            bError = true;
                        } catch (Exception e) {

                            e.printStackTrace();
                            return;
                        } finally {
                            try {
                                if (bError)
                                    con.disconnect();
                            } catch (Exception e) {
                            }
                        }

                    }

                    // After three failures respCode holds the last code received, or 0 if none
                    // came, so the else branch throws and the outer handler only logs it.
                    if (respCode == HttpURLConnection.HTTP_OK) {

                        reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(con.getInputStream())));

                        String line;
                        // Lines are joined without separators, so the stored file is one
                        // comma-separated line, the form searchGeoid splits.
                        while ((line = reader.readLine()) != null) {
                            total.append(line);
                        }
                        if (total.length() > 0) {

                            try {

                                // The file is written under the same class lock that searches run
                                // under, so a search never reads a half-written file.
                                synchronized (GeoidCache.class) {
                                    FileOutputStream outputStream = context.openFileOutput(geo_id, Context.MODE_PRIVATE);
                                    try {
                                        outputStream.write(total.toString().getBytes());
                                    } finally {
                                        outputStream.close();
                                    }

                                    // Timestamp and hash are stored only after the file is closed;
                                    // once the stored hash matches, downloadNewL2gIfNeeded stops
                                    // fetching this band until the index hash changes.
                                    sp.edit().putLong(geo_id, System.currentTimeMillis()).apply();
                                    sp.edit().putString(value, key).apply();

                                    sp.edit().putInt("l2g_errors", 0).apply();

                                    // Cached ids may come from the old file, so every cached
                                    // result is dropped.
                                    mGeoidMap.clear();
                                }

                            } catch (Exception ex) {

                                ex.printStackTrace();

                                // Save failures are counted across calls: the first four raise the
                                // counter to 4, and from the fifth on the timestamp and hash are
                                // recorded anyway, so the band is not fetched again until its
                                // index hash changes.
                                int nError = sp.getInt("l2g_errors", 0);

                                if (nError > 3) {
                                    sp.edit().putLong(geo_id, System.currentTimeMillis()).apply();
                                    sp.edit().putString(value, key).apply();
                                } else {
                                    sp.edit().putInt("l2g_errors", nError + 1).apply();
                                }
                            }
                        }


                    } else {
                        throw new IOException("no resp");

                    }

                } catch (Exception ie) {

                    ie.printStackTrace();

                } finally {
                    try {
                        // Also closes the connection that stayed open for a successful read; a
                        // null con raises an exception that is ignored.
                        con.disconnect();
                    } catch (Exception ee) {
                    }
                }


            }
        };

        threadConnect.start();

    }

    /**
     * Starts a download for band id1, and for id2 when isDual, when the index hash for the band
     * differs from the hash stored in preferences ("0" if none). Returns true only when band id1
     * is known and its file timestamp is under seven days old; id2 never affects the result, and
     * any Throwable yields false.
     */
    private static boolean downloadNewL2gIfNeeded(Context context, int id1, int id2, boolean isDual) {

        boolean bRet = false;

        try {

            GeoidIndex index = GeoidIndex.getInstance();

            SharedPreferences sp = context.getSharedPreferences(GEOID_PREFS_NAME, Context.MODE_PRIVATE);

            Map<String, GeoidHash> map = index.getHashes();

            String value = null;

            // Negative band ids use an N prefix here but a minus sign in the file name: id1 = -34
            // gives preference key "N34", index key "geoid_N34" and file "-34_geoid".
            if (id1 < 0)
                value = "N" + Math.abs(id1);
            else
                value = String.valueOf(id1);

            // A band is handled only if preferences or the index already know it.
            if (sp.contains(value) || map.containsKey("geoid_" + value)) {

                String key = index.getHash("geoid_" + value);
                String geo_id = value.replace('N', '-') + "_geoid";


                // 604,800,000 ms is seven days.
                bRet = (System.currentTimeMillis() - sp.getLong(geo_id, 0)) < 60 * 60 * 24 * 7 * 1000;

                String keyExist = sp.getString(value, "0");

                if (!keyExist.equals(key))
                    fetchl2g(sp, context, geo_id, value, key);
            }


            if (isDual) {
                if (id2 < 0)
                    value = "N" + Math.abs(id2);
                else
                    value = String.valueOf(id2);

                if (sp.contains(value) || map.containsKey("geoid_" + value)) {

                    String key = index.getHash("geoid_" + value);

                    String keyExist = sp.getString(value, "0");

                    if (!keyExist.equals(key))
                        fetchl2g(sp, context, value.replace('N', '-') + "_geoid", value, key);
                }
            }


        } catch (Throwable ex) {
        }

        return bRet;
    }


    /**
     * Returns {minLat, minLon, maxLat, maxLon} for a square reaching radius metres each way, using
     * about 110.57 km per degree of latitude and that times cos(latitude) per degree of longitude.
     * For radius 20000 the latitude half-side is 20 / 110.574235 ≈ 0.1809°; at latitude 60 the
     * longitude half-side is about 0.3618°; near the poles the cosine nears 0 and the longitude
     * span grows without bound.
     */
    private static double[] getBoundingBox(double latitude, double longitude, int radius) {

        double kmInLatitude = 110.574235;
        double kmInLongitude = 110.572833 * Math.cos(Math.toRadians(latitude));
        double sideInDegLatitude = (radius / 1000.0) / kmInLatitude;
        double sideInDegLongitude = (radius / 1000.0) / kmInLongitude;

        double minLatitude = latitude - sideInDegLatitude;
        double minLongitude = longitude - sideInDegLongitude;
        double maxLatitude = latitude + sideInDegLatitude;
        double maxLongitude = longitude + sideInDegLongitude;

        double[] bounding = new double[4];
        bounding[0] = minLatitude;
        bounding[1] = minLongitude;
        bounding[2] = maxLatitude;
        bounding[3] = maxLongitude;

        return bounding;
    }


    /**
     * Checks a position at most once a day, starts any needed band downloads, and on a fraction of
     * calls runs a search that returns the nearest id; every other path returns 0. Unlike
     * getGeoidCache it neither rounds the coordinates nor caches the found id.
     */
    public static long refreshLocalCacheIfNeeded(Context context, double lastLat, double lastLong) {

        // The throttle key is the hash of the unrounded text, so 45.1 and 45.10001 are tracked
        // separately.
        long md = (lastLat + "/" + lastLong).hashCode();
        long datet = 0;
        try {
            if (mGeoidVerifiedMap.containsKey(md))
                datet = mGeoidVerifiedMap.get(md);
        } catch (Exception ex) {
        }

        // A position seen less than a day ago returns 0 at once; otherwise the time is recorded
        // before any work, so repeat calls are throttled even if the rest fails.
        if ((System.currentTimeMillis() - datet) < OneDayExpMills)
            return 0;
        else
            mGeoidVerifiedMap.put(md, System.currentTimeMillis());

        try {
            for (Iterator<Map.Entry<Long, Long>> it = mGeoidVerifiedMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, Long> n = it.next();
                if ((System.currentTimeMillis() - n.getValue()) > OneDayExpMills)
                    it.remove();
            }

        } catch (Exception ex) {
        }


        double[] centralLatLong = getBoundingBox(lastLat, lastLong, 20000);

        // Bands are the int casts of the box's south and north edges, which truncate toward zero:
        // latitude 45.1 gives 44.919 → 44 and 45.281 → 45, so two bands are searched; latitude
        // 45.5 gives 45 for both.
        int id1 = (int) centralLatLong[0];
        int id2 = (int) centralLatLong[2];

        boolean isDual = id1 != id2;
        boolean update = downloadNewL2gIfNeeded(context, id1, id2, isDual);


        // The search runs only when the current millisecond count is divisible by 3 after a fresh
        // band (update true), or by 7 otherwise, so roughly one call in three or seven goes on.
        long hourIndex = System.currentTimeMillis() % (update ? 3 : 7);

        if (hourIndex != 0)
            return 0;

        String geoid_value1 = id1 + "_geoid";
        String geoid_value2 = null;

        if (isDual)
            geoid_value2 = id2 + "_geoid";

        SharedPreferences sp = context.getSharedPreferences(GEOID_PREFS_NAME, Context.MODE_PRIVATE);

        //if we dont have a dt yet, create one
        if (!sp.contains(geoid_value1))
            sp.edit().putLong(geoid_value1, System.currentTimeMillis()).apply();

        if (geoid_value2 != null && !sp.contains(geoid_value2))
            sp.edit().putLong(geoid_value2, System.currentTimeMillis()).apply();

        // Only bands whose stored timestamp is within 15 days are searched; a band seeded just
        // above counts as fresh.
        boolean isExpired = (System.currentTimeMillis() - sp.getLong(geoid_value1, 0)) > DaysExpMills;

        if (isExpired)
            return 0;

        if (geoid_value2 != null) {
            isExpired = (System.currentTimeMillis() - sp.getLong(geoid_value2, 0)) > DaysExpMills;
            if (isExpired)
                return 0;
        }

        try {
            synchronized (GeoidCache.class) {
                return searchGeoid(context, centralLatLong, geoid_value1, geoid_value2, lastLat, lastLong);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return 0;

    }

    /**
     * Scans band file geoid_value1, and geoid_value2 too when it is not null, each read from
     * private storage first and from the l2g/ assets otherwise. Returns the id of the nearest
     * point strictly inside the box, or 0 if none falls inside; an IOException from a missing
     * asset reaches the caller. Each file is read as comma-separated id, latitude, longitude
     * triples.
     */
    private static long searchGeoid(Context context, double[] centralLatLong, String geoid_value1, String geoid_value2, double lastLat,
                                    double lastLong) throws IOException {

        long tmp = 0;
        double tmpMinDist = -1;

        String geoid_file = geoid_value1;

        for (int i = 0; i < 2; i++) {
            BufferedReader reader1 = null;
            try {
                reader1 = new BufferedReader(new InputStreamReader(context.openFileInput(geoid_file)));
            } catch (Exception ex) {
            }

            if (reader1 == null) {
                AssetManager assetManager = context.getAssets();
                reader1 = new BufferedReader(new InputStreamReader(assetManager.open("l2g/" + geoid_file)));
            }

            StringBuilder total = new StringBuilder();
            String line;
            while ((line = reader1.readLine()) != null) {
                total.append(line);
            }
            reader1.close();

            String[] items = total.toString().split(",");

            for (long k = 0, ksize = items.length; k < ksize; k = k + 3) {

                long ivalue = Long.parseLong(items[(int) k]);
                double la = Double.parseDouble(items[(int) (k + 1)]);
                double lo = Double.parseDouble(items[(int) (k + 2)]);

                // Points on or outside the box edges are skipped before any distance is computed.
                if (!(la < centralLatLong[2] && la > centralLatLong[0] &&
                        lo < centralLatLong[3] && lo > centralLatLong[1]))
                    continue;

                // Flat-earth distance in km at 111.12 km per degree, with longitude scaled by the
                // cosine of the point's latitude (57.3 ≈ degrees per radian): a point 0.01° due
                // north is 1.1112 km away.
                double dist = Math.sqrt(
                        Math.pow(111.12 * (la - lastLat), 2) +
                                Math.pow(Math.cos(la / 57.3) * ((lastLong - lo) * 111.12), 2)
                );

                // -1 marks that no candidate has been seen yet; on equal distance the earlier
                // point is kept.
                if (tmpMinDist == -1 || dist < tmpMinDist) {
                    tmpMinDist = dist;
                    tmp = ivalue;
                }


            }


            if (geoid_value2 == null)
                break;

            geoid_file = geoid_value2;
        }

        return tmp;
    }

    /**
     * Returns the id nearest to the position, cached by rounded position, or 0 when nothing is
     * found or an exception occurs. Results are cached only when the search completes, 0 results
     * included. Unlike refreshLocalCacheIfNeeded it always searches on a cache miss and ignores
     * band age.
     */
    public static long getGeoidCache(Context context, double lastLat, double lastLong) {

        try {

            System.currentTimeMillis();

            // Rounds to four decimals, about 11 m of latitude, so nearby fixes share a cache
            // entry: 45.123456 becomes 45.1235.
            lastLat = Math.round(lastLat * 10000.0) / 10000.0;
            lastLong = Math.round(lastLong * 10000.0) / 10000.0;

            String key = lastLat + "/" + lastLong;

            // The key is the 32-bit String hash widened to long, so entries are matched by hash
            // rather than by text.
            long md = key.hashCode();

            try {
                synchronized (GeoidCache.class) {
                    if (mGeoidMap.containsKey(md))
                        return mGeoidMap.get(md);
                }
            } catch (Exception ex) {
            }


            SharedPreferences sp = context.getSharedPreferences(GEOID_PREFS_NAME, Context.MODE_PRIVATE);

            // Seeds preferences from the bundled l2g_md5.txt: each line's first comma field
            // becomes a key with the second as its string value, the same kind of entry fetchl2g
            // writes for a band hash. The 127 marker is applied in the same edit, so a read
            // failure leaves no marker and seeding is retried on the next call.
            if (!sp.contains("local_l2g_md5") || sp.getInt("local_l2g_md5", 0) != 127) {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            context.getAssets().open("l2g_md5.txt")));

                    SharedPreferences.Editor edit = sp.edit();
                    String line;
                    while ((line = reader.readLine()) != null) {

                        String[] parts = line.split(",");
                        edit.putString(parts[0], parts[1]);
                    }
                    reader.close();

                    edit.putInt("local_l2g_md5", 127).apply();


                } catch (IOException ioex) {
                    ioex.printStackTrace();

                }
            }

            double[] centralLatLong = getBoundingBox(lastLat, lastLong, 20000);

            int id1 = (int) centralLatLong[0];
            int id2 = (int) centralLatLong[2];

            boolean isDual = id1 != id2;

            String geoid_value1 = id1 + "_geoid";
            String geoid_value2 = null;

            if (isDual)
                geoid_value2 = id2 + "_geoid";

            //if we dont have a dt yet, create one
            if (!sp.contains(geoid_value1))
                sp.edit().putLong(geoid_value1, System.currentTimeMillis()).apply();

            if (geoid_value2 != null && !sp.contains(geoid_value2))
                sp.edit().putLong(geoid_value2, System.currentTimeMillis()).apply();

            // The return value is ignored; any download runs in the background, and this call
            // searches the files already present.
            downloadNewL2gIfNeeded(context, id1, id2, isDual);

            long tmp;
            synchronized (GeoidCache.class) {
                tmp = searchGeoid(context, centralLatLong, geoid_value1, geoid_value2, lastLat, lastLong);

                mGeoidMap.put(md, tmp);
            }


            return tmp;

        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

    }
}
