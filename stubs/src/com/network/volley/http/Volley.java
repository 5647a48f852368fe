// Stand-in for the queue factory under the name com.network.volley.http.Volley:
// hands on to the real Volley (com.mcxiaoke.volley:library).
package com.network.volley.http;

import android.content.Context;

import com.android.volley.RequestQueue;

public class Volley {

    public static RequestQueue newRequestQueue(Context context) {
        return com.android.volley.toolbox.Volley.newRequestQueue(context);
    }
}
