// Stand-in for the short-named Volley queue factory (com.network.volley.http.j): j.a(context)
// gives a queue whose a(request) adds the request to a real Volley RequestQueue.
package com.network.volley.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class j {

    private final RequestQueue queue;

    private j(RequestQueue queue) {
        this.queue = queue;
    }

    public static j a(Context context) {
        return new j(com.android.volley.toolbox.Volley.newRequestQueue(context));
    }

    public void a(Request<?> request) {
        queue.add(request);
    }
}
