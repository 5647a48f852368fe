/*
 * Fetches suggestions and hands the first usable one, with coin amounts, to a SuggestionCallback.
 * A failed request carries its numeric code through postPorcess as a decimal string, which is
 * parsed back into an int for the callback. The stored call-to-action state is cleared on every
 * result. Parsing, optional shuffling, initialising and filtering follow the same order as the
 * availability check, but filtering uses the activity instead of the context.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.asynchservices.callback.SuggestionCallback;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

class SuggestionRequest extends HttpRequestSample<Void, String> {
    final TapsellServices tapsellServices;
    final Activity activity;
    final SuggestionCallback callback;


    SuggestionRequest(TapsellServices tapsellServices, String url, Map<String, Object> parameters, String method,
            Context context, Activity activity, SuggestionCallback callback) {
        super(url, parameters, method, context);
        this.tapsellServices = tapsellServices;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public String successfull(String response, Void failReply) {
        return response;
    }

    @Override
    public String failed(int failCode, Void failReply) {
        // The code is passed on as text, for example 404 becomes "404", and postPorcess parses it
        // back with Integer.parseInt.
        return failCode + "";
    }

    @Override
    public void postPorcess(boolean isSuccess, String responseForPost) {
        super.postPorcess(isSuccess, responseForPost);
        // The state is cleared before the branch, so it is dropped on success and on failure
        // alike.
        PreferenceStore.getInstance(context).clearCtaAvailableState();
        if (isSuccess) {
            SuggestionsListResponse listResponse =
                    new Gson().fromJson(responseForPost, SuggestionsListResponse.class);
            if (listResponse.getSelectDirectAdRandomly() != null &&
                    listResponse.getSelectDirectAdRandomly()) {
                listResponse.shuffleSuggestions();
            }
            listResponse.initSuggestions();
            // Filtering is given the activity held by this request, not the base-class context.
            listResponse.filter(activity);
            // Only the first filtered suggestion is passed on, or null when filtering leaves none.
            // The error slot is null on success.
            callback.onResult(true, null, listResponse.getSuggestions().size() == 0 ? null : listResponse.getSuggestions().get(0),
                    listResponse.getUserTapCoinAmount(), listResponse.getAwardedCoin());
        } else {
            // The string from failed is parsed back, so a 500 arrives as the Integer 500 with all
            // data arguments null.
            callback.onResult(false, Integer.parseInt(responseForPost), null, null, null);
        }
    }
}
