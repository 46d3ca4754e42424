package com.j.zootowerfree;

/**
 * Base of the app's Graph request listeners; each one handles the answer in onComplete.
 */
public abstract class BaseRequestListener implements
		AsyncFacebookRunner.RequestListener {
}
