/*
 * Builds a Gson that sends every byte array through ByteArrayBase64Adapter; each call makes a new
 * instance.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {
    /**
     * A Gson that writes byte arrays as Base64 text.
     */
    public static Gson getCustomGson() {
        return new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayBase64Adapter()).create();
    }
}
