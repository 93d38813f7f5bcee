/*
 * Drives the donation screens. A first launch of Mounter opens HelloDonateActivity, which starts
 * DonateActivity for a result, and posting there runs as an AsyncTask. Tasks go to a paused
 * executor, so each test chooses when background work runs and can inspect the screen before it
 * does. Session.failNextLogin and RequestBatch.failNext make the next login or request fail, to
 * check how failures are reported.
 */
package com.torvibex.mounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.RequestBatch;
import com.facebook.Session;
import com.facebook.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DonateTest {
	/**
	 * Queued tasks run only when runAll is called.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();

	@Before
	public void setUp() {
		// Installed before any activity is built, so their tasks use this executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	@After
	public void tearDown() {
		// Drops anything still queued so it cannot run into the next test.
		executor.shutdownNow();
	}

	/** Clicks "post", checks the screen shows the post under way, then lets the post run. */
	private void post(DonateActivity donate) {
		View button = donate.findViewById(R.id.postButton);
		button.performClick();
		// Nothing has run yet, so these show the state the click sets before the post starts.
		assertFalse(button.isEnabled());
		assertEquals(View.VISIBLE, donate.findViewById(R.id.postProgress).getVisibility());
		executor.runAll();
		// runAll does the background part. Idling the main looper then delivers what that work
		// posted back.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstLaunchLeadsToPostAndThanks() {
		Mounter mounter = Robolectric.buildActivity(Mounter.class).create().get();
		// On first launch Mounter opens the hello screen.
		Intent hello = shadowOf(mounter).getNextStartedActivity();
		assertEquals(HelloDonateActivity.class.getName(), hello.getComponent().getClassName());

		HelloDonateActivity helloActivity = Robolectric.buildActivity(HelloDonateActivity.class, hello).setup().get();
		helloActivity.findViewById(R.id.nextButton).performClick();
		IntentForResult next = shadowOf(helloActivity).getNextStartedActivityForResult();
		assertEquals(HelloDonateActivity.DONATE_INTENT_CODE, next.requestCode);
		assertEquals(DonateActivity.class.getName(), next.intent.getComponent().getClassName());

		DonateActivity donate = Robolectric.buildActivity(DonateActivity.class, next.intent).setup().get();
		post(donate);
		Intent thanks = shadowOf(donate).getNextStartedActivity();
		assertEquals(ThankUserActivity.class.getName(), thanks.getComponent().getClassName());
		// On success the screen returns RESULT_OK, opens the thanks screen and finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(donate).getResultCode());
		assertTrue(donate.isFinishing());
	}

	@Test
	public void leavingWhileTheSessionOpensSendsNothing() {
		ActivityController<DonateActivity> screen = Robolectric.buildActivity(DonateActivity.class).setup();
		screen.get().findViewById(R.id.postButton).performClick();
		executor.runAll();
		// The screen finishes and is destroyed before the main looper delivers the session
		// outcome, which only arrives at the idle below.
		screen.get().finish();
		screen.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// A closed session is the evidence that nothing went on to post.
		assertEquals(SessionState.CLOSED, Session.getActiveSession().getState());
	}

	@Test
	public void failedLoginAndFailedRequestAreReported() {
		DonateActivity donate = Robolectric.setupActivity(DonateActivity.class);
		String failed = donate.getString(R.string.donate_failed);

		Session.failNextLogin(true);
		post(donate);
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		// After a login failure the button is enabled again, so the user can retry.
		assertTrue(donate.findViewById(R.id.postButton).isEnabled());

		// The second failure happens at the request stage, after login succeeds.
		RequestBatch.failNext("(#200) Requires extended permission: publish_actions");
		post(donate);
		// One toast per failure, both with the same text.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertTrue(donate.findViewById(R.id.postButton).isEnabled());
		// After failures there is no thanks screen and the donation screen stays open.
		assertNull(shadowOf(donate).getNextStartedActivity());
		assertFalse(donate.isFinishing());
	}
}
