/*
 * Wraps one suggestion and its context: startAnAction only builds the helper, and startAction then
 * picks the link and fires the view intent.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;

/**
 * Opens a suggestion's action with ACTION_VIEW: its web or store link, or, for a video, the link
 * after the ":::#:::" mark (a video without one opens nothing).
 */
public class Helper {
	private final Context context;
	private final SuggestedCallToActionsItem item;

	private Helper(Context context, SuggestedCallToActionsItem item) {
		this.context = context;
		this.item = item;
	}

	public static Helper startAnAction(Context context, SuggestedCallToActionsItem item) {
		return new Helper(context, item);
	}

	public void startAction() {
		// Example: A:::#:::B, after any WebView::: prefix is dropped, splits into A and B; a video
		// takes B, anything else takes A.
		String[] parts = item.getActionOnClick().replace("WebView:::", "").split(":::#:::");
		String link = item.isVideo() ? (parts.length > 1 ? parts[1] : null) : parts[0];
		if (link == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Starting an activity from a context that is not an Activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
