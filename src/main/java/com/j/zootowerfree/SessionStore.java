/*
 * Reloads a Facebook session saved in the private preferences file "facebook-session" and reports
 * whether it can be used.
 */
package com.j.zootowerfree;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook session in the app's preferences.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		// With nothing saved the token is null and the expiry 0, so the session is not valid.
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}
}
