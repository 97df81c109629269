/*
 * Passes debug messages straight to Android's Log.d under the given tag.
 */
package com.albeno.android.util;

import android.util.Log;

public class Logs {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
