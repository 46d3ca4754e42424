/*
 * Checks the first screen ZooTower shows and the push-ad set-up at boot. The Airpush class logs
 * the app id and package under the tag "Airpush" each time it is constructed, so the log shows
 * that it ran and with which id.
 */
package com.j.zootowerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ZooTowerStartTest {

	@Test
	public void startShowsOpeningScreenWithPlayButtonBannerAndScoreLabel() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are added before launch so the activity finds them when it registers its
		// listener. The same objects are then used in the listener checks below.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetic);

		ZooTower activity = Robolectric.setupActivity(ZooTower.class);

		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		// Full screen is a window flag, so it is tested by masking it out of the attribute flags.
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.opening_screen_ll).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.closing_screen_ll).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.arPanelLL).getVisibility());
		View play = activity.findViewById(R.id.game_start_bt);
		assertEquals(R.drawable.play_bt, shadowOf(play.getBackground()).getCreatedFromResId());
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.ad_layout);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		// AdView gets a colour background only in loadAd, so a ColorDrawable shows that an ad was
		// requested.
		assertTrue(adLayout.getChildAt(0).getBackground() instanceof ColorDrawable);
		TextView score = (TextView) activity.findViewById(R.id.score_tv);
		assertEquals(Color.WHITE, score.getCurrentTextColor());
		assertEquals(20, score.getTextSize(), 0.01);
		assertTrue(shadowOf(sensors).hasListener(activity.sensorListener, accelerometer));
		assertTrue(shadowOf(sensors).hasListener(activity.sensorListener, magnetic));
		// Launching the activity also sets up push ads, using the placeholder app id.
		assertTrue(ShadowLog.getLogsForTag("Airpush").get(0).msg.contains("YOUR_AIRPUSH_APP_ID"));
	}

	@Test
	public void bootCompletedReachesBootReceiverAndSetsUpPushAds() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the broadcast to the registered receiver before the log is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("push ads set up for YOUR_AIRPUSH_APP_ID in com.j.zootowerfree",
				ShadowLog.getLogsForTag("Airpush").get(0).msg);
	}
}
