/*
 * Immutable carrier from the HTTP utility to HttpConnectionHelper.send, which checks the code
 * before it touches the stream.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Status code, body stream (null unless 2xx) and the connection of one request.
 */
public class HttpUtilityResponse {
    private final int responceCode;
    private final InputStream response;
    /**
     * Kept so that callSuccess can disconnect once the body has been read.
     */
    private final HttpURLConnection connection;

    public HttpUtilityResponse(int responceCode, InputStream response, HttpURLConnection connection) {
        this.responceCode = responceCode;
        this.response = response;
        this.connection = connection;
    }

    public int getResponceCode() {
        return responceCode;
    }

    public InputStream getResponse() {
        return response;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }
}
