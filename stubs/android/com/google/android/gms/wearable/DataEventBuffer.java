// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataEventBuffer: the events of one
// onDataChanged call.
package com.google.android.gms.wearable;

import java.util.List;

public final class DataEventBuffer {
    private final List<DataEvent> events;

    public DataEventBuffer(List<DataEvent> events) {
        this.events = events;
    }

    public int getCount() {
        return events.size();
    }

    public DataEvent get(int i) {
        return events.get(i);
    }
}
