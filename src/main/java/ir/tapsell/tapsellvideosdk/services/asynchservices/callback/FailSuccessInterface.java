/*
 * Contract for reply objects: call init with the response text first, then read the success flag,
 * failure code and message.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.callback;

/**
 * A parsed success/failure reply: init reads the response and tells whether it succeeded.
 */
public interface FailSuccessInterface {
    int getFailureCode();

    String getMessage();

    boolean init(String response);

    boolean isSuccessful();
}
