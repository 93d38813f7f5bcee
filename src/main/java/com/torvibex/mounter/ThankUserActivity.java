/*
 * Shows a thank-you screen that loops a bundled video until the user taps the quit image, and
 * always reports RESULT_OK to its caller.
 */
package com.torvibex.mounter;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

public class ThankUserActivity extends Activity
{
	ImageView imageView=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);

		setContentView(R.layout.thankuser);
		
		ImageView quitImage = findViewById(R.id.quiteButton);
		quitImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
			
		});

		
		// An android.resource URI addresses the raw resource by its numeric id within this
		// package.
		Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.thank_you);
		
		final VideoView videoView = findViewById(R.id.thankUserVideoView);
		videoView.setVideoURI(video);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The MediaPlayer is only handed over once prepared, so looping is enabled here.
				mp.setLooping(true);
			}
		});
		
		videoView.start();
		// Keeps the video drawn above its sibling views in the layout.
		videoView.bringToFront();
		
	}
}
