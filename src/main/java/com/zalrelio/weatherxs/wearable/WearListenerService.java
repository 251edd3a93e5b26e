/*
 * Replies to data-layer changes from a paired wearable by publishing an urgent "/refresh" data
 * item that holds the saved locations and display preferences. onDataChanged reads the default
 * shared preferences and decides what to send. respondToWearable packs the values into a data map
 * and hands it to the Wearable data client. With no events or no saved locations it sends "error"
 * with both flags false; otherwise it replies only when the first event's path is "/syncXS".
 */
package com.zalrelio.weatherxs.wearable;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import app.geo.LocationManager2;

public final class WearListenerService extends WearableListenerService {

    private final String TAG = WearListenerService.class.getSimpleName();

    private void respondToWearable(String str, boolean prefTemp, boolean prefTempOrder, String alertsConfig) {
        try {
            PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/refresh");
            putDataMapReq.setUrgent();
            putDataMapReq.getDataMap().putString("favs", str);
            // The current time makes each reply's payload differ, even when the preferences are
            // unchanged since the last reply.
            putDataMapReq.getDataMap().putString("timestamp", String.valueOf(System.currentTimeMillis()));
            putDataMapReq.getDataMap().putBoolean("metric", prefTemp);
            putDataMapReq.getDataMap().putBoolean("lowest_temp_first", prefTempOrder);
            putDataMapReq.getDataMap().putString("alerts_config", alertsConfig);
            Wearable.getDataClient(this).putDataItem(putDataMapReq.asPutDataRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDataChanged(DataEventBuffer events) {
        super.onDataChanged(events);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String favs = sharedPref.getString(LocationManager2.PREF_SAVED_LOCATIONS, "");
        // Preferences are stored as strings, and only "1" maps to true; an absent key defaults to
        // "1", so it reads as true.
        boolean temp_order = "1".equals(sharedPref.getString("prefTempOrder", "1"));
        boolean temp = "1".equals(sharedPref.getString("prefTemp", "1"));
        String alerts_config = sharedPref.getString("prefWeatherAlerts", "1");

        if(events.getCount() == 0 || "".equals(favs)) {
            respondToWearable("error", false, false, alerts_config);
            return;
        }

        // Only the first event in the buffer is inspected, and any later ones are ignored.
        DataEvent event = events.get(0);
        DataItem item = event.getDataItem();

        try {
            if(item.getUri().getPath().compareTo("/syncXS") == 0) {
                respondToWearable(favs, temp, temp_order, alerts_config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
