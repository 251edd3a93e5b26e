/*
 * Keeps one process-wide, ordered map of saved locations keyed by location name, along with unit
 * and locale settings, and stores the locations in SharedPreferences as one delimited string.
 * loadAllLocations rebuilds the map from that string and saveAllLocations writes it back grouped
 * by type. addLocation and replaceLocation re-sort the map by type through LocationTypeComparator.
 * Location2 holds one entry's type, geo id, name, country, coordinates and a time zone that a
 * separate "tz_prefs" file can override per geo id. Methods that touch the map are synchronized on
 * the manager, but the unit, locale and geo-position flag accessors are not.
 */
package app.geo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class LocationManager2 {
    /**
     * Wind speed codes run from 1 to 6, and the pressure codes below reuse the same numbers, so a
     * value only has meaning together with the getter it came from.
     */
    public static final int WIND_SPEED_KMH = 0x1;
    public static final int WIND_SPEED_MPH = 0x2;
    public static final int WIND_SPEED_MPS = 0x3;
    public static final int WIND_SPEED_FPS = 0x4;
    public static final int WIND_SPEED_KNOTS = 0x5;
    public static final int WIND_SPEED_BEAUFORT = 0x6;
    public static final int PRESSURE_HPA = 0x1;
    public static final int PRESSURE_MMHG = 0x2;
    public static final int PRESSURE_TORR = 0x3;
    public static final int PRESSURE_INHG = 0x4;
    public static final int PRESSURE_MB = 0x5;
    public static final int PRESSURE_KPA = 0x6;

    /**
     * FIELD_SEP splits the eight fields of one stored record and REC_SEP splits records, so the
     * stored string parses back correctly only while no name, time zone or country contains either
     * character.
     */
    public static final String FIELD_SEP = "#";
    public static final String REC_SEP = "¦";
    public static String PREF_SAVED_LOCATIONS = "saved_locations";

    /**
     * Holds the shared instance that getInstance builds lazily; clean() resets it to null so the
     * next getInstance call builds an empty one.
     */
    public static LocationManager2 mInstance = null;
    private static final String TAG = "c";

    /**
     * Keys are location names. Iteration order is the order in which entries are listed and saved,
     * and addLocation, replaceLocation and reorderFavorites rebuild it.
     */
    private LinkedHashMap<String, Location2> mLocationList;
    private String mCurLocale = "EN";
    /**
     * Name-based key set by setCurLocation; it is not checked against the map when it is set.
     */
    private String mCurLocationKey;
    private boolean mUseMetric;
    private int mWindSpeedType = WIND_SPEED_KMH;
    private boolean mGeoPosFound = false;
    /**
     * Starts at -1, which lies outside the PRESSURE_ constant range of 1 to 6, until
     * setPressureUnit is called.
     */
    private int mPressureUnit = -1;

    private LocationManager2() {
        mLocationList = new LinkedHashMap<>();
    }

    /**
     * The static synchronized lock keeps two threads from each building an instance on the first
     * call.
     */
    public static synchronized LocationManager2 getInstance() {
        if (mInstance == null)
            mInstance = new LocationManager2();
        return mInstance;
    }

    /**
     * The old instance's map is set to null before the instance is dropped, so code still holding
     * that instance sees a null map, while getInstance afterwards returns a new empty manager.
     */
    public static void clean() {
        if (mInstance != null) {
            mInstance.mLocationList = null;
            mInstance = null;
        }
    }

    /**
     * Returns a separate manager with its own empty map that is never stored in mInstance, so
     * loading into it leaves the shared instance untouched.
     */
    public static LocationManager2 getDifferentProcessInstance() {
        return new LocationManager2();
    }

    /**
     * Putting a key that already exists replaces its value in place before the re-sort below.
     */
    public synchronized void addLocation(String locKey, Location2 loc) {
        mLocationList.put(locKey, loc);

        // The comparator reads types from mLocationList, which already holds the new entry, so
        // every key it is asked about resolves. Sorting is ascending by type and keeps the earlier
        // entry first among equal types; for example GPS(1), FAV(4), LAST_SELECTION(3) become GPS,
        // LAST_SELECTION, FAV.
        TreeMap<String, Location2> sorted_map = new TreeMap<String, Location2>(new LocationTypeComparator(mLocationList));
        sorted_map.putAll(mLocationList);

        // Copying into a LinkedHashMap freezes the sorted order in a map whose lookups use
        // ordinary key equality instead of the comparator.
        mLocationList = new LinkedHashMap<>(sorted_map);
    }

    /**
     * @return true if an automatic location (type_lbs or type_gps) has been created already, false otherwise.
     */
    public synchronized boolean autoGpsLocExists() {
        // A null map, as left by clean(), counts as having no automatic location.
        if (mLocationList == null)
            return false;

        ArrayList<String> holding_locs = new ArrayList<>(mLocationList.keySet());
        for (String key : holding_locs) {
            Location2 loc = mLocationList.get(key);
            if (loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS)
                return true;
        }

        return false;
    }

    public synchronized void cleanupAutoLoc() {
        // Keys are copied first so that entries can be removed from mLocationList inside the loop
        // without a ConcurrentModificationException. Unlike cleanupPreviousAutoLoc, this removes
        // every GPS and LBS entry.
        ArrayList<String> holding_locs_list = new ArrayList<>(mLocationList.keySet());

        for (String key : holding_locs_list) {
            Location2 loc = mLocationList.get(key);
            if (loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS)
                mLocationList.remove(key);
        }
    }

    /**
     * Search and remove a previous GPS or LBS automatically added, if any.
     * If the previously found location is equal to the newGeoId we don't remove it.
     *
     * @param newGeoId The new geo id found for the location.
     */
    public synchronized void cleanupPreviousAutoLoc(long newGeoId) {
        ArrayList<String> holding_locs_list = new ArrayList<>(mLocationList.keySet());

        for (String key : holding_locs_list) {
            Location2 loc = mLocationList.get(key);
            // An automatic location whose geo id equals newGeoId is kept, and the scan moves on to
            // the next automatic one.
            if ((loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS) && loc.getLocGeoID() != newGeoId) {
                mLocationList.remove(key);
                break; // Only the first match is removed.
            }
        }
    }

    /**
     * Search and remove a previous Last Selection, if any.
     * If the previously found location is equal to the newGeoId we don't remove it.
     *
     * @param newGeoId The new geo id found for the location.
     * @return true if an item is removed, otherwise false.
     */
    @SuppressWarnings("UnusedReturnValue")
    public synchronized boolean cleanupPreviousLastSelection(long newGeoId) {
        boolean bToReturn = false;
        ArrayList<String> holding_locs_list = new ArrayList<>(mLocationList.keySet());

        for (String key : holding_locs_list) {
            Location2 loc = mLocationList.get(key);
            // Follows the same rule as cleanupPreviousAutoLoc but for TYPE_LAST_SELECTION: the
            // first entry with a different geo id is removed and true is returned, and an entry
            // with a matching id is passed over.
            if (loc.getType() == Location2.TYPE_LAST_SELECTION && loc.getLocGeoID() != newGeoId) {
                mLocationList.remove(key);
                bToReturn = true;
                break; // Only the first match is removed.
            }
        }

        return bToReturn;
    }

    public synchronized void deleteLocation(String locKey) {
        if (mLocationList.containsKey(locKey)) {
            // Automatic GPS and LBS entries are not removed here, and an unknown key does nothing;
            // cleanupAutoLoc and cleanupPreviousAutoLoc are what drop automatic entries.
            int locType = mLocationList.get(locKey).getType();
            if (locType != Location2.TYPE_AUTO_GPS && locType != Location2.TYPE_AUTO_LBS)
                mLocationList.remove(locKey);
        }
    }

    public synchronized ArrayList<Location2> getAllFavorites() {
        // Returns favorites in current map order, in a new list that holds the same Location2
        // objects as the map.
        ArrayList<Location2> favorites = new ArrayList<>();
        ArrayList<String> holding_locs = new ArrayList<>(mLocationList.keySet());
        for (String key : holding_locs) {
            if (mLocationList.get(key).getType() == Location2.TYPE_FAV)
                favorites.add(mLocationList.get(key));
        }
        return favorites;
    }

    public synchronized Location2 getCurLocation() {
        if (mCurLocationKey == null)
            return null;

        // A key that is set but missing from the map yields null, because LinkedHashMap.get
        // returns null for absent keys.
        if (mLocationList.containsKey(mCurLocationKey))
            return mLocationList.get(mCurLocationKey);
        return mLocationList.get(mCurLocationKey);
    }

    public synchronized Location2 getDefaultGPSLocation() {
        final ArrayList<String> holding_locs = new ArrayList<>(mLocationList.keySet());
        // Prefers the first automatic location in map order, then falls back to the first entry of
        // any type, and otherwise returns null.
        for (String key : holding_locs) {
            if (mLocationList.get(key).getType() == Location2.TYPE_AUTO_GPS || mLocationList.get(key).getType() == Location2.TYPE_AUTO_LBS)
                return mLocationList.get(key);
        }

        Location2 location = getFirstLocation();
        if (location != null)
            return location;

        // At this point we really have no locations at all, so we return null.
        return null;
    }

    public synchronized Location2 getFirstLocation() {
        if (mLocationList == null)
            return null;

        // This is the first value in iteration order, which after addLocation is the entry with
        // the lowest type.
        final ArrayList<Location2> holding_array = new ArrayList<>(mLocationList.values());
        if (holding_array.size() == 0)
            return null;
        return holding_array.get(0);
    }

    public synchronized ArrayList<Location2> getListULocationCopy() {
        // The list is new but its elements are the stored Location2 objects, so the caller may
        // reorder the list, while changes to an element reach the stored entry.
        return new ArrayList<>(mLocationList.values());
    }

    /**
     * Looks up by map key; loadAllLocations keys its entries by location name.
     */
    public synchronized Location2 getLocation(String cityId) {
        return mLocationList.get(cityId);
    }

    @SuppressWarnings("unused")
    public int getLocationsSize() {
        if (mLocationList == null)
            return 0;
        else
            return mLocationList.size();
    }

    public int getPressureUnit() {
        return mPressureUnit;
    }

    public boolean getUseMetric() {
        return mUseMetric;
    }

    public String getUserLocale() {
        return mCurLocale;
    }

    public int getWindSpeedType() {
        return mWindSpeedType;
    }

    public boolean isGeoPosFound() {
        return mGeoPosFound;
    }

    public synchronized void loadAllLocations(SharedPreferences sharedPrefs) {
        try {
            // An absent preference yields the empty default, which sends the code into the seeding
            // branch below.
            String locations = sharedPrefs.getString(PREF_SAVED_LOCATIONS, "");

            if (locations.equals("")) {
                // On first run the seed is the INIT_FAV_LOC value, then REC_SEP, then a favorite
                // record made by putting TYPE_FAV in front of GeoSettings.default_favs_locs;
                // without INIT_FAV_LOC only that favorite record is used. The seed is written back
                // so that later loads read the same string.
                if (sharedPrefs.contains("INIT_FAV_LOC")) {
                    locations = sharedPrefs.getString("INIT_FAV_LOC", GeoSettings.default_favs_locs);
                    locations += REC_SEP;
                    locations += String.valueOf(Location2.TYPE_FAV) + GeoSettings.default_favs_locs;
                } else
                    locations = String.valueOf(Location2.TYPE_FAV) + GeoSettings.default_favs_locs;
                sharedPrefs.edit().putString(PREF_SAVED_LOCATIONS, locations).apply();
            }

            // The -1 limit keeps trailing empty strings, so a record that ends in an empty country
            // still has a field at index 7.
            String location_records[] = locations.split(REC_SEP, -1);
            int recs = location_records.length;
            // The map is cleared before parsing, so after a NumberFormatException it holds only
            // the records that were parsed before the bad one.
            mLocationList.clear();
            for (int x = 0; x < recs; ++x) {
                // Record layout is type#geoId#name#timeZone#lat#lon#countryCode#country; for
                // example "4#42#Lyon#Europe/Paris#45.76#4.84#FR#France" becomes a favorite keyed
                // "Lyon" with geo id 42.
                String location_fields[] = location_records[x].split(FIELD_SEP, -1);
                Location2 loc = new Location2();

                loc.setType(Integer.parseInt(location_fields[0]));
                loc.setLocationGeoID(Long.parseLong(location_fields[1]));
                loc.setLocationName(location_fields[2]);
                loc.setTimeZone(location_fields[3]);
                loc.setGeoPos(Double.parseDouble(location_fields[4]), Double.parseDouble(location_fields[5]));
                loc.setLocationCountryCode(location_fields[6]);
                loc.setLocationCountry(location_fields[7]);
                // Keyed by name, so two records with the same name collapse into one entry: the
                // later record's values win and the entry keeps the earlier record's position.
                mLocationList.put(loc.getLocationName(), loc);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load and return the default location.
     * The default location is identified with the key "last_loc".
     *
     * @param sharedPrefs The shared preference instance for the app.
     * @return The location named by recent_key or by the key "last_loc". If neither has been found returns the last automatic location, or null.
     */
    public synchronized Location2 loadDefaultLocation(SharedPreferences sharedPrefs, String recent_key) {
        // Reloads from preferences first, which replaces any unsaved changes in the map.
        loadAllLocations(sharedPrefs);

        // A recent_key that names an existing location wins over the stored "last_loc" name.
        if (recent_key != null) {
            final ArrayList<String> holding_locs = new ArrayList<>(mLocationList.keySet());
            for (String key : holding_locs) {
                Location2 loc = mLocationList.get(key);
                if (loc.getLocationName().equals(recent_key)) // Name still exists in the locations list, so we proceed.
                    return loc;
            }
        }

        String location_name = sharedPrefs.getString("last_loc", "");

        Location2 default_loc = null;

        // Only the name of the last location is stored in preferences, so we match by name.
        final ArrayList<String> holding_locs = new ArrayList<>(mLocationList.keySet());
        // Scanning continues past automatic entries, so when no name matches, the result is the
        // last automatic location in map order, not the first; for example [GPS A, FAV B, LBS C]
        // with no match returns C.
        for (String key : holding_locs) {
            Location2 loc = mLocationList.get(key);
            if (loc.getLocationName().equals(location_name)) // At least one saved location it exists
                return loc;
            else if (loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS)
                default_loc = loc;
        }

        return default_loc;
    }

    public synchronized boolean locationExists(String locationName) {
        if (mLocationList == null)
            return false;

        return mLocationList.containsKey(locationName);
    }

    /**
     * Builds a new map holding the first automatic entry, then the entries in names_array order
     * matched by mFormattedAddress. Anything else is dropped, including further automatic entries
     * and locations missing from names_array; for example map {GPS G, FAV X, FAV Y} with names [Y,
     * X] gives G, Y, X.
     */
    public synchronized void reorderFavorites(ArrayList<GeoAddress> names_array) {
        LinkedHashMap<String, Location2> reordered_locs_list = new LinkedHashMap<>();
        final ArrayList<String> holding_locs_list = new ArrayList<>(mLocationList.keySet());

        // First we copy the first automatic (GPS or LBS) location, if any
        for (String key : holding_locs_list) {
            Location2 loc = mLocationList.get(key);
            if (loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS) {
                // If this automatic key also appears in names_array, the later put keeps it in
                // first place.
                reordered_locs_list.put(key, loc);
                break;
            }
        }

        int size = names_array.size();
        for (int i = 0; i < size; ++i) {
            // This operation is safe because mLocationList is the list based on the unchanged previous order.
            // We only reposition the elements at different positions in a new list without altering mLocationList.
            Location2 loc = mLocationList.get(names_array.get(i).mFormattedAddress);
            if (loc != null)
                reordered_locs_list.put(names_array.get(i).mFormattedAddress, loc);
        }

        mLocationList = reordered_locs_list;
    }

    public synchronized void replaceLocation(String oldName, String newName, Location2 loc) {
        // Sorting happens before the swap, and the comparator only looks up keys already in
        // mLocationList, so it is never asked about newName. The replacement takes oldName's
        // sorted position and is not re-sorted by its own type, and if oldName is absent nothing
        // is added.
        TreeMap<String, Location2> sorted_map = new TreeMap<String, Location2>(new LocationTypeComparator(mLocationList));
        sorted_map.putAll(mLocationList);

        LinkedHashMap<String, Location2> loc_list = new LinkedHashMap<>();

        for (Map.Entry<String, Location2> entry : sorted_map.entrySet()) {
            if ((entry.getKey()).equals(oldName))
                loc_list.put(newName, loc);
            else
                loc_list.put(entry.getKey(), entry.getValue());
        }

        mLocationList = loc_list;
    }

    /**
     * Save all the locations, with at most one auto location (LBS or GPS).
     *
     * @param sharedPrefs      The app preferences.
     * @param withoutLastSaved If true, locations of type Location2.TYPE_LAST_SELECTION are not saved.
     */
    public synchronized void saveAllLocations(Context context, SharedPreferences sharedPrefs, boolean withoutLastSaved) {
        StringBuilder locations = new StringBuilder();
        // Records are written in this type order, each pass keeping map order; entries of any
        // other type, such as TYPE_SEARCH_RESULTS or TYPE_DEMO_CITY, are never saved.
        int[] types = {Location2.TYPE_AUTO_GPS, Location2.TYPE_AUTO_LBS, Location2.TYPE_LAST_SELECTION, Location2.TYPE_FAV};
        boolean fav_gps_found = false;

        // REC_SEP = '¦'. We use it as a separator
        // FIELD_SEP = '#'

        // Every location flagged as favourite is given the favourite type.
        ArrayList<String> holding_locs_fav = new ArrayList<>(mLocationList.keySet());
        for (String key : holding_locs_fav) {
            if (mLocationList.get(key).isFav())
                mLocationList.get(key).setType(Location2.TYPE_FAV);
        }

        // Example: map [FAV A, GPS B, LBS C, LAST D] with withoutLastSaved false writes B, then D,
        // then A. C is skipped because writing B set fav_gps_found, and with withoutLastSaved true
        // D is left out as well.
        for (int type : types) {
            final ArrayList<String> holding_locs_list = new ArrayList<>(mLocationList.keySet());
            for (String key : holding_locs_list) {
                Location2 loc = mLocationList.get(key);

                // Once an automatic (GPS or LBS) location has been written, further automatic ones are skipped.
                boolean sameFavException = fav_gps_found && (loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS);

                // Note we're looping trough the locations to write them in the correct order first
                if (loc.getType() == type && !(withoutLastSaved && loc.getType() == Location2.TYPE_LAST_SELECTION) && !sameFavException) {
                    // The separator goes only between records, so the string neither starts nor
                    // ends with REC_SEP. An empty map saves "", which loadAllLocations then treats
                    // as nothing saved and reseeds.
                    if (locations.length() > 0)
                        locations.append(REC_SEP); // Separator for multiple saved locations.
                    // The time zone is read through the Context overload, so a zone stored in
                    // "tz_prefs" for this geo id is the one that gets saved.
                    locations.append(loc.getType())
                            .append(FIELD_SEP)
                            .append(loc.getLocGeoID())
                            .append(FIELD_SEP)
                            .append(loc.getLocationName())
                            .append(FIELD_SEP)
                            .append(loc.getTimeZone(context))
                            .append(FIELD_SEP)
                            .append(loc.getLatitude())
                            .append(FIELD_SEP)
                            .append(loc.getLongitude())
                            .append(FIELD_SEP)
                            .append(loc.getLocationCountryCode())
                            .append(FIELD_SEP)
                            .append(loc.getLocationCountry());

                    if (loc.getType() == Location2.TYPE_AUTO_GPS || loc.getType() == Location2.TYPE_AUTO_LBS)
                        fav_gps_found = true;
                }
            }
        }

        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        sharedPrefs.edit().putString(PREF_SAVED_LOCATIONS, locations.toString()).apply();
    }

    /**
     * Only the key is stored here; getCurLocation resolves it later, so a location added under
     * that name afterwards is still found.
     */
    public synchronized void setCurLocation(String cityName) {
        mCurLocationKey = cityName;
    }

    public void setGeoPosFound(boolean bValue) {
        mGeoPosFound = bValue;
    }

    public void setPressureUnit(int unit) {
        mPressureUnit = unit;
    }

    public void setUseMetric(boolean bValue) {
        mUseMetric = bValue;
    }

    public void setUserLocale(String curLocale) {
        mCurLocale = curLocale;
    }

    public void setWindSpeedType(int speedType) {
        mWindSpeedType = speedType;
    }

    /**
     * One saved place. Its type decides where saveAllLocations writes it and whether
     * deleteLocation may remove it.
     */
    public static class Location2 {
        public static final int TYPE_SEARCH_RESULTS = 0;
        public static final int TYPE_AUTO_GPS = 1;
        public static final int TYPE_AUTO_LBS = 2;
        public static final int TYPE_LAST_SELECTION = 3;
        public static final int TYPE_FAV = 4;
        public static final int TYPE_DEMO_CITY = 99;

        /**
         * Shared by every Location2 and opened once, from the application context, on the first
         * getTimeZone(Context) call.
         */
        private static SharedPreferences mTZPrefs = null;

        private int mType = -1;
        /**
         * Remembers the GPS or LBS type a location had before setAsFav made it a favorite; 0 means
         * there is no type to restore.
         */
        private int mOldGpsType;
        private String mLocationName;
        private String mLocationCountryCode;
        private String mLocationCountry;
        private long mLocationGeoID = 0;
        /**
         * Fallback returned when no zone is stored for the geo id; setTimeZone ignores null, so
         * this field is never null.
         */
        private String mTimeZone = "GMT";
        private double mLat;
        private double mLon;

        public double getLatitude() {
            return mLat;
        }

        /**
         * Returns the same value as getLocationGeoID.
         */
        public long getLocGeoID() {
            return mLocationGeoID;
        }

        public long getLocationGeoID() {
            return mLocationGeoID;
        }

        /**
         * The name and country getters return "" instead of null, so saveAllLocations never
         * appends the text "null" for a missing value.
         */
        public String getLocationCountry() {
            if (mLocationCountry == null)
                return "";

            return mLocationCountry;
        }

        public String getLocationCountryCode() {
            if (mLocationCountryCode == null)
                return "";

            return mLocationCountryCode;
        }

        public String getLocationName() {
            if (mLocationName == null)
                return "";

            return mLocationName;
        }

        public double getLongitude() {
            return mLon;
        }

        public String getTimeZone(Context context) {
            try {
                // A geo id of 0 or below is never looked up, so such locations always use
                // mTimeZone. Any exception here, such as one from a null context, also falls back
                // to mTimeZone.
                if (mTZPrefs == null)
                    mTZPrefs = context.getApplicationContext().getSharedPreferences("tz_prefs", Context.MODE_PRIVATE);

                // A time zone stored for this geo id takes precedence over the placeholder.
                if (mLocationGeoID > 0 && mTZPrefs.contains(String.valueOf(mLocationGeoID))) {
                    return mTZPrefs.getString(String.valueOf(mLocationGeoID), "GMT");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return mTimeZone;
        }

        public String getTimeZone() {
            return mTimeZone;
        }

        public int getType() {
            return mType;
        }

        /**
         * True only for TYPE_FAV, so the favorite flag and the type are one and the same state.
         */
        public boolean isFav() {
            return mType == TYPE_FAV;
        }

        public void setAsFav(boolean isFav) {
            // Example: a GPS location (1) made favorite stores 1 and becomes 4, and un-favoriting
            // restores 1 and clears the stored type. A search result (0) made favorite and then
            // un-favorited ends as TYPE_LAST_SELECTION (3) instead.
            if (isFav) {
                if (mType == TYPE_AUTO_LBS || mType == TYPE_AUTO_GPS)
                    mOldGpsType = mType;
                mType = TYPE_FAV;
            } else {
                if (mOldGpsType != 0) { // The location was previously a GPS or LBS position.
                    mType = mOldGpsType;
                    mOldGpsType = 0;
                } else
                    mType = TYPE_LAST_SELECTION;
            }
        }

        public void setGeoPos(double lat, double lon) {
            mLat = lat;
            mLon = lon;
        }

        public void setLocationCountry(String countryName) {
            // The literal text "null" is treated the same as a missing value and stored as "".
            if (countryName == null || countryName.equals("null"))
                countryName = "";
            mLocationCountry = countryName;
        }

        /**
         * Set the country code for this location.
         *
         * @param countryCode The country code, for example "US" for United States.
         */
        public void setLocationCountryCode(String countryCode) {
            if (countryCode == null || countryCode.equals("null"))
                countryCode = "";
            mLocationCountryCode = countryCode;
        }

        public void setLocationGeoID(long locationGeoID) {
            mLocationGeoID = locationGeoID;
        }


        public void setLocationName(String locationFormattedName) {
            mLocationName = locationFormattedName;
        }

        public void setTimeZone(String timeZonePlaceHolder) {
            if (timeZonePlaceHolder == null)
                return;
            this.mTimeZone = timeZonePlaceHolder;
        }


        public void setType(int type) {
            mType = type;
        }
    }

    /**
     * An inner, non-static class, so it is created through a LocationManager2 instance. It orders
     * keys by the Location2 type found in base and never returns 0, so for equal types the key
     * inserted later goes after the existing one and no two keys are merged.
     */
    public class LocationTypeComparator implements Comparator<String> {
        public Map<String, Location2> base;

        public LocationTypeComparator(Map<String, Location2> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(String a, String b) {
            // Example: when a is FAV(4) and b is GPS(1) the result is 1, so a sorts after b; equal
            // types also give 1.
            if (base.get(a).getType() >= base.get(b).getType()) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
