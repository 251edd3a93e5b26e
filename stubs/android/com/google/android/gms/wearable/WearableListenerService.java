// Stand-in for play-services-wearable's com.google.android.gms.wearable.WearableListenerService: no watch is
// paired here; the system would call onDataChanged when a watch puts a data item.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
