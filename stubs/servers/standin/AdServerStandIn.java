/*
 * Stand-in for the ad server of the ad SDK (ad-server.example), an ad service that can't be had:
 * the handshake (initiation, token), a suggestions list holding one rewarded video, and the
 * suggestion state report answered with the profile status. Requests after the handshake must
 * carry the secret-key header. It checks that the encrypted fields are there, and decrypts none.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import ir.tapsell.tapsellvideosdk.services.ServiceConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdServerStandIn implements HttpHandler {

    private static final String API = "/api/v1/";
    public static final int AWARD = 20;

    private final String suggestionId = UUID.randomUUID().toString();
    private boolean hasSuggestion;
    private int coins;
    private final List<String> secretKeys = new ArrayList<>();
    private final List<String> reports = new ArrayList<>();

    public AdServerStandIn() {
        reset();
    }

    public synchronized void reset() {
        hasSuggestion = true;
        coins = 0;
        secretKeys.clear();
        reports.clear();
    }

    /** Whether the suggestions list holds the video (true after reset). */
    public synchronized void setHasSuggestion(boolean hasSuggestion) {
        this.hasSuggestion = hasSuggestion;
    }

    /** The secret-key header of each suggestions request answered, in order. */
    public synchronized List<String> secretKeys() {
        return new ArrayList<>(secretKeys);
    }

    /** Each state report received, as "suggestionId newState". */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String secretKey = exchange.getRequestHeaders().getFirst(ServiceConstants.SECRET_KEY_HEADER);
        boolean signed = secretKey != null && !secretKey.isEmpty();
        JsonObject answer = null;
        synchronized (this) {
            if (path.equals(API + "initiation")) {
                answer = new JsonObject();
                answer.addProperty("guid", UUID.randomUUID().toString());
                answer.addProperty("serverDate", System.currentTimeMillis());
            } else if (path.equals(API + "token")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                if (request.has("guid") && request.has("secretKey")) {
                    answer = new JsonObject();
                    answer.addProperty("currentKey", UUID.randomUUID().toString().replace("-", ""));
                    answer.addProperty("validityDate", String.valueOf(System.currentTimeMillis() + 86400000L));
                }
            } else if (signed && path.equals(API + "suggestions")) {
                secretKeys.add(secretKey);
                answer = profile();
                JsonArray suggestions = new JsonArray();
                if (hasSuggestion) suggestions.add(video());
                answer.add("suggestions", suggestions);
                answer.addProperty("selectDirectAdRandomly", false);
            } else if (signed && path.equals(API + "suggestions/" + suggestionId + "/state")) {
                String state = null;
                for (String pair : body.split("&")) if (pair.startsWith("newState=")) state = pair.substring(9);
                reports.add(suggestionId + " " + state);
                if ("2".equals(state)) coins += AWARD;
                answer = profile();
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(!signed && path.startsWith(API + "suggestions") ? HttpURLConnection.HTTP_UNAUTHORIZED : HttpURLConnection.HTTP_BAD_REQUEST, -1);
            exchange.close();
        } else {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private JsonObject profile() {
        JsonObject profile = new JsonObject();
        profile.addProperty("userTapCoinAmount", coins);
        profile.add("availableProductItems", new JsonArray());
        return profile;
    }

    private JsonObject video() {
        JsonObject video = new JsonObject();
        video.addProperty("suggestionId", suggestionId);
        video.addProperty("callToActionId", suggestionId);
        video.addProperty("title", "Rewarded video");
        video.addProperty("awardCoin", AWARD);
        video.addProperty("actionOnClick", "PlayVideo:::https://ad-server.example/videos/" + suggestionId + ".mp4");
        video.addProperty("completionStrategy", "Always");
        video.addProperty("suggestionValidationRule", "None");
        return video;
    }
}
