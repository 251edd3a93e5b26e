/*
 * Static app-wide settings: two HTTPS switches with matching key strings, the London and New York
 * geo IDs, assorted flags and numbers, and a default favourites list.
 */
package app.geo;

public class GeoSettings
{
	public static final boolean	USE_DEFAULT_HTTPS = true;
	public static final boolean	GEOLOC_USE_HTTPS = true;
	public static final String	SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	public static long			publisher_id = 0;
	public static long			more_apps_type = 0;
	public static long			london_geoid = 2643743;
	public static long			new_york_geoid = 5128581;
	public static boolean		weather_notification = false;
	public static boolean		search_list_sort_alpha = false;
	public static int			grey_threshold_POP = 50;
	/**
	 * Two entries split by the broken bar, each with #-separated fields; their IDs and names
	 * repeat the London and New York values above.
	 */
	public static String		default_favs_locs = "#2643743#London#Europe/London#51.5073509#-0.1277583#GB#UK¦"+
													"4#5128581#New York#America/New_York#40.7127837#-74.0059413#US#USA";
	public static boolean		FASTLANE_SCREENSHOTS_MODE = false;

	/**
	 * Key strings paired with the two HTTPS constants above.
	 */
	public static final String	CONFIG_USE_DEFAULT_HTTPS = "AUseDefaultHTTPS";
	public static final String	CONFIG_GEOLOC_USE_HTTPS = "AGeolocReqUseHTTPS";
}
