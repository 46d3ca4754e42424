/*
 * Stand-in for the AdMob banner (ad service): a plain view of the banner's size that shows a
 * solid placeholder once an ad is loaded.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize adSize;

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
		this.adSize = adSize;
	}

	public void loadAd(AdRequest request) {
		// Ignores the request and fetches nothing; a real AdView loads its ad over the network.
		setBackgroundColor(Color.rgb(255, 193, 7));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density),
				(int) (adSize.height * density));
	}
}
