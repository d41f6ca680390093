/*
 * Static helpers over one multi-process SharedPreferences file: string reads default to null and
 * int reads to 0, and writes commit synchronously, returning commit's success flag.
 */
package com.taltero.wordpress.fetcher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("magazine.app.preferences",
				Context.MODE_MULTI_PROCESS);
	}

	public static String getString(String key, Context context) {
		return getPrefs(context).getString(key, null);
	}

	public static int getInt(String key, Context context) {
		return getPrefs(context).getInt(key, 0);
	}

	public static boolean putInt( String name, int value, SharedPreferences.Editor edittor ) {
		edittor.putInt(name, value);
		return edittor.commit();
	}
	
	public static boolean putString(String name, String value, SharedPreferences.Editor edittor ) {
		edittor.putString(name, value);
		return edittor.commit();
	}
	
	/**
	 * Argument order is value then key, the reverse of getString's key-first order; the commit
	 * result is discarded.
	 */
	public static void saveString(Context context, String value, String key) {
		SharedPreferences.Editor edittor = getPrefs(context).edit();
		putString(key, value, edittor);
	}
}
