package com.albeno.android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.albeno.android.model.User;

/**
 * Keeps the logged-in user in SharedPreferences; no stored user means nobody is logged in.
 */
public class LoginPreference {

	private static final String NAME = "login";
	private static final String KEY_USER = "user";
	private final SharedPreferences prefs;

	private LoginPreference(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static LoginPreference getInstance(Context context) {
		return new LoginPreference(context);
	}

	/**
	 * A fresh copy of the stored user, or null when nobody is logged in.
	 */
	public User getCurrentUser() {
		String json = prefs.getString(KEY_USER, null);
		return json == null ? null : JSON.parseObject(json, User.class);
	}

	/**
	 * Stores the user; a login stores the user it got back this way.
	 */
	public void updateUser(User user) {
		prefs.edit().putString(KEY_USER, JSON.toJSONString(user)).commit();
	}

	public void onLogout() {
		prefs.edit().remove(KEY_USER).commit();
	}
}
