/*
 * Builds a request through chained setters and sends it with execute. Every setter must be called
 * before execute, because the worker thread reads the fields when it runs. post encodes the
 * parameters, writes them with a fixed length and returns the body only for a 2xx status. execute
 * maps whatever post throws onto the callback's error codes.
 */
package com.obviria.EnglishToSwallow.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts a form (UTF-8) to the web service on a worker thread and hands the answer's body, or an
 * error code, to the callback on that thread; the callers post to the main thread themselves.
 */
public class ApiRequest {

    public interface ApiCallback {
        void onResponse(String data);

        /** -1 protocol error, -2 I/O error, -3 any other error. */
        void onError(int errorCode);
    }

    private String url;
    /**
     * Starts empty, so a request without setParams sends an empty body.
     */
    private List<? extends NameValuePair> params = new ArrayList<NameValuePair>();
    private ApiCallback callback;
    /**
     * Both timeouts are in milliseconds and default to 0, which HttpURLConnection treats as no
     * timeout.
     */
    private int connectTimeout;
    private int readTimeout;

    public ApiRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public ApiRequest setParams(List<? extends NameValuePair> params) {
        this.params = params;
        return this;
    }

    public ApiRequest setCallback(ApiCallback callback) {
        this.callback = callback;
        return this;
    }

    public ApiRequest setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public ApiRequest setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    public void execute() {
        new Thread(new Runnable() {
            public void run() {
                String data;
                try {
                    data = post();
                } catch (ProtocolException e) {
                    callback.onError(-1);
                    return;
                } catch (IOException e) {
                    callback.onError(-2);
                    return;
                } catch (Exception e) {
                    // Catches runtime failures too, such as a null params list hitting the loop in
                    // post.
                    callback.onError(-3);
                    return;
                }
                callback.onResponse(data);
            }
        }).start();
    }

    private String post() throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair param : params) {
            // Example: params a="x y" and b=null give "a=x+y&b=", since URLEncoder turns spaces
            // into '+' and a null value is sent as empty.
            if (form.length() > 0) form.append('&');
            form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixing the length up front lets the body stream without buffering; exactly
            // body.length bytes must then be written.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            // Example: status 500 gives 500 / 100 = 5, so a ProtocolException is thrown and the
            // callback gets -1; 204 passes and yields an empty body.
            if (status / 100 != 2) throw new ProtocolException("HTTP " + status);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) answer.write(buffer, 0, n);
            in.close();
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect();
        }
    }
}
