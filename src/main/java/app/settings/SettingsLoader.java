/*
 * Keeps the app's JSON settings as a process-wide singleton: the constructor loads the copy cached
 * in SharedPreferences, or the bundled default when none is cached, and hands the parsed object to
 * WeatherData. loadIfNeeded then asks the backend on a background thread, sending the cached hash
 * so the server can answer that nothing changed, and stores any new hash and JSON before telling
 * the listener. Failures inside that request fall back to the default settings, and the listener
 * sees an error flag only when even those cannot be parsed. The static getDString decrypts
 * resource strings with a lazily built AES key and is also used by BackendSettings to read server
 * addresses.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import app.net.NetUtils;

public class SettingsLoader {

    /**
     * Called from the loader thread, not the UI thread; error is true only when neither fetched
     * nor default settings could be applied.
     */
    public interface SettingsListener {
        public void AppSettingsLoaded(boolean error);
    }

    private static final String TAG = "b";

    private static byte[] mKey;
    /**
     * Static so BackendSettings can read them without an instance; the constructor overwrites them
     * from preferences.
     */
    private static boolean mUseDefaultHTTPS = true, mGeolocReqUseHTTPS = true;
    private boolean mRunningOnChromebook;
    private final String PREF_SETTING_DATA = "v2_settings_data";
    private final String PREF_SETTING_HASH = "v2_settings_hash";
    private final String PREF_SETTING_VALIDITY = "v2_settings_validity";

    private String mDefaultCacheSettings, mHash, mJsonStringSettings;
    private JSONObject mJsonSettings;
    private boolean mSettingsExpired;
    private BackendSettings mAppConnSettings;
    private SharedPreferences mPrefs;
    private static SettingsLoader mInstance;

    private SettingsLoader(final SharedPreferences prefs, String defaultCacheSettings) {

        mDefaultCacheSettings = defaultCacheSettings;

        mPrefs = prefs;
        // The hash 0 is sent to the backend when nothing has been saved yet.
        mHash = prefs.getString(PREF_SETTING_HASH, "0");
        mJsonStringSettings = mPrefs.getString(PREF_SETTING_DATA, "");

        mUseDefaultHTTPS = mPrefs.getBoolean("AUseDefaultHTTPS", true);
        mGeolocReqUseHTTPS = mPrefs.getBoolean("AGeolocReqUseHTTPS", true);

        if (mJsonStringSettings == null || (mJsonStringSettings != null && mJsonStringSettings.equals(""))) {
            //! The settings are not stored in the cache, use the default ones
            mJsonStringSettings = defaultCacheSettings;

        } else {
            /** Validate the Settings
            * Validate to 30 days
            * */
            final long VALIDITY = 60 * 60 * 24 * 30 * (1000L);
            // A stored stamp of 0 means none; the window is 60*60*24*30 seconds times 1000L, that
            // is 2,592,000,000 ms, computed as a long because of the L factor.
            long curValidity = mPrefs.getLong(PREF_SETTING_VALIDITY, 0L);

            if (curValidity == 0) {
                //! No current Validity has been found lets set the current timecache
                mPrefs.edit().putLong(PREF_SETTING_VALIDITY, System.currentTimeMillis()).apply();

            } else if ((System.currentTimeMillis() - curValidity) > VALIDITY) {
                // Expired data is still parsed and used below; the flag only reports the age, and
                // resetting the stamp to 0 makes the next construction start a new 30-day window.
                mSettingsExpired = true;
                mPrefs.edit().putLong(PREF_SETTING_VALIDITY, 0).apply();
            }
        }

        try {
            // An empty string leaves mJsonSettings null and WeatherData uninitialized; a parse
            // error in the cached copy falls back to the default text, and if that fails too the
            // error is swallowed.
            if (!mJsonStringSettings.equals("")) {
                mJsonSettings = new JSONObject(mJsonStringSettings);
                WeatherData.initInstance(mJsonSettings, mPrefs);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                mJsonStringSettings = defaultCacheSettings;
                mJsonSettings = new JSONObject(mJsonStringSettings);
                WeatherData.initInstance(mJsonSettings, mPrefs);
            } catch (Exception ignore) {
            }
        }

    }

    /**
     * Drops the singleton so the next initInstance builds a new one from preferences; getInstance
     * throws until then.
     */
    public static void clean() {
        mInstance = null;

    }

    /**
     * AES in ECB mode with PKCS5 padding; throws if the key is missing or the input length is not
     * a whole number of blocks.
     */
    private static byte[] decrypt(byte key[], byte[] message)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec ks = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, ks);
        return cipher.doFinal(message);
    }

    /**
     * Builds the key bytes once and caches them in the static field; the context is not used. On
     * failure mKey stays null, so the next decrypt throws and getDString returns an empty string.
     */
    private static void fetchK(final Context context) {
        try {

            /** K String */
            final String sKData = "155d183fefcb0a628840abbba6f73632";

            if (mKey == null)
                mKey = new BigInteger(sKData, 16).toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDString(final Context context, final String data) {
        try {
            fetchK(context);
            // The Base64 text is decoded with the NO_PADDING flag, decrypted, turned into a String
            // with the platform charset and trimmed; any exception yields an empty string instead
            // of propagating.
            return new String(SettingsLoader.decrypt(mKey, Base64.decode(data.getBytes(), Base64.NO_PADDING))).trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static SettingsLoader getInstance() throws Exception {
        if (mInstance == null) {
            throw new Exception("You must call init instance first");
        }
        return mInstance;
    }

    /**
     * Singleton getting for the class
     *
     * @param prefs
     * @param defaultCacheSettings
     * @return SettingsLoader
     */
    public static SettingsLoader initInstance(final SharedPreferences prefs, String defaultCacheSettings) {

        // Only the first call builds the instance, so later calls ignore defaultCacheSettings;
        // they only swap in the given preferences, which the loader thread then writes to.
        if (mInstance == null) {
            mInstance = new SettingsLoader(prefs, defaultCacheSettings);
        }
        mInstance.mPrefs = prefs;

        return mInstance;
    }

    public static boolean isDefaultHTTPS() {
        return mUseDefaultHTTPS;
    }

    public static boolean isGeolocReqUseHTTPS() {
        return mGeolocReqUseHTTPS;
    }

    public String getFullJsonSettings() {
        return mJsonStringSettings;
    }

    public JSONObject getJsonSettings() {
        return mJsonSettings;
    }

    public String getSettingsHash() {
        return mHash;
    }

    public boolean isRunningOnChromebook() {
        return mRunningOnChromebook;
    }

    public boolean isSettingsExpired() {
        return mSettingsExpired;
    }

    /**
     * Returns at once after starting a new thread; results arrive only through the listener
     * callback.
     */
    public void loadIfNeeded(final SettingsListener parentActivity) {
        final Thread thrSSockets = new Thread() {

            @Override
            public void run() {

                // The listener must also be an Activity, since it serves as the Context for
                // BackendSettings and NetUtils.
                Activity parentActivityTmp = (Activity) parentActivity;

                // Kept across calls so the connection settings' server index and HTTPS flag
                // persist between loads.
                if (mAppConnSettings == null) {
                    mAppConnSettings = new BackendSettings(parentActivityTmp, BackendSettings.DST_APP);
                }

                HttpURLConnection urlConnection = null;
                StringBuilder result = new StringBuilder();
                String url = "";
                // Set just before a success callback so that an exception thrown from the listener
                // is not answered with a second callback.
                boolean notified = false;
                try {
                    final String appVer = mPrefs.getString("app_version", ""), os = "Android";
                    int retries = 0;
                    int response = 0;
                    boolean doRetry = false;

                    // At most TOTAL_BACKENDS attempts: retries becomes 1 and 2 after the first two
                    // failures, and after the third failure ++retries gives 3, which ends the
                    // loop.
                    do {
                        try {
                            url = mAppConnSettings.getBackendURL() + "/asettings?os=" + os + "&hash="
                                    + mHash + "&appver=" + appVer;

                            final URL urlServ = new URL(url);

                            // create HttpURLConnection
                            urlConnection = (HttpURLConnection) urlServ.openConnection();
                            // The 5000 ms default is multiplied by an integer factor from NetUtils
                            // for the current connection; with a factor of 2 both timeouts become
                            // 10000 ms.
                            int timeout = BackendSettings.DEFAULT_BACKEND_TIMEOUT * (NetUtils
                                    .isMobileConnecSlow(parentActivityTmp));

                            urlConnection.setConnectTimeout(timeout);
                            urlConnection.setReadTimeout(timeout);
                            urlConnection.connect();

                            response = urlConnection.getResponseCode();
                            // A non-200 status becomes an IOException so it takes the same retry
                            // path as a network failure.
                            if (response != HttpURLConnection.HTTP_OK) {
                                throw new IOException("no resp");
                            }

                            doRetry = false;
                        } catch (IOException e) {
                            doRetry = true;
                            if (urlConnection != null) {
                                try {
                                    urlConnection.disconnect();
                                } catch (Exception ignore) {
                                }
                            }
                            e.printStackTrace();
                        }

                    } while (doRetry && ++retries < BackendSettings.TOTAL_BACKENDS);


                    // After three failed attempts response holds the last status, or 0 if no
                    // response arrived, so the body stays empty and the No settings received
                    // branch handles it; otherwise the body comes from the final attempt's
                    // connection.
                    if (response == 200) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    }

                    String resultString = (result.toString()).trim();

                    // OK:SAME_HASH must be tested before the general OK: prefix, or it would be
                    // split as a new hash with no JSON.
                    if (resultString.startsWith("ERR:")) {
                        throw new Exception(resultString);
                    } else if (resultString.startsWith("OK:SAME_HASH")) {
                        notified = true;
                        parentActivity.AppSettingsLoaded(false);
                    } else if (resultString.startsWith("OK:")) {
                        // Example: OK:abc#{"k":1} gives token[0] abc as the new hash and token[1]
                        // the JSON; the -1 limit keeps trailing empty parts, and a body without #
                        // makes token[1] throw, which is reported as a parse error.
                        final String[] token = resultString.substring(3).split("#", -1);

                        try {
                            // The JSON is parsed and applied before anything is written to
                            // preferences, so a body that fails to parse never replaces the cached
                            // copy.
                            mJsonSettings = new JSONObject(token[1]);
                            WeatherData.initInstance(mJsonSettings, mPrefs);
                        } catch (Exception ex) {
                            throw new Exception("Error parsing JSON:" + ex.toString());
                        }

                        mPrefs.edit().putString(PREF_SETTING_HASH, token[0]).apply();
                        mPrefs.edit().putString(PREF_SETTING_DATA, token[1]).apply();
                        mHash = token[0];
                        mJsonStringSettings = token[1];

                        notified = true;
                        parentActivity.AppSettingsLoaded(false);
                    } else {
                        throw new Exception("No settings received");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the listener already reported success, returning here avoids replacing
                    // the just-applied settings and calling the listener again.
                    if (notified) {
                        return;
                    }
                    try {
                        // The bundled default is not written to preferences, so the cached copy
                        // and hash stay for the next start.
                        mJsonStringSettings = mDefaultCacheSettings;
                        mJsonSettings = new JSONObject(mJsonStringSettings);

                        WeatherData.initInstance(mJsonSettings, mPrefs);

                        parentActivity.AppSettingsLoaded(false);
                    } catch (Exception exFinal) {
                        // Reported as an error only when even the default text cannot be parsed or
                        // applied.
                        parentActivity.AppSettingsLoaded(true);
                    }

                } finally {
                    // Closes the final attempt's connection whether the body was read or an
                    // exception occurred.
                    try {
                        if (urlConnection != null)
                            urlConnection.disconnect();
                    } catch (Exception ignore) {
                    }
                }
            }
        };
        thrSSockets.start();
    }

    /**
     * Only stores the flag returned by isRunningOnChromebook; nothing else in this class reads it.
     */
    public void setInfoRunningOnChromebook(boolean runningOnChromebook) {
        this.mRunningOnChromebook = runningOnChromebook;
    }
}
