/*
 * Stand-in for the market licensing library's callback, as the licence checker stand-in calls it.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	/**
	 * The enum has no constants here, unlike the licensing library's.
	 */
	public enum ApplicationErrorCode {
	}
}
