package com.albeno.android.util;

/**
 * Where the app finds its server.
 */
public class Config {

	/**
	 * Index into Uri.BASE_URIS of the server in use: 0 is the server stand-in (stubs/) on this
	 * machine.
	 */
	public static final int VERSION = 0;

	public static class Uri {
		public static final String[] BASE_URIS = { "http://localhost:18080" };
	}
}
