// Stand-in for play-services-wearable's com.google.android.gms.wearable.DataMap: the key/value content of a data item.
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

public final class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    /**
     * Wrong-typed values throw here; the real map returns the default.
     */
    public String getString(String key) {
        return (String) values.get(key);
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        return v != null && (Boolean) v;
    }
}
