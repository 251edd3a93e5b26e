/*
 * Chooses the base URL for one kind of backend destination, rotating among three servers per
 * destination as connection errors are reported and returning to the first server once errors
 * stop. The constructor decrypts all twelve server addresses from string resources through
 * SettingsLoader.getDString, so a resource that fails to decrypt becomes an empty host after the
 * scheme. Callers ask getBackendURL before each request and call notifyErrorConnection or
 * notifySSLErrorConnection on failure. These three methods synchronize on the instance because
 * they share the server index, the error time and the scheme flag.
 */
package app.settings;

import android.content.Context;

import app.weather.resources.StringResources;

public class BackendSettings {

    private static final String TAG = "a";

    /**
     * Destination codes passed to the constructor; DST_PROXY_IMG has no URLs of its own and is
     * served by the radar and satellite set in getBackendURL.
     */
    public static final int DST_APP = 1, DST_PROXY_IMG = 2, DST_RADAR_SAT_IMG = 3, DST_L2G = 4, DST_WMULTI = 5;
    /**
     * Number of servers per destination; notifyErrorConnection wraps the index modulo this, and
     * SettingsLoader caps its retry loop at it.
     */
    public static final int TOTAL_BACKENDS = 3;
    public static int DEFAULT_BACKEND_TIMEOUT = 5000;
    public static int TIMEOUT_ADD_EXTRA = 2000;
    /**
     * Index 0 to 2 of the server in use; only notifyErrorConnection advances it and only
     * getBackendURL resets it.
     */
    private int mCurSrvID;
    private int mCurDst;
    private String mDST_APP_url0, mDST_APP_url1, mDST_APP_url2;
    private String mRAD_SAT_url0, mRAD_SAT_url1, mRAD_SAT_url2;
    private String mWMULTI_url0, mWMULTI_url1, mWMULTI_url2;
    private String mL2g_url0, mL2g_url1, mL2g_url2;
    private long mLastErrorTimeMills;
    private boolean mUseHTTPS;

    public BackendSettings(final Context con, final int dst) {
        mCurDst = dst;
        mCurSrvID = 0;
        // The scheme starts from the static flag SettingsLoader reads from preferences, so before
        // any SettingsLoader is built it uses that field's initial value of true.
        mUseHTTPS = SettingsLoader.isDefaultHTTPS();
        mDST_APP_url0 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_APP_URL0));
        mDST_APP_url1 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_APP_URL1));
        mDST_APP_url2 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_APP_URL2));

        mRAD_SAT_url0 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_RADAR_SAT_IMG_URL0));
        mRAD_SAT_url1 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_RADAR_SAT_IMG_URL1));
        mRAD_SAT_url2 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_RADAR_SAT_IMG_URL2));

        mL2g_url0 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_L2G_URL0));
        mL2g_url1 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_L2G_URL1));
        mL2g_url2 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_L2G_URL2));

        mWMULTI_url0 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_WMULTI_URL0));
        mWMULTI_url1 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_WMULTI_URL1));
        mWMULTI_url2 = SettingsLoader.getDString(con, con.getResources().getString(StringResources.DST_WMULTI_URL2));
    }

    public synchronized String getBackendURL() {

        // Example: an error at time T moves index 0 to 1; a call at T + 301000 ms exceeds 300000
        // and returns the primary URL again, while a call at T + 200000 still returns the second
        // server.
        if (mCurSrvID > 0) {
            // 5 min till can revert to primary server
            if ((System.currentTimeMillis() - mLastErrorTimeMills) > 300000L) {

                mCurSrvID = 0;
            }
        }

        String prefix = (mUseHTTPS ? "https://" : "http://");
        // Because the index stays within 0 to 2, each case returns before reaching the next one; a
        // destination code outside the five constants returns null.
        switch (mCurDst) {
            case DST_APP:
                if (mCurSrvID == 0) {
                    return prefix + mDST_APP_url0;
                } else if (mCurSrvID == 1)
                    return prefix + mDST_APP_url1;
                else if (mCurSrvID == 2)
                    return prefix + mDST_APP_url2;
            case DST_PROXY_IMG:
            case DST_RADAR_SAT_IMG:
                if (mCurSrvID == 0) {
                    return prefix + mRAD_SAT_url0;
                } else if (mCurSrvID == 1)
                    return prefix + mRAD_SAT_url1;
                else if (mCurSrvID == 2)
                    return prefix + mRAD_SAT_url2;
            case DST_L2G:
                if (mCurSrvID == 0) {
                    return prefix + mL2g_url0;
                } else if (mCurSrvID == 1)
                    return prefix + mL2g_url1;
                else if (mCurSrvID == 2)
                    return prefix + mL2g_url2;
            case DST_WMULTI:
                if (mCurSrvID == 0) {
                    return prefix + mWMULTI_url0;
                } else if (mCurSrvID == 1)
                    return prefix + mWMULTI_url1;
                else if (mCurSrvID == 2)
                    return prefix + mWMULTI_url2;
        }
        return null;
    }

    /**
     * Example of the wrap: index 2 becomes 3, and 3 % 3 gives 0, so a third error returns to the
     * primary server; each call also restarts the five-minute revert window.
     */
    public synchronized void notifyErrorConnection() {
        mCurSrvID++;
        mCurSrvID = mCurSrvID % TOTAL_BACKENDS;
        mLastErrorTimeMills = System.currentTimeMillis();
    }

    /**
     * Downgrades to plain HTTP for the remaining life of this instance; nothing here sets the flag
     * back to true.
     */
    public synchronized void notifySSLErrorConnection() {
        mUseHTTPS = false;
    }

}
