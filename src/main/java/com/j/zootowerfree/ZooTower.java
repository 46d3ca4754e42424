/*
 * Runs a tower-stacking game in which each tap drops a random animal that falls until it rests on
 * another animal, while device tilt makes the stack sway. Every animal is its own thread that
 * moves itself in the shared static itemlist, and ARView draws that list and recomputes
 * theHighest, the top of the landed stack. New animals spawn relative to theHighest, the score
 * thread reports it, and reaching the top ninth of the screen ends the round. The sensor listener
 * stores the accelerometer reading the animals use for sway and invalidates the view, so redraws
 * follow sensor events. bringUpARPanel must create the list and view before touches call
 * bringOneAnimal, and the closing screen can post the result to Facebook.
 */
package com.j.zootowerfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airpush.android.Airpush;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Random;

public class ZooTower extends Activity {

	/**
	 * Latest accelerometer vector; AnimalItem threads read element 0 as the sideways tilt without
	 * any lock.
	 */
	final private float[] mGravs = new float[3];
	final private float[] mGeoMags = new float[3];

	/**
	 * Both matrices are reused on every sensor event so no arrays are allocated per reading.
	 */
	final private float mRotationM[] = new float[9];
	final private float mRemapedRotationM[] = new float[9];
	/**
	 * Azimuth, pitch and roll in radians from getOrientation, overwritten only when a valid
	 * rotation matrix was found.
	 */
	public static float mCompassValues[] = new float[3];

	public SensorManager sensorManager = null;

	private Bitmap background_bitmap;
	/**
	 * Smallest y in screen pixels (y grows downward) of any landed animal; onDraw resets it to
	 * mainHeight each frame, and it starts at 0 before the first draw.
	 */
	private float theHighest = 0;
	/**
	 * Screen size captured once in onCreate; all spawn, collision, zoom and score math uses it.
	 */
	private int mainWidth, mainHeight;

	private LinearLayout ar_panel_ll;
	private ImageButton ar_button;

	private RelativeLayout opening_screen_rl;
	private RelativeLayout closing_screen_rl;

	private ARView arView;
	/**
	 * Replaced, never cleared, at each round; animal threads add, remove and scan it under the
	 * ZooTower.class lock.
	 */
	public static ArrayList<AnimalItem> itemlist;
	public static Context mContext;

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String[] PERMISSIONS = new String[] {
	"publish_stream" };

	public static Facebook mFacebook;
	public static AsyncFacebookRunner mAsyncRunner;
	private SampleAuthListener mAuthListener = new SampleAuthListener();

	private int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 116;

	private ImageButton game_start_bt;
	private TextView score_tv;
	private TextView game_score_tv;
	private String game_result;
	private ImageButton game_resume_bt;
	private LinearLayout facebook_upload_ll;

	/**
	 * The three arrays share one index 0 to 6, so an animal's standing sprite, flying sprite and
	 * sound stay matched.
	 */
	private Bitmap[] animal_bitmap_array = new Bitmap[7];
	private Bitmap[] animal_flying_bitmap_array = new Bitmap[7];
	private MediaPlayer[] animal_sound_array = new MediaPlayer[7];
	/**
	 * Null means no score thread is running; gameOver clears it so the next round starts a fresh
	 * one.
	 */
	private ScoreThread score_thread = null;
	/**
	 * Set true by onPause and false only by bringUpARPanel, so score updates stay stopped after a
	 * resume until a new round begins.
	 */
	public static boolean isPaused = false;

	/**
	 * Static so one wake lock is created per process and shared across activity instances.
	 */
	private static PowerManager.WakeLock wakelock = null;

	/**
	 * Guards gameOver so a round's closing screen is set up only once; it is written on the UI
	 * thread.
	 */
	private boolean gameOver = false;
	private int animalCount = 0;

	private int gameLevel = 0;

