// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataClient: no watch is connected; each
// data item put is recorded in itemsPut (newest last) so that what the app sent can be read back.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public final class DataClient {
    public static final List<PutDataRequest> itemsPut = new ArrayList<>();

    DataClient() {
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        itemsPut.add(request);
        final Uri uri = request.getUri();
        return Tasks.forResult(() -> uri);
    }
}
