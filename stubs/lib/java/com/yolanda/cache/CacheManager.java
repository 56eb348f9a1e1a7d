package com.yolanda.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the unavailable yolanda cache library, written from the app's calls: a persistent
 * store of strings by key, kept in the SharedPreferences file "yolanda_cache". Every instance sees
 * the same entries. The group argument is not part of the key, since get takes none; the app always
 * passes null there.
 */
public class CacheManager {

	private static final String PREFERENCES_NAME = "yolanda_cache";

	private static volatile SharedPreferences preferences;

	public CacheManager() {
	}

	/**
	 * Opens the store for the context's application; a later call opens it anew for the given context.
	 */
	public static void initialize(Context context) {
		Context application = context.getApplicationContext();
		preferences = (application != null ? application : context).getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores the value under the key, in place of any value there; a null value removes the entry.
	 */
	public void creata(String key, String group, String value) {
		preferences().edit().putString(key, value).apply();
	}

	/**
	 * @return the value stored under the key, or defaultValue when there is none.
	 */
	public String get(String key, String defaultValue) {
		return preferences().getString(key, defaultValue);
	}

	public void delete(String key, String group) {
		preferences().edit().remove(key).apply();
	}

	private static SharedPreferences preferences() {
		SharedPreferences current = preferences;
		if (current == null) {
			throw new IllegalStateException("CacheManager.initialize(Context) has not been called");
		}
		return current;
	}
}
