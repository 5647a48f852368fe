/*
 * A single callback delivers both outcomes; check isSuccess before using the suggestion, which may
 * be null even on success.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.callback;

import ir.tapsell.tapsellvideosdk.services.models.SuggestedCallToActionsItem;

/**
 * Result of a suggestion fetch: on success the first suggestion left after filtering (or null),
 * on failure the HTTP failure code.
 */
public interface SuggestionCallback {
    void onResult(boolean isSuccess, Integer failureCode, SuggestedCallToActionsItem suggestion,
            Integer userTapCoinAmount, Integer awardedCoin);
}
