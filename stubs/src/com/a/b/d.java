// Stand-in for the short-named Volley retry policy (com.a.b.d): the real DefaultRetryPolicy
// (timeout ms, retries, backoff multiplier).
package com.a.b;

import com.android.volley.DefaultRetryPolicy;

public class d extends DefaultRetryPolicy {

    public d(int timeoutMs, int maxRetries, float backoffMultiplier) {
        super(timeoutMs, maxRetries, backoffMultiplier);
    }
}
