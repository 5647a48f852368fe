/*
 * Gson adapter that writes byte arrays as one Base64 JSON string and reads them back. NO_WRAP
 * keeps the encoded text free of line breaks in both directions. Decoding invalid Base64 throws
 * IllegalArgumentException.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.helper;

import android.util.Base64;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ByteArrayBase64Adapter implements JsonDeserializer<byte[]>, JsonSerializer<byte[]> {

    @Override
    public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(Base64.encodeToString(src, Base64.NO_WRAP));
    }

    @Override
    public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return Base64.decode(json.getAsString(), Base64.NO_WRAP);
    }
}
