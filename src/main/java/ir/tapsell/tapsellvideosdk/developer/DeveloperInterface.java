/*
 * Gives the app one shared instance whose calls go through TapsellServices. init should come
 * first, because the later requests depend on the stored developer key. checkCtaAvailability and
 * showNewVideo answer asynchronously once the server replies. showNewVideo answers by starting
 * VideoPlayerActivity, whose result reaches the calling activity's onActivityResult under the
 * given request code.
 */
package ir.tapsell.tapsellvideosdk.developer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.VideoPlayerActivity;
import ir.tapsell.tapsellvideosdk.services.TapsellServices;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.SuggestionCallback;
import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaState;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;
import ir.tapsell.tapsellvideosdk.utils.Tools;

/**
 * The SDK's entry point for the app: session start, availability check and the rewarded video.
 */
public class DeveloperInterface implements NoProguard {
	public static final int DEFAULT_MIN_AWARD = 1;

	private static DeveloperInterface instance;
	private final TapsellServices services = new TapsellServices();

	public static DeveloperInterface getInstance(Context context) {
		// Created on the first call and shared by every later call.
		if (instance == null)
			instance = new DeveloperInterface();
		return instance;
	}

	/**
	 * Stores the developer key (the token handshake encrypts it) and starts a new session.
	 */
	public void init(String key, Activity activity) {
		PreferenceStore.getInstance(activity).setDeveloperKey(key);
		PreferenceStore.getInstance(activity).updateSession();
	}

	/**
	 * Answers at once from the cached state when there is one, else asks the server.
	 */
	public void checkCtaAvailability(Activity activity, int minAward, int type,
			CheckCtaAvailabilityResponseHandler handler) {
		CtaState state = PreferenceStore.getInstance(activity).getCtaAvailableState();
		// With a cached state the handler runs at once on the caller's thread, before this method
		// returns; otherwise it runs later, after the server request.
		if (state != null)
			handler.onResponse(state.getState(), state.isCtaAvailable());
		else
			services.checkCtaAvailability(activity, minAward, type, handler);
	}

	/**
	 * Fetches a suggestion and plays it in the SDK's player, started for result with requestCode.
	 */
	public void showNewVideo(final Activity activity, final int requestCode, int minAward, int type) {
		services.getSuggestion(activity, minAward, type, new SuggestionCallback() {
			@Override
			public void onResult(boolean isSuccess, Integer failureCode, SuggestedCallToActionsItem suggestion,
					Integer userTapCoinAmount, Integer awardedCoin) {
				// A failed request, an empty result and a non-video suggestion all end here with
				// only a log line; no player starts.
				if (suggestion == null || !suggestion.isVideo()) {
					Tools.log("no video suggestion: " + failureCode);
					return;
				}
				Intent intent = new Intent(activity, VideoPlayerActivity.class);
				intent.putExtra(VideoPlayerActivity.EXTRA_SUGGESTION, suggestion);
				// The award comes back in the EXTRA_AWARD extra of the result delivered for
				// requestCode.
				activity.startActivityForResult(intent, requestCode);
			}
		});
	}
}
