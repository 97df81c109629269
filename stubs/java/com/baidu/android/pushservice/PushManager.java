/*
 * Stand-in for the push service's client library (not available here). It keeps only whether
 * this device still receives pushes, in the app's SharedPreferences "pushservice".
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	/**
	 * Stops receiving pushes on this device.
	 */
	public static void stopWork(Context context) {
		context.getSharedPreferences("pushservice", Context.MODE_PRIVATE).edit().putBoolean("working", false).commit();
	}
}
