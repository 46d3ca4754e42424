/*
 * Stand-in for the Airpush push-ad service: it records that push ads were set up for the app id.
 */
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {

	public Airpush(Context context, String appId, String apiKey, boolean testMode) {
		Log.i("Airpush", "push ads set up for " + appId + " in "
				+ context.getPackageName());
	}
}
