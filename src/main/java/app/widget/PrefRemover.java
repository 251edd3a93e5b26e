/*
 * Static helpers that remove a single preference key, either staged on a caller's editor or
 * applied at once.
 */
package app.widget;

import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class PrefRemover {
	public static void removeWidgetKey(int id, String str, SharedPreferences.Editor edit) {
		// The key is the prefix followed by the id, so prefix "geoid_" with id 5 removes
		// "geoid_5"; the removal is only staged until the caller applies or commits the editor.
		edit.remove(Intrinsics.stringPlus(str, Integer.valueOf(id)));
	}

	public static void removePrefsKey(SharedPreferences prefs, String key) {
		prefs.edit().remove(key).apply();
	}
}
