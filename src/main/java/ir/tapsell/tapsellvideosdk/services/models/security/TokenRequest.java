/*
 * Gson-mapped pair of guid and secretKey strings; createTokenRequest fills both with encrypted
 * text and sendTokenRequest sends them as request headers.
 */
package ir.tapsell.tapsellvideosdk.services.models.security;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.tapsellvideosdk.NoProguard;

public class TokenRequest implements NoProguard {

	@SerializedName("guid")
	private String guid;

	@SerializedName("secretKey")
	private String secretKey;

	public String getGuid() {
		return this.guid;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
