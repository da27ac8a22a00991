/*
 * Opens the app's private preference file named "tracking" and writes single long values through
 * an editor the caller supplies.
 */
package com.valderix.tracking.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {

	public static SharedPreferences getPreferences(Context context) {
		return  context.getSharedPreferences("tracking", Context.MODE_PRIVATE);
	}

	public static void saveLongValue(SharedPreferences.Editor edit,String key, long value) {
		edit.putLong(key, value);
		// commit writes synchronously, so the value is stored when this returns; it also commits
		// any other edits still pending on the same editor.
		edit.commit();

	}

}
