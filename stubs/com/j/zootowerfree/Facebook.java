/*
 * Stand-in for the Facebook SDK's sign-in service: a plain sign-in dialog whose OK signs in and
 * whose Cancel does not.
 */
package com.j.zootowerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class Facebook {

	private String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions,
			DialogListener listener) {
		authorize(activity, permissions, -1, listener);
	}

	public void authorize(Activity activity, String[] permissions,
			int activityCode, final DialogListener listener) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("Facebook");
		ad.setMessage("Sign in to " + appId + " and allow "
				+ String.join(", ", permissions) + "?");
		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// This stub passes an empty Bundle and sets no token, so isSessionValid stays
				// false after OK. The real SDK stores the returned access token and expiry before
				// calling onComplete.
				listener.onComplete(new Bundle());
			}
		});
		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				listener.onCancel();
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onCancel();
			}
		});
		ad.show();
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public boolean isSessionValid() {
		return accessToken != null
				&& (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
