/*
 * Each broadcast delivered to this receiver is handled by constructing an Airpush client with the
 * receiver's context.
 */
package com.j.zootowerfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The new instance is not stored in any field or variable.
		new Airpush(context,"YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY",false);


	}
}
