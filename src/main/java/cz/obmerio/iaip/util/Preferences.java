/*
 * Reads and writes int settings through SharedPreferences, using the key both as the preferences
 * file name and as the entry name. Values are stored as floats and truncated back to int when
 * read.
 */
package cz.obmerio.iaip.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.obmerio.iaip.constants.Constant;

public class Preferences implements Constant {
	public static final String TAG = Preferences.class.getSimpleName();
	
	public static int get(Context context, String key) {
		float pref = EMPTY;
		if(context != null && key != null) {
			SharedPreferences shared = context.getSharedPreferences(key, Context.MODE_PRIVATE);
			if(shared != null) {
				// The days and lang keys get their own defaults; any other key, and a null context
				// or key, falls back to EMPTY.
				float default_value = pref;
				if(key.equals(PREFERENCE_DAYS)) {
					default_value = DAY7;
				}
				else if(key.equals(PREFERENCE_LANG)) {
					default_value = LANG_BOTH;
				}
				pref = shared.getFloat(key, default_value);
			}
		}
		return (int)pref;
	}
	
	public static void save(Context context, String key, int value) {
		SharedPreferences shared = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		// Removal and put go through one editor, and commit writes them synchronously.
		editor.remove(key);
		editor.putFloat(key, value);
		editor.commit();
	}
}
