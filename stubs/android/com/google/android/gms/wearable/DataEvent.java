// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataEvent.
package com.google.android.gms.wearable;

public interface DataEvent {
    DataItem getDataItem();
}
