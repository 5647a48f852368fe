/*
 * Parses the market's purchase JSON once, in the constructor, into order id, product id and token.
 */
package com.obviria.EnglishToSwallow.billing;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the market's purchase data (JSON) describes it.
public class Purchase {

    private final String orderId;
    private final String sku;
    private final String token;

    public Purchase(String purchaseData) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        // orderId is optional, but productId and purchaseToken are required: getString throws
        // JSONException when either is missing, and BillingHelper reports that as BAD_RESPONSE.
        orderId = json.optString("orderId");
        sku = json.getString("productId");
        token = json.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    // The token stays out: the callers log this text.
    @Override
    public String toString() {
        return "Purchase(sku: " + sku + ", order: " + orderId + ")";
    }
}
