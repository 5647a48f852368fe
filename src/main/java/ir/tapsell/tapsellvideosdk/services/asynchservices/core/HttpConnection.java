/*
 * Subclasses implement onGetResponse. Both success and failure move to the main thread through a
 * new Handler on the main looper, because the response may drive UI and a ProgressDialog must be
 * dismissed there.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * A form request whose answer text is handed to onGetResponse on the main thread. On a failure
 * the progress dialog, if any, is dismissed.
 */
public abstract class HttpConnection extends HttpConnectionRequest {
    private final ProgressDialog pd;

    public HttpConnection(String url, Map<String, String> data, String method, Context context, ProgressDialog pd) {
        super(url, data, method, context);
        this.pd = pd;
    }

    public abstract void onGetResponse(String response);

    @Override
    protected void onSuccess(final String response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onGetResponse(response);
            }
        });
    }

    @Override
    protected void onFailure(final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // On failure only the dialog is dismissed; onGetResponse is not called and the
                // code goes no further.
                if (pd != null)
                    pd.dismiss();
            }
        });
    }
}
