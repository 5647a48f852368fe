/*
 * Runs a pending HttpConnectionRequest after its token step finishes. On success it adds a
 * secret-key header and sends the request synchronously. A 2xx status goes to callSuccess; any
 * other status goes to callFailure. Any exception becomes NETWORK_ERROR. A token failure is
 * reported with the fixed code 418 and no network call.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import ir.tapsell.tapsellvideosdk.services.ServiceConstants;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TapsellSecureInfoHelper;
import ir.tapsell.tapsellvideosdk.services.tokenhelper.TokenCallback;

class HttpConnectionRequestTokenCallback implements TokenCallback {
    final HttpConnectionRequest request;

    HttpConnectionRequestTokenCallback(HttpConnectionRequest request) {
        this.request = request;
    }

    @Override
    public void onSuccess() {
        try {
            // The header must be added before getDataFromUrlRaw, because headers are copied onto
            // the connection only while it is being set up.
            request.getHeader().put(ServiceConstants.SECRET_KEY_HEADER, TapsellSecureInfoHelper.getInstance().createSecretKey(request.context));
            HttpUtilityResponse response = HttpConnectionUtility
                    .getDataFromUrlRaw(request.getUrl(), request.getMethod(),
                            request.getPostWriter(request.getMethod()),
                            request.getHeader());
            // Only 200 to 299 counts as success: 204 calls callSuccess, 301 calls callFailure with
            // 301.
            if (response.getResponceCode() >= 200 && response.getResponceCode() < 300) {
                request.callSuccess(request, response.getResponceCode(), response.getResponse(),
                        response.getConnection(), true);
            } else {
                request.callFailure(request, response.getResponceCode());
            }
        } catch (Exception e) {
            // Exceptions from building the key, connecting or writing the body all report the same
            // code, -1.
            request.callFailure(request, HttpConnectionUtility.NETWORK_ERROR);
        }
    }

    @Override
    public void onFailure() {
        request.callFailure(request, 418);
    }
}
