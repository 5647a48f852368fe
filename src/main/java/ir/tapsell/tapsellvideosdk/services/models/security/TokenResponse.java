/*
 * Gson target for the token endpoint's reply: in sendTokenRequest's success handler, currentKey is
 * encrypted and stored half-swapped, and validityDate is stored as received.
 */
package ir.tapsell.tapsellvideosdk.services.models.security;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class TokenResponse implements NoProguard{

	@SerializedName("currentKey")
	private String currentKey;

	@SerializedName("validityDate")
	private String validityDate;

	public String getCurrentKey() {
		return this.currentKey;
	}

	public String getValidityDate() {
		return this.validityDate;
	}

	public void setCurrentKey(String currentKey) {
		this.currentKey = currentKey;
	}

	public void setValidityDate(String validityDate) {
		this.validityDate = validityDate;
	}
}
