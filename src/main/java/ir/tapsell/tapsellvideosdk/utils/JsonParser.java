/*
 * Parses JSON into the given class with the Base64-aware Gson, building a new Gson for each call.
 */
package ir.tapsell.tapsellvideosdk.utils;

import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.GsonHelper;

public class JsonParser {
	public <T> T fromJson(String json, Class<T> type) {
		return GsonHelper.getCustomGson().fromJson(json, type);
	}
}
