/*
 * Wraps one private SharedPreferences file; getInstance builds a new wrapper on each call, all
 * over the same named file.
 */
package com.albeno.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The class the teacher last worked with, kept in SharedPreferences.
 */
public class DefaultClassPreference {

	private static final String NAME = "default_class";
	private final SharedPreferences prefs;

	private DefaultClassPreference(Context context) {
		// Using the application context keeps the wrapper from holding on to an Activity.
		prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static DefaultClassPreference getInstance(Context context) {
		return new DefaultClassPreference(context);
	}

	public void clearDefaultClass() {
		// clear removes every key in the file; commit writes synchronously, and its result is
		// ignored.
		prefs.edit().clear().commit();
	}
}
