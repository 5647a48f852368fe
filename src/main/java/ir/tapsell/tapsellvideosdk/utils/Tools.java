/*
 * Logs a debug line under a fixed tag; prefixing an empty string turns a null message into the
 * text null.
 */
package ir.tapsell.tapsellvideosdk.utils;

import android.util.Log;

public class Tools {
	public static void log(String message) {
		Log.d("Tapsell", "" + message);
	}
}
