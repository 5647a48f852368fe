/*
 * Builds and runs plain HttpURLConnection requests. getDataFromUrl turns a parameter map into
 * either a query string for GET or a body writer for other methods, then delegates to
 * getDataFromUrlRaw. getDataFromUrlRaw sets the method, connect timeout and headers, writes the
 * body and returns the status with the response stream. The stream is kept only for 2xx codes.
 * makeParameters chooses form encoding or JSON, and getStringFromStream reads a returned stream
 * into one string.
 */
package ir.tapsell.tapsellvideosdk.services.asynchservices.core;

import com.google.gson.Gson;

import ir.tapsell.tapsellvideosdk.NoProguard;
import ir.tapsell.tapsellvideosdk.services.asynchservices.helper.GsonHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpConnectionUtility implements NoProguard {

    public static final String REQUEST_POST = "POST";
    public static final String REQUEST_GET = "GET";
    /**
     * Not a real HTTP method: it is sent as POST with a JSON content type and a JSON body.
     */
    public static final String REQUEST_POST_BODY = "POST_BODY";
    public static final int NETWORK_ERROR = -1;
    /**
     * Used as the connect timeout in milliseconds.
     */
    public static final int TIME_OUT = 7000;

    public static HttpUtilityResponse getDataFromUrl(String url, String reqType, Map<String, Object> params,
            Map<String, String> header) throws IOException {
        String parameter = makeParameters(params, reqType);
        StringBodyWriter writer = null;
        // For GET the encoded parameters become the query string, e.g. url?a=1&c=x+y. Other
        // methods send the same string as the body.
        if (reqType == REQUEST_GET) {
            if (parameter != "")
                url = url + "?" + parameter;
        } else {
            writer = new StringBodyWriter(parameter);
        }

        return getDataFromUrlRaw(url, reqType, writer, header);
    }

    public static HttpUtilityResponse getDataFromUrlRaw(String url, String method, PostBodyWriter writer,
            Map<String, String> header) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (method.equals(REQUEST_POST_BODY)) {
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        }
        // HttpURLConnection rejects unknown method names, so POST_BODY has to be mapped to POST
        // here.
        connection.setRequestMethod(method.equals(REQUEST_POST_BODY) ? REQUEST_POST : method);
        connection.setConnectTimeout(TIME_OUT);
        if (header != null && header.size() > 0) {
            for (String key : header.keySet()) {
                connection.setRequestProperty(key, header.get(key));
            }
        }
        if (method != REQUEST_GET) {
            connection.setDoOutput(true);
            // A null writer still enables output but sends an empty body.
            if (writer != null) {
                writer.write(connection.getOutputStream());
            }
        }
        // getting response code causes write data
        int httpCode;
        // One retry after an IOException; if the second call also throws, the exception propagates
        // to the caller.
        try {
            httpCode = connection.getResponseCode();
        } catch (IOException e) {
            httpCode = connection.getResponseCode();
        }
        HttpUtilityResponse res;
        // On 2xx the connection stays open so the caller can read the stream. Other codes
        // disconnect at once and carry a null stream.
        if (httpCode >= 200 && httpCode < 300) {
            res = new HttpUtilityResponse(httpCode, connection.getInputStream(), connection);
        } else {
            connection.disconnect();
            res = new HttpUtilityResponse(httpCode, null, connection);
        }

        return res;
    }

    /**
     * Lines are joined with no separator, so "a\nb" reads as "ab". A null stream yields "". The
     * reader is closed after reading.
     */
    public static String getStringFromStream(InputStream is) throws IOException {
        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer sb = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * POST_BODY serialises the whole map with the custom Gson. Otherwise each non-null value is
     * cast to String and URL-encoded as UTF-8, and the pairs are joined with "&". For {a:"1",
     * b:null, c:"x y"} the result is "a=1&c=x+y". The trailing "&" is cut off.
     */
    public static String makeParameters(Map<String, Object> params, String method) throws UnsupportedEncodingException {
        String p = "";
        if (method.equals(REQUEST_POST_BODY)) {
            Gson customGson = GsonHelper.getCustomGson();
            p = customGson.toJson(params);
        } else {
            if (params != null && params.size() > 0) {
                for (String key : params.keySet()) {
                    if (params.get(key) == null)
                        continue;
                    p += key + "=" + URLEncoder.encode((String) params.get(key), "UTF-8") + "&";
                }
                if (p.length() > 0)
                    p = p.substring(0, p.length() - 1);
            }
        }
        return p;
    }

}
