/*
 * Drives ZooTower's Facebook share, sign-in, buy and alert dialogs under Robolectric, answering
 * each one by clicking its buttons. The sign-in appears as an alert with OK and Cancel. Each Graph
 * request is logged under the tag "AsyncFacebookRunner" and answered on another thread. A post is
 * therefore detected by polling that log, and the main looper is then idled so that the reply's
 * dialog and toast updates run.
 */
package com.j.zootowerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZooTowerShareTest {

	private ZooTower activity;

	@Before
	public void launch() {
		activity = Robolectric.setupActivity(ZooTower.class);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each touch is followed by 1.1 s, so the next one comes after the drop lockout. The round
	 * ends through gameOver rather than by height, which fixes the animal count in the score text.
	 */
	private void playRoundOf(int animals) throws InterruptedException {
		View panel = activity.findViewById(R.id.arPanelLL);
		activity.findViewById(R.id.game_start_bt).performClick();
		idle();
		for (int i = 0; i < animals; i++) {
			long now = SystemClock.uptimeMillis();
			panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 200, 0));
			Thread.sleep(1100);
			idle();
		}
		activity.gameOver();
	}

	private AlertDialog shareAndSignIn(int button) {
		activity.findViewById(R.id.facebook_upload_ll).performClick();
		return answer(ShadowAlertDialog.getLatestAlertDialog(), button);
	}

	private AlertDialog answer(AlertDialog dialog, int button) {
		assertTrue(dialog.isShowing());
		// The click goes through getButton, so the dialog's own listener runs. The looper is then
		// idled so that anything the listener posted also runs.
		dialog.getButton(button).performClick();
		idle();
		return dialog;
	}

	private List<ShadowLog.LogItem> waitForPosts(int count) throws InterruptedException {
		// Polls for up to 2 s in 20 ms steps until count posts are logged. Asking for one more
		// post than expected forces the full wait, so a late duplicate would still be counted.
		for (int waited = 0; waited < 2000 && ShadowLog.getLogsForTag("AsyncFacebookRunner").size() < count; waited += 20) {
			Thread.sleep(20);
		}
		// A short extra pause followed by idling lets the reply's main-thread work run, such as
		// closing the spinner.
		Thread.sleep(100);
		idle();
		return ShadowLog.getLogsForTag("AsyncFacebookRunner");
	}

	@Test
	public void sharingPostsTheRoundsScoreOnceWithASpinnerThenSaysItIsUploaded() throws Exception {
		playRoundOf(2);
		// The share button is clicked here and again inside shareAndSignIn, and only the newest
		// sign-in is answered. The score is still posted once.
		activity.findViewById(R.id.facebook_upload_ll).performClick();
		shareAndSignIn(AlertDialog.BUTTON_POSITIVE);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertEquals("Uploading...", shadowOf((ProgressDialog) spinner).getMessage());

		List<ShadowLog.LogItem> posts = waitForPosts(2);

		assertEquals(1, posts.size());
		// The post is the closing screen's text with ZooTower before it and the market link of
		// this free package after it.
		assertEquals("POST me/feed\nmessage=ZooTower: You reach to the sky with 2 animals\n"
				+ "https://market.android.com/details?id=com.j.zootowerfree\n", posts.get(0).msg);
		assertFalse(spinner.isShowing());
		assertEquals("Score is uploaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelledSignInOffersToTryAgainWhereYesSignsInOnceMoreAndNoDoesNothing()
			throws Exception {
		playRoundOf(0);
		// Cancel on sign-in reports the failure in a toast and opens a second alert asking whether
		// to try again.
		AlertDialog signIn = shareAndSignIn(AlertDialog.BUTTON_NEGATIVE);

		assertEquals("FB authentication failed", ShadowToast.getTextOfLatestToast());
		AlertDialog tryAgain = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(signIn, tryAgain);
		assertEquals(activity.getString(R.string.authentication_failure_try_again),
				shadowOf(tryAgain).getMessage());
		answer(tryAgain, AlertDialog.BUTTON_NEGATIVE);
		assertSame(tryAgain, ShadowAlertDialog.getLatestAlertDialog());

		signIn = shareAndSignIn(AlertDialog.BUTTON_NEGATIVE);
		// Yes on try-again shows the sign-in once more, and OK there signs in and sends the post.
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

		List<ShadowLog.LogItem> posts = waitForPosts(2);
		assertEquals(1, posts.size());
		assertTrue(posts.get(0).msg.contains("You reach to the sky with 0 animals"));
	}

	@Test
	public void sessionSavedInThePreferencesIsRestored() {
		Facebook facebook = new Facebook(ZooTower.APP_ID);
		// Nothing is saved yet, so the token is null and restore reports false.
		assertFalse(SessionStore.restore(facebook, activity));

		activity.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit()
				.putString("access_token", "token")
				.putLong("expires_in", System.currentTimeMillis() + 60000).commit();
		assertTrue(SessionStore.restore(facebook, activity));
	}

	@Test
	public void buyDialogOpensTheProVersionOnYesAndNothingOnNo() {
		ZooTower.alert_to_buy(activity);
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to buy pro version?", shadowOf(buy).getMessage());
		answer(buy, AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());

		ZooTower.alert_to_buy(activity);
		answer(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		// Yes opens the market page of the pro package, whose name differs from this free one.
		assertEquals("market://details?id=com.j.zootower",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void alertShowsItsTextAndOnlyAlertAndFinishEndsTheActivity() {
		activity.alert("Hello");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(alert).getMessage());
		answer(alert, AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());

		activity.alert_and_finish("Bye");
		AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bye", shadowOf(finish).getMessage());
		answer(finish, AlertDialog.BUTTON_POSITIVE);
		// Only alert_and_finish ends the activity on OK; a plain alert just closes.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anglesConvertBetweenDegreesAndRadians() {
		assertEquals(Math.PI, ZooTower.deg2rad(180), 1e-9);
		assertEquals(90, ZooTower.rad2deg(Math.PI / 2), 1e-9);
	}
}
