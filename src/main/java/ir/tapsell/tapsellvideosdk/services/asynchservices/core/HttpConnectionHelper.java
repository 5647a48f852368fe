/*
 * One shared helper starts a new thread per request and decides there by URL. The initiation and
 * token requests are sent bare. Any other request goes to the initiation handshake when no token
 * key is stored; otherwise it gets the secret-key header and is sent. send reads the status and
 * passes the outcome to the request's callSuccess or callFailure, still on that thread.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.content.Context;

import ir.tapsell.tapsellvideosdk.services.ApiEndpoints;
import ir.tapsell.tapsellvideosdk.services.ServiceConstants;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TapsellSecureInfoHelper;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.io.IOException;

/**
 * Sends requests off the main thread. The handshake requests go out as they are; any other request
 * carries the secret-key header, and waits for the handshake while no token is stored.
 */
public class HttpConnectionHelper {
    private static HttpConnectionHelper instance;

    public static HttpConnectionHelper getInstance() {
        if (instance == null)
            instance = new HttpConnectionHelper();
        return instance;
    }

    public void makeHttpConnection(final HttpConnectionRequest request, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = request.getUrl();
                // The match is by exact string, so handshake requests must be built from
                // ApiEndpoints to skip the token check.
                if (url.equals(ApiEndpoints.getInitiationUrl()) || url.equals(ApiEndpoints.getTokenUrl())) {
                    send(request);
                } else if (PreferenceStore.getInstance(context).getTokenInfo().getKey() == null) {
                    // The request is wrapped in HttpConnectionRequestTokenCallback and is not sent
                    // from here.
                    TapsellSecureInfoHelper.getInstance().requestInitiation(new HttpConnectionRequestTokenCallback(request), context);
                } else {
                    // createSecretKey is called again for every request sent.
                    request.getHeader().put(ServiceConstants.SECRET_KEY_HEADER,
                            TapsellSecureInfoHelper.getInstance().createSecretKey(context));
                    send(request);
                }
            }
        }).start();
    }

    private void send(HttpConnectionRequest request) {
        HttpUtilityResponse response;
        try {
            response = HttpConnectionUtility.getDataFromUrlRaw(request.getUrl(), request.getMethod(),
                    request.getPostWriter(request.getMethod()), request.getHeader());
            // Example: a 404 goes to callFailure with 404, while a 204 goes to callSuccess.
            if (response.getResponceCode() < 200 || response.getResponceCode() >= 300) {
                request.callFailure(request, response.getResponceCode());
                return;
            }
            request.callSuccess(request, response.getResponceCode(), response.getResponse(), response.getConnection(), true);
        } catch (IOException e) {
            // Also reached when reading the body inside callSuccess fails, since callSuccess
            // throws IOException; the request then gets NETWORK_ERROR instead of its success call.
            request.callFailure(request, HttpConnectionUtility.NETWORK_ERROR);
        }
    }
}
