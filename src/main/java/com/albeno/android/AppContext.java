/*
 * Builds the single ApiManager in onCreate and hands it out; getApiManager returns null if it is
 * asked before onCreate runs.
 */
package com.albeno.android;

import android.app.Application;

import com.albeno.android.api.ApiManager;

/**
 * The application; holds the one ApiManager.
 */
public class AppContext extends Application {

	private ApiManager apiManager;

	@Override
	public void onCreate() {
		super.onCreate();
		apiManager = new ApiManager(this);
	}

	public ApiManager getApiManager() {
		return apiManager;
	}
}
