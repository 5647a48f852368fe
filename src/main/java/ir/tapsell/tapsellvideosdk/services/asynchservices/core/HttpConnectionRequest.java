/*
 * Holds everything needed to send one request. HttpConnectionHelper adds headers through
 * getHeader, asks getPostWriter for the body, and calls callSuccess or callFailure, which hand on
 * to the subclass's onSuccess or onFailure.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the ad server, sent by HttpConnectionHelper: address, method, parameters (the
 * body) and headers, and what to do with the answer.
 */
public abstract class HttpConnectionRequest {
    protected final Context context;
    private final String url;
    private final String method;
    private final Map<String, Object> parameters;
    /**
     * Returned as the live map, so HttpConnectionHelper can put the secret-key header straight
     * into it.
     */
    private final Map<String, String> header = new HashMap<String, String>();

    protected HttpConnectionRequest(String url, Map<String, ?> parameters, String method, Context context) {
        this.url = url;
        this.method = method;
        this.context = context;
        // The parameters are copied, so the caller may change its own map afterwards; a null map
        // throws here.
        this.parameters = new HashMap<String, Object>(parameters);
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * The body for this method: the parameters as form text, or as JSON for POST_BODY.
     */
    public PostBodyWriter getPostWriter(String method) throws UnsupportedEncodingException {
        return new StringBodyWriter(HttpConnectionUtility.makeParameters(parameters, method));
    }

    /**
     * Reads the 2xx body, disconnects when asked, and hands the text to onSuccess.
     */
    public void callSuccess(HttpConnectionRequest request, int code, InputStream response,
            HttpURLConnection connection, boolean disconnect) throws IOException {
        // The body is read in full before disconnecting, since the stream needs the connection
        // open.
        String text = HttpConnectionUtility.getStringFromStream(response);
        if (disconnect)
            connection.disconnect();
        // The text goes to the request passed in, which HttpConnectionHelper always passes as this
        // same object.
        request.onSuccess(text);
    }

    public void callFailure(HttpConnectionRequest request, int code) {
        request.onFailure(code);
    }

    protected abstract void onSuccess(String response);

    protected abstract void onFailure(int code);
}