	private static AdView adView;
	private static LinearLayout ad_layout;

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static String licenseDirPath;

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	public final SensorEventListener sensorListener = new SensorEventListener() {

		private float compassValues[] = new float[3];

		@Override
		public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Each event refreshes only one of the two vectors; the other keeps its last value.
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				System.arraycopy(event.values, 0, mGravs, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				for (int i = 0; i < 3; i++)
					mGeoMags[i] = event.values[i];
				break;
			default:
				// Other sensor types return here so they never recompute orientation.
				return;
			}

			/* 파라미터 : (회전 행렬, 크기 방향 결과, 중력 방향, 자기장) */
			if (SensorManager
					.getRotationMatrix(mRotationM, null, mGravs, mGeoMags)) { 
								
				// Runs only when getRotationMatrix succeeds; remapping X to X and Y to Y keeps the
				// device's own axes.
				SensorManager.remapCoordinateSystem(mRotationM,
						SensorManager.AXIS_X, SensorManager.AXIS_Y,
						mRemapedRotationM);

				SensorManager.getOrientation(mRemapedRotationM, compassValues);

				mCompassValues[0] = compassValues[0];
				mCompassValues[1] = compassValues[1];
				mCompassValues[2] = compassValues[2];

				// arView is null until the first round starts, and this invalidate is what makes
				// the game view repaint at SENSOR_DELAY_UI rate.
				if (arView != null) {
					arView.invalidate();
				}
			}

		}

	};

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Shows the message as a long toast and then closes the activity.
	 */
	private void terminateWithMessage(String result) {
		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();

		finish();
	}

	private static boolean shoot_laser = false;

	private void doCheck() {
		ZooTower.this.setProgressBarIndeterminateVisibility(true);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		@Override
		public void allow() {
			if (isFinishing()) {
			}

		}

		@Override
		public void dontAllow() {
			if (!isFinishing()) {
				// Only an activity that is not already finishing is closed with the license
				// failure text.
				terminateWithMessage(getResources().getString(
						R.string.license_failure));

			}
		}

		@Override
		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows a yes/no dialog; Yes opens the store listing through a market: intent, while No and
	 * cancel only close it.
	 */
	public static void alert_to_buy(final Activity activity) {
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle(R.string.app_name);
		ad.setMessage("Would you like to buy pro version?");
		ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
						.parse("market://details?id=com.j.zootower"));
				activity.startActivity(goToMarket);
			}
		});
		ad.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

			}
		});
		ad.show();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Set first because getDir, MediaPlayer.create and every dialog below use this static
		// context.
		ZooTower.mContext = this;

		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		new Airpush(getApplicationContext(), "YOUR_AIRPUSH_APP_ID", "airpush", false);
															
		setContentView(R.layout.main);

		// Private "la" directory path with a trailing slash; if the path exists but is not a
		// directory it is deleted and recreated as one.
		licenseDirPath = mContext.getDir("la", MODE_PRIVATE).toString() + "/";
		File licenseDirFile = new File(licenseDirPath);
		if (!licenseDirFile.exists() || !licenseDirFile.isDirectory()) {
			licenseDirFile.delete();
			licenseDirFile.mkdir();
		}

		ad_layout = (LinearLayout) findViewById(R.id.ad_layout);
		
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		ad_layout.addView(adView);
		
		background_bitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.background);
		animal_bitmap_array[0] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon1);
		animal_bitmap_array[1] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon2);
		animal_bitmap_array[2] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon3);
		animal_bitmap_array[3] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon4);
		animal_bitmap_array[4] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon5);
		animal_bitmap_array[5] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon6);
		animal_bitmap_array[6] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon7);

		animal_flying_bitmap_array[0] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon1_flying);
		animal_flying_bitmap_array[1] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon2_flying);
		animal_flying_bitmap_array[2] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon3_flying);
		animal_flying_bitmap_array[3] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon4_flying);
		animal_flying_bitmap_array[4] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon5_flying);
		animal_flying_bitmap_array[5] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon6_flying);
		animal_flying_bitmap_array[6] = BitmapFactory.decodeResource(
				this.getResources(), R.drawable.animal_icon7_flying);

		// MediaPlayer.create returns null on failure, which playAnimalSound and onDestroy both
		// check.
		animal_sound_array[0] = MediaPlayer.create(mContext, R.raw.animal_1);
		animal_sound_array[1] = MediaPlayer.create(mContext, R.raw.animal_2);
		animal_sound_array[2] = MediaPlayer.create(mContext, R.raw.animal_3);
		animal_sound_array[3] = MediaPlayer.create(mContext, R.raw.animal_4);
		animal_sound_array[4] = MediaPlayer.create(mContext, R.raw.animal_5);
		animal_sound_array[5] = MediaPlayer.create(mContext, R.raw.animal_6);
		animal_sound_array[6] = MediaPlayer.create(mContext, R.raw.animal_7);

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The lock keeps the screen bright; it is acquired here and in onResume and released in
		// onPause.
		if (wakelock == null)
			wakelock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					"LiveCamera");

		if (wakelock != null)
			if (!wakelock.isHeld())
				wakelock.acquire();

		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mainWidth = metrics.widthPixels;
		mainHeight = metrics.heightPixels;

		ar_panel_ll = (LinearLayout) findViewById(R.id.arPanelLL);
		// The game panel stays hidden until the play button starts a round.
		ar_panel_ll.setVisibility(View.GONE);

		opening_screen_rl = (RelativeLayout) findViewById(R.id.opening_screen_ll);
		opening_screen_rl.setBackgroundColor(Color.argb(200, 50, 50, 50));

		game_start_bt = (ImageButton) findViewById(R.id.game_start_bt);
		game_start_bt.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.play_bt));
		game_start_bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Called from a click handler, which already runs on the UI thread, so the
				// runnable runs at once.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						opening_screen_rl.setVisibility(View.GONE);

					}
				});

				bringUpARPanel();

			}
		});

		closing_screen_rl = (RelativeLayout) findViewById(R.id.closing_screen_ll);
		closing_screen_rl.setBackgroundColor(Color.BLACK);

		facebook_upload_ll = (LinearLayout) findViewById(R.id.facebook_upload_ll);
		facebook_upload_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click builds a new session and runner; a successful login reaches
				// SampleAuthListener through SessionEvents, which posts game_result.
				mFacebook = new Facebook(APP_ID);
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				SessionStore.restore(mFacebook, mContext);
				SessionEvents.addAuthListener(mAuthListener);
				mFacebook.authorize(ZooTower.this, PERMISSIONS,
						-1, new LoginDialogListener());
			}
		});

		game_score_tv = (TextView) findViewById(R.id.game_score_tv);

		closing_screen_rl.setVisibility(View.GONE);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(this.sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this.sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		
		/*
		 * drop a new animal, then ignore touches for a second
		 */
		ar_panel_ll.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A disabled view receives no further onTouch calls, so the down, move and up
				// events of one tap drop only a single animal.
				ar_panel_ll.setEnabled(false);
				bringOneAnimal();
				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {

						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ar_panel_ll.setEnabled(true);
							}
						});
					}
				};
				t.start();

				// Returning true consumes the event so the panel keeps receiving the rest of the
				// gesture.
				return true;
			}
		});

		score_tv = (TextView) findViewById(R.id.score_tv);
		score_tv.setTextColor(Color.WHITE);
		score_tv.setTextSize(20);
	}

	/**
	 * Starts a round: the new list makes every older AnimalItem see round_itemlist differ from
	 * itemlist and stop, and the view is replaced by a fresh ARView.
	 */
	public void bringUpARPanel() {
		gameOver = false;
		isPaused = false;
		animalCount = 0;
		synchronized (ZooTower.class) {
			itemlist = new ArrayList<AnimalItem>();
		}

		// A score thread that is still running is reused instead of starting a second one.
		if (score_thread == null) {
			score_thread = new ScoreThread(score_tv);
			score_thread.start();
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ar_panel_ll.setVisibility(View.VISIBLE);
				ar_panel_ll.removeAllViews();
				arView = new ARView(mContext);
				ar_panel_ll.addView(arView);
			}
		});
	}

	/**
	 * Playback is skipped when the notification stream volume is 0; seekTo(0) restarts a sound
	 * that is still playing.
	 */
	public void playAnimalSound(MediaPlayer mp) {
		AudioManager aMgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int volume = aMgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

		if (volume != 0) {
			if (mp != null) {
				mp.seekTo(0);
				mp.start();

			}
		}
	}

	/**
	 * Dismisses the upload spinner and shows a toast once the feed post completes, switching to
	 * the UI thread because the request finishes on another thread.
	 */
	public class FeedPostRequestListener extends BaseRequestListener {

		ProgressDialog progressDialog;

		public FeedPostRequestListener(ProgressDialog progressDialog_p) {
			progressDialog = progressDialog_p;
		}

		public void onComplete(final String response) {
			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.dismiss();
					Toast.makeText(mContext, "Score is uploaded",
							Toast.LENGTH_SHORT).show();

				}
			});

		}
	}

	/**
	 * Maps a y position to 0 to 1000 meters, top of the screen being 1000: with mainHeight 800 and
	 * height 200, (600 / 800) * 1000 = 750.
	 */
	private int getMeters(float height) {
		return (int) (((mainHeight - height) / mainHeight) * 1000);
	}

	/**
	 * The flag is checked on the calling thread but set on the UI thread; the running ScoreThread
	 * exits when it sees the flag.
	 */
	public void gameOver() {
		if (!gameOver) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gameOver = true;

					game_result = "You reach to the sky with " + animalCount
							+ " animals";
					game_score_tv.setText(game_result + "\n");
					closing_screen_rl.setVisibility(View.VISIBLE);
					score_thread = null;
				}
			});
		}

	}

	/**
	 * AnimalItem captures itemlist when constructed, so this must run after bringUpARPanel has
	 * created the round's list.
	 */
	private void bringOneAnimal() {
		Random rand = new Random();
		int idx = rand.nextInt(animal_bitmap_array.length);
		AnimalItem item = new AnimalItem(idx);
		item.start();
		synchronized (ZooTower.class) {
			itemlist.add(item);
		}

		playAnimalSound(animal_sound_array[idx]);

		// Counts every dropped animal, including ones that fall off the bottom.
		animalCount++;
	}

	/**
	 * Posts the meters and animal count to the score TextView, building the text on the UI thread
	 * because views may only be changed there.
	 */
	class ScoreThread extends Thread {
		private TextView tv;

		public ScoreThread(TextView tv_p) {
			tv = tv_p;
		}

		@Override
		public void run() {
			// Updates the score once a second; while paused it keeps looping without updating, and
			// it exits on game over when not paused, or once the activity is finishing.
			while (!isFinishing()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {

				}
				if (!isPaused) {
					if (gameOver)
						break;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv.setText(getMeters(theHighest) + " meters \n"
									+ animalCount + " animals");
						}
					});
				}
			}
		}

	}

	/**
	 * One falling animal stepping every 15 ms on its own thread; its public fields are read by
	 * onDraw without a lock.
	 */
	class AnimalItem extends Thread {
		public boolean hit = false;
		public float x;
		public float y;
		public float y_velocity;
		public float x_velocity;
		public int animal_idx;
		public float width;
		public float height;
		public float setha;
		/**
		 * The round's list at creation; once bringUpARPanel replaces itemlist the two differ and
		 * the loop stops.
		 */
		private ArrayList<AnimalItem> round_itemlist = itemlist;

		public AnimalItem(int idx) {
			x = (mainWidth / 2); // horizontal position
			// Spawns a quarter screen above the stack top: with mainHeight 800 and theHighest 500,
			// y = 300; with theHighest 150, y = -50 is clamped to 0.
			y = (int) theHighest - mainHeight / 4; // vertical position
			if (y < 0)
				y = 0;

			y_velocity = 5;
			x_velocity = 0;
			animal_idx = idx;
			// Animals are drawn and collide at a quarter of their bitmap size.
			width = animal_bitmap_array[idx].getWidth() / 4;
			height = animal_bitmap_array[idx].getHeight() / 4;
			setha = 0;
		}

		@Override
		public void run() {
			// An item falls while its centre is at or above mainHeight minus half its height; once
			// it passes that line the loop ends and the item leaves the list, unless it is the
			// first item. It also ends once a new round replaces the list or the activity finishes.
			while (y <= mainHeight - height / 2 && round_itemlist == itemlist
					&& !isFinishing()) {
				// Proposed move, kept unless a landing below overrides new_y.
				float new_y = y + y_velocity;
				float new_x = x + x_velocity;

				synchronized (ZooTower.class) {
					for (int i = 0; i < itemlist.size(); i++) {
						if (itemlist.get(i) != this) {
							// Another item can block this one only if their centres are within
							// half of that item's width horizontally.
							if (Math.abs(x - itemlist.get(i).x) <= itemlist
									.get(i).width / 2) {
								// Only items below this one (larger y, since y grows downward) can
								// stop it; the stop distance is two thirds of the lower item's height,
								// so with an icon drawn 40 px tall it halts 26.7 px above the other's
								// centre.
								if (itemlist.get(i).y > y) {

									if (itemlist.get(i).y - y <= itemlist
											.get(i).height * 2 / 3) {
										// Landing keeps the old vertical position and sets y_velocity
										// to 0, which also marks the item as resting for the sway and
										// sprite choice below.
										new_y = y;
										y_velocity = 0;
										hit = true;
										break;
									}

								}
							}
						}
					}
				}

				y = new_y;
				x = new_x;
				// Tilt sway grows with distance from the bottom: at mGravs[0] = 2 and y = 100
				// on an 800 px screen, the rotation is -(2/100)*700 = -14 degrees, so higher items
				// lean more.
				setha = -(mGravs[0] / 100) * (mainHeight - y);
				// Once y_velocity is 0 nothing sets it back, so a landed item keeps its y and only
				// drifts sideways; its velocity settles where v = (v - 1.4) / 2, so at mGravs[0] =
				// 2 and y = 100 on an 800 px screen it converges to -1.4 px per step. Falling
				// items have x_velocity reset to 0, so they drop straight.
				x_velocity = x_velocity - (mGravs[0] / 1000)
						* (mainHeight - y);
				if (y_velocity == 0)
					x_velocity /= 2;
				else
					x_velocity = 0;

				try {
					// Five pixels every 15 ms gives a fall speed of about 333 px per second.
					Thread.sleep(15);
				} catch (InterruptedException e) {

				}
			}

			try {
				// The first item is never removed, so it always stays in the list as the base of
				// the tower; the catch covers the list being empty.
				synchronized (ZooTower.class) {
					if (this != itemlist.get(0))
						itemlist.remove(this);
				}

			} catch (Exception e) {
			}
		}

	}

	/**
	 * Draws the background and every animal, zooming toward the bottom centre by an amount that
	 * depends on the previous frame's theHighest.
	 */
	public class ARView extends View {
		Bitmap bm;

		private Paint targetPaint = new Paint();

		private RectF rect = new RectF();
		private Matrix matrix = new Matrix();
		private Matrix animal_matrix = new Matrix();

		public ARView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			matrix.reset();
			// The scale is 1 + 3 * (theHighest / mainHeight)^3 about the bottom centre: 4x with
			// nothing landed, 1.375x with the top at mid-screen and 1x at the very top, so the
			// view zooms out as the tower grows.
			matrix.postScale(
					1
							+ 3
							* (float) Math.pow(
									theHighest / mainHeight, 3),
					1
							+ 3
							* (float) Math.pow(
									theHighest / mainHeight, 3),
					mainWidth / 2, mainHeight);
			canvas.setMatrix(matrix);

			// update the canvas
			rect.left = 0;
			rect.right = mainWidth;
			rect.top = 0;
			rect.bottom = mainHeight;

			canvas.drawBitmap(background_bitmap, null, rect, targetPaint);

			// Recomputed below from landed items only; the result feeds the next frame's zoom, new
			// spawn heights and the score.
			theHighest = mainHeight;

			// The list is read without the ZooTower.class lock, and any exception in the loop
			// silently ends item drawing for this frame.
			try {
				for (int i = 0; i < itemlist.size(); i++) {

					rect.left = itemlist.get(i).x - itemlist.get(i).width
							/ 2;
					rect.right = itemlist.get(i).x + itemlist.get(i).width
							/ 2;
					rect.top = itemlist.get(i).y - itemlist.get(i).height
							/ 2;
					rect.bottom = itemlist.get(i).y + itemlist.get(i).height
							/ 2;

					animal_matrix.reset();
					animal_matrix.setRotate(itemlist.get(i).setha);

					// The base item, or one moving no faster than 0.2 px per step, uses the
					// standing sprite; others use the flying sprite.
					if (itemlist.get(i).y_velocity <= 0.2 || i == 0) {
						bm = animal_bitmap_array[itemlist.get(i).animal_idx];
					} else {
						bm = animal_flying_bitmap_array[itemlist.get(i).animal_idx];
					}

					// Only the last four items are drawn rotated by their sway angle, each through
					// a bitmap created per frame: with 10 items, indices 6 to 9.
					if (i > itemlist.size() - 5) {
						Bitmap rotatedBm = Bitmap.createBitmap(bm, 0, 0,
								bm.getWidth(), bm.getHeight(), animal_matrix,
								true);
						canvas.drawBitmap(rotatedBm, null, rect, targetPaint);
					} else {
						canvas.drawBitmap(bm, null, rect, targetPaint);
					}

					// Only landed items raise the stack top; the value is truncated to a whole
					// pixel.
					if (itemlist.get(i).hit) {
						if (theHighest > itemlist.get(i).y) {
							theHighest = (int) itemlist.get(i).y;

							// The round ends once the top reaches the upper ninth: on a 900 px
							// screen, at y of 100 or less.
							if (theHighest <= mainHeight / 9) {
								gameOver();
							}
						}
					}
				}
			} catch (Exception e) {

			}

		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
		}
	}

	public static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	public static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	private double translate_setha(double setha) {
		double setha_p = (setha + 360) % 360;
		if (setha_p >= 180)
			return -(360 - setha_p);

		return setha_p;

	}

	/**
	 * Each resume reloads the banner ad, retakes the wake lock, shows the opening screen and
	 * registers both sensors again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
	    if(adView != null) {
	    	adView.loadAd(new AdRequest());
	    }

		if (wakelock != null)
			if (!wakelock.isHeld())
				wakelock.acquire();

		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (opening_screen_rl != null)
					opening_screen_rl.setVisibility(View.VISIBLE);
				if (closing_screen_rl != null)
					closing_screen_rl.setVisibility(View.GONE);
			}
		});

		if (sensorManager != null && sensorListener != null) {
			sensorManager.registerListener(this.sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_UI);
			sensorManager.registerListener(this.sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_UI);
		}

	}

	/**
	 * Releases the wake lock and stops score updates; animal threads do not check isPaused and
	 * keep stepping.
	 */
	@Override
	public void onPause() {
		if (wakelock != null)
			if (wakelock.isHeld())
				wakelock.release();

		super.onPause();
		isPaused = true;

		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
			sensorManager.unregisterListener(sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}

	}

	private int getProximityValue(int zoom_level) {
		int proximity = 500;

		if (zoom_level >= 18)
			proximity = 500;
		else if (zoom_level >= 1) {
			proximity = (int) (500 * Math.pow(2, 18 - zoom_level));
		}

		return proximity;

	}

	private Bitmap decodeFile(File f, int scaleSize) {
		Bitmap picture_bmp = null;
		try {
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scaleSize;
			picture_bmp = BitmapFactory.decodeStream(new FileInputStream(f),
					null, o2);
		} catch (FileNotFoundException e) {
		} catch (OutOfMemoryError e) {
		}
		return picture_bmp;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Each created sound player is released before the activity is destroyed.
		for (int i = 0; i < animal_sound_array.length; i++) {
			if (animal_sound_array[i] != null)
				animal_sound_array[i].release();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isProcessed = false;

		// Back is always consumed, so it never leaves the activity; from the closing screen it
		// returns to the opening screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (closing_screen_rl.getVisibility() == View.VISIBLE) {
				closing_screen_rl.setVisibility(View.GONE);
				opening_screen_rl.setVisibility(View.VISIBLE);
			}

			isProcessed = true;
		} else {
			isProcessed = super.onKeyDown(keyCode, event);
		}

		return isProcessed;
	}

	/**
	 * Shown when Facebook login fails; YES builds a fresh session and starts the login again.
	 */
	public void alert_and_try_again() {
		// alert dialog creation
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);

		ad.setTitle(R.string.app_name);
		ad
				.setMessage(getResources().getString(
						R.string.authentication_failure_try_again));

		ad.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mFacebook = new Facebook(APP_ID);
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				SessionStore.restore(mFacebook, mContext);
				SessionEvents.addAuthListener(mAuthListener);
				mFacebook.authorize(ZooTower.this, PERMISSIONS,
						new LoginDialogListener());
			}
		});

		ad.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

			}
		});
		ad.show();
	}

	public void alert_and_finish(CharSequence cs) {
		// alert dialog creation
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);

		ad.setTitle(R.string.app_name);
		ad.setMessage(cs);

		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		ad.show();
	}

	public void alert(CharSequence cs) {
		// alert dialog creation
		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);

		ad.setTitle(R.string.app_name);
		ad.setMessage(cs);

		ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		ad.show();
	}

	/**
	 * Forwards the login dialog outcome to SessionEvents, reporting a cancel as a login error with
	 * the text "Action Canceled".
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	/**
	 * On login success it posts the round result to the user's feed, and on failure it offers a
	 * retry dialog along with a toast.
	 */
	public class SampleAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {

			final ProgressDialog mSpinner = new ProgressDialog(mContext);
			mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mSpinner.setMessage("Uploading...");

			// The message joins the app name, game_result set in gameOver, and a store link, one
			// per line.
			String score = mContext.getResources().getString(R.string.app_name)
					+ ": " + game_result + "\n"
					+ "https://market.android.com/details?id=com.j.zootowerfree" + "\n";
			Bundle parameters = new Bundle();
			parameters.putString("message", score);
			mAsyncRunner.request("me/feed", parameters, "POST",
					new FeedPostRequestListener(mSpinner));

			// The spinner is shown after the request is queued and is dismissed by
			// FeedPostRequestListener when the post completes.
			mSpinner.show();

		}

		public void onAuthFail(String error) {
			alert_and_try_again();
			Toast.makeText(mContext, "FB authentication failed",
					Toast.LENGTH_SHORT).show();

		}
	}
}
