package com.torvibex.mounter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Donation screen: the user shares a Facebook story. The model lives in a retained
 * FacebookWorkerFragment, so a post in progress survives configuration changes; this activity
 * observes it while visible.
 */
public class DonateActivity extends FragmentActivity implements FacebookInteractModel.Observer {
	private static final String DEBUG_TAG = "DonateActivity";
	private static final String WORKER_TAG = "facebook_worker";
	Tracker mTracker;

	FacebookInteractModel mModel;
	Button postButton;
	View progress;
	TextView status;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "DonateActivity.onCreate");
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.donate);

		postButton = findViewById(R.id.postButton);
		progress = findViewById(R.id.postProgress);
		status = findViewById(R.id.postStatus);

		FragmentManager fm = getSupportFragmentManager();
		FacebookWorkerFragment worker = (FacebookWorkerFragment) fm.findFragmentByTag(WORKER_TAG);
		if (worker == null) {
			worker = new FacebookWorkerFragment();
			fm.beginTransaction().add(worker, WORKER_TAG).commit();
		}
		mModel = worker.getModel();

		mTracker = ((App) getApplication()).getDefaultTracker();

		postButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Donate")
					.setAction("User click \"post\" on donate screen.")
					.build());
				mModel.createPost();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		mModel.registerObserver(this);
	}

	@Override
	protected void onStop() {
		mModel.unregisterObserver(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen for good drops a post still under way.
		if (isFinishing())
			mModel.stopCreatePost();
		super.onDestroy();
	}

	// The model may report from any thread, so the views are touched on the UI thread only.

	public void onInteractStarted(FacebookInteractModel model) {
		runOnUiThread(new Runnable() {
			public void run() {
				postButton.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
				status.setText(R.string.donate_posting);
			}
		});
	}

	public void onInteractSucceeded(FacebookInteractModel model) {
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent(DonateActivity.this, ThankUserActivity.class));
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	public void onInteractFailed(FacebookInteractModel model) {
		runOnUiThread(new Runnable() {
			public void run() {
				postButton.setEnabled(true);
				progress.setVisibility(View.GONE);
				status.setText(R.string.donate_failed);
				Toast.makeText(DonateActivity.this, R.string.donate_failed, Toast.LENGTH_LONG).show();
			}
		});
	}

	public Activity GetCurrent() {
		return this;
	}
}
