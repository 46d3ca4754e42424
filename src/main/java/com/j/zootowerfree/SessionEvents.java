package com.j.zootowerfree;

import java.util.ArrayList;

/**
 * Tells the listeners added for a sign-in how it ended. A listener is held once however often it
 * is added, and is told once and then dropped.
 */
public class SessionEvents {

	private static ArrayList<AuthListener> mAuthListeners = new ArrayList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		if (!mAuthListeners.contains(listener))
			mAuthListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : takeAuthListeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : takeAuthListeners()) {
			listener.onAuthFail(error);
		}
	}

	/**
	 * Swaps in a new list before any listener is called, so a listener added from inside a
	 * callback waits for the next sign-in and the list being walked never changes.
	 */
	private static ArrayList<AuthListener> takeAuthListeners() {
		ArrayList<AuthListener> listeners = mAuthListeners;
		mAuthListeners = new ArrayList<AuthListener>();
		return listeners;
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
