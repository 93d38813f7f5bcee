package com.torvibex.mounter;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class HelloDonateActivity extends Activity {
	private static final String DEBUG_TAG = "ParagonMounter";
	protected static final int DONATE_INTENT_CODE = 1;
	Tracker mTracker;
	
	// Image button, which is used to open Donation Activity
	ImageView nextImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "HelloDonateActivity.onCreate");

    	super.onCreate(savedInstanceState);
    	
    	// The default result is canceled, so leaving this screen by back reports cancellation.
    	setResult(RESULT_CANCELED);
    	setContentView(R.layout.hello_donate_2);
    	
    	nextImage = findViewById(R.id.nextButton);

    	// Send user to next screen if he touches the next image button
        nextImage.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View view) {
        		
        		// Pause video animation
        		VideoView videoView = findViewById(R.id.helloVideoView);
        		videoView.pause();
        		
        		// Show mock image
        		ImageView mock = findViewById(R.id.mock);
        		// The mock image covers the paused video while the donate screen slides in.
        		mock.setVisibility(View.VISIBLE);
        		
        		// If user touches next image button, then send him to next activity
        		Intent donateActivityIntent = new Intent(HelloDonateActivity.this, DonateActivity.class);
        		startActivityForResult(donateActivityIntent, DONATE_INTENT_CODE);
        		overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
		});

    	// Show animation of donating
    	String path = "android.resource://" + getPackageName() + "/" + R.anim.animated_hello_screenshots;
    	Uri vidUri = Uri.parse(path);
    	VideoView vidView = findViewById(R.id.helloVideoView);
    	vidView.setVideoURI(vidUri);
    	vidView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Looping can only be set once the player is prepared. The animation then repeats
				// until paused.
				mediaPlayer.setLooping(true);
			}
		});

    	vidView.start();
    	
    	View mock = findViewById(R.id.mock);
    	// The mock starts hidden and is shown only when the user moves on to the next screen.
    	mock.setVisibility(View.GONE);

    	// Get default tracker
    	App application = (App) getApplication();
    	mTracker = application.getDefaultTracker();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the donate screen: the mock is hidden and the video plays again.
		findViewById(R.id.mock).setVisibility(View.GONE);
		((VideoView) findViewById(R.id.helloVideoView)).start();
	}
	
	@Override
	public void onBackPressed() {
		// The back press is logged before the screen closes.
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Donate")
			.setAction("User click \"back\" on \"Hello\" donate screen.")
			.build());
		
		super.onBackPressed();
	}
}
