/*
 * Keeps one WeatherData per instance name in a static map. Each instance downloads a delimited
 * weather payload from a backend and stores it in SharedPreferences under keys built from the
 * name's hashCode. The payload is split into topics and fields whose positions are described by
 * the "wunderground_definition" JSON object. initInstance must run first to set the separators,
 * section layout, preferences and map; createDataLocName then registers a name and getInstance
 * returns it. fetchData, directFetchData, refreshData and getDataFromCache fill mCurData and call
 * parseData, after which the value lookups read mFields and results reach the caller through
 * WeatherListener. Static helpers and enums turn icon codes, wind directions, speeds, pressures,
 * moon data and dates into display strings or resource names.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import app.geo.LocationManager2;
import app.geo.LocationManager2.Location2;
import app.weather.resources.StringResources;
import logging.Logger;
import app.net.NetUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherData {

	/**
	 * Each instance appends instanceName.hashCode() to these prefixes. initInstance strips
	 * PREFIX_KEY_LAST_TIME_CONNEC from a stored key to recover that suffix, then removes all three
	 * keys that share it.
	 */
	private static final String PREFIX_KEY_DATA_HASH = "data_hash_";
	private static final String PREFIX_KEY_DATA_VALUES = "data_values_";
	private static final String PREFIX_KEY_LAST_TIME_CONNEC = "data_last_time";
	private static final String TAG = "c";

	/**
	 * Joins a number to its unit so a line break cannot fall between them.
	 */
	public static final String NO_BREAK_SPACE = "\u00A0";
	/**
	 * Word joiners (U+2060) on both sides keep a unit such as km/h on one line. The speed
	 * formatters put this in place of every '/' in the unit label.
	 */
	public static final String NO_BREAK_SLASH = "\u2060/\u2060";

	public static final boolean DEMO_SESSION = false;

	/**
	 * Set in the finally block of execFetchDataReq, so it records the last attempt whether or not
	 * it succeeded.
	 */
	private long mDataLoadedLastTime;
	/**
	 * Hour of day at the current location when the last fetch ended. Stays -1 until a fetch
	 * finishes and the hour lookup does not throw.
	 */
	private int mDataLoadedLastHour=-1;

	/**
	 * Hash of the cached payload, sent with each request. "0" means no cached data and is forced
	 * whenever mCurData is empty.
	 */
	private String mCurHash;
	/**
	 * Raw payload text that parseData splits, read from preferences or taken from the server's
	 * "OK:" reply.
	 */
	private String mCurData;
	/**
	 * Milliseconds of the last accepted server reply, 0 when none is stored.
	 */
	private long mLastConnSuccessTime;

	/**
	 * Replaced by each fetch, refresh or cache call; every notification checks it for null first.
	 */
	private WeatherListener mParent;

	/**
	 * Topic strings from the last parse. mFields[i] holds the fields of topic i, and i lines up
	 * with the section names in mDataStruc.
	 */
	private String[] mTopics;
	private String[][] mFields;

	/**
	 * Per-instance preference keys. createDataLocName overwrites these defaults with the prefixed,
	 * hashed forms.
	 */
	public String PREF_DATA_VALUES = "data_values";
	public String PREF_DATA_HASH = "data_hash";
	public String PREF_LAST_TIME_CONNEC = "data_last_time";

	/**
	 * Shared by every instance and set only by initInstance. Both separators are passed to
	 * String.split, so they are treated as regular expressions.
	 */
	private static String mTopicSeparator;
	private static String mFiledSparator;
	/**
	 * Section names in payload order. getSectionDataStructIDX turns a name into an index into
	 * mFields.
	 */
	private static String[] mDataStruc;
    /**
     * Full settings JSON. Each section object under "wunderground_definition" maps an entry name
     * to its field offset within one row.
     */
    private static JSONObject mJsonSettings;

    /**
     * Created lazily by buildFetchURLS and shared by all instances. execFetchDataReq reads the
     * backend URL from it, so buildFetchURLS must run first.
     */
    private static BackendSettings mAppConnecMgr;

	/**
	 * Instance name to WeatherData. Null until initInstance, which isFinishing and the lookups
	 * treat as the not-initialized signal.
	 */
	private static HashMap<String, WeatherData> mListDataProviders;

	private static SharedPreferences mPrefs;

	/**
	 * getWindAngle switches on ordinal(), so the order of these constants must not change: EAST is
	 * 0, E 1, S 2, and so on through WSW at 20.
	 */
	public static enum WindDirection
	{
		EAST,E,
        S,
        N,
        W,
		ENE,
		ESE,
		NE,
		NNE,
		NNW,
		NORTH,
		NW,
		SE,
		SOUTH,
		SSE,
		SSW,
		SW,
		VARIABLE,
		WEST,
		WNW,
		WSW,
	}

	/**
	 * Only the name() strings are used, as the values of ForecaWuIconMap, so renaming a constant
	 * changes what getForecaTOWURemap returns.
	 */
	public static enum ConditionName
	{
		sunny,
		clear,
		partlysunny,
		mostlysunny,
		partlycloudy,
		mostlycloudy,
		cloudy,
		hazy,
		fog,
		chancerain,
		rain,
		chancetstorm,
		chancetstorms,
		tstorms,
		tstorm,
		chancesleet,
		sleet,
		chanceflurries,
		flurries,
		chancesnow,
		snow
	}

	/**
	 * Maps a d or n code to a ConditionName string. Only 000 differs between the two letters
	 * (sunny versus clear); every other code maps the same way for both.
	 */
	public enum ForecaWuIconMap
	{
		d000(ConditionName.sunny.name()),
		d100(ConditionName.mostlysunny.name()),
		d200(ConditionName.partlycloudy.name()),
		d300(ConditionName.mostlycloudy.name()),
		d400(ConditionName.cloudy.name()),
		d500(ConditionName.hazy.name()),
		d600(ConditionName.fog.name()),

		d210(ConditionName.chancerain.name()),
		d310(ConditionName.chancerain.name()),
		d410(ConditionName.chancerain.name()),

		d220(ConditionName.chancerain.name()),
		d320(ConditionName.rain.name()),
		d420(ConditionName.rain.name()),
		d430(ConditionName.rain.name()),

		d240(ConditionName.chancetstorms.name()),
		d340(ConditionName.chancetstorms.name()),
		d440(ConditionName.tstorms.name()),

		d211(ConditionName.chancesleet.name()),
		d311(ConditionName.chancesleet.name()),
		d411(ConditionName.chancesleet.name()),

		d221(ConditionName.sleet.name()),
		d321(ConditionName.sleet.name()),
		d421(ConditionName.sleet.name()),
		d431(ConditionName.sleet.name()),

		d212(ConditionName.chanceflurries.name()),
		d312(ConditionName.chanceflurries.name()),
		d412(ConditionName.flurries.name()),

		d222(ConditionName.chancesnow.name()),
		d322(ConditionName.chancesnow.name()),
		d422(ConditionName.snow.name()),
		d432(ConditionName.snow.name()),

		n000(ConditionName.clear.name()),
		n100(ConditionName.mostlysunny.name()),
		n200(ConditionName.partlycloudy.name()),
		n300(ConditionName.mostlycloudy.name()),
		n400(ConditionName.cloudy.name()),
		n500(ConditionName.hazy.name()),
		n600(ConditionName.fog.name()),

		n210(ConditionName.chancerain.name()),
		n310(ConditionName.chancerain.name()),
		n410(ConditionName.chancerain.name()),

		n220(ConditionName.chancerain.name()),
		n320(ConditionName.rain.name()),
		n420(ConditionName.rain.name()),
		n430(ConditionName.rain.name()),

		n240(ConditionName.chancetstorms.name()),
		n340(ConditionName.chancetstorms.name()),
		n440(ConditionName.tstorms.name()),

		n211(ConditionName.chancesleet.name()),
		n311(ConditionName.chancesleet.name()),
		n411(ConditionName.chancesleet.name()),

		n221(ConditionName.sleet.name()),
		n321(ConditionName.sleet.name()),
		n421(ConditionName.sleet.name()),
		n431(ConditionName.sleet.name()),

		n212(ConditionName.chanceflurries.name()),
		n312(ConditionName.chanceflurries.name()),
		n412(ConditionName.flurries.name()),

		n222(ConditionName.chancesnow.name()),
		n322(ConditionName.chancesnow.name()),
		n422(ConditionName.snow.name()),
		n432(ConditionName.snow.name());

		private String value;

		private ForecaWuIconMap(String value) {
			this.value = value;
		}

		/**
		 * Returns the mapped name, or the input unchanged when valueOf rejects it. For example
		 * "d320" gives "rain", an unknown code passes through, and null comes back as null because
		 * the catch covers every exception.
		 */
		public static String getForecaTOWURemap(String icon) {
			try {
				icon = ForecaWuIconMap.valueOf(icon).value;
			} catch (Exception e) {
			}
			return icon;
		}

	}

	/**
	 * Sorts icon codes into precipitation groups: 1 for 000 and 100, 2 for 200 to 400, 3 for 500
	 * and 600, 4 for codes with middle digit 1, 2 or 3 ending in 0, 5 for middle digit 4, and 6
	 * for any code ending in 1 or 2. getNextForecastByCriteria compares these numbers to decide
	 * when the weather changes.
	 */
	public enum IconPrecipType
	{
		d000(1),
		n000(1),
		d100(1),
		n100(1),

		d200(2),
		n200(2),
		d300(2),
		n300(2),
		d400(2),
		n400(2),

		d500(3),
		n500(3),
		d600(3),
		n600(3),

		d210(4),
		n210(4),
		d310(4),
		n310(4),
		d410(4),
		n410(4),

		d220(4),
		n220(4),
		d320(4),
		n320(4),
		d420(4),
		n420(4),
		d430(4),
		n430(4),

		d240(5),
		n240(5),
		d340(5),
		n340(5),
		d440(5),
		n440(5),

		d211(6),
		n211(6),
		d311(6),
		n311(6),
		d411(6),
		n411(6),

		d212(6),
		n212(6),
		d312(6),
		n312(6),
		d412(6),
		n412(6),

		d221(6),
		n221(6),
		d321(6),
		n321(6),
		d421(6),
		n421(6),
		d431(6),
		n431(6),

		d222(6),
		n222(6),
		d322(6),
		n322(6),
		d422(6),
		n422(6),
		d432(6),
		n432(6);

		private int value;

		private IconPrecipType(int value)
		{
			this.value=value;
		}

		/**
		 * An unknown code gives 0, which is no group. Only IllegalArgumentException is caught, so
		 * a null code propagates the NullPointerException from valueOf.
		 */
		public static int getIconPrecipRemap(String iconCode)
		{
			try {
				return IconPrecipType.valueOf(iconCode).value;
			} catch (IllegalArgumentException e) {
				return 0;
			}
		}
	}

	/**
	 * Must run before any other call. Reads the two separators and the "data_struct" array of
	 * section names; a missing key throws JSONException before the map is created.
	 */
	public static void initInstance(JSONObject json, SharedPreferences prefs) throws JSONException
	{
		mJsonSettings=json;
		mPrefs =prefs;

		mTopicSeparator=mJsonSettings.getJSONObject("wunderground_definition").getString("topic_separator");
		mFiledSparator=mJsonSettings.getJSONObject("wunderground_definition").getString("field_separator");

		JSONArray jsonA=mJsonSettings.getJSONObject("wunderground_definition").getJSONArray("data_struct");

		mDataStruc = new String[jsonA.length()];

		for(int i = 0;i<jsonA.length();i++)
		{
			mDataStruc[i]=jsonA.getString(i);
		}

		// The map is created only once, so calling initInstance again keeps the registered
		// instances and replaces only the settings and preferences.
		if(mListDataProviders ==null)
			mListDataProviders =new HashMap<String, WeatherData>();

        // clean old settings
        try {
            // Purges stored data of instances not heard from in 3 days; 3*24*60*60*1000 is
            // 259,200,000 ms. Any failure, such as a non-numeric value under a matching key, is
            // logged and skips the purge, while the settings loaded above stay in place.
            Map<String, ?> keys = mPrefs.getAll();
            ArrayList<String> rmList = new ArrayList<String>();
            for (Map.Entry<String, ?> entry : keys.entrySet())
            {
                String prefName = entry.getKey();
                if ( prefName.startsWith(PREFIX_KEY_LAST_TIME_CONNEC)) {
                    long ltc=Long.parseLong( entry.getValue().toString() );
                    // after 3 days without connection
                    if ( System.currentTimeMillis()-ltc > 3*24*60*60*1000 ) {
                        // The text after the prefix is the hashCode suffix. For example,
                        // "data_last_time-42" gives "-42", from which the three keys to delete are
                        // rebuilt.
                        rmList.add(prefName.substring(PREFIX_KEY_LAST_TIME_CONNEC.length()));
                    }
                }
            }
            // Keys are collected first and then removed through one editor, which is applied only
            // when something is removed.
            SharedPreferences.Editor e= mPrefs.edit();
            for (String k : rmList)
            {
                e.remove(PREFIX_KEY_LAST_TIME_CONNEC+k);
                e.remove(PREFIX_KEY_DATA_HASH+k);
                e.remove(PREFIX_KEY_DATA_VALUES+k);
            }
            if (rmList.size() > 0) {
                e.apply();
            }

        } catch(Exception e){
            Logger.getInstance().log(e);
        }

	}

	/**
	 * Mode "app_" drops every instance except names starting with "notification_" or "wallpaper_"
	 * and the exact name "widget_". Any other mode drops names starting with it, so "widget_1"
	 * also drops "widget_12". Only map entries are removed; stored preferences stay.
	 */
	public static void clean(String mode)
	{
		if(mListDataProviders!=null) {
			// Iterates over a copy of the keys so that removing from the map does not break the
			// loop.
			Set<String> keys = new HashSet<String>(mListDataProviders.keySet());
			for (String k : keys) {
				if (mode.equals("app_")) {
					if (!k.startsWith("notification_") && !k.startsWith("wallpaper_") && !k.equals("widget_")) {
						mListDataProviders.remove(k);
					}
				} else {
					if (k.startsWith(mode)) {
						mListDataProviders.remove(k);
					}
				}
			}
		}
	}

	/**
	 * Does nothing before initInstance, and an existing name keeps its instance and data. A new
	 * instance gets keys such as "data_hash_" followed by the name's hashCode.
	 */
	public static void createDataLocName(String instanceName)
	{
		if(mListDataProviders==null)
			return;

		if(!mListDataProviders.containsKey(instanceName))
		{
			WeatherData data=new WeatherData();
			data.PREF_DATA_HASH                =PREFIX_KEY_DATA_HASH + instanceName.hashCode();
			data.PREF_DATA_VALUES      =PREFIX_KEY_DATA_VALUES+instanceName.hashCode();
			data.PREF_LAST_TIME_CONNEC =PREFIX_KEY_LAST_TIME_CONNEC+instanceName.hashCode();
			mListDataProviders.put(instanceName, data);
		}
	}

	/**
	 * Removes only the map entry; the stored keys stay until the 3-day purge in initInstance.
	 */
	public static void deleteLocation(String instanceName)
	{
		if(mListDataProviders==null)
			return;
		if(mListDataProviders.containsKey(instanceName))
			mListDataProviders.remove(instanceName);
	}

	/**
	 * Both failures are checked exceptions rethrown through sneakyThrow, so callers receive them
	 * without a throws clause.
	 */
	public static WeatherData getInstance(String instanceName)
	{
		try { 
			if (mJsonSettings==null)
				throw new Exception("You must call init instance first");

			if (!mListDataProviders.containsKey(instanceName)) {
				throw new Exception("Instance name:" + instanceName + " not found you must call createDataLocName first");
			}
			return mListDataProviders.get(instanceName);

		} catch(Exception e) {
			throw sneakyThrow(e);
		}

	}

	private String kmhToMs(String speed)
	{
		// Divides km/h by 3.6 and rounds to the nearest whole number: "36" gives "10" and "20"
		// gives "6".
		return ""+Math.round(Float.parseFloat(speed)/3.6f);
	}

	private String celciusToFahrenheit(String celciusStr)
	{
		float c=Float.parseFloat(celciusStr);
		// The int cast truncates toward zero: "21" gives 69.8 and returns "69", and "-1" gives
		// 30.2 and returns "30".
		int f=(int)(c*9/5+32);
		return String.valueOf(f);
	}

	/**
	 * Synchronized with the value getters so they never read mTopics and mFields while half built.
	 * Any failure, including a null mCurData, is logged and rethrown as a plain Exception with a
	 * "parsing error:" message.
	 */
	private synchronized void parseData() throws Exception
	{
		try {
			// A limit of -1 keeps trailing empty strings, so empty last values still count and
			// field offsets stay fixed. With separator ";" the text "a;b;;" gives four topics, the
			// last two empty.
			mTopics = mCurData.split(mTopicSeparator, -1);

			mFields = new String[mTopics.length][];

			for (int i = 0; i < mTopics.length; i++) {

				// Each topic becomes one flat field array. Sections with several rows keep them
				// back to back, and getSectionValuesRows later cuts them by the section's entry
				// count.
				mFields[i] = mTopics[i].split(mFiledSparator, -1);
			}
		} catch(Exception e) {
			Logger.getInstance().log(e);
			throw new Exception("parsing error:" + e.getMessage());
		}
	}
	
	/**
	 * getIdentifier returns 0 when no drawable has that name, the same value returned here for a
	 * null id.
	 */
	public static int getDrawableResourceByIdentifier(Context context, String id)
	{
		if(id==null)
			return 0;
		return context.getResources().getIdentifier(id,
				"drawable",
				context.getPackageName());
	}

	public static int getDrawableResourceByIdentifier(Context context, String id, String prefix)
	{
		if(id==null)
			return 0;
        return context.getResources().getIdentifier(
                prefix + id,
                "drawable",
                context.getPackageName());
	}

	/**
	 * A name with no string resource falls back to StringResources.unknown. A null id or a failing
	 * getString gives "".
	 */
	public static String getStringValueByIdentifier(Context context, String id)
	{
		if(id==null )
			return "";
		int resId=context.getResources().getIdentifier(id, "string", context.getPackageName());
		if(resId==0)
			resId=StringResources.unknown;
		
		try {
			return context.getString(resId);
		} catch(Exception e) {
			Logger.getInstance().log(e);
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Groups icon codes into description classes 1 to 19 that ignore d and n; for example, d210
	 * and n310 both give 8. 0 means null or unknown. Used when getNextForecastByCriteria decides
	 * without precipitation groups.
	 */
	private int getDescMapFromID(String conditionID)
	{
		if (conditionID == null) {
			return 0;
		}
		try
        {
            IconCode e = IconCode.valueOf(conditionID);

            switch (e) {
                case d000:
                case n000:
                    return 1;
                case d100:
                case n100:
                    return 2;
                case d200:
                case n200:
                    return 3;
                case d300:
                case n300:
                    return 4;
                case d400:
                case n400:
                    return 5;
                case d500:
                case n500:
                    return 6;
                case d600:
                case n600:
                    return 7;
                case d210:
                case n210:
                case d310:
                case n310:
                    return 8;

                case d410:
                case n410:
                    return 9;

                case d220:
                case n220:
                case d320:
                case n320:
                case d420:
                case n420:
                    return 10;

                case d430:
                case n430:
                    return 11;

                case d240:
                case n240:
                    return 12;

                case d340:
                case n340:
                case d440:
                case n440:
                    return 13;

                case d211:
                case n211:
                case d311:
                case n311:
                case d411:
                case n411:
                    return 14;

                case d221:
                case n221:
                case d321:
                case n321:
                case d421:
                case n421:
                    return 15;

                case d431:
                case n431:
                    return 16;

                case d212:
                case n212:
                case d312:
                case n312:
                case d412:
                case n412:
                    return 17;

                case d222:
                case n222:
                case d322:
                case n322:
                case d422:
                case n422:
                    return 18;

                case d432:
                case n432:
                    return 19;

                default:
                    return 0;
            }
        }
		// No enum const class
		catch (IllegalArgumentException e)
		{
			return 0;
		}
	}

	/**
	 * Short wording, that is getWeatherDescFromID with shortVersion true.
	 */
	public static String getShortWeatherDescFromID(Context context, String id) {
		return getWeatherDescFromID(context, id, true);
	}
	/**
	 * shortVersion picks the precipitation wording, otherwise the sky wording: d320 gives
	 * "showers" or "cloudy". For the seven codes 000 to 600 the long version is an empty string. A
	 * null id gives "" and an unknown code gives the unknown string.
	 */
	public static String getWeatherDescFromID(Context context, String id, boolean shortVersion)
	{
		if (id == null) {
			return "";
		}

		// Never changed, so every return of weatherDesc yields an empty string.
		String weatherDesc="";

		try
        {
            IconCode e = IconCode.valueOf(id);

            switch (e) {
                case d000:
                    if (shortVersion) {
                        return context.getString(StringResources.sunny);
                    } else {
                        return weatherDesc;
                    }
                case n000:
                    if (shortVersion) {
                        return context.getString(StringResources.clear);
                    } else {
                        return weatherDesc;
                    }
                case d100:
                case n100:
                    if (shortVersion) {
                        return context.getString(StringResources.mostlysunny);
                    } else {
                        return weatherDesc;
                    }
                case d200:
                case n200:
                    if (shortVersion) {
                        return context.getString(StringResources.partlycloudy);
                    } else {
                        return weatherDesc;
                    }
				case d300:
				case n300:
                    if (shortVersion) {
                        return context.getString(StringResources.cloudy);
                    } else {
                        return weatherDesc;
                    }
				case d400:
				case n400:
                    if (shortVersion) {
                        return context.getString(StringResources.overcast);
                    } else {
                        return weatherDesc;
                    }
				case d500:
				case n500:
                    if (shortVersion) {
                        return context.getString(StringResources.hazy);
                    } else {
                        return weatherDesc;
                    }
                case d600:
                case n600:
                    if (shortVersion) {
                        return context.getString(StringResources.fog);
                    } else {
                        return weatherDesc;
                    }
				case d210:
                case n210:
					return context.getString(shortVersion ? StringResources.scattered_rain : StringResources.partlycloudy);
                case d310:
                case n310:
					return context.getString(shortVersion ? StringResources.scattered_rain : StringResources.cloudy);
                case d410:
                case n410:
					return context.getString(shortVersion ? StringResources.lightrain: StringResources.overcast);
                case d220: 
                case n220:
					return context.getString(shortVersion ? StringResources.showers : StringResources.partlycloudy);
				case d320:
                case n320:
					return context.getString(shortVersion ? StringResources.showers : StringResources.cloudy);
                case d420:
                case n420:
					return context.getString(shortVersion ? StringResources.showers : StringResources.overcast);
				case d430:
                case n430:
					return context.getString(shortVersion ? StringResources.rain : StringResources.overcast);
                case d240:
                case n240:
					return context.getString(shortVersion ? StringResources.chancetstorms : StringResources.partlycloudy);
                case d340:
                case n340:
                    return context.getString(shortVersion ? StringResources.tstorms : StringResources.cloudy);
                case d440:
                case n440:
                    return context.getString(shortVersion ? StringResources.tstorms : StringResources.overcast);

				case d211:
                case n211:
                    return context.getString(shortVersion ? StringResources.lightwetsnow : StringResources.partlycloudy);
				case d311:
                case n311:
                    return context.getString(shortVersion ? StringResources.lightwetsnow : StringResources.cloudy);
				case d411:
                case n411:
					return context.getString(shortVersion ? StringResources.lightwetsnow : StringResources.overcast);

				case d221:
                case n221:
					return context.getString(shortVersion ? StringResources.wetsnowshowers : StringResources.partlycloudy);
                case d321:
                case n321:
                    return context.getString(shortVersion ? StringResources.wetsnowshowers : StringResources.cloudy);
                case d421:
                case n421:
                    return context.getString(shortVersion ? StringResources.wetsnowshowers : StringResources.overcast);
				case d431:
                case n431:
					return context.getString(shortVersion ? StringResources.wetsnow : StringResources.overcast);

				case d212:
                case n212:
					return context.getString(shortVersion ? StringResources.lightsnow : StringResources.partlycloudy);
				case d312:
                case n312:
                    return context.getString(shortVersion ? StringResources.lightsnow : StringResources.cloudy);
				case d412:
                case n412:
					return context.getString(shortVersion ? StringResources.lightsnow : StringResources.overcast);

				case d222:
                case n222:
                    return context.getString(shortVersion ? StringResources.snowshowers : StringResources.partlycloudy);
                case d322:
                case n322:
                    return context.getString(shortVersion ? StringResources.snowshowers : StringResources.cloudy);
                case d422:
                case n422:
					return context.getString(shortVersion ? StringResources.snowshowers : StringResources.overcast);

				case d432:
                case n432:
                    return context.getString(shortVersion ? StringResources.snow : StringResources.overcast);

                default:
                    return weatherDesc;
            }
        }
		// No enum const class
		catch (IllegalArgumentException e)
		{
			return context.getString(StringResources.unknown);
		}
	}

	/**
	 * Letter d or n followed by three digits. valueOf on this enum is how the description methods
	 * detect an unknown code.
	 */
	public static enum IconCode
	{
		d000,d100,d200,
		d300,d400,d500,d600,
		
		d210,d310,d410,
		d220,d320,d420,d430,
		d240,d340,d440,
		d211,d311,d411,d221,d321,d421,d431,d212,d312,d412,
		d222,d322,d422,d432,

		n000,n100,n200,
		n300,n400,n500,n600,
		
		n210,n310,n410,
		n220,n320,n420,n430,
		n240,n340,n440,
		n211,n311,n411,n221,n321,n421,n431,n212,n312,n412,
		n222,n322,n422,n432
	}

	/**
	 * Loads the hash, payload and last success time from this instance's keys, updates the
	 * location's geoid, and returns two request paths: index 0 by geoid, index 1 by rounded
	 * latitude and longitude. Callers pass them to execFetchDataReq in that order.
	 */
	public String[] buildFetchURLS(Context context, Location2 loc)
	{
		String url2;
		String[] urls=new String[2];
		String url;

		mCurHash = mPrefs.getString(PREF_DATA_HASH,"0");
		mCurData = mPrefs.getString(PREF_DATA_VALUES, "");
		mLastConnSuccessTime =mPrefs.getLong(PREF_LAST_TIME_CONNEC, 0);
		// An "OK:0" reply reloads the payload from preferences, which is empty here, so the hash
		// is not allowed to claim stored data.
		if(mCurData.equals(""))
			mCurHash ="0";

		// Whole days since the Unix epoch in UTC: 1,700,000,000,000 ms divided by 86,400,000
		// truncates to 19675. The ctm parameter and the md5 check value built from it change once
		// a day.
		long dayID=System.currentTimeMillis()/86400000L;

        String chk=NetUtils.md5("YOUR_HASH_SECRET"+dayID);

        // A location that already has a positive geoid asks GeoidCache to refresh; otherwise it
        // looks one up. Only a positive result replaces the location's geoid.
        if (loc.getLocGeoID()>0) {
            long geoid = GeoidCache.refreshLocalCacheIfNeeded(context, loc.getLatitude(), loc.getLongitude());
            if (geoid>0) {
                loc.setLocationGeoID(geoid);
            }
        } else {
            long geoid = GeoidCache.getGeoidCache(context, loc.getLatitude(), loc.getLongitude());
            if (geoid>0) {
                loc.setLocationGeoID(geoid);
            }
        }

        // Rounds to three decimals: 45.46427 becomes 45464.27, rounds to 45464 and divides back to
        // 45.464.
        double latrnd=Math.round(loc.getLatitude()*1000.0)/1000.0;
        double lonrnd=Math.round(loc.getLongitude()*1000.0)/1000.0;

		url="aweather?lat="+latrnd+"&lon="+lonrnd+"&ctm="+dayID+"&hash="+mCurHash+"&md5="+chk+"&pvd=fca";

        chk=NetUtils.md5("YOUR_HASH_SECRET"+dayID);
        // Built after the geoid update above, so it carries the newest geoid; it is still built
        // when the geoid is 0.
        url2="awgeoloc?geoid="+loc.getLocGeoID()+"&ctm="+dayID+"&hash="+mCurHash+"&md5="+chk+"&pvd=fca";

		// Created once and shared. execFetchDataReq reads the backend URL from it, so
		// buildFetchURLS must run before any request.
		if (mAppConnecMgr==null) {
            mAppConnecMgr=new BackendSettings(context,BackendSettings.DST_APP);
		}
		
		// Order matters: index 0 is the geoid path and index 1 the latitude and longitude path.
		urls[0]=url2;
		urls[1]=url;
		
		return urls;
	}

	/**
	 * Returns 1 when the server answered with usable data, 2 when that failed and the cached
	 * payload was used, and -1 when neither worked. url is also the path for the single retry
	 * after "ERR:GEOID_NOT_FOUND".
	 */
	public int execFetchDataReq(Context context, String url2, String url, boolean reqByGeoid)
	{
		// geoid request first when available, the lat/lon one is the fallback
		String reqUrl = reqByGeoid ? url2 : url;

		StringBuilder sb=new StringBuilder();
		int errCnt;
		HttpURLConnection urlConnection = null;

        try {

			boolean tryAgain;
			int code = 0;
			int cTm=BackendSettings.DEFAULT_BACKEND_TIMEOUT;

			// The timeout is multiplied by the factor NetUtils.isMobileConnecSlow returns for the
			// current connection.
			cTm*=NetUtils.isMobileConnecSlow(context);

			// Up to three attempts. A 200 breaks out; any other code is thrown as IOException so
			// it takes the same path as a network error. Every caught failure sets tryAgain, so
			// only a 200 ends the loop before the third attempt.
			for (errCnt = 0; errCnt < 3; errCnt++) {

				tryAgain=false;
				code = 0;

				try {
					urlConnection = (HttpURLConnection) new URL(mAppConnecMgr.getBackendURL() + "/" + reqUrl).openConnection();
					urlConnection.setConnectTimeout(cTm);
					urlConnection.setReadTimeout(cTm);

					urlConnection.connect();
					code = urlConnection.getResponseCode();
					if (code==200) {
						break;
					} else {
						throw new IOException("no resp");
					}
				} catch (SSLException ee) {
					if (urlConnection != null) {
					     try {urlConnection.disconnect();} catch(Exception e) {}
					}
					// SSL errors are reported to the backend settings and retried with the same
					// timeout.
					mAppConnecMgr.notifySSLErrorConnection();
					tryAgain=true;
				} catch (IOException ee) {
					if (urlConnection != null) {
					     try {urlConnection.disconnect();} catch(Exception e) {}
					}
					mAppConnecMgr.notifyErrorConnection();
					// Other I/O errors lengthen the timeout by TIMEOUT_ADD_EXTRA for the next
					// attempt; after two failures it is the start value plus twice that amount.
					cTm+= BackendSettings.TIMEOUT_ADD_EXTRA;
					tryAgain=true;
				}

				if (!tryAgain) break;
			}

			// Three failed attempts leave a code other than 200 and fall through to the cache path
			// below.
			if (code==200)
			{
				// The connection from the successful attempt is still open. Each line is appended
				// with a newline, and trim below removes the trailing one.
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
					    sb.append(line).append("\n");
					}
				} finally {
					try {reader.close();} catch(Exception e) {}
					try {urlConnection.disconnect();} catch(Exception e) {}
				}
			} else {
				throw new IOException("no resp");
			}

			String resp=sb.toString().trim();

			// The server did not know the geoid, so one request by latitude and longitude follows,
			// without retries, using the timeout reached so far.
			if(resp.startsWith("ERR:GEOID_NOT_FOUND")) {

                sb=new StringBuilder();
                HttpURLConnection fallbackConnection = null;

                try {
                    fallbackConnection = (HttpURLConnection) new URL(mAppConnecMgr.getBackendURL() + "/" + url).openConnection();
                    fallbackConnection.setConnectTimeout(cTm);
                    fallbackConnection.setReadTimeout(cTm);

                    fallbackConnection.connect();
                    code = fallbackConnection.getResponseCode();
                    if (code==200) {

                        BufferedReader reader = new BufferedReader(new InputStreamReader(fallbackConnection.getInputStream(),"utf-8"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line).append("\n");
                        }
                    }
                    // Set only when the request completed. A non-200 code leaves an empty
                    // response, which fails below as invalid data. An I/O error keeps the
                    // "ERR:GEOID_NOT_FOUND" text, which is thrown.
                    resp=sb.toString().trim();
                } catch (IOException e) {
                } finally {
                    if (fallbackConnection != null) {
                        try {fallbackConnection.disconnect();} catch(Exception e) {}
                    }
                }

                if(resp.startsWith("ERR:")) {
                    throw new Exception(resp);
                }
            } else if(resp.startsWith("ERR:")) {
				throw new Exception(resp);
			}

			// "OK:0" means the server accepted the current hash, so the payload is reloaded from
			// preferences and only the success time is stored.
			if(resp.equals("OK:0"))
			{
				mCurData = mPrefs.getString(PREF_DATA_VALUES, "");
				mLastConnSuccessTime=System.currentTimeMillis();
				mPrefs.edit().putLong(PREF_LAST_TIME_CONNEC, mLastConnSuccessTime).apply();
			}
			else if(resp.startsWith("OK:")) {
				resp = resp.substring(3);
				// After "OK:" the reply holds the hash, then '#', then the payload; "OK:ab12#x|y"
				// stores hash "ab12" and payload "x|y". Text after a second '#' is not stored, and
				// a reply without '#' makes out[1] throw, which leads to the cache path.
				String[] out = resp.split("#",-1);
				mPrefs.edit().putString(PREF_DATA_HASH, out[0]).apply();
				mPrefs.edit().putString(PREF_DATA_VALUES, out[1]).apply();
				mLastConnSuccessTime=System.currentTimeMillis();
				mPrefs.edit().putLong(PREF_LAST_TIME_CONNEC, mLastConnSuccessTime).apply();
				mCurHash = out[0];
				mCurData = out[1];
			} else {
				throw new Exception("INVALID DATA");
			}
			// Parsing happens after storing, so a payload that fails to parse stays in
			// preferences. The exception sends this call to the cache path, where getDataFromCache
			// reads that same payload.
			parseData();
			
			// A fresh result reports noinet false and updatedOK true, then clears the
			// connection-problem notice.
			if(mParent!=null){
				mParent.notifyDataLoaded(false, true);
				mParent.notifyUserConnecProblem(false);
			}

			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure above falls back to the stored payload. getDataFromCache notifies the
			// listener itself; when it throws, the listener gets noinet true.
			try {
				getDataFromCache(mParent);
				return 2;
			} catch(Exception e2) {
				if(mParent!=null) {
					mParent.notifyDataLoaded(true, false);
				}
				return -1;
			}

		} finally {

			// Runs for success and failure alike. The hour comes from LocationManager2's current
			// location, not from the location of this request, and a failure here keeps the
			// previous hour.
			mDataLoadedLastTime =System.currentTimeMillis();

			try {
				mDataLoadedLastHour = getCalendar(context,LocationManager2.getInstance().getCurLocation()).get(Calendar.HOUR_OF_DAY);
			} catch(Exception e2) { }
		}

	}

	/**
	 * Builds the paths on the caller's thread, then runs the request on a new thread; listener
	 * callbacks arrive on that thread.
	 */
	public void fetchData(final Context context, WeatherData.WeatherListener parent, Location2 loc)
	{
		
		this.mParent=parent;

        final String[] urls=buildFetchURLS(context, loc);

        final String url=urls[1];
        final String url2=urls[0];

		// Read after buildFetchURLS, which may have just given the location a geoid from
		// GeoidCache.
		final boolean reqByGeoid=loc.getLocGeoID()>0;

		Thread t=new Thread() {
			@Override
			public void run() {

				execFetchDataReq(context, url2, url, reqByGeoid);

			}
		};
		t.start();
	}
	
	/**
	 * Throws "no cache" when nothing is stored, before the listener is touched. Otherwise it first
	 * reports a connection problem with isFromCache true, then noinet false and updatedOK false.
	 */
	public synchronized void getDataFromCache(WeatherData.WeatherListener parent) throws Exception
	{
		this.mParent=parent;
		mCurData = mPrefs.getString(PREF_DATA_VALUES, "");		
		mCurHash = mPrefs.getString(PREF_DATA_HASH, "0");
		if(mCurData.equals(""))
			mCurHash ="0";
		mLastConnSuccessTime =mPrefs.getLong(PREF_LAST_TIME_CONNEC, 0);
		if(mCurData.equals(""))
		{
			throw new Exception("no cache");
		}
		parseData();
		
		if(mParent!=null) {
			mParent.notifyUserConnecProblem(true);
			mParent.notifyDataLoaded(false, false);
		}
	}
	
	/**
	 * Same request as fetchData but on the calling thread. That thread stays blocked for up to
	 * three attempts plus a possible retry by latitude and longitude.
	 */
	public void directFetchData(Context context, WeatherData.WeatherListener parent, Location2 loc)
	{
		this.mParent=parent;

        String[] urls=buildFetchURLS(context, loc);

		execFetchDataReq(context, urls[0], urls[1], loc.getLocGeoID()>0);
		
	}
	
    /**
     * Reads one field from the first row of a section. The section index comes from mDataStruc and
     * the offset from the section's JSON object. An unknown section throws from
     * getSectionDataStructIDX; an unknown entry, an offset past the data or a JSON error gives "".
     */
    public synchronized String getWeatherValue(String sectionName, String entryName)
    {
    	JSONObject o;
    	int sectionIdx=getSectionDataStructIDX(sectionName);
    	int entryIdx=0;
    	
		try {
			o=mJsonSettings.getJSONObject("wunderground_definition").getJSONObject(sectionName);	
			if(!o.has(entryName))
				return "";
			entryIdx=o.getInt(entryName);
			return mFields[sectionIdx][entryIdx];
		} catch(ArrayIndexOutOfBoundsException e)	{
			Logger.getInstance().log(e);
			return "";
		} catch (JSONException e) {
			Logger.getInstance().log(e);
			return "";
		}
    }

    /**
     * Cuts a section's flat field array into rows as wide as its entry count. With 5 entries and
     * 23 fields this gives 4 rows, and the last 3 fields are dropped. Any failure, including an
     * unknown section, is logged and gives null.
     */
    public String[][] getSectionValuesRows(String sectionName)
    {
        try {
            int sectionIdx=getSectionDataStructIDX(sectionName);
            String[] d= mFields[sectionIdx];

            JSONObject o = mJsonSettings.getJSONObject("wunderground_definition").getJSONObject(sectionName);

            int nrFields = o.names().length();
            int NROfRows=d.length/nrFields;
            String[][] res=new String[NROfRows][];

            for (int i=0;i<NROfRows;i++) {
                res[i]=new String[nrFields];
                System.arraycopy(d, i*nrFields, res[i], 0, nrFields);
            }
            return res;
        } catch (Exception e) {
            Logger.getInstance().log(e);
            e.printStackTrace();
        }
        return null;
    }

	/**
	 * Returns entryName from the first row whose fields equal every criteria value, trying
	 * fallbackcriteria in a second pass when given. Empty criteria match the first row. With
	 * fallback criteria and no match, the first row's value is returned (null if that read fails);
	 * without fallback criteria the result is null.
	 */
	public synchronized String getWeatherValueByCriteria(String sectionName, String entryName, HashMap<String, String> criteria, HashMap<String, String> fallbackcriteria)
	{
		int sectionIdx=getSectionDataStructIDX(sectionName);

		JSONObject o;
		int nrFields;
		String[] d;
		int NROfRows=0;
		try {
			o=mJsonSettings.getJSONObject("wunderground_definition").getJSONObject(sectionName);	
			nrFields=o.names().length();
			d= mFields[sectionIdx];
			NROfRows=d.length/nrFields;
			{
				int rcIDX=0;
				// One pass without fallback criteria, two with them.
				for(rcIDX=0;rcIDX<(fallbackcriteria!=null?2:1);rcIDX++)
				{
					for(int i=0;i<NROfRows;i++)
					{
						Iterator<String> keyIt = null;
						Iterator<String> valueIt = null;
						if(rcIDX==0)
						{
							// keySet and values of the same HashMap iterate in matching order, so
							// each key is paired with its own value.
							keyIt=criteria.keySet().iterator();
							valueIt=criteria.values().iterator();
						} else	{
							keyIt=fallbackcriteria.keySet().iterator();
							valueIt=fallbackcriteria.values().iterator();
						}

						boolean match=true;
						while(keyIt.hasNext())
						{
							String key = keyIt.next();
							String value = valueIt.next();

							if(!d[i*nrFields+o.getInt(key)].equals(value))
							{
								match=false;
								break;
							}
						}

						if(match) {
							return d[i*nrFields+o.getInt(entryName)];
						}						
					}
				}

				if(fallbackcriteria!=null) {
					try {
						return d[o.getInt(entryName)];
					} catch(Exception e) {
						return null;
					}
				}
			}
		} catch (JSONException e) {
			Logger.getInstance().log(e);
			// An entry name missing from the section definition ends here and is rethrown
			// unchecked.
			throw sneakyThrow(new Exception("get value error:"+e.getMessage()));
		} 
		
		return null;
	}

	/**
	 * Scans a section's rows for the next change of weather. The first row matching criteria marks
	 * the start, and later rows must match nextCriteria. The first later row whose condition
	 * differs from currentCondition fills every key already in result with that row's values. If
	 * no row differs, result keeps the caller's values.
	 */
	public void getNextForecastByCriteria(String sectionName, String entryName, HashMap<String, String> criteria, String currentCondition,
			HashMap<String, String> result, HashMap<String, String> nextCriteria, boolean usePrecip)
	{
		int sectionIdx=getSectionDataStructIDX(sectionName);

		try {
			JSONObject o=mJsonSettings.getJSONObject("wunderground_definition").getJSONObject(sectionName);
			int nrFields=o.names().length();
			String[] d= mFields[sectionIdx];
			int NROfRows=d.length/nrFields;

			// when starting from a clear sky, keep looking past the first cloudy rows
			boolean lookFurther = usePrecip && IconPrecipType.getIconPrecipRemap(currentCondition) == 1;
			// -1 until a row matches criteria; the start row itself is never compared with
			// currentCondition.
			int startRow=-1;
			// Counts matching rows that keep the same group; reset when the first group 2 row is
			// found.
			int sameCount=0;
			boolean cloudyFound=false;

			for(int i=0;i<NROfRows;i++)
			{
				int rowIdx=i*nrFields;
				if(startRow==-1)
				{
					Iterator<String> keyIt=criteria.keySet().iterator();
					Iterator<String> valueIt=criteria.values().iterator();

					boolean match=true;
					while(keyIt.hasNext())
					{
						if(!d[o.getInt(keyIt.next())+rowIdx].equals(valueIt.next()))
						{
							match=false;
							break;
						}
					}

					if(match) {
						startRow=i;
					}
				} else {
					Iterator<String> keyIt=nextCriteria.keySet().iterator();
					Iterator<String> valueIt=nextCriteria.values().iterator();

					boolean match=true;
					while(keyIt.hasNext())
					{
						if(!d[o.getInt(keyIt.next())+rowIdx].equals(valueIt.next()))
						{
							match=false;
							break;
						}
					}

					if(match) {
						int entryIdx=o.getInt(entryName);
						boolean changed;
						if(usePrecip) {
							int fieldIdx=entryIdx+rowIdx;
							// Same precipitation group as the current condition. After 12 such
							// rows the scan stops, leaving result as it is at that point.
							if(IconPrecipType.getIconPrecipRemap(d[fieldIdx])==IconPrecipType.getIconPrecipRemap(currentCondition)) {
								if(++sameCount==12) {
									return;
								}
								changed=false;
							} else if(lookFurther) {
								if(!cloudyFound) {
									// From group 1, a first change to group 2 is copied but the
									// scan goes on to look for a higher group behind it; a change
									// to any other group is taken and ends the scan.
									if(IconPrecipType.getIconPrecipRemap(d[fieldIdx])==2) {
										changed=true;
										sameCount=0;
										cloudyFound=true;
									} else {
										lookFurther=false;
										changed=true;
									}
								} else if(IconPrecipType.getIconPrecipRemap(d[fieldIdx])<=2) {
									// After the group 2 row, group 1 and 2 rows share one counter,
									// and a group 2 row taking it past 6 ends the scan. Example:
									// current d000, next rows d000, d200, d200, d320. The first
									// d200 is copied, then d320 replaces it and the scan ends.
									if(++sameCount>6) {
										return;
									}
									changed=false;
								} else {
									lookFurther=false;
									changed=true;
								}
							} else {
								changed=true;
							}
						} else {
							// Without usePrecip the classes of getDescMapFromID decide, so d210 to
							// n310 is no change (both 8) while d310 to d410 is (8 to 9).
							changed = getDescMapFromID(d[entryIdx+rowIdx])!=getDescMapFromID(currentCondition);
						}

						if(changed) {
							for(String key : result.keySet()) {
								result.put(key, d[o.getInt(key)+rowIdx]);
							}
							// While lookFurther holds, a later row may still replace the copied
							// group 2 row.
							if(!lookFurther) {
								return;
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.getInstance().log(e);
			throw sneakyThrow(new Exception("get value error:"+e.getMessage()));
		}
	}

	/**
	 * Keeps a requested date inside the span of the "hourly10day" section, read from the fcttime
	 * fields of its first and last rows. A date before the first day or after the last one gives
	 * the first day. A date inside the span, missing data or any error returns the calendar passed
	 * in.
	 */
	public synchronized Calendar checkPossibleDatesRetrieval(Calendar calendar)
	{
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		int month=calendar.get(Calendar.MONTH)+1;
		int year=calendar.get(Calendar.YEAR);

		if(mFields==null)
			return calendar;

		try {
			int sectionIdx=getSectionDataStructIDX("hourly10day");
			JSONObject o=mJsonSettings.getJSONObject("wunderground_definition").getJSONObject("hourly10day");
			int nrFields=o.names().length();
			String[] d=mFields[sectionIdx];
			int NROfRows=d.length/nrFields;

			int idx=0;
			String firstYear=d[o.getInt("fcttime_year")+idx];
			String firstMonth=d[o.getInt("fcttime_month")+idx];
			String firstDayOfMonth=d[idx+o.getInt("fcttime_mday")];
			Calendar firstDay=Calendar.getInstance(calendar.getTimeZone());
			// Midnight of the first forecast day in the requested calendar's time zone; set leaves
			// the seconds and milliseconds from the moment getInstance ran.
			firstDay.set(Integer.valueOf(firstYear), Integer.valueOf(firstMonth)-1, Integer.valueOf(firstDayOfMonth), 0, 0);

			Calendar requested=Calendar.getInstance(calendar.getTimeZone());
			requested.set(year, month-1, day, 0, 0);
			if(requested.compareTo(firstDay)<0)
				return firstDay;

			idx=(NROfRows-1)*nrFields;
			String lastYear=d[o.getInt("fcttime_year")+idx];
			String lastMonth=d[o.getInt("fcttime_month")+idx];
			String lastDayOfMonth=d[idx+o.getInt("fcttime_mday")];
			Calendar lastDay=Calendar.getInstance(calendar.getTimeZone());
			lastDay.set(Integer.valueOf(lastYear), Integer.valueOf(lastMonth)-1, Integer.valueOf(lastDayOfMonth), 0, 0);
			// compareTo returns 1 only when requested is later than the last day.
			if(requested.compareTo(lastDay)==1)
				return firstDay;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return calendar;
	}

	public long getDataLoadedLastTime()
	{
		return mDataLoadedLastTime;
	}

	public int getDataLoadedLastHour()
	{
		return mDataLoadedLastHour;
	}

	/**
	 * Long date of the last accepted reply in the configuration locale; with no stored time it
	 * formats 0 ms, the epoch.
	 */
	public String getLastTimeConnecDate(Context context)
	{
		java.text.DateFormat df=java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG,context.getResources().getConfiguration().locale);
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(mLastConnSuccessTime);		
		return df.format(calendar.getTime());				
	}
		
	public String getRawData()
	{
		return mCurData;
	}
	
	/**
	 * Receives fetch results. noinet is true only when neither server nor cache produced data, and
	 * updatedOK is true only for a fresh server reply.
	 */
	public interface WeatherListener   {
		void notifyDataLoaded(boolean noinet, boolean updatedOK);
		/**
		 * isFromCache is true when stored data is shown after a failed fetch, and false after a
		 * fresh reply or a refresh from stored data.
		 */
		void notifyUserConnecProblem(boolean isFromCache);
	}

	/**
	 * Linear search of the section names. An unknown name throws a checked exception through
	 * sneakyThrow, and a call before initInstance fails on the null array.
	 */
	public int getSectionDataStructIDX(String name)
	{
		int sectionIdx=-1;

		try {
			for(int i=0;i<mDataStruc.length;i++) {
				if(name.equals(mDataStruc[i])) {
					sectionIdx=i;
					break;
				}
			}

			if(sectionIdx==-1) {
				throw new Exception("section:" + name + " not found");
			}

		} catch(Exception e) {
			throw sneakyThrow(e);
		}
		
		return sectionIdx;

	}
	
	/**
	 * Copies each entry name and its field offset into a new map; returns null when the section is
	 * missing.
	 */
	public HashMap<String, Integer> getSectionDefinition(String sectionName)
	{
		JSONObject o;
		try {
			o = mJsonSettings.getJSONObject("wunderground_definition").getJSONObject(sectionName);
			HashMap<String, Integer> m=new HashMap<String, Integer>();

			Iterator<String> i=o.keys();

			while(i.hasNext())
			{
				String k=i.next();
				m.put(k, o.getInt(k));
			}
			
			return m;

		} catch (JSONException e) {
			Logger.getInstance().log(e);
			e.printStackTrace();
		}
		return null;
	}	
	
	/**
	 * Reloads without a listener or a success-time update. Returns false when nothing usable is
	 * stored (hash "0" also counts as nothing) or when parsing fails; the values already read stay
	 * set either way.
	 */
	public boolean reloadDataFromCache()
	{
		mCurHash = mPrefs.getString(PREF_DATA_HASH, "0");
		mCurData = mPrefs.getString(PREF_DATA_VALUES, "");

		if (mCurData.equals("") || mCurHash.equals("0"))
		{
			return false;
		}

		try {
			parseData();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Uses the stored payload when there is one, notifying noinet false, updatedOK false and no
	 * connection problem. Without one, or when it fails to parse, it starts a background
	 * fetchData.
	 */
	public void refreshData(Context context, WeatherData.WeatherListener parent, Location2 loc)
	{
		this.mParent=parent;

		mCurHash = mPrefs.getString(PREF_DATA_HASH, "0");
		mCurData = mPrefs.getString(PREF_DATA_VALUES, "");
		mLastConnSuccessTime=mPrefs.getLong(PREF_LAST_TIME_CONNEC, 0);

		if(!mCurData.equals("") && !mCurHash.equals("0"))
		{
			try {
				parseData();
				if(mParent!=null)
				{
					mParent.notifyDataLoaded(false, false);
					mParent.notifyUserConnecProblem(false);
				}
				return;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		fetchData(context, parent, loc);
	}

	/**
	 * The map is assigned only in initInstance, so this is true until that first call.
	 */
	public static boolean isFinishing()
	{
		return mListDataProviders==null;
	}
	
	/**
	 * Cuts the decimals toward zero, so "-3.7" gives "-3°". null or empty gives "?", and text that
	 * is not a number gives "".
	 */
	public static String getTempFormatted(String t, boolean daily)
	{
		if(t==null || t.equals(""))
			return "?";
		try {
			Double dbl=Double.parseDouble(t);
			return "" + (int) (dbl.doubleValue())+"°";
		} catch(Exception e) {
			Logger.getInstance().log(e);
			return "";
		}
	}

	/**
	 * Divides by 1.609344 km per mile and truncates: "100" gives 62.137 and returns "62". Text
	 * that is not a number throws to the caller.
	 */
	public static String kmhToMph(String kmh)  {
		float value=Float.parseFloat(kmh);
		value/=1.609344f;
		return String.valueOf( (int) value);
	}

	/**
	 * Adds F only when not metric: "71.9" with metric false gives "71°F". Errors give "".
	 */
	public static String getTempFormattedByRegion(String t, boolean metric)
	{
		try {
			double tmp=Double.parseDouble(t);
			return ""+(int)tmp+(metric?"°":"°F");
		} catch(Exception e) {
			Logger.getInstance().log(e);
		}
		return "";
	}

	/**
	 * Matching ignores case, and one-letter and full-word forms such as "N" and "NORTH" share a
	 * resource. null or an unknown direction comes back unchanged.
	 */
	public static String getLongWindDir(Context context, String dir) {
		try {
            WindDirection wd =  WindDirection.valueOf(dir.toUpperCase());
			switch(wd) {
                case EAST:return context.getString(StringResources.EAST);
                case E:return context.getString(StringResources.EAST);
				case ENE:return context.getString(StringResources.ENE);
				case ESE:return context.getString(StringResources.ESE);
				case NE:return context.getString(StringResources.NE);
				case NNE:return context.getString(StringResources.NNE);
				case NNW:return context.getString(StringResources.NNW);
				case NORTH:return context.getString(StringResources.NORTH);
                case N:return context.getString(StringResources.NORTH);
				case NW:return context.getString(StringResources.NW);
				case SE:return context.getString(StringResources.SE);
				case SOUTH:return context.getString(StringResources.SOUTH);
                case S:return context.getString(StringResources.SOUTH);
				case SSE:return context.getString(StringResources.SSE);
				case SSW:return context.getString(StringResources.SSW);
				case SW:return context.getString(StringResources.SW);
				case VARIABLE:return context.getString(StringResources.VARIABLE);
                case WEST:return context.getString(StringResources.WEST);
                case W:return context.getString(StringResources.WEST);
				case WNW:return context.getString(StringResources.WNW);
				case WSW:return context.getString(StringResources.WSW);
			}
		} catch(Exception e) {}

		return dir;
	}
	
	/**
	 * Same matching as getLongWindDir, using the short wind_ resources.
	 */
	public static String getShortWindDir(Context context, String dir) {
		try {
            WindDirection wd =  WindDirection.valueOf(dir.toUpperCase());
			switch(wd) {
                case EAST:return context.getString(StringResources.wind_E);
                case E:return context.getString(StringResources.wind_E);
                case ENE:return context.getString(StringResources.wind_ENE);
                case ESE:return context.getString(StringResources.wind_ESE);
                case NE:return context.getString(StringResources.wind_NE);
                case NNE:return context.getString(StringResources.wind_NNE);
                case NNW:return context.getString(StringResources.wind_NNW);
                case NORTH:return context.getString(StringResources.wind_N);
                case N:return context.getString(StringResources.wind_N);
                case NW:return context.getString(StringResources.wind_NW);
                case SE:return context.getString(StringResources.wind_SE);
                case SOUTH:return context.getString(StringResources.wind_S);
                case S:return context.getString(StringResources.wind_S);
                case SSE:return context.getString(StringResources.wind_SSE);
                case SSW:return context.getString(StringResources.wind_SSW);
                case SW:return context.getString(StringResources.wind_SW);
                case VARIABLE:return context.getString(StringResources.wind_Variable);
                case WEST:return context.getString(StringResources.wind_W);
                case W:return context.getString(StringResources.wind_W);
                case WNW:return context.getString(StringResources.wind_WNW);
                case WSW:return context.getString(StringResources.wind_WSW);
			}
		} catch(Exception e) {}

		return dir;
	}

	/**
	 * Abbreviations without resources; VARIABLE gives "VAR". null or "" gives "", and an unknown
	 * direction is returned as given.
	 */
	public static String getShortWindDirStr(String dir) {
        if (dir == null || dir.equals("")) {return "";}
		try {
            WindDirection wd =  WindDirection.valueOf(dir.toUpperCase());
			switch(wd) {
                case EAST:
                case E:
                    return "E";
                case ENE:
                    return "ENE";
                case ESE:
                    return "ESE";
                case NE:
                    return "NE";
                case NNE:
                    return "NNE";
                case NNW:
                    return "NNW";
                case NORTH:
                case N:
                    return "N";
                case NW:
                    return "NW";
                case SE:
                    return "SE";
                case SOUTH:
                case S:
                    return "S";
                case SSE:
                    return "SSE";
                case SSW:
                    return "SSW";
                case SW:
                    return "SW";
                case VARIABLE:
                    return "VAR";
                case WEST:
                case W:
                    return "W";
                case WNW:
                    return "WNW";
                case WSW:
                    return "WSW";
			}
		} catch(Exception e) {}

		return dir;
	}


    /**
     * Compass degrees clockwise from north, looked up by ordinal; for example "sse" is SSE,
     * ordinal 14, giving 157.5. Unknown text gives 0, VARIABLE (ordinal 17) has no case and gives
     * -1, and only IllegalArgumentException is caught.
     */
    public static float getWindAngle(String dir) {
        int id;
        try {
            WindDirection wd =  WindDirection.valueOf(dir.toUpperCase());
            id = wd.ordinal();
        } catch(IllegalArgumentException e) {
            Logger.getInstance().log(e);
            return 0.0f;
        }
        switch (id) {
            case 0:
            case 1:
                return 90.0f;
            case 2:
            case 13:
                return 180.0f;
            case 3:
            case 10:
                return 0.0f;
            case 4:
            case 18:
                return 270.0f;

            case 5:
                return 67.5f;
            case 6:
                return 112.5f;
            case 7:
                return 45.0f;
            case 8:
                return 22.5f;
            case 9:
                return 337.5f;
            case 11:
                return 315.0f;
            case 12:
                return 135.0f;
            case 14:
                return 157.5f;
            case 15:
                return 202.5f;
            case 16:
                return 225.0f;
            case 19:
                return 292.5f;
            case 20:
                return 247.5f;
        }
        return -1;
    }

	/**
	 * Only "" and "0.0" become "0"; "1.0" stays as it is. null is caught and gives "".
	 */
	public static String removeUselessDecimal(String value)
	{
		try {
			if(value.equals("") || value.equals("0.0"))
				return "0";
			return value;
		} catch(Exception e) {
			Logger.getInstance().log(e);
		}
		return "";
	}
	
	/**
	 * Same zero handling, then a space and the short unit; the number itself is not converted
	 * between millimeters and inches.
	 */
	public static String getPrecipitationFormatted(Context context, String value, boolean metric) {
		try {
			if(value.equals("") || value.equals("0.0"))
				value="0";
			return value + " " + (metric ? context.getResources().getString(StringResources.millimeters_short) : context.getResources().getString(StringResources.inches_short) );
		} catch(Exception e) {
			Logger.getInstance().log(e);
		}
		return "";
	}

	/**
	 * type selects the unit label. Types 2 and 3 multiply by 0.7500617 (mmHg per hPa), so
	 * "1013.25" gives "760", and type 6 divides by 10 for kPa. Types -1, 1, 4 and 5 keep the
	 * number and change only the label, and any other type gives "".
	 */
	public static String getPressureFormatted(Context context, String value, int type) {
		String res="";
		try {
			// Parsed first, so text that is not a number gives "" for every type, including those
			// that print the value unchanged.
			float p=Float.parseFloat(value);
			switch(type) {
				case -1:
				case 1:
					res=value+" "+context.getResources().getString(StringResources.pressure_unit_hectopascal);
					break;
				case 2:
					res=new DecimalFormat("#.##").format(p*0.7500617f)+" "+context.getResources().getString(StringResources.pressure_unit_millimeter_of_mercury);
					break;
				case 3:
					res=new DecimalFormat("#.##").format(p*0.7500617f)+" "+context.getResources().getString(StringResources.pressure_unit_torr);
					break;
				case 4:
					res=value+" "+context.getResources().getString(StringResources.pressure_unit_inch_of_mercury);
					break;
				case 5:
					res=value+" "+context.getResources().getString(StringResources.pressure_unit_millibar);
					break;
				case 6:
					res=new DecimalFormat("#.##").format(p*0.1f)+" "+context.getResources().getString(StringResources.pressure_unit_kilopascal);
					break;
			}
			return res;
		} catch(Exception e) {
			Logger.getInstance().log(e);
			return "";
		}
	}
	
	/**
	 * Goes through the float's decimal string so rounding works on the digits shown: round(2.675f,
	 * 2) gives 2.68, rounding half up.
	 */
	public static float round(float value, int nrDecimalsAfter)
    {
        BigDecimal df = new BigDecimal(Float.toString(value));
        df = df.setScale(nrDecimalsAfter, BigDecimal.ROUND_HALF_UP);
        return df.floatValue();
    }
	
	/**
	 * Maps "moon_phase_N" for N from 0 to 7 to a phase name. Other numbers, other text or a parse
	 * error return id unchanged.
	 */
	public static String getMoonName(Context context, String id)
	{
		try {
			if (id.startsWith("moon_phase_")) {
				switch (Integer.parseInt(id.substring("moon_phase_".length()))) {
					case 0:
						return context.getString(StringResources.moon_phase_new_moon);
					case 1:
						return context.getString(StringResources.moon_phase_waxing_crescent);
					case 2:
						return context.getString(StringResources.moon_phase_first_quarter);
					case 3:
						return context.getString(StringResources.moon_phase_full);
					case 4:
						return context.getString(StringResources.moon_phase_waxing_gibbous);
					case 5:
						return context.getString(StringResources.moon_phase_waning_gibbous);
					case 6:
						return context.getString(StringResources.moon_phase_last_quarter);
					case 7:
						return context.getString(StringResources.moon_phase_waning_crescent);
				}
			}
		} catch(Exception e) {
			Logger.getInstance().log(e);
		}
		return id;
	}

	/**
	 * Lower bound inclusive, upper bound exclusive.
	 */
	private static boolean isBetween(int x, int lower, int upper)
	{
		return lower<=x && x<upper;
	}
	
	/**
	 * Adds "%" only when it is missing, so "40%" and "40" both give "40%".
	 */
	public static String getPCTvalue(String pct) {
		if(pct.endsWith("%"))
			return pct;
		return pct + "%";
	}

	/**
	 * Builds a drawable name from illumination and age. Illumination falls into steps of ten
	 * centred on multiples of ten: below 5 gives "moon_0", and 95 or more (or a negative value)
	 * gives "moon_10". Other steps get "moon_c" or "moon_d" plus the step index, with the letter
	 * chosen by age against 16 and the hemisphere. Parse errors give null.
	 */
	public static String getMoonResourceName(Context context, String age, String illum, String constellationID, double lat)
	{
		try {
			int constellation = Integer.parseInt(age);
			int i = Integer.parseInt(illum);

			int index = 0;

			if (isBetween(i, 0, 5)) {
				index = 0;
			} else {
				if (isBetween(i, 5, 15)) {
					index = 1;
				} else {
					if (isBetween(i, 15, 25)) {
						index = 2;
					} else {
						if (isBetween(i, 25, 35)) {
							index = 3;
						} else {
							if (isBetween(i, 35, 45)) {
								index = 4;
							} else {
								if (isBetween(i, 45, 55)) {
									index = 5;
								} else {
									if (isBetween(i, 55, 65)) {
										index = 6;
									} else {
										if (isBetween(i, 65, 75)) {
											index = 7;
										} else {
											if (isBetween(i, 75, 85)) {
												index = 8;
											} else {
												if (isBetween(i, 85, 95)) {
													index = 9;
												} else {
													index = 10;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			if (index == 10) {
				return "moon_10";
			} else {
				if (index == 0) {
					return "moon_0";
				} else {
                    // North of the equator (latitude 0 included), an age below 16 picks "moon_c";
                    // in the south, an age of 16 or more does. Age 10 with illumination 42 gives
                    // "moon_c4" at latitude 45 and "moon_d4" at latitude -30.
                    String md = "moon_d";
					if (lat < 0) {
						if (constellation >= 16) {
							md = "moon_c";
						}
					} else {
						if (constellation < 16) {
							md = "moon_c";
						}
					}

					md += index;
					return md;
				}
			}
		} catch(Exception e) {
			Logger.getInstance().log(e);
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Takes the metric flag and speed type from LocationManager2.
	 */
	public static String getSpeedFormatted(Context context, String value, LocationManager2 locMgr) {
		return getSpeedFormatted(context, value, locMgr.getUseMetric(), locMgr.getWindSpeedType());
	}

	/**
	 * Converts a speed to the unit given by type and labels it. Input counts as km/h, or as mph
	 * when metric is false, and is first brought to km/h. Types 2 to 6 give mph, m/s, ft/s, knots
	 * or Beaufort, while 1 or any other type keeps km/h. Example: "10", metric, type 3 gives
	 * 2.777778 and "2.8 m/s".
	 */
	public static String getSpeedFormatted(Context context, String value, boolean metric, int type) {
	   	try {
	   		// Accepts a comma as the decimal separator: "3,5" parses as 3.5.
	   		value=value.replaceAll(",", ".");
	   		float m=Float.parseFloat(value);

	   		if(!metric)
	   			m=m*1.609344f;

	   		String scale=context.getString(StringResources.kilometers_per_hour_short);

	   		switch(type) {
			   	case 1:
			   		scale=context.getString(StringResources.kilometers_per_hour_short);
			   		break;
			   	case 2:
			   		scale=context.getString(StringResources.miles_per_hour_short);
			   		m*=0.6213712f;
			   		break;
			   	case 3:
			   		scale=context.getString(StringResources.meters_per_second_short);
			   		m*=0.2777778f;
			   		break;
			   	case 4:
			   		scale=context.getString(StringResources.foot_per_second_short);
			   		m*=0.9113444f;
			   		break;
			   	case 5:
			   		m*=0.5399568f;
			   		scale=context.getString(StringResources.naval_speed_knots);
			   		break;
			   	case 6:
			   		// Beaufort uses the km/h value truncated to int, so 35.9 becomes 35 and force
			   		// 5. "Bft" is a literal, not a resource.
			   		m=BeaufortScale.getBeaufortScale((int)m, true);
			   		scale="Bft";
			   		break;
	   		}

	   		scale=scale.replaceAll("/", NO_BREAK_SLASH);
			int cast=(int)m;
			// Whole values print without decimals in Locale.US; other values get at most one
			// decimal in the default locale's format.
			if (m==cast) {
				return String.format(Locale.US, "%d",cast)+NO_BREAK_SPACE+scale;
			}
	   		return new DecimalFormat("#.#").format(m)+NO_BREAK_SPACE+scale;
	   		
	   	} catch(Exception e) {
			Logger.getInstance().log(e);
	   	}
	   	return "";
	}

	/**
	 * Same conversion as getSpeedFormatted, but DecimalFormat "#" rounds non-whole results to an
	 * integer, so 2.78 m/s shows "3".
	 */
	public static String getSpeedFormattedNoDecimal(Context context, String value, LocationManager2 locMgr) {
		try {
			boolean metric=locMgr.getUseMetric();
		   	value=value.replaceAll(",", ".");
		   	float m=Float.parseFloat(value);

		   	if(!metric)
		   		m*=1.609344f;

		   	String scale=context.getString(StringResources.kilometers_per_hour_short);

			switch(locMgr.getWindSpeedType()) {
		   	case 1:
		   		scale=context.getString(StringResources.kilometers_per_hour_short);
		   		break;
		   	case 2:
		   		scale=context.getString(StringResources.miles_per_hour_short);
		   		m*=0.6213712f;
		   		break;
		   	case 3:
		   		scale=context.getString(StringResources.meters_per_second_short);
		   		m*=0.2777778f;
		   		break;
		   	case 4:
		   		scale=context.getString(StringResources.foot_per_second_short);
		   		m*=0.9113444f;
		   		break;
		   	case 5:
		   		m*=0.5399568f;
		   		scale=context.getString(StringResources.naval_speed_knots);
		   		break;
		   	case 6:
		   		m=BeaufortScale.getBeaufortScale((int)m, true);
		   		scale="Bft";
		   		break;
		   	}

		   	scale=scale.replaceAll("/",NO_BREAK_SLASH);
			int cast=(int)m;
			if (m==cast) {
				return String.format(Locale.US, "%d",cast)+NO_BREAK_SPACE+scale;
			}
		   	return new DecimalFormat("#").format(m)+NO_BREAK_SPACE+scale;

	   	} catch(Exception e) {
			Logger.getInstance().log(e);
	   	}
   	return "";
	}

    /**
     * Drops a leading d or n: "d320" gives "320".
     */
    public static String getIconNoDayNight(String icon) {
		if (icon.startsWith("d") || icon.startsWith("n")) {
			return icon.substring(1);
		}
		return icon;
    }

    /**
     * false before initInstance.
     */
    public static boolean checkLocationExists(String w_instanceBase) {
        if (mListDataProviders==null)
            return false;
        return mListDataProviders.containsKey(w_instanceBase);
    }

	/**
	 * Weekday abbreviation of a date in the default locale. getShortWeekdays is indexed by
	 * Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday. Errors give "-".
	 */
	public static String getShortDayName(int day, int month, int year) {
		try {
			Calendar cl=Calendar.getInstance();
			cl.set(Calendar.DAY_OF_MONTH, day);
			cl.set(Calendar.MONTH, month-1);
			cl.set(Calendar.YEAR, year);
			int dayNum= cl.get(Calendar.DAY_OF_WEEK);
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] days = dfs.getShortWeekdays();
			return days[dayNum];
		} catch(Exception e) {
			Logger.getInstance().log(e);
			e.printStackTrace();
		}
		return "-";
	}

	public static String getShortDayNameUppercase(int day, int month, int year) {
		try {
			Calendar cl=Calendar.getInstance();
			cl.set(Calendar.DAY_OF_MONTH, day);
			cl.set(Calendar.MONTH, month-1);
			cl.set(Calendar.YEAR, year);
			int dayNum= cl.get(Calendar.DAY_OF_WEEK);
			DateFormatSymbols dfs = new DateFormatSymbols();
			String[] days = dfs.getShortWeekdays();
			// Uppercased with dots removed, so an abbreviation like "Mon." becomes "MON".
			return days[dayNum].toUpperCase().replace(".","");
		} catch(Exception e) {
			Logger.getInstance().log(e);
			e.printStackTrace();
		}
		return "-";
	}

	/**
	 * With useLongDescribe false the result is the FULL date. Otherwise today, yesterday and
	 * tomorrow get a word plus the LONG date, and other dates get the FULL date with its first
	 * letter uppercased. Non-numeric parts give "-".
	 */
	public static String getLongDateFormatted(Context context, String day, String month, String year, boolean useLongDescribe) {
		try {
			java.text.DateFormat dateFormat= java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL, Locale.getDefault());
			Calendar cl=Calendar.getInstance();
			cl.set(Calendar.DAY_OF_MONTH,Integer.parseInt(day));
			cl.set(Calendar.MONTH,Integer.parseInt(month)-1);
			cl.set(Calendar.YEAR,Integer.parseInt(year));
			
			java.text.DateFormat dateFormat2= java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault());
			
			Calendar clToday=Calendar.getInstance();
			Calendar clYesterday=Calendar.getInstance();
			clYesterday.add(Calendar.DAY_OF_MONTH,-1);
			Calendar clTomorrow=Calendar.getInstance();
			clTomorrow.add(Calendar.DAY_OF_MONTH, 1);
			
			if(!useLongDescribe)
				return dateFormat.format(cl.getTime());
			
			if(cl.get(Calendar.YEAR)==clToday.get(Calendar.YEAR) && 
					cl.get(Calendar.DAY_OF_YEAR)==clToday.get(Calendar.DAY_OF_YEAR))
				return context.getResources().getString(StringResources.today)+", "+dateFormat2.format(cl.getTime());
			else if(cl.get(Calendar.YEAR)==clYesterday.get(Calendar.YEAR) && 
					cl.get(Calendar.DAY_OF_YEAR)==clYesterday.get(Calendar.DAY_OF_YEAR))
				return context.getResources().getString(StringResources.yesterday)+", "+dateFormat2.format(cl.getTime());

			else if(cl.get(Calendar.YEAR)==clTomorrow.get(Calendar.YEAR) && 
				cl.get(Calendar.DAY_OF_YEAR)==clTomorrow.get(Calendar.DAY_OF_YEAR))
			return context.getResources().getString(StringResources.tomorrow)+", "+dateFormat2.format(cl.getTime());
			else
				{
                String s=dateFormat.format(cl.getTime());
                // Only the first character is uppercased; the rest stays as formatted.
                String remap=s.toUpperCase().substring(0, 1)+s.substring(1);
                return remap;
            }
		} catch(Exception e) {
			Logger.getInstance().log(e);
			e.printStackTrace();
		}
		return "-";
	}

	/**
	 * sh:sm to eh:em is the daytime window, and the result is false only strictly inside it. With
	 * 6:00 to 20:00, noon gives false, while 21:00 and exactly 6:00 give true. An end hour below
	 * the start hour moves the end to the next day.
	 */
	public static boolean isNight(Calendar calendar, int sh, int sm, int eh, int em) {
		Calendar startTime = Calendar.getInstance(calendar.getTimeZone());
		startTime.setTime(calendar.getTime());
		startTime.set(Calendar.HOUR_OF_DAY, sh);
		startTime.set(Calendar.MINUTE, sm);

		Calendar endTime = Calendar.getInstance(calendar.getTimeZone());
		endTime.setTime(calendar.getTime());
		if (eh < sh) {
			endTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		endTime.set(Calendar.HOUR_OF_DAY, eh);
		endTime.set(Calendar.MINUTE, em);

	    if (calendar.after(startTime) && calendar.before(endTime)){
	        return false;
	    } else {
	      return true;
	    }
	}

	/**
	 * Favourite locations use their own time zone; any other type, or any exception, uses the
	 * device default.
	 */
	public static Calendar getCalendar(Context context, LocationManager2.Location2 loc) {
		try {
			if (loc.getType() == LocationManager2.Location2.TYPE_FAV) {
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(loc.getTimeZone(context)));
				return cal;
			} else {
				return Calendar.getInstance();
			}
		} catch (Exception e) {
			return Calendar.getInstance();
		}
	}

	/**
	 * 12-hour hour with an AM/PM marker in the default locale; 15 gives "03:PM" in an English
	 * locale.
	 */
	public static String getAMPMHourShort(int h) {
		SimpleDateFormat df= new SimpleDateFormat("hh:a");
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, h);
		startTime.set(Calendar.MINUTE, 0);
		return df.format(startTime.getTime());
	}

	/**
	 * Follows the device's 24-hour setting without a leading zero: hour 7, minute 5 gives "7:05"
	 * or "7:05 AM".
	 */
	public static String getFormattedHour(Context context, int h, int m) {
		String format;
		if (DateFormat.is24HourFormat(context)) {
			format = "H:mm";
		} else {
			format = "h:mm a";
		}
		SimpleDateFormat df= new SimpleDateFormat(format);
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, h);
		startTime.set(Calendar.MINUTE, m);
		return df.format(startTime.getTime());
	}

	/**
	 * Like getFormattedHour but zero-padded: "07:05" or "07:05 AM".
	 */
	public static String getHourShortHHMM(Context context, int h, int m) {
		String format;
		if (DateFormat.is24HourFormat(context)) {
			format = "HH:mm";
		} else {
			format = "hh:mm a";
		}
		SimpleDateFormat df= new SimpleDateFormat(format);
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.HOUR_OF_DAY, h);
		startTime.set(Calendar.MINUTE, m);
		return df.format(startTime.getTime());
	}

    /**
     * Turns an n code into its d code by the first letter: "n320" gives "d320".
     */
    public static String getForecaDayIco(String i) {
		if (i.startsWith("n")) {
			return i.replaceFirst("n", "d");
		} else {
			return i;
		}
	}

	/**
	 * The reverse: "d320" gives "n320".
	 */
	public static String getForecaNightIco(String i) {
		if (i.startsWith("d")) {
			return i.replaceFirst("d", "n");
		} else {
			return i;
		}
	}

	/**
	 * Whole days from the date in the first "forecast10day" row of w_provider to cl, with the
	 * section layout taken from the instance w_instanceBase. Returns 0 to 9, or -1 when cl is
	 * earlier, more than 9 days later, or anything fails.
	 */
	public static int getDiffDaysFromFirstWundergroundDay(Calendar cl, WeatherData w_provider, String w_instanceBase) {
		try {
			String[][] dayStrings = w_provider.getSectionValuesRows("forecast10day");
			WeatherData w_provider2 = WeatherData.getInstance(w_instanceBase);
			HashMap<String, Integer> f_10day_index = w_provider2.getSectionDefinition("forecast10day");
			int day1 = Integer.parseInt(dayStrings[0][f_10day_index.get("date_day")]);
			int month1 = Integer.parseInt(dayStrings[0][f_10day_index.get("date_month")]);
			int year1 = Integer.parseInt(dayStrings[0][f_10day_index.get("date_year")]);

			Calendar firstDay = (Calendar)cl.clone();
			firstDay.set(Calendar.DST_OFFSET,0);
			// HOUR is the 12-hour field, not HOUR_OF_DAY, but both clones share cl's AM/PM and
			// milliseconds, so their difference stays a whole number of days.
			firstDay.set(Calendar.HOUR,0);
			firstDay.set(Calendar.MINUTE,0);
			firstDay.set(Calendar.SECOND,0);

			Calendar calendar2 = (Calendar)cl.clone();
			calendar2.set(Calendar.DST_OFFSET,0);
			calendar2.set(Calendar.HOUR,0);
			calendar2.set(Calendar.MINUTE,0);
			calendar2.set(Calendar.SECOND,0);
			calendar2.set(Calendar.DAY_OF_MONTH,day1);
			calendar2.set(Calendar.MONTH,month1-1);
			calendar2.set(Calendar.YEAR,year1);
			long diff = firstDay.getTimeInMillis() - calendar2.getTimeInMillis();

			// The conversion truncates toward zero, so 3 days and some hours count as 3.
			long days = TimeUnit.DAYS.convert(diff,TimeUnit.MILLISECONDS);
			if(days>=0 && days<=9) {
				return (int)days;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}



	/**
	 * Force levels with inclusive km/h ranges; getHumanWindScaleText picks the one that contains
	 * the speed.
	 */
	public static enum WindForceScale {

		WIND_F0(0, 0, 0),
		WIND_F1(1, 1, 5),
		WIND_F2(2, 6, 19),
		WIND_F3(3, 20, 29),
		WIND_F4(4, 30, 39),
		WIND_F5(5, 40, 44),
		WIND_F6(6, 45, 49),
		WIND_F7(7, 50, 61),
		WIND_F8(8, 62, 74),
		WIND_F9(9, 75, 88),
		WIND_F10(10, 89, 102),
		WIND_F11(11, 103, 117),
		WIND_F12(12, 118, 999999);

		private int force;
		private int fMin;
		private int fMax;

		WindForceScale(int f, int min, int max) {
			force=f;
			fMin=min;
			fMax=max;
		}

		public static String getHumanWindScaleText(Context context, int speed, boolean metric){
			// A speed given in mph is first converted to km/h and truncated.
			if (!metric) speed = (int)(speed*1.609344f);
			WindForceScale w= WIND_F0;

			// Keeps the last range containing the speed; a speed outside every range, such as a
			// negative one, stays at force 0. 35 km/h gives force 4 and the string named "wind_4".
			for (WindForceScale w2: values()) {
				if (speed>=w2.fMin && speed<=w2.fMax) w=w2;
			}

			// Looks up the string by name; getString fails if no such resource exists.
			int res = context.getResources().getIdentifier(
					"wind_" + w.force,
					"string", context.getPackageName());

			return context.getString(res);
		}

	}

	/**
	 * Same scheme with different lower bounds: 35 km/h gives force 5 here (29 to 38) against 4 in
	 * WindForceScale.
	 */
	public static enum BeaufortScale {

		WIND_F0(0, 0, 0),
		WIND_F1(1, 1, 5),
		WIND_F2(2, 6, 11),
		WIND_F3(3, 12,19),
		WIND_F4(4, 20, 28),
		WIND_F5(5, 29, 38),
		WIND_F6(6, 39, 49),
		WIND_F7(7, 50, 61),
		WIND_F8(8, 62, 74),
		WIND_F9(9, 75, 88),
		WIND_F10(10, 89, 102),
		WIND_F11(11, 103, 117),
		WIND_F12(12, 118, 999999);

		private int force;
		private int fMin;
		private int fMax;

		BeaufortScale(int f, int min, int max) {
			force=f;
			fMin=min;
			fMax=max;
		}

		/**
		 * Returns only the force number; the speed formatters pass km/h with metric true.
		 */
		public static int getBeaufortScale(int speed, boolean metric){
			if (!metric) speed = (int)(speed*1.609344f);
			BeaufortScale w= WIND_F0;

			for (BeaufortScale w2: values()) {
				if (speed>=w2.fMin && speed<=w2.fMax) w=w2;
			}


			return w.force;
		}

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so the unchecked cast is erased and the
		// original checked exception leaves unchanged. The RuntimeException return type lets
		// callers write throw sneakyThrow(e).
		throw (T) thrown;
	}

}
