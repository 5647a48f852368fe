/*
 * Both methods build a POST_BODY request to the same suggestions address with the same kind of
 * parameter map and hand it to HttpConnectionHelper, which sends it on a thread of its own. The
 * handler or callback goes into the request object, CtaAvailabilityRequest or SuggestionRequest,
 * which deals with the answer.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.app.Activity;
import android.content.Context;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.SuggestionCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionUtility;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

/**
 * Creates and sends the suggestion requests. Both ask the suggestions list with the wanted award,
 * the ad type and the suggestions this device has done.
 */
public class TapsellServices {

    public void checkCtaAvailability(Context context, int minAward, int type,
            CheckCtaAvailabilityResponseHandler handler) {
        CtaAvailabilityRequest request = new CtaAvailabilityRequest(this, ApiEndpoints.getSuggestionsUrl(),
                parameters(context, minAward, type), HttpConnectionUtility.REQUEST_POST_BODY, context, handler);
        HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
    }

    public void getSuggestion(Activity activity, int minAward, int type, SuggestionCallback callback) {
        SuggestionRequest request = new SuggestionRequest(this, ApiEndpoints.getSuggestionsUrl(),
                parameters(activity, minAward, type), HttpConnectionUtility.REQUEST_POST_BODY, activity, activity, callback);
        HttpConnectionHelper.getInstance().makeHttpConnection(request, activity);
    }

    private Map<String, Object> parameters(Context context, int minAward, int type) {
        // The award and type entries are added to the map that getDoneSuggestions returns;
        // example: minAward 1 and type 2 add minAward=1 and type=2 beside the done-suggestion
        // entries.
        Map<String, Object> parameters = PreferenceStore.getInstance(context).getDoneSuggestions();
        parameters.put("minAward", minAward);
        parameters.put("type", type);
        return parameters;
    }
}
