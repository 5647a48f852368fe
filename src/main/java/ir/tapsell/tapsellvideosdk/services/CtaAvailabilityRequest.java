/*
 * Checks whether call-to-action suggestions are available and records the answer. The HTTP layer
 * hands the raw body or a failure to successfull or failed, and their result reaches postPorcess.
 * On success the body is parsed as a suggestions list, shuffled when the server asks for it,
 * initialised and filtered. The stored CtaState and the handler both get whether any suggestion is
 * left. On failure the stored state is cleared and the handler gets false for both flags.
 */
package ir.tapsell.tapsellvideosdk.services;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.SuggestionsListResponse;
import ir.tapsell.tapsellvideosdk.services.models.cta.CtaState;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Map;

class CtaAvailabilityRequest extends HttpRequestSample<Void, String> {
    final TapsellServices tapsellServices;
    final CheckCtaAvailabilityResponseHandler responseHandler;

    CtaAvailabilityRequest(TapsellServices tapsellServices, String url, Map<String, Object> parameters, String method,
            Context context, CheckCtaAvailabilityResponseHandler responseHandler) {
        super(url, parameters, method, context);
        this.tapsellServices = tapsellServices;
        this.responseHandler = responseHandler;
    }

    @Override
    public String successfull(String response, Void failReply) {
        return response;
    }

    @Override
    public String failed(int failCode, Void failReply) {
        // The failure branch of postPorcess never reads this string, so nothing is lost by
        // returning null.
        return null;
    }

    @Override
    public void postPorcess(boolean isSuccess, String responseForPost) {
        super.postPorcess(isSuccess, responseForPost);
        if (isSuccess) {
            SuggestionsListResponse listResponse =
                    new Gson().fromJson(responseForPost, SuggestionsListResponse.class);
            // The flag is a boxed Boolean, so the null check keeps a missing field from throwing
            // on unboxing.
            if (listResponse.getSelectDirectAdRandomly() != null &&
                    listResponse.getSelectDirectAdRandomly()) {
                listResponse.shuffleSuggestions();
            }
            // Shuffling happens before initSuggestions and filter, so those two steps see the
            // shuffled order.
            listResponse.initSuggestions();
            listResponse.filter(context);
            // The second CtaState flag is true only if filtering left a suggestion: three
            // suggestions filtered down to zero store false.
            PreferenceStore.getInstance(context)
                    .setCtaAvailableState(new CtaState(true, listResponse.getSuggestions().size() > 0));

            // The handler is told after the state is stored, so a handler that reads
            // PreferenceStore sees the new value.
            responseHandler.onResponse(true, listResponse.getSuggestions().size() > 0);
        } else {
            PreferenceStore.getInstance(context).clearCtaAvailableState();
            responseHandler.onResponse(false, false);
        }
    }
}
