// Stand-in for play-services-wearable's com.google.android.gms.wearable.Wearable: the data layer of a watch that
// isn't here (see DataClient).
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private static final DataClient dataClient = new DataClient();

    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return dataClient;
    }
}
