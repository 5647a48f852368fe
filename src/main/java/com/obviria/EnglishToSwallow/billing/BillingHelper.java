/*
 * Talks to the market's in-app billing service through a bound interface. startSetup must finish
 * with an OK result before anything else, since it alone fills the service field.
 * launchPurchaseFlow then opens the market's buy screen and records the request code and listener.
 * handleActivityResult reads them back when the activity's result comes in and verifies the signed
 * purchase data before building a Purchase. consumeAsync uses the same service on a worker thread
 * and reports through G.handler, and only one purchase flow is tracked at a time.
 */
package com.obviria.EnglishToSwallow.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.obviria.EnglishToSwallow.G;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

// In-app billing (version 3) through the market named by G.storeName: setup, purchase flow,
// signature check of the market's answer, and consumption.
public class BillingHelper {

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    private final Context context;
    private final String publicKey;
    /**
     * Null until setup succeeds, and null again after the service disconnects; launchPurchaseFlow
     * checks it, while consumeAsync relies on its RuntimeException branch.
     */
    private IInAppBillingService service;
    /**
     * requestCode and purchaseListener describe the one pending purchase flow; a second launch
     * overwrites both.
     */
    private int requestCode;
    private PurchaseListener purchaseListener;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface InventoryListener {
    }

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = base64PublicKey;
    }

    public void startSetup(final SetupListener listener) {
        Intent intent;
        // The bind intent, with its action and package, is chosen by G.storeName; any name other
        // than "MYKET" gets the second market's intent.
        if (G.storeName.equals("MYKET")) {
            intent = new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market");
        } else {
            intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        }
        // ServiceConnection callbacks arrive on the main thread, so the listener hears the setup
        // result there, after startSetup has returned.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService market = IInAppBillingService.Stub.asInterface(binder);
                if (market == null) {
                    listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable"));
                    return;
                }
                try {
                    // The service field is set only after the market confirms version 3 support
                    // for "inapp" items, so a non-OK answer leaves billing unusable.
                    int response = market.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    if (response != BillingResult.OK) {
                        listener.onSetupFinished(new BillingResult(response, "In-app billing is not supported"));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onSetupFinished(new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception while setting up billing"));
                    return;
                }
                service = market;
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // When the bind cannot start, the listener is answered at once from inside startSetup.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing service unavailable"));
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        if (service == null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing is not set up"), null);
            return;
        }
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
            // A buy bundle without RESPONSE_CODE counts as OK.
            int response = responseCode(buyIntent);
            if (response != BillingResult.OK) {
                listener.onPurchaseFinished(new BillingResult(response, "Unable to buy " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored before the buy screen starts, so the result that comes back to the activity
            // can be matched in handleActivityResult.
            this.requestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Cleared so that a later activity result with the same request code is not taken for
            // this failed flow.
            purchaseListener = null;
            listener.onPurchaseFinished(new BillingResult(BillingResult.SEND_INTENT_FAILED, "Failed to send the buy intent"), null);
        } catch (RemoteException e) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception while buying " + sku), null);
        }
    }

    // The market's buy screen answers here; false when the result isn't the purchase flow's.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The listener is taken and cleared before any answer, so each flow is answered exactly
        // once, even if the callback starts a new purchase.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        if (data == null) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE, "No answer from the market"), null);
            return true;
        }
        int response = responseCode(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != BillingResult.OK) {
            // Example: the user backs out, resultCode is RESULT_CANCELED and there is no
            // RESPONSE_CODE, so response is OK and USER_CANCELED (1) is reported; with RESULT_OK
            // and RESPONSE_CODE 7, code 7 is passed on.
            int code = response != BillingResult.OK ? response : BillingResult.USER_CANCELED;
            listener.onPurchaseFinished(new BillingResult(code, "Purchase not completed"), null);
            return true;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Purchase data is accepted only when its signature checks against publicKey; a missing
        // field fails the same way as a bad signature.
        if (purchaseData == null || signature == null || !verify(purchaseData, signature)) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.VERIFICATION_FAILED, "Signature verification failed"), null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.BAD_RESPONSE, "Bad purchase data"), null);
            return true;
        }
        listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Purchase successful"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                try {
                    // With service null (setup not done, or disconnected), this throws a
                    // NullPointerException that is caught below, so the listener still gets an
                    // answer.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new BillingResult(response, response == BillingResult.OK
                            ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                } catch (RemoteException | RuntimeException e) {
                    result = new BillingResult(BillingResult.REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
                }
                final BillingResult answer = result;
                // The listener runs on G.handler's thread, not on the worker thread.
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, answer);
                    }
                });
            }
        }).start();
    }

    private static int responseCode(Bundle bundle) {
        // A missing bundle or a missing code both give OK; a code of any Number type is read as an
        // int, and anything else becomes BAD_RESPONSE.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) return BillingResult.OK;
        return code instanceof Number ? ((Number) code).intValue() : BillingResult.BAD_RESPONSE;
    }

    // SHA1withRSA signature of the purchase data, checked with the market's public key (base64 X.509).
    private boolean verify(String purchaseData, String signature) {
        try {
            // The key is decoded on every call; bad base64, a key that is not X.509 RSA or an
            // unsupported algorithm all land in the catch and count as a failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // The signature covers the UTF-8 bytes of the data exactly as the market sent them, so
            // the text must not be reparsed or reformatted before this check.
            check.update(purchaseData.getBytes("UTF-8"));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            G.logMessage("P:> Signature check failed: " + e);
            return false;
        }
    }
}
