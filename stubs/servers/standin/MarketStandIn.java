/*
 * Stand-in for the market app (Bazaar/Myket): its in-app billing service and its buy screen, which
 * can't be had here. Tests bind it through Robolectric's service-binding shadow. It says billing
 * (version 3, in-app items) is supported, and its buy screen answers every purchase unpaid (the
 * user cancelled). Only a test's own call to answerPaid makes it sell the next purchase; it signs
 * nothing (no market key exists here): the signature is the test's.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class MarketStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Set<String> owned = new HashSet<>();
    private String paidToken;
    private String paidSignature;

    public MarketStandIn(Context context) {
        this.context = context;
    }

    /** The test's own call: the next purchase is sold, under this token and signature. */
    public void answerPaid(String token, String signature) {
        paidToken = token;
        paidSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent buy = new Intent(context, BuyScreen.class).putExtra("SKU", sku);
        if (paidToken != null) {
            try {
                JSONObject data = new JSONObject().put("orderId", "order-" + paidToken).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", paidToken);
                buy.putExtra("INAPP_PURCHASE_DATA", data.toString()).putExtra("INAPP_DATA_SIGNATURE", paidSignature);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.add(paidToken);
            paidToken = null;
        }
        Bundle answer = new Bundle();
        // Google Play's in-app billing version 3 answers 7 (item already owned) when the item is
        // owned and not yet consumed; this stub never looks at owned here and always answers 0.
        answer.putInt("RESPONSE_CODE", 0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    /** Consumes a sold purchase; 8 (item not owned) for any other token. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) ? 0 : 8;
    }

    /** The buy screen: answers with the purchase its intent carries, else "user cancelled". */
    public static class BuyScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            boolean paid = getIntent().hasExtra("INAPP_PURCHASE_DATA");
            Intent answer = new Intent().putExtras(getIntent()).putExtra("RESPONSE_CODE", paid ? 0 : 1);
            setResult(paid ? RESULT_OK : RESULT_CANCELED, answer);
            finish();
        }
    }
}
