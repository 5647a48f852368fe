// Stand-in for the string request under the name com.network.volley.http.StringRequest:
// the real Volley StringRequest (com.mcxiaoke.volley:library) under that name.
package com.network.volley.http;

import com.android.volley.Response;

public class StringRequest extends com.android.volley.toolbox.StringRequest {

    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
