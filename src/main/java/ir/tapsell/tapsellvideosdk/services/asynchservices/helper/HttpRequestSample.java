/*
 * Splits each answer of an HttpConnectionRequest into a background step and a main-thread step.
 * onSuccess and onFailure call the subclass's successfull or failed on the thread that delivered
 * the answer, and that result is handed to postPorcess through a Handler on the main looper.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionRequest;

import java.util.Map;

/**
 * A request whose answer is worked on in two steps: successfull or failed on the sending thread,
 * then postPorcess with their result on the main thread. F is the type of the failure reply.
 */
public abstract class HttpRequestSample<F, S> extends HttpConnectionRequest {

    public HttpRequestSample(String url, Map<String, ?> parameters, String method, Context context) {
        super(url, parameters, method, context);
    }

    public abstract S successfull(String response, F failReply);

    public abstract S failed(int failCode, F failReply);

    /**
     * Does nothing unless overridden; it runs on the main thread with whatever successfull or
     * failed returned.
     */
    public void postPorcess(boolean isSuccess, S responseForPost) {
    }

    @Override
    protected void onSuccess(String response) {
        post(true, successfull(response, null));
    }

    @Override
    protected void onFailure(int code) {
        post(false, failed(code, null));
    }

    private void post(final boolean isSuccess, final S result) {
        // A new Handler on the main looper is made for each answer, and post queues the call, so
        // postPorcess runs after onSuccess or onFailure has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                postPorcess(isSuccess, result);
            }
        });
    }
}
