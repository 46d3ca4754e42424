/*
 * Stand-in for the Facebook SDK's Graph server: it records each request in the log (tag
 * "AsyncFacebookRunner") and answers on another thread with the new post's id.
 */
package com.j.zootowerfree;

import android.os.Bundle;
import android.util.Log;

public class AsyncFacebookRunner {

	private static int postCount = 0;

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, final Bundle parameters,
			final String httpMethod, final RequestListener listener) {
		new Thread() {
			public void run() {
				StringBuilder posted = new StringBuilder(httpMethod + " " + graphPath);
				for (String key : parameters.keySet()) {
					posted.append("\n" + key + "=" + parameters.getString(key));
				}
				// Nothing is sent, and every request succeeds.
				Log.i("AsyncFacebookRunner", posted.toString());
				listener.onComplete("{\"id\":\"" + (++postCount) + "\"}");
			}
		}.start();
	}

	/**
	 * Only onComplete here; the SDK's listener also has error callbacks, which this stub never
	 * calls.
	 */
	public static interface RequestListener {

		public void onComplete(String response);
	}
}
