// Stand-in for the short-named Volley error (com.a.b.t): a real VolleyError carrying the cause.
package com.a.b;

import com.android.volley.VolleyError;

public class t extends VolleyError {

    public t(VolleyError cause) {
        super(cause);
    }
}
