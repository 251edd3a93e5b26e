// Stand-in for play-services-wearable's com.google.android.gms.wearable.PutDataRequest: keeps the data map
// (the library would serialise it) so a recorded item can be read back.
package com.google.android.gms.wearable;

import android.net.Uri;

public final class PutDataRequest {
    private final Uri uri;
    private final DataMap dataMap;
    private final boolean urgent;

    PutDataRequest(String path, DataMap dataMap, boolean urgent) {
        this.uri = new Uri.Builder().scheme("wear").path(path).build();
        this.dataMap = dataMap;
        this.urgent = urgent;
    }

    public Uri getUri() {
        return uri;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
