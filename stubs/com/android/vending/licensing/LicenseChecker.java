/*
 * Stand-in for the market's licence server: it always refuses.
 */
package com.android.vending.licensing;

public class LicenseChecker {

	public void checkAccess(LicenseCheckerCallback callback) {
		// Refuses at once, unlike the real checker, which asks the licence server.
		callback.dontAllow();
	}
}
