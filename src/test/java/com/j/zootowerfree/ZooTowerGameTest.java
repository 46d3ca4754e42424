/*
 * Plays real rounds of ZooTower under Robolectric. The game's threads run in wall-clock time, so
 * the helpers sleep in 50 ms steps and idle the main looper after each step, which lets posted
 * view and label updates through. Each touch on the play panel drops an animal into the static
 * ZooTower.itemlist, and the tests read that list for each animal's position, speed, angle and
 * state; starting a round empties it. Fixed accelerometer and magnetic readings stand in for
 * tilting the phone, and every MediaPlayer the app creates is recorded so a test can tell whether
 * a drop made a sound.
 */
package com.j.zootowerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZooTowerGameTest {

	private final ArrayList<MediaPlayer> sounds = new ArrayList<MediaPlayer>();
	private SensorManager sensors;
	private ActivityController<ZooTower> controller;
	private ZooTower activity;
	private LinearLayout panel;
	private TextView score;

	@Before
	public void launch() {
		// Gives every media source a 250 ms length and no preparation delay, so the app's sound
		// players can be created and prepared without each file being registered.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(250, 0));
		// Keeps each MediaPlayer the app creates; soundPlaying looks through this list.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
		sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// Both sensors must exist before the activity starts, so that it can register its listener
		// on them and tilt has sensors to report from.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// setup takes the activity through create, start and resume. The controller is kept so
		// that tests can later pause, resume and destroy the same activity.
		controller = Robolectric.buildActivity(ZooTower.class).setup();
		activity = controller.get();
		panel = (LinearLayout) activity.findViewById(R.id.arPanelLL);
		score = (TextView) activity.findViewById(R.id.score_tv);
	}

	private void play() {
		activity.findViewById(R.id.game_start_bt).performClick();
		// Runs the work the click posted to the main thread, so the round has started before the
		// caller looks at views or at itemlist.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean touchPanel() {
		long now = SystemClock.uptimeMillis();
		// One ACTION_DOWN at (160, 200). The result is whether the panel took the touch, and the
		// panel refuses touches during the lockout after a drop.
		return panel.dispatchTouchEvent(MotionEvent.obtain(now, now,
				MotionEvent.ACTION_DOWN, 160, 200, 0));
	}

	/** Lets the game run for the given time, drawing the panel as the screen would. */
	private void run(int millis) throws InterruptedException {
		// 320 by 470 is the screen size assumed by the tests' coordinates and by meters().
		Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		// Steps by 50 ms while below millis, so 1100 gives 22 steps and 100 gives 2. Each step
		// sleeps in real time for the game's threads, then idles the looper so that queued label
		// and view updates run.
		for (int waited = 0; waited < millis; waited += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			panel.getChildAt(0).draw(new Canvas(screen));
		}
	}

	/** Drops each animal once the one before has landed or fallen off, as a slow machine may lag. */
	private void dropAnimals(int count) throws InterruptedException {
		for (int i = 0; i < count; i++) {
			touchPanel();
			// The touch appends the new animal to the end of the static list, and the waits below
			// follow that animal.
			ZooTower.AnimalItem animal = ZooTower.itemlist.get(ZooTower.itemlist.size() - 1);
			// The first 1.1 s gets past the one-second lockout, so the next touch is accepted.
			run(1100);
			// Then waits in 100 ms steps, at most 5000 ms more, until the animal has landed (hit)
			// or is no longer alive.
			for (int waited = 0; animal.isAlive() && !animal.hit && waited < 5000; waited += 100) {
				run(100);
			}
		}
	}

	private void tilt(float x) {
		// Sends one accelerometer reading with the given x and a fixed magnetic reading, so x is
		// the only thing that differs between calls.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] { x, 0, 9.3f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				new float[] { 0, 20, -40 }).build());
	}

	private boolean soundPlaying() {
		for (MediaPlayer sound : sounds) {
			if (sound.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	private int meters(float y) {
		// Height above the floor in thousandths of 470. For y = 235: (470 - 235) / 470 * 1000 =
		// 500. y is cut to an int first, and the result is truncated.
		return (int) ((470 - (int) y) / 470f * 1000);
	}

	@Test
	public void playStartsRoundAndScoreLabelCountsMetersAndAnimals() throws Exception {
		play();

		assertEquals(View.GONE, activity.findViewById(R.id.opening_screen_ll).getVisibility());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(panel.getChildAt(0) instanceof ZooTower.ARView);
		assertEquals(0, ZooTower.itemlist.size());
		// The label is read only after 1.1 s of play, which gives the score updates time to reach
		// it.
		run(1100);
		assertEquals("0 meters \n0 animals", score.getText().toString());

		dropAnimals(2);
		ZooTower.AnimalItem top = ZooTower.itemlist.get(1);
		// The second animal dropped is the top one. The label's height must come out exactly as
		// meters() computes it from that animal's y.
		assertEquals(meters(top.y) + " meters \n2 animals", score.getText().toString());
		assertTrue(meters(top.y) > 0);
	}

	@Test
	public void touchDropsOneAnimalAQuarterScreenAboveTheTopWithItsSoundThenIgnoresTouchesForASecond()
			throws Exception {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// A nonzero notification volume lets the drop sound play; it is set to 0 later to show the
		// opposite case.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		play();
		run(100);

		assertTrue(touchPanel());
		assertEquals(1, ZooTower.itemlist.size());
		ZooTower.AnimalItem animal = ZooTower.itemlist.get(0);
		assertEquals(160, animal.x, 0);
		// With no tower the top is the floor at 470. The new animal therefore starts between y 353
		// (470 - 470/4 in integer division) and just above 412 (470 - 470/8).
		assertTrue(animal.y >= 470 - 470 / 4 && animal.y < 470 - 470 / 8);
		assertTrue(soundPlaying());
		assertFalse(touchPanel());
		assertEquals(1, ZooTower.itemlist.size());

		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		// Stops the first drop's sound, so that soundPlaying reflects only the next drop.
		for (MediaPlayer sound : sounds) {
			sound.stop();
		}
		run(1100);
		assertTrue(touchPanel());
		assertEquals(2, ZooTower.itemlist.size());
		assertFalse(soundPlaying());
	}

	@Test
	public void animalStopsOnTheOneBelowAndOneThatMissesFallsOffWhileTheBaseStays()
			throws Exception {
		play();
		dropAnimals(2);

		ZooTower.AnimalItem base = ZooTower.itemlist.get(0);
		ZooTower.AnimalItem landed = ZooTower.itemlist.get(1);
		assertTrue(landed.hit);
		assertEquals(0, landed.y_velocity, 0);
		// The landed animal sits more than a third and at most two thirds of the base's height
		// above it. For a base 60 high, that is more than 20 and at most 40.
		assertTrue(base.y - landed.y <= base.height * 2 / 3);
		assertTrue(base.y - landed.y > base.height / 3);

		// Moving both animals to the left edge takes them away from x 160, so the next two drops
		// miss and fall off. Afterwards the list holds only the first two objects.
		base.x = 0;
		landed.x = 0;
		dropAnimals(2);
		assertEquals(2, ZooTower.itemlist.size());
		assertSame(base, ZooTower.itemlist.get(0));
		assertSame(landed, ZooTower.itemlist.get(1));
	}

	@Test
	public void tiltRedrawsTheTowerAndRestingAnimalsLeanAndDriftHigherOnesMore() throws Exception {
		play();
		dropAnimals(3);
		ZooTower.AnimalItem lower = ZooTower.itemlist.get(1);
		ZooTower.AnimalItem higher = ZooTower.itemlist.get(2);
		View tower = panel.getChildAt(0);
		shadowOf(tower).clearWasInvalidated();

		tilt(3);
		run(300);

		assertTrue(shadowOf(tower).wasInvalidated());
		assertNotEquals(0, ZooTower.mCompassValues[2], 0.01);
		// A positive x reading turns the resting animals to a negative angle and moves them left
		// of the drop point at 160. The higher animal turns and moves further.
		assertTrue(lower.setha < 0);
		assertTrue(higher.setha < lower.setha);
		assertTrue(lower.x < 160);
		assertTrue(higher.x < lower.x);
	}

	@Test
	public void towerReachingTheTopNinthEndsTheGameWithTheAnimalCount() throws Exception {
		play();
		int animals = 0;
		float top = 470;
		while (activity.findViewById(R.id.closing_screen_ll).getVisibility() != View.VISIBLE) {
			// Before the game ends, the top stays below y 52 (470 / 9 in integer division). The
			// 30-animal cap stops the loop if the end never comes.
			assertTrue(top > 470 / 9);
			assertTrue(animals < 30);
			dropAnimals(1);
			animals++;
			top = ZooTower.itemlist.get(ZooTower.itemlist.size() - 1).y;
		}

		assertTrue(top <= 470 / 9);
		assertEquals("You reach to the sky with " + animals + " animals\n",
				((TextView) activity.findViewById(R.id.game_score_tv)).getText().toString());
		// After the end the label must stay as it is, showing that nothing updates it any more.
		String finalScore = score.getText().toString();
		run(2100);
		assertEquals(finalScore, score.getText().toString());
	}

	@Test
	public void backLeavesTheClosingScreenForTheOpeningOneAndElsewhereDoesNothing() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		View opening = activity.findViewById(R.id.opening_screen_ll);
		View closing = activity.findViewById(R.id.closing_screen_ll);
		play();
		dropAnimals(1);

		// During a round, back is consumed but changes nothing: the panel stays, the animal stays
		// and the activity keeps running.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.GONE, opening.getVisibility());
		assertEquals(1, ZooTower.itemlist.size());
		assertFalse(activity.isFinishing());

		activity.gameOver();
		assertEquals(View.VISIBLE, closing.getVisibility());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(View.GONE, closing.getVisibility());
		assertEquals(View.VISIBLE, opening.getVisibility());
		assertFalse(activity.isFinishing());

		// A new round empties the static list left over from the last one.
		play();
		assertEquals(0, ZooTower.itemlist.size());
		run(1100);
		assertTrue(score.getText().toString().endsWith("\n0 animals"));
	}

	@Test
	public void aNewRoundOrTheActivityEndingStopsTheAnimalAndScoreThreads() throws Exception {
		play();
		dropAnimals(2);
		ZooTower.AnimalItem landed = ZooTower.itemlist.get(1);
		// Pausing and resuming between rounds must not keep the earlier round's animals running
		// once the next round is played.
		controller.pause().resume();
		play();
		dropAnimals(2);
		assertFalse(landed.isAlive());

		landed = ZooTower.itemlist.get(1);
		// score_thread is private, so it is read by reflection. The string must match the field's
		// name in ZooTower.
		Field scoreThread = ZooTower.class.getDeclaredField("score_thread");
		scoreThread.setAccessible(true);
		Thread scoring = (Thread) scoreThread.get(activity);
		activity.finish();
		controller.pause().stop().destroy();
		// Gives the threads 1.1 s to notice the end before they are checked.
		Thread.sleep(1100);
		assertFalse(landed.isAlive());
		assertFalse(scoring.isAlive());
	}

	@Test
	public void pauseReleasesWakeLockAndSensorsAndResumeTakesThemBackWithTheOpeningScreen()
			throws Exception {
		Field wakelock = ZooTower.class.getDeclaredField("wakelock");
		wakelock.setAccessible(true);
		// wakelock is a static field, so get takes null in place of an instance.
		PowerManager.WakeLock lock = (PowerManager.WakeLock) wakelock.get(null);
		assertTrue(lock.isHeld());
		play();
		// The game is ended first, so that the resume below has a closing screen to replace with
		// the opening one.
		activity.gameOver();
		shadowOf(Looper.getMainLooper()).idle();

		controller.pause();
		assertFalse(lock.isHeld());
		assertFalse(shadowOf(sensors).hasListener(activity.sensorListener));
		assertTrue(ZooTower.isPaused);

		controller.resume();
		assertTrue(lock.isHeld());
		assertTrue(shadowOf(sensors).hasListener(activity.sensorListener,
				sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		assertTrue(shadowOf(sensors).hasListener(activity.sensorListener,
				sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.opening_screen_ll).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.closing_screen_ll).getVisibility());
	}
}
