// Stand-in for the short-named Volley string request (com.network.volley.http.i): a real Volley
// StringRequest whose form parameters come from n() and whose retry policy a(d) sets.
package com.network.volley.http;

import com.a.b.d;
import com.a.b.o;
import com.a.b.t;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public class i extends com.android.volley.toolbox.StringRequest {

    public i(int method, String url, final o.b_2<String> listener, final o.a_2 errorListener) {
        super(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                listener.a(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.a(new t(error));
            }
        });
    }

    /** The form parameters of the request. */
    protected Map<String, String> n() {
        return null;
    }

    @Override
    protected Map<String, String> getParams() {
        return n();
    }

    public void a(d retryPolicy) {
        setRetryPolicy(retryPolicy);
    }
}
