/*
 * Holds a token's key, its validity date text and a clock offset; only the key can be replaced
 * after construction, the other two are fixed.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

/**
 * The stored token: its key, the validity date the server gave and the server clock offset.
 */
public class TokenInfo {
	private String key;
	private final String validityDate;
	private final long timeDiff;

	public TokenInfo(String key, String validityDate, long timeDiff) {
		this.key = key;
		this.validityDate = validityDate;
		this.timeDiff = timeDiff;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValidityDate() {
		return validityDate;
	}

	public long getTimeDiff() {
		return timeDiff;
	}
}
