/*
 * Stand-in for the OpenUDID library (org.openudid.OpenUDID_manager), which gives apps
 * a device id shared between apps. Here: a random id made once and kept in the app's
 * own SharedPreferences, so it stays the same across starts.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class OpenUDID_manager {
	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if(id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
