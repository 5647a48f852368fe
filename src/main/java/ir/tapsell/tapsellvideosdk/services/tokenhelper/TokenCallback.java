/*
 * Reports the token flow's end: success after saving, otherwise failure.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

public interface TokenCallback {
	void onSuccess();

	void onFailure();
}
