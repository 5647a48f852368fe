/*
 * Wraps a FailSuccessReply parsed from a JSON string and answers success, message and error-code
 * queries from it. init must run first; until then, and when parsing yields no reply, success is
 * false, the message is null and the failure code is 0.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.callback;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.FailSuccessReply;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.GsonHelper;

public class FailSuccessJsonSample implements NoProguard, FailSuccessInterface {
    private FailSuccessReply reply;

    @Override
    public int getFailureCode() {
        // -1 stands for success; any other value is the server errorCode, 0 when there is no reply.
        return isSuccessful() ? -1 : reply != null ? reply.getErrorCode() : 0;
    }

    @Override
    public String getMessage() {
        if (reply != null) {
            return reply.getMessage();
        }
        return null;
    }

    @Override
    public boolean init(String response) {
        // Gson returns null for a null or empty string, so reply can stay null after init.
        reply = GsonHelper.getCustomGson().fromJson(response, FailSuccessReply.class);
        return isSuccessful();
    }

    @Override
    public boolean isSuccessful() {
        if (reply != null) {
            return reply.isSuccess();
        }
        return false;
    }
}
