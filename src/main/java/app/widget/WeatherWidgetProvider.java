/*
 * Receives app widget broadcasts and turns each into work: a request Intent carrying an action and
 * the widget id, handed to a new UpdateWidgetService, a broadcast to RefreshBroadcastReceiver, a
 * WorkManager fetch job or an activity start. onReceive tests the action against fixed system
 * actions and the overridable getters in a set order, and the first match wins. In this class
 * every getter returns an empty string, so apart from the system actions only an empty action
 * selects a branch. Per-widget settings live in the default SharedPreferences under a prefix
 * followed by the widget id, and onDeleted removes them.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.zalrelio.weatherxs.MainActivity;
import com.zalrelio.weatherxs.widget.BackgroundFetchDataWorker;
import com.zalrelio.weatherxs.widget.RefreshBroadcastReceiver;
import com.zalrelio.weatherxs.widget.WidgetFavActivity4x3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.geo.LocationManager2;
import app.weather.Logger;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

/**
 * Common app widget handling; subclasses override the tag and action getters.
 */
public class WeatherWidgetProvider extends android.appwidget.AppWidgetProvider {
	/**
	 * Reads the location stored for a widget.
	 *
	 * @param context  Context - app context
	 * @param widgetID int - appWidgetId key suffix
	 *
	 * @return LocationManager2.Location2 - deserialized location, or null on empty data or another location type
	 */
	private LocationManager2.Location2 loadLocationFromPrefs(android.content.Context context, int widgetID) {
		// The location is stored as one string of fields separated by "¦": type, name, latitude,
		// longitude, country code, country and time zone; the geo id is kept under its own key.
		SharedPreferences preferenceEntity = PreferenceManager.getDefaultSharedPreferences(context);
		String wS = preferenceEntity.getString(Intrinsics.stringPlus("widget_", widgetID), "");
		String wSt1 = preferenceEntity.getString(Intrinsics.stringPlus("geoid_", widgetID), "");
		// A missing or empty location string skips parsing, and the method returns null.
		boolean getData = !Intrinsics.areEqual(wS, "");
		LocationManager2.Location2 location2 = null;
		if (getData) {
			try {
				// The object exists before parsing starts, so a bad number or too few fields
				// throws into the outer catch, and the partly filled location is returned instead
				// of null.
				location2 = new LocationManager2.Location2();
				Intrinsics.checkNotNull(wS);
				List<String> wA = StringsKt.split(wS, new String[]{"¦"}, false, 0);
				int aType = Integer.parseInt(wA.get(0));
				// Only type 4 is read; a string such as "2¦..." returns null at once.
				if (aType == 4) {
					location2.setType(aType);
					location2.setLocationName(wA.get(1));
					// An empty latitude field leaves the position unset; otherwise latitude and
					// longitude are parsed and set together.
					if (!Intrinsics.areEqual(wA.get(2), "")) {
						location2.setGeoPos(Double.parseDouble(wA.get(2)), Double.parseDouble(wA.get(3)));
					}
					location2.setLocationCountryCode(wA.get(4));
					location2.setLocationCountry(wA.get(5));
					location2.setTimeZone(wA.get(6));
					// A geo id that is not a valid long is skipped, leaving the location without
					// one.
					if (!Intrinsics.areEqual(wSt1, "")) {
						try {
							Intrinsics.checkNotNull(wSt1);
							location2.setLocationGeoID(Long.parseLong(wSt1));
						} catch (Exception e) {
							//catch exceptions when geoid converting
						}
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				// ignore exception
			}
		}
		return location2;
	}

	/**
	 * Each getter here returns an empty string, and onReceive compares actions against these
	 * values.
	 */
	public String getTAG() {
		return "";
	}

	public String get_ACTION_HIDE_REFRESH_INFO() {
		return "";
	}

	public String get_ACTION_RELOAD() {
		return "";
	}

	public String get_ACTION_SETUP_WIDGET() {
		return "";
	}

	public String get_ACTION_SET_ALARM() {
		return "";
	}

	public String get_ACTION_SHOW_REFRESH_INFO() {
		return "";
	}

	public String get_ACTION_START_APP() {
		return "";
	}

	public String get_ACTION_START_APP_D0() {
		return "";
	}

	public String get_ACTION_START_APP_D1() {
		return "";
	}

	public String get_ACTION_START_APP_D2() {
		return "";
	}

	public String get_ACTION_START_APP_D3() {
		return "";
	}

	public String get_ACTION_START_APP_D4() {
		return "";
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// A change of widget options, such as a resize, triggers a REFRESH request for that widget
		// only.
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		if (context != null) {
			Intent intent = new Intent();
			intent.putExtra("com.zalrelio.weatherxs.app.WidgetId", appWidgetId);
			intent.setAction("com.zalrelio.weatherxs.widget.service.REFRESH");
			// The new instance is not kept, so any handling of the request has to start in its
			// constructor.
			new UpdateWidgetService(context, intent);
		}
	}

	/**
	 * Removes the stored settings of the deleted widgets and notifies the refresh receiver.
	 *
	 * @param context      Context
	 * @param appWidgetIds int[]
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
		try {
			Logger.LogFunctions logFuns = Logger.Companion;
			if (logFuns.getLOG()) {
				logFuns.d(getTAG(), "onDeleted called");
			}
			// One editor stages every removal for all deleted ids, and the single apply below
			// writes them together; with id 7 the keys removed include "widget_7" and "geoid_7".
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			for (int widgetID : appWidgetIds) {
				editor.remove(Intrinsics.stringPlus("loaded_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_top_bar_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_gradient_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_backcol_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_transparency_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_color_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_ico_style_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_mode_", widgetID));
				editor.remove(Intrinsics.stringPlus("geoid_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_", widgetID));
				editor.remove(Intrinsics.stringPlus("auto_gps_widget_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_gradient_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_sep_bar_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_round_corner_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_default_color_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_def_favlist_pos_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_textcol_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_txt_transparency_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_clock_action_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_clock_date_format_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_has_big_font_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_font_type_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_icons_transparency_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_display_next_alarm_", widgetID));
				editor.remove(Intrinsics.stringPlus("widget_display_clock_", widgetID));
				editor.remove(Intrinsics.stringPlus("tz_", widgetID));
				editor.remove(Intrinsics.stringPlus("mod_tz_", widgetID));
				editor.remove(Intrinsics.stringPlus("widgetRequestUpdate_", widgetID));
			}
			editor.apply();
			Logger.LogFunctions logFuns2 = Logger.Companion;
			if (logFuns2.getLOG()) {
				logFuns2.d(getTAG(), "ACTION_APPWIDGET_DELETED notify RefreshBroadcastReceiver");
			}
			// The receiver is told to refresh only after cleanup; an exception anywhere above is
			// swallowed, and this broadcast is then not sent.
			Intent bri = new Intent(context, RefreshBroadcastReceiver.class);
			bri.setAction("com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.refresh");
			context.sendBroadcast(bri);
		} catch (Exception ex) {
			// catch exceptions during clean prefs data
		}
	}

	/**
	 * The {@code onReceive} method - full cascade dispatcher for all widget actions.
	 *
	 * @param context     Context
	 * @param paramIntent Intent
	 */
	@Override
	public void onReceive(Context context, Intent paramIntent) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(paramIntent, "paramIntent");
		String action = paramIntent.getAction();
		// A missing widget id extra reads as 0.
		int appWidgetId = paramIntent.getIntExtra("appWidgetId", 0);
		Logger.LogFunctions logFuns = Logger.Companion;
		if (logFuns.getLOG()) {
			logFuns.d(getTAG(), "onReceive action=" + action + " for class=" + getClass().getName() + " appWidgetId=" + appWidgetId);
		}

		// When the first widget is placed, the refresh receiver is initialised and a background
		// fetch is queued with autoLocOnly set to false.
		if (Intrinsics.areEqual("android.appwidget.action.APPWIDGET_ENABLED", action)) {
			// log this action
			if (logFuns.getLOG()) {
				logFuns.d(getTAG(), "onReceive ACTION_APPWIDGET_ENABLED");
			}
			Intent bri = new Intent(context, RefreshBroadcastReceiver.class);
			bri.setAction("com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.init");
			context.sendBroadcast(bri);
			Map<String, Boolean> map = new HashMap<>();
			map.put("autoLocOnly", Boolean.FALSE);

			OneTimeWorkRequest.Builder workRequestBuilder1 = new OneTimeWorkRequest.Builder(BackgroundFetchDataWorker.class);
			Data dataParam = new Data(map);
			Data.toByteArrayInternal(dataParam);
			workRequestBuilder1.setInputData(dataParam);
			OneTimeWorkRequest dataLoadRequest = workRequestBuilder1.build();
			Intrinsics.checkNotNullExpressionValue(dataLoadRequest, "Builder(BackgroundFetchDataWorker::class.java).setInputData(dataParam.build()).build()");
			WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
			// Under the unique name, REPLACE cancels any pending job of that name before queuing
			// this one, so repeated enable events leave one fetch queued.
			workManager.enqueueUniqueWork("OneTimeWorkRequest", ExistingWorkPolicy.REPLACE, dataLoadRequest);

		} else if (Intrinsics.areEqual(action, get_ACTION_START_APP()) ||
				   Intrinsics.areEqual(action, get_ACTION_START_APP_D0()) ||
				   Intrinsics.areEqual(action, get_ACTION_START_APP_D1()) ||
				   Intrinsics.areEqual(action, get_ACTION_START_APP_D2()) ||
				   Intrinsics.areEqual(action, get_ACTION_START_APP_D3()) ||
				   Intrinsics.areEqual(action, get_ACTION_START_APP_D4())) {
			// Each of the six start actions opens the main activity in the same way, whichever day
			// the tapped element stands for.
			if (logFuns.getLOG()) {
				logFuns.d(getTAG(), " action init day");
			}
			try {
				Intent intentMI = new Intent(context, MainActivity.class);
				// When the widget's stored location loads, its name goes along as "init_city"; a
				// null result starts the activity without that extra.
				LocationManager2.Location2 loc = loadLocationFromPrefs(context, appWidgetId);
				if (loc != null) {
					intentMI.putExtra("init_city", loc.getLocationName());
				}
				// NEW_TASK is needed because a broadcast receiver's context is not an activity;
				// CLEAR_TOP drops activities above an existing main activity.
				intentMI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intentMI);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (Intrinsics.areEqual(action, get_ACTION_SHOW_REFRESH_INFO())) {
			// Showing and hiding the refresh info are forwarded to the update service under its
			// own action names, with the widget id.
			Intent intent = new Intent();
			intent.setAction("com.zalrelio.weatherxs.widget.service.SHOW_REFRESH_INFO");
			intent.putExtra("com.zalrelio.weatherxs.app.WidgetId", appWidgetId);
			new UpdateWidgetService(context, intent);

		} else if (Intrinsics.areEqual(action, get_ACTION_HIDE_REFRESH_INFO())) {
			Intent intent = new Intent();
			intent.setAction("com.zalrelio.weatherxs.widget.service.HIDE_REFRESH_INFO");
			intent.putExtra("com.zalrelio.weatherxs.app.WidgetId", appWidgetId);
			new UpdateWidgetService(context, intent);

		} else if (Intrinsics.areEqual(action, get_ACTION_RELOAD()) || Intrinsics.areEqual(action, AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// A reload tap and the system update broadcast both become an UPDATE request for the
			// id taken from the intent.
			if (logFuns.getLOG()) {
				logFuns.e(getTAG(), "onReceive ACTION_RELOAD call UpdateService widgetID:" + appWidgetId + " action=" + action + " ACTION CLASS=" + get_ACTION_RELOAD() + " class=" + getClass().getName());
			}
			Intent intent = new Intent();
			intent.putExtra("com.zalrelio.weatherxs.app.WidgetId", appWidgetId);
			intent.setAction("com.zalrelio.weatherxs.widget.service.UPDATE");

			// Only the reload tap asks for icons to be reloaded and records the request time under
			// "widgetRequestUpdate_" plus the id, a key that onDeleted removes.
			if (Intrinsics.areEqual(action, get_ACTION_RELOAD())) {
				intent.putExtra("reload_ico", true);
				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("widgetRequestUpdate_" + appWidgetId, System.currentTimeMillis());
				prefs.apply();
			}

			new UpdateWidgetService(context, intent);

		} else if (Intrinsics.areEqual(action, get_ACTION_SETUP_WIDGET())) {
			// log this action
			if (logFuns.getLOG()) {
				logFuns.d(getTAG(), Intrinsics.stringPlus("onReceive ACTION_SETUP_WIDGET call UpdateService widgetID:", appWidgetId));
			}
			// Setup only reinitialises the refresh receiver; no update request is sent here.
			Intent bri = new Intent(context, RefreshBroadcastReceiver.class);
			bri.setAction("com.zalrelio.weatherxs.app.RefreshBroadcastReceiver.init");
			context.sendBroadcast(bri);

		} else if (Intrinsics.areEqual(action, get_ACTION_SET_ALARM())) {
			// Any exception in this branch, for instance no activity able to handle the alarm
			// intent, is swallowed and the tap does nothing.
			try {
				// A widget without its own stored clock action falls back to the default from the
				// settings activity's companion.
				int clockActionDef = PreferenceManager
						.getDefaultSharedPreferences(context)
						.getInt("widget_clock_action_" + appWidgetId, WidgetFavActivity4x3.Companion.getDEF_widget_clock_action());
				if (logFuns.getLOG()) {
					logFuns.d(getTAG(), "def clock action for appWidgetId:" + appWidgetId + " = " + clockActionDef);
				}

				// Action 0 opens the alarm list; any other stored value opens a calendar app.
				if (clockActionDef == 0) {
					Intent intent = new Intent("android.intent.action.SHOW_ALARMS");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				else {
					// open the first app that can edit calendar events
					Intent forCalendar = new Intent(Intent.ACTION_EDIT);
					forCalendar.setType("vnd.android.cursor.item/event");
					PackageManager packageManager = context.getPackageManager();
					List<ResolveInfo> list = packageManager.queryIntentActivities(forCalendar, 0);
					// Only the first app that can edit calendar events and has a launcher intent is
					// launched, through that intent. An empty list launches nothing.
					for (ResolveInfo resInfo : list) {
						if (logFuns.getLOG()) {
							logFuns.d(getTAG(), "calendar activity found:" + resInfo.activityInfo.name + " package=" + resInfo.activityInfo.packageName);
						}
						Intent intent = packageManager.getLaunchIntentForPackage(resInfo.activityInfo.packageName);
						if (intent == null) {
							continue;
						}
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						break;
					}
				}
			} catch (Exception ignored) {
			}
		} else {
			// Other actions go to the platform's dispatch, which calls methods such as onDeleted
			// and onAppWidgetOptionsChanged; the system update action is caught above and never
			// reaches it, so that action does not reach onUpdate through here.
			super.onReceive(context, paramIntent);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(appWidgetIds, "appWidgetIds");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// An empty id array returns without logging or sending requests.
		if (appWidgetIds.length > 0) {
			Logger.LogFunctions logFuns = Logger.Companion;
			if (logFuns.getLOG()) {
				logFuns.d(getTAG(), "onUpdate WidgetProviderCommon");
			}
		}
		else {
			return;
		}

		// Each widget id gets its own REFRESH request, so three ids create three service
		// instances.
		for (int widgetID : appWidgetIds) {
			// request a refresh for each widget
			Intent intent = new Intent();
			intent.putExtra("com.zalrelio.weatherxs.app.WidgetId", widgetID);
			intent.setAction("com.zalrelio.weatherxs.widget.service.REFRESH");
			new UpdateWidgetService(context, intent);
		}
	}
}
