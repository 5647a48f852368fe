/*
 * Shows a full-screen VideoView for the suggestion passed in EXTRA_SUGGESTION and reports back to
 * the activity that started it for result.
 */
package ir.tapsell.tapsellvideosdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;

/**
 * Plays a video suggestion. Played to the end, the suggestion is reported and the activity
 * returns RESULT_OK with the award; closed early or failing, it returns no award.
 */
public class VideoPlayerActivity extends Activity {
	public static final String EXTRA_SUGGESTION = "SUGGESTION";
	public static final String EXTRA_AWARD = "TAPSELL_DIRECT_AWARD_RESPONSE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final SuggestedCallToActionsItem suggestion =
			(SuggestedCallToActionsItem) getIntent().getSerializableExtra(EXTRA_SUGGESTION);
		// A canceled result is set first, so leaving by back or through an error returns
		// RESULT_CANCELED with an empty intent; only completion replaces it.
		setResult(RESULT_CANCELED, new Intent());

		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				suggestion.selectItem(VideoPlayerActivity.this, null);
				// The award extra holds the suggestion's getAwardCoin value, which the starting
				// activity reads under EXTRA_AWARD.
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_AWARD, suggestion.getAwardCoin()));
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(suggestion.reachVideoUrl()));
		videoView.start();
	}
}
