/*
 * Obtains a server-issued token in two requests, then derives per-call secret keys from it.
 * requestInitiation posts to the initiation URL, estimates the server clock offset from the reply,
 * and builds a TokenRequest whose guid and developer key are encrypted with ExpiringCipher at
 * server time. sendTokenRequest posts those as headers, encrypts the returned key, and stores it
 * half-swapped with its validity date and offset through PreferenceStore before calling the
 * TokenCallback. createSecretKey later undoes the swap and uses the stored key to encrypt the
 * developer key.
 */
package ir.tapsell.tapsellvideosdk.services.tokenhelper;

import android.content.Context;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.services.ApiEndpoints;
import ir.tapsell.tapsellvideosdk.services.asynchservices.core.HttpConnectionHelper;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.HttpRequestSample;
import ir.tapsell.tapsellvideosdk.services.models.security.TokenRequest;
import ir.tapsell.tapsellvideosdk.services.models.security.TokenResponse;
import ir.tapsell.tapsellvideosdk.utils.PreferenceStore;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TapsellSecureInfoHelper {

	private static TapsellSecureInfoHelper instance;
	/**
	 * initialKey is the second ExpiringCipher argument in every cipher built here; the first is
	 * secondTokenKey for the token request, firstTokenKey for storing the received key, and the
	 * stored key itself in createSecretKey.
	 */
	private final static String initialKey = "CIPHER_DIGEST_PLACEHOLDER";
	private final static String firstTokenKey = "TOKEN_KEY_PLACEHOLDER_1";
	private final static String secondTokenKey = "TOKEN_KEY_PLACEHOLDER_2";

	/**
	 * Encrypts the developer key and the initiation guid with the same server-time Date and the
	 * value 180; any exception yields null, which requestInitiation turns into onFailure.
	 */
	final TokenRequest createTokenRequest(long tDiff, InitiationResponse initResponse, Context context) {
		ExpiringCipher expiringCipher;
		TokenRequest tokenRequest = null;
		try {
			expiringCipher = new ExpiringCipher(secondTokenKey, initialKey);
			tokenRequest = new TokenRequest();
			// Local clock shifted by the estimated server offset, so encryption uses approximate
			// server time.
			long now = new Date().getTime() + tDiff;
			tokenRequest.setSecretKey(expiringCipher.encrypt(new Date(now),
				PreferenceStore.getInstance(context).getDeveloperKey(), 180));
			tokenRequest.setGuid(expiringCipher.encrypt(new Date(now), initResponse.getGuid() + "", 180));
		} catch (Exception e) {
			e.printStackTrace();
			tokenRequest = null;
		}
		return tokenRequest;
	}

	public static TapsellSecureInfoHelper getInstance() {
		if (instance == null)
			instance = new TapsellSecureInfoHelper();
		return instance;
	}

	/**
	 * Encrypts the received key with firstTokenKey at offset-corrected time; a failure returns
	 * null, which makes saveToken throw internally and report false.
	 */
	private String encryptKey(String key, long tDiff) {
		ExpiringCipher expiringCipher = new ExpiringCipher(firstTokenKey, initialKey);
		long now = new Date().getTime() + tDiff;
		try {
			return expiringCipher.encrypt(key, now);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @param initTime The time we ask for initiation, local time (to approximate the real one)
	 * @return the estimated offset between the server clock and the local clock
	 */
	public long calculateTimeOffset(final TokenCallback callback, final Context context, InitiationResponse initResponse, long initTime) {
		// Assumes the server stamped its date halfway through the round trip. E.g. sent at 1000,
		// received at 1400, serverDate 5000: round trip 400, offset 4000 - 200 = 3800, so local
		// 1400 maps to 5200, which is 5000 plus the 200 ms return leg.
		long afterInitTime = new Date().getTime();
		long roundTripTime = afterInitTime - initTime;
		long halfRoundTrip = roundTripTime / 2;
		long serverDateSinceInit = initResponse.getServerDate() - initTime;
		return serverDateSinceInit - halfRoundTrip;
	}

	/**
	 * Returns "bad-key" when no token is stored and null when encryption throws; otherwise it
	 * returns the developer key, encrypted with the stored token as cipher key at the time
	 * corrected by the saved offset.
	 */
	public String createSecretKey(final Context context) {
		TokenInfo tokenInfo = PreferenceStore.getInstance(context).getTokenInfo();
		String secretKey;
		if (tokenInfo.getKey() == null)
			secretKey = "bad-key";
		else {
			String storedKey, secondHalf;
			storedKey = tokenInfo.getKey();
			int length = storedKey.length();
			// Rounds the first half up, which undoes saveToken's round-down swap: stored "cdeab"
			// splits at 3 into "cde" and "ab" and gives back "abcde"; even lengths split in the
			// middle both ways.
			int splitIndex = length % 2 == 0 ? length / 2 : ((length + 1) / 2);
			String firstHalf = storedKey.substring(0, splitIndex);
			secondHalf = storedKey.substring(splitIndex);
			// The swap is made on the TokenInfo built by getTokenInfo and is not passed to
			// setTokenInfo.
			tokenInfo.setKey(secondHalf + firstHalf);
			ExpiringCipher expiringCipher = new ExpiringCipher(tokenInfo.getKey(), initialKey);
			long now = new Date().getTime() + tokenInfo.getTimeDiff();
			try {
				secretKey = expiringCipher.encrypt(new Date(now),
					PreferenceStore.getInstance(context).getDeveloperKey(), 180);
				// CRLF pairs go first, then any remaining LF, so the key ends up on one line.
				secretKey = secretKey.replace("\r\n", "");
				secretKey = secretKey.replace("\n", "");
			} catch (Exception e) {
				e.printStackTrace();
				secretKey = null;
			}
		}
		return secretKey;
	}

	/**
	 * An HTTP failure calls onFailure; a success parses the TokenResponse and ends in onSuccess or
	 * onFailure depending on saveToken.
	 */
	protected void sendTokenRequest(final TokenCallback callback, final long tDiff, TokenRequest tokenRequest,
									final Context context) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("guid", tokenRequest.getGuid());
		headers.put("secretKey", tokenRequest.getSecretKey());

		HttpRequestSample<Void, String> request = new HttpRequestSample<Void, String>(ApiEndpoints.getTokenUrl(), headers,
			"POST_BODY", context) {

			@Override
			public String failed(int failCode, Void notImportant) {
				callback.onFailure();
				return null;
			}

			@Override
			public String successfull(String response, Void notImportant) {

				TokenResponse tokenResponse = new Gson().fromJson(response, TokenResponse.class);

				String newKey = encryptKey(tokenResponse.getCurrentKey(), tDiff);
				// Saving comes before onSuccess so the callback can already read the new token
				// info; a token that could not be saved is a failure.
				if (saveToken(newKey, tokenResponse.getValidityDate(), tDiff, context))
					callback.onSuccess();
				else
					callback.onFailure();

				return null;
			}
		};

		HttpConnectionHelper.getInstance().makeHttpConnection(request, context);

	}

	// Starts the initiation request; on success the token request follows
	public void requestInitiation(final TokenCallback callback, final Context context) {
		// Taken before the request is made, so the round trip measured in calculateTimeOffset
		// covers the whole exchange.
		final long initTime = new Date().getTime();
		Map<String, String> headers = new HashMap<String, String>();
		HttpRequestSample<Void, String> request = new HttpRequestSample<Void, String>(ApiEndpoints.getInitiationUrl(), headers,
			"POST", context) {

			@Override
			public String failed(int failCode, Void notImportant) {
				callback.onFailure();
				return null;
			}

			@Override
			public String successfull(String response, Void notImportant) {

				InitiationResponse initResponse = new Gson().fromJson(response, InitiationResponse.class);

				// This one offset is carried through token creation, sending and saving, so every
				// step uses the same server-time estimate.
				long tDiff = calculateTimeOffset(callback, context, initResponse, initTime);
				TokenRequest tokenRequest = createTokenRequest(tDiff, initResponse, context);
				if (tokenRequest == null)
					callback.onFailure();
				else
					sendTokenRequest(callback, tDiff, tokenRequest, context);

				return null;
			}
		};
		HttpConnectionHelper.getInstance().makeHttpConnection(request, context);
	}

	/**
	 * Stores the key with its halves swapped, first half rounded down: "abcde" becomes "cdeab". A
	 * null key throws inside the try, nothing is stored and false is returned.
	 */
	protected boolean saveToken(String key, String validityDate, long tDiff, Context context) {
		try {
			String firstHalf = key.substring(0, key.length() / 2);
			key = key.substring(key.length() / 2);
			key = key + firstHalf;
			// The offset is stored with the key so createSecretKey can correct the clock later
			// without a new initiation.
			TokenInfo tokenInfo = new TokenInfo(key, validityDate, tDiff);
			PreferenceStore.getInstance(context).setTokenInfo(tokenInfo);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
