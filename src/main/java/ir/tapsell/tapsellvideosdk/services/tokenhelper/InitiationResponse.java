/*
 * Gson fills both fields from the JSON reply by reflection; a missing key leaves guid null and
 * serverDate zero.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

/**
 * Reply of the initiation endpoint: a session guid and the server clock in epoch milliseconds.
 */
public class InitiationResponse implements NoProguard {
	@SerializedName("guid")
	private String guid;

	@SerializedName("serverDate")
	private long serverDate;

	public String getGuid() {
		return guid;
	}

	public long getServerDate() {
		return serverDate;
	}
}
