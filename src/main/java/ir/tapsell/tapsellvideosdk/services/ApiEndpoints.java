/*
 * Builds ad server addresses by appending paths to one base URL; HttpConnectionHelper compares
 * request URLs with the initiation and token addresses by string equality.
 */
package ir.tapsell.tapsellvideosdk.services;

/**
 * Addresses on the ad server.
 */
public class ApiEndpoints {
    private static final String BASE_URL = "https://ad-server.example/api/v1/";

    public static String getInitiationUrl() {
        return BASE_URL + "initiation";
    }

    public static String getTokenUrl() {
        return BASE_URL + "token";
    }

    public static String getSuggestionsUrl() {
        return BASE_URL + "suggestions";
    }

    /**
     * State report address of one suggestion.
     */
    public static String getSuggestionUrl(String suggestionId) {
        // Example: id "42" gives the base URL followed by "suggestions/42/state".
        return BASE_URL + "suggestions/" + suggestionId + "/state";
    }
}
