/*
 * Finds positions in three ways. The constructor reports the newest last-known fix from the
 * enabled location providers through LocationCallback. HTTPGeoLoc asks the backend for the place
 * of the device's network address, trying one backend after another. reverseGeo and searchAddress
 * query the Geocoder and turn each Address into a GeoAddress through toGeoAddress. No state is
 * kept between calls, and the constructor does all its work while it runs.
 */
package app.geoloc;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import app.geo.GeoAddress;
import app.net.NetUtils;
import app.settings.BackendSettings;
import app.settings.SettingsLoader;

/**
 * Finds places: the device's position from its location providers, the position of its network
 * address through the app's backend, and addresses through the Geocoder.
 */
public final class GeoLocator {

    /**
     * The constructor calls exactly one of notifyNoLocSource or notifyLocFound, synchronously on
     * the thread that builds the GeoLocator; reverseGeo calls notifyAdrFound once.
     */
    public interface LocationCallback {
        /**
         * When found is false, latitude and longitude are both 0, so callers must check found
         * rather than the coordinates.
         */
        void notifyLocFound(int status, boolean found, double latitude, double longitude);

        /** error is true when no address was found; the list is then empty. */
        void notifyAdrFound(LinkedList<GeoAddress> addresses, boolean error);

        void notifyNoLocSource();
    }

    /**
     * Looks up the device's latest known position and reports it, with status handed back as
     * given. No enabled provider gives notifyNoLocSource; no position (or no permission) gives
     * notifyLocFound with found false.
     */
    public GeoLocator(Context context, LocationCallback callback, int status, boolean background) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are listed; a missing LocationManager counts as having none.
        List<String> providers = manager == null ? null : manager.getProviders(true);
        if (providers == null || providers.isEmpty()) {
            callback.notifyNoLocSource();
            return;
        }
        Location best = null;
        for (String provider : providers) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time; the test is strictly greater, so on a tie
                // the provider listed first wins.
                if (last != null && (best == null || last.getTime() > best.getTime()))
                    best = last;
            } catch (SecurityException ignored) {
                // no location permission
            }
        }
        if (best == null)
            callback.notifyLocFound(status, false, 0, 0);
        else
            callback.notifyLocFound(status, true, best.getLatitude(), best.getLongitude());
    }

    /**
     * The position of this device's network address, asked from the backend's /aiploc, which
     * answers OK:lat;lon;name;countryCode;timeZone;geoid. Null when it cannot be had.
     */
    public static GeoAddress HTTPGeoLoc(Context context) {
        BackendSettings backend = new BackendSettings(context, BackendSettings.DST_APP);
        if (!SettingsLoader.isGeolocReqUseHTTPS())
            backend.notifySSLErrorConnection();
        // The time-out grows with the link. On EDGE, isMobileConnecSlow gives 3, so both time-outs
        // are three times the default; on LTE or Wi-Fi they stay at the default.
        int timeout = BackendSettings.DEFAULT_BACKEND_TIMEOUT * NetUtils.isMobileConnecSlow(context);
        // Makes at most TOTAL_BACKENDS tries and asks backend.getBackendURL() afresh on each one.
        for (int attempt = 0; attempt < BackendSettings.TOTAL_BACKENDS; attempt++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBackendURL() + "/aiploc").openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                String line = null;
                // A non-200 status leaves line null, and further down that counts as a connection
                // error.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        line = reader.readLine();
                    }
                }
                connection.disconnect();
                if (line != null && line.startsWith("OK:")) {
                    // With the limit -1, trailing empty fields are kept. For example, "OK:
                    // 48.85;2.35;Paris;FR;Europe/Paris;2988507" gives six fields from 48.85 to
                    // 2988507. An answer with fewer than six fields throws
                    // ArrayIndexOutOfBoundsException, which the RuntimeException handler counts as
                    // a connection error.
                    String[] fields = line.substring(3).trim().split(";", -1);
                    GeoAddress address = new GeoAddress();
                    address.mLat = fields[0];
                    address.mLon = fields[1];
                    // The single name the backend returns fills both the full and the short
                    // address.
                    address.mFormattedAddress = address.mShortFormattedAddress = fields[2];
                    address.mCountryCode = fields[3];
                    address.mTimeZone = fields[4];
                    address.mGeoID = fields[5];
                    return address;
                }
                // A readable answer that is not OK ends the search: null is returned without
                // asking another backend.
                if (line != null)
                    return null;
                // An empty body or a non-200 status is reported as an error, and the loop goes on
                // to the next try.
                backend.notifyErrorConnection();
            } catch (SSLException e) {
                backend.notifySSLErrorConnection();
            } catch (IOException | RuntimeException e) {
                backend.notifyErrorConnection();
            }
        }
        return null;
    }

    /** The addresses at a position, reported through callback.notifyAdrFound. */
    public static void reverseGeo(Geocoder geocoder, String userLocale, double latitude, double longitude,
                                  LocationCallback callback, Locale locale) {
        LinkedList<GeoAddress> found = new LinkedList<>();
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null)
                for (Address address : addresses)
                    found.add(toGeoAddress(address, latitude, longitude));
        } catch (IOException | IllegalArgumentException e) {
            found.clear();
        }
        // The error flag is only emptiness, so a Geocoder that finds no address is reported the
        // same way as one that fails.
        callback.notifyAdrFound(found, found.isEmpty());
    }

    /** Places whose name matches address, from the Geocoder. */
    public static List<GeoAddress> searchAddress(Geocoder geocoder, String userLocale, String address,
                                                 boolean exactMatch, Locale locale) {
        LinkedList<GeoAddress> found = new LinkedList<>();
        try {
            // Asks for up to 15 matches. Entries without both coordinates are dropped, and the
            // result is an empty list rather than null when the Geocoder fails.
            List<Address> addresses = geocoder.getFromLocationName(address, 15);
            if (addresses != null)
                for (Address a : addresses)
                    if (a.hasLatitude() && a.hasLongitude())
                        found.add(toGeoAddress(a, a.getLatitude(), a.getLongitude()));
        } catch (IOException | IllegalArgumentException ignored) {
            // no geocoder service: nothing found
        }
        return found;
    }

    /**
     * The coordinates are those passed in, not the Address's own; reverseGeo passes the point it
     * queried.
     */
    private static GeoAddress toGeoAddress(Address address, double latitude, double longitude) {
        GeoAddress geo = new GeoAddress();
        // The name falls back from locality to sub-admin area, then admin area, then feature name.
        // An Address with no locality but admin area "Bavaria" is named Bavaria; one with none of
        // the four gets an empty name.
        String name = address.getLocality() != null ? address.getLocality()
                : address.getSubAdminArea() != null ? address.getSubAdminArea()
                : address.getAdminArea() != null ? address.getAdminArea() : address.getFeatureName();
        geo.mFormattedAddress = geo.mShortFormattedAddress = name == null ? "" : name;
        geo.mLat = String.valueOf(latitude);
        geo.mLon = String.valueOf(longitude);
        geo.mCountry = address.getCountryName() == null ? "" : address.getCountryName();
        geo.mCountryCode = address.getCountryCode() == null ? "" : address.getCountryCode();
        return geo;
    }
}
