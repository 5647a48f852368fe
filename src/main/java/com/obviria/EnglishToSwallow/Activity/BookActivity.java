/*
 * Lets the player choose between a classic play mode that is always open and a travel mode that is
 * unlocked once by spending wallet money stored as the MONEY preference string. When the wallet is
 * too low, a wallet dialog offers a reward video, money-box purchases through the installed
 * store's in-app billing, and a panel switch between the two. A purchase runs in a fixed order:
 * startPurchase fetches a link from the server, launches the billing flow, consumes money-box
 * items, then verifyPurchase asks the server to confirm the token before showCoinDialog credits
 * the wallet. Every part relies on shared state in G: the current activity, the main handler,
 * preferences and sound playback.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.billing.BillingHelper;
import com.obviria.EnglishToSwallow.billing.BillingResult;
import com.obviria.EnglishToSwallow.billing.Purchase;

import ir.adad.AdListener;
import ir.adad.Adad;
import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookActivity extends Activity {

    private LinearLayout walletLayout;
    private ImageView lockImage;
    private TextView moneyText;
    private TextView learnMoneyText;
    private Button travelButton;
    private Button classicButton;
    private ImageButton closeButton;
    private ImageButton helpButton;
    /**
     * Set by the first back press and cleared 2000 ms later, so the activity closes only when a
     * second press falls inside that window.
     */
    private boolean backPressed;
    private Dialog walletDialog;
    private Dialog coinDialog;
    private Dialog helperDialog;
    /**
     * Guards against launching MainActivity twice when a mode button is tapped quickly. It is
     * cleared on the first tap and set again in onResume.
     */
    private boolean canNavigate = true;
    /**
     * Price in rials, deducted from MONEY once to unlock travel mode. The same value is shown in
     * learnMoneyText.
     */
    int travelPrice = 10000;

    /**
     * Becomes true only inside the setup callback when setup succeeds. startPurchase refuses to
     * launch a flow until then.
     */
    boolean setupSuccessful = false;
    /**
     * Reflects whether initBilling found the store app matching G.storeName installed.
     * startPurchase checks it first.
     */
    boolean billingAvailable = false;

    /**
     * Assigned only in initBilling, and only when the matching store app is installed. Each call
     * to initBilling replaces it.
     */
    BillingHelper iabHelper;
    /**
     * Maps a SKU to the rials credited to the wallet. Being a key here is what marks a SKU as
     * consumable in purchaseListener and verifyPurchase.
     */
    Map<String, Integer> moneyBoxPrices = new HashMap<>();
    Map<String, Integer> premiumPrices = new HashMap<>();
    Map<String, Integer> subscriptionPrices = new HashMap<>();

    /**
     * The SKU the user last chose, written by startPurchase. purchaseListener ignores a finished
     * purchase whose SKU differs from it.
     */
    String pendingSku = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        // This must run first because it sets G.currentActivity, which initAds and every dialog
        // below use as their context, and it binds the views used in the next lines.
        bindViews();
        initAds();
        initBilling();

        // The balance is kept as a string preference and rendered as HTML so the amount can appear
        // on its own line in yellow.
        moneyText.setText(Html.fromHtml("موجودی کیف پول (ریال)<br><font color='yellow'>" + G.getPrefString("MONEY", G.defaultMoney) + "</font>"));
        learnMoneyText.setText("بهاء " + travelPrice + " ریال ");

        // Once travel mode has been bought, the lock icon, the price and the wallet entry no
        // longer apply, so they are hidden.
        if (G.getPrefBool("UI_TRAVEL", false)) {
            lockImage.setVisibility(View.GONE);
            learnMoneyText.setVisibility(View.GONE);
            walletLayout.setVisibility(View.GONE);
        }

        // Platform click sounds are turned off because each handler plays its own sound through
        // G.playSound.
        walletLayout.setSoundEffectsEnabled(false);
        travelButton.setSoundEffectsEnabled(false);
        classicButton.setSoundEffectsEnabled(false);
        closeButton.setSoundEffectsEnabled(false);

        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWalletDialog();
            }
        });

        travelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);

                // If travel mode is already unlocked, only the mode flag is set and MainActivity
                // is opened, without charging again.
                if (G.getPrefBool("UI_TRAVEL", false)) {
                    if (canNavigate) {
                        canNavigate = false;
                        G.setPrefBool("GAMEPLAY_UI_TRAVEL", true);
                        G.currentActivity.startActivity(new Intent(G.currentActivity, MainActivity.class));
                    }
                } else {
                    // On failure trySpendMoney has already opened the wallet dialog, so the early
                    // return keeps this screen open for topping up instead of reaching finish.
                    if (trySpendMoney(travelPrice)) {
                        // UI_TRAVEL records the permanent unlock. GAMEPLAY_UI_TRAVEL only selects
                        // the mode for the MainActivity launched next.
                        G.setPrefBool("UI_TRAVEL", true);
                        G.setPrefBool("GAMEPLAY_UI_TRAVEL", true);

                        G.currentActivity.startActivity(new Intent(G.currentActivity, MainActivity.class));

                        lockImage.setVisibility(View.GONE);
                        learnMoneyText.setVisibility(View.GONE);
                        walletLayout.setVisibility(View.GONE);
                    } else {
                        return;
                    }
                }
                // Reached by both the unlocked path and the successful purchase path. In the
                // unlocked path it runs even when canNavigate blocked a second launch.
                finish();
            }
        });

        classicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canNavigate) {
                    canNavigate = false;
                    G.playSound(0);
                    // The classic choice clears the mode flag, so a travel selection saved earlier
                    // does not carry into this game.
                    G.setPrefBool("GAMEPLAY_UI_TRAVEL", false);

                    G.currentActivity.startActivity(new Intent(G.currentActivity, MainActivity.class));

                    finish();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                finish();
            }
        });
    }

    /**
     * Compares the price with the stored balance and deducts it through updateMoney. Example:
     * MONEY "25000" and price 10000 store 15000 and return true. MONEY "5000" opens the wallet,
     * shows a toast and returns false with the balance unchanged.
     */
    private boolean trySpendMoney(int price) {
        int currentMoney = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
        if (price <= currentMoney) {
            updateMoney(currentMoney - price);
            return true;
        } else {
            showWalletDialog();
            G.showLongToast("به میزان کافی پول ندارید.");
            return false;
        }
    }

    /**
     * Reads the old balance before overwriting it, so the counter can animate from old to new.
     * When the two are equal, neither branch runs and the text is left alone.
     */
    private void updateMoney(int money) {
        int oldMoney = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
        G.setPrefString("MONEY", money + "");
        if (oldMoney < money)
            animateCountUp(moneyText, money, oldMoney);
        if (oldMoney > money)
            animateCountDown(moneyText, money, oldMoney);
    }

    /**
     * Builds a new dialog on every call and replaces the walletDialog field, which the listeners
     * below use to dismiss it. Any exception while inflating or binding is only printed, and no
     * dialog is shown.
     */
    public void showWalletDialog() {
        try {
            G.playSound(0);
            walletDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            walletDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            walletDialog.setContentView(R.layout.dialog_wallet);

            final LinearLayout walletBox = (LinearLayout) walletDialog.findViewById(R.id.DialogWallet_llWallet);
            final TextView moneyTextView = (TextView) walletDialog.findViewById(R.id.DialogWallet_tvMoney);
            final TextView creditTextView = (TextView) walletDialog.findViewById(R.id.DialogWallet_tvCredit);
            ImageButton closeButton = (ImageButton) walletDialog.findViewById(R.id.DialogWallet_ibtnClose);
            Button seeVideoButton = (Button) walletDialog.findViewById(R.id.DialogWallet_btnSeeVideo);
            Button shopButton = (Button) walletDialog.findViewById(R.id.DialogWallet_btnShop);
            Button debtButton = (Button) walletDialog.findViewById(R.id.DialogWallet_btnDebt);
            closeButton.setSoundEffectsEnabled(false);
            debtButton.setSoundEffectsEnabled(false);
            shopButton.setSoundEffectsEnabled(false);
            seeVideoButton.setSoundEffectsEnabled(false);


            final ImageButton backButton = (ImageButton) walletDialog.findViewById(R.id.DialogWallet_ibtnBack);
            final LinearLayout moneyBoxLayout = (LinearLayout) walletDialog.findViewById(R.id.DialogWallet_llMoneyBox);
            Button btnMoneyBox1 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox1);
            Button btnMoneyBox2 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox2);
            Button btnMoneyBox3 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox3);
            Button btnMoneyBox4 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox4);
            Button btnMoneyBox5 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox5);
            Button btnMoneyBox6 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox6);

            btnMoneyBox1.setSoundEffectsEnabled(false);
            btnMoneyBox2.setSoundEffectsEnabled(false);
            btnMoneyBox3.setSoundEffectsEnabled(false);
            btnMoneyBox4.setSoundEffectsEnabled(false);
            btnMoneyBox5.setSoundEffectsEnabled(false);
            btnMoneyBox6.setSoundEffectsEnabled(false);
            backButton.setSoundEffectsEnabled(false);


            // Both balances are read again here rather than cached, so the dialog shows whatever
            // the preferences hold when it opens. A missing CREDIT counts as 0.
            moneyTextView.setText(G.formatNumber(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney))) + "");
            creditTextView.setText(G.formatNumber(Integer.parseInt(G.getPrefString("CREDIT", "0"))) + "");

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    walletDialog.dismiss();
                }
            });
            // The video only starts here. Any reward comes back later through onActivityResult
            // with request code 36.
            seeVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    showRewardVideo();
                    walletDialog.dismiss();
                }
            });
            // The shop does not open a new window. It swaps the wallet panel for the money-box
            // panel inside the same dialog, and backButton swaps them back.
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    walletBox.setVisibility(View.GONE);
                    moneyBoxLayout.setVisibility(View.VISIBLE);
                }
            });
            // This button only shows a toast and closes the dialog.
            debtButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.showToast("GIVE ME DEBIT");
                    G.playSound(0);
                    walletDialog.dismiss();
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    moneyBoxLayout.setVisibility(View.GONE);
                    walletBox.setVisibility(View.VISIBLE);
                }
            });
            // Each money-box button passes a SKU that is a key of moneyBoxPrices. The wallet is
            // dismissed at once because startPurchase shows its own progress dialog.
            btnMoneyBox1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox1");
                    walletDialog.dismiss();
                }
            });
            btnMoneyBox2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox2");
                    walletDialog.dismiss();
                }
            });
            btnMoneyBox3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox3");
                    walletDialog.dismiss();
                }
            });
            btnMoneyBox4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox4");
                    walletDialog.dismiss();
                }
            });
            btnMoneyBox5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox5");
                    walletDialog.dismiss();
                }
            });
            btnMoneyBox6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox6");
                    walletDialog.dismiss();
                }
            });

            // The animation style has to be set on the window attributes before show for it to
            // apply to the opening.
            walletDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
            walletDialog.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Credits the wallet and the CREDIT preference at once, before any animation, so closing the
     * dialog early loses nothing. The counters below are display only.
     */
    public void showCoinDialog(final int amount) {
        G.playSound(1);
        coinDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        coinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        coinDialog.setContentView(R.layout.dialog_coin);

        final TextView coinText = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCoin);
        final TextView creditText = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCredit);
        coinText.setText("0");
        creditText.setText("0");

        // This goes through updateMoney, so the main balance text on this screen also counts up to
        // the new total.
        updateMoney(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)) + amount);

        // Integer division drops the remainder. An amount of 150 gives 37 credit, and any amount
        // below 4 gives 0.
        final int creditAward = (amount / 4);
        G.setPrefString("CREDIT", (Integer.parseInt(G.getPrefString("CREDIT", "0")) + creditAward) + "");

        // After a 500 ms delay, a worker thread counts the coins in 33 ms steps and then the
        // credit in 100 ms steps. Each value is posted through G.handler rather than set from the
        // worker thread. For 150 coins this takes about 151 × 33 ≈ 5 s, then 38 × 100 ms.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The loop includes both 0 and amount, so the last value shown is exactly
                        // the amount credited.
                        for (int i = 0; i <= amount; i++) {
                            final int number = i;
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    coinText.setText("+ " + number);
                                }
                            });
                            try {
                                Thread.sleep(33);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                        for (int i = 0; i <= creditAward; i++) {
                            final int number = i;
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    creditText.setText("+ " + number);
                                }
                            });
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }, 500);

        ImageButton closeButton = (ImageButton) coinDialog.findViewById(R.id.DialogCoin_ibtnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                coinDialog.dismiss();
            }
        });

        coinDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        coinDialog.show();
    }

    /**
     * The text is parsed as HTML, so callers can use tags such as br for line breaks.
     */
    public void showHelperDialog(String text) {
        helperDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helperDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helperDialog.setContentView(R.layout.dialog_helper);

        ImageButton closeButton = (ImageButton) helperDialog.findViewById(R.id.DialogHelper_ibtnClose);
        TextView helperText = (TextView) helperDialog.findViewById(R.id.DialogHelper_tvText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                helperDialog.dismiss();
            }
        });

        helperText.setText(Html.fromHtml(text));

        helperDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        helperDialog.show();
    }

    //######################   BILLING

    public void initBilling() {

        // Runs from onCreate and again from startPurchase while setup has not succeeded. Repeated
        // calls overwrite the same map keys, so the price tables never hold duplicates.
        G.logMessage("P:> Creating IAB helper.");

        premiumPrices.put("RemoveAds", 2000);

        moneyBoxPrices.put("MoneyBox1", 10000);
        moneyBoxPrices.put("MoneyBox2", 20000);
        moneyBoxPrices.put("MoneyBox3", 30000);
        moneyBoxPrices.put("MoneyBox4", 60000);
        moneyBoxPrices.put("MoneyBox5", 140000);
        moneyBoxPrices.put("MoneyBox6", 300000);

        // The store is chosen by G.storeName, and each store uses a different public key for the
        // helper. When its app is missing, the method returns before any listener is created,
        // which leaves billingAvailable false so startPurchase stops early.
        switch (G.storeName) {
            case "BAZAAR":
                if (G.isPackageInstalled("com.farsitel.bazaar")) {
                    billingAvailable = true;
                    iabHelper = new BillingHelper(this, G.publicKeyPrimary);
                    G.logMessage("P:> BAZAAR is install");
                } else {
                    billingAvailable = false;
                    G.logMessage("P:> BAZAAR is not install");
                    return;
                }
                break;
            case "MYKET":
                if (G.isPackageInstalled("ir.mservices.market")) {
                    billingAvailable = true;
                    iabHelper = new BillingHelper(this, G.publicKeySecondary);
                    G.logMessage("P:> MYKET is install");
                } else {
                    billingAvailable = false;
                    G.logMessage("P:> MYKET is not install");
                    return;
                }
                break;
        }

        // An empty inventory listener. Nothing in the code shown passes it to the helper.
        inventoryListener = new BillingHelper.InventoryListener() {
        };

        // Setup completes asynchronously. Until this callback reports success, setupSuccessful
        // stays false and purchases are refused with a retry toast.
        iabHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                G.logMessage("P:> Setup finished.");

                if (!result.isSuccess()) {
                    G.logMessage("P:> Problem setting up in-app billing: " + result);
                    return;
                }
                if (iabHelper == null) {
                    return;
                }
                G.logMessage("P:> Setup successful. Querying inventory.");
                setupSuccessful = true;
            }
        });

        // For money boxes, server verification happens only after consumption succeeds. The same
        // SKU can then be bought again.
        consumeListener = new BillingHelper.ConsumeListener() {

            @Override
            public void onConsumeFinished(Purchase purchase, BillingResult result) {

                G.logMessage("P:> Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (iabHelper == null) {
                    return;
                }
                if (result.isSuccess()) {
                    verifyPurchase(purchase);
                    G.logMessage("P:> Consumption successful. Provisioning.");
                } else {
                    G.logMessage("P:> Error while consuming: " + result);
                }
                G.logMessage("P:> End consumption flow.");
            }
        };

        // Routes a finished purchase by the price table that holds its SKU. Consumables are
        // consumed first, while premium and subscription items go straight to verification.
        purchaseListener = new BillingHelper.PurchaseListener() {

            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {

                if (iabHelper == null) {
                    return;
                }
                if (result.isFailure()) {
                    G.logMessage("P:> Error purchasing: " + result);
                    return;
                }

                G.logMessage("P:> Purchase successful.");
                G.logMessage("P:> info Purchase: " + purchase);

                if (moneyBoxPrices.containsKey(purchase.getSku())) {
                    //##  FOR consumable items just add a check for the item SKU
                    if (purchase.getSku().equals(pendingSku)) {
                        G.logMessage("P:> Start consume " + pendingSku);
                        iabHelper.consumeAsync(purchase, consumeListener);
                    }
                } else if (premiumPrices.containsKey(purchase.getSku())) {
                    //##  FOR not consumable items just add a check for the item SKU
                    if (purchase.getSku().equals(pendingSku)) {
                        G.logMessage("P:> Thank you for upgrading to premium!");
                        verifyPurchase(purchase);
                    }
                } else if (subscriptionPrices.containsKey(purchase.getSku())) {
                    //##  FOR subscriptions items just add a check for the item SKU
                    if (purchase.getSku().equals(pendingSku)) {
                        G.logMessage("P:> Thank you for subscribe!");
                        verifyPurchase(purchase);
                    }
                }
            }
        };
    }

    /**
     * Posts the purchase token, SKU and price to the server under a blocking progress dialog. A
     * RESPONSE of ERR or NOT_PAY shows the recovery help. Any other RESPONSE value counts as
     * success and provisions the item.
     */
    private void verifyPurchase(final Purchase purchase) {

        final ProgressDialog dialog = ProgressDialog.show(G.currentActivity, null, "در حال بررسی تراکنش..", true);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://game-server.example/api/market_az.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        G.logMessage("VERIFY PAYMENT :> " + response);
                        try {
                            // A body that is not JSON, or that has no RESPONSE key, throws
                            // JSONException and ends in the catch below. It is only logged, and no
                            // credit is given.
                            JSONObject responseJson = new JSONObject(response);

                            if (responseJson.getString("RESPONSE").equals("ERR")) {
                                G.showLongToast("تراکنش ناموفق!!");
                                showHelperDialog("اطلاعات خرید شما یافت نشد! <br>این احتمال وجود دارد که در حین بررسی خرید اختلالی بوجود آمده باشد. درصورتــــــی که از حساب بانکی شما مبلغی کسر شده است، بـرای بازیابی خــــرید خود و شارژ کیف‌پول، فاکتــور خریدی که از طرف آنــدروید مارکت صادر شده است را بررسـی و توکــن خرید خود را از بخش تنظیمات، در قسمت«کوپن تخفیف» وارد کنید.");
                            } else if (responseJson.getString("RESPONSE").equals("NOT_PAY")) {
                                G.showLongToast("تراکنش ناموفق!!");
                                showHelperDialog("اطلاعات خرید شما یافت نشد! <br>این احتمال وجود دارد که در حین بررسی خرید اختلالی بوجود آمده باشد. درصورتــــــی که از حساب بانکی شما مبلغی کسر شده است، بـرای بازیابی خــــرید خود و شارژ کیف‌پول، فاکتــور خریدی که از طرف آنــدروید مارکت صادر شده است را بررسـی و توکــن خرید خود را از بخش تنظیمات، در قسمت«کوپن تخفیف» وارد کنید.");
                            } else {
                                G.showLongToast("تراکنش موفق");
                                if (moneyBoxPrices.containsKey(purchase.getSku())) {
                                    // For a money box, the credited amount comes from
                                    // moneyBoxPrices rather than from the server reply.
                                    // showCoinDialog writes it to MONEY.
                                    showCoinDialog(Integer.parseInt(moneyBoxPrices.get(purchase.getSku()).toString()));
                                    G.showLongToast("به کیف پول شما " + moneyBoxPrices.get(purchase.getSku()).toString() + " ریال افزوده شد.");
                                    // After crediting, a second request reports the same token as
                                    // USED. Its outcome is only logged and does not affect the
                                    // credit already given.
                                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://game-server.example/api/market.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    G.logMessage("USED PAYMENT :> " + response);
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            G.logMessage("VOLLEY ERR: " + error.toString());
                                        }
                                    }) {
                                        @Override
                                        protected Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("ACTION", "USED");
                                            params.put("TOKEN", purchase.getToken());
                                            params.put("PRODUCT", purchase.getSku());
                                            return params;
                                        }
                                    };
                                    // Arguments are a 10000 ms timeout, 0 retries and a backoff
                                    // multiplier of 1, so the request is sent once and fails after
                                    // 10 seconds without a reply.
                                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
                                    // A new Volley queue is created for each request rather than
                                    // shared.
                                    RequestQueue requestQueue = Volley.newRequestQueue(G.appContext);
                                    requestQueue.add(stringRequest);

                                } else if (premiumPrices.containsKey(purchase.getSku())) {
                                    G.showLongToast(premiumPrices.get(purchase.getSku()).toString());
                                } else if (subscriptionPrices.containsKey(purchase.getSku())) {
                                    G.showLongToast(subscriptionPrices.get(purchase.getSku()).toString());
                                }
                            }

                        } catch (JSONException ex) {
                            dialog.dismiss();
                            G.logMessage("JSON :> " + ex.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failure UI is posted through G.handler to match the other UI updates made
                // from callbacks.
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        G.showLongToast("تراکنش ناموفق!!");
                        showHelperDialog("اطلاعات خرید شما یافت نشد! <br>این احتمال وجود دارد که در حین بررسی خرید اختلالی بوجود آمده باشد. درصورتــــــی که از حساب بانکی شما مبلغی کسر شده است، بـرای بازیابی خــــرید خود و شارژ کیف‌پول، فاکتــور خریدی که از طرف آنــدروید مارکت صادر شده است را بررسـی و توکــن خرید خود را از بخش تنظیمات، در قسمت«کوپن تخفیف» وارد کنید.");
                    }
                });
                G.logMessage("VOLLEY ERR: " + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // getParams runs when Volley builds the request body, so the preference values and
                // package name are read at send time, not when verifyPurchase was called.
                Map<String, String> params = new HashMap<>();
                params.put("ACTION", "PURCHASE");
                params.put("MARKET", G.storeName);
                params.put("USER_EMAIL", G.getPrefString("USER_EMAIL", ""));
                params.put("TOKEN", purchase.getToken());
                params.put("PRODUCT", purchase.getSku());
                if (moneyBoxPrices.containsKey(purchase.getSku())) {
                    params.put("MONEY", moneyBoxPrices.get(purchase.getSku()).toString());
                } else if (premiumPrices.containsKey(purchase.getSku())) {
                    params.put("MONEY", premiumPrices.get(purchase.getSku()).toString());
                } else if (subscriptionPrices.containsKey(purchase.getSku())) {
                    params.put("MONEY", premiumPrices.get(purchase.getSku()).toString());
                }
                params.put("PACKAGE", getApplicationContext().getPackageName());
                // the purchase token is not written to the log
                G.logMessage("http://game-server.example/api/market.php?ACTION=PURCHASE" +
                        "&MARKET=" + G.storeName +
                        "&EMAIL=" + G.getPrefString("USER_EMAIL", "") +
                        "&TOKEN=***" +
                        "&PRODUCT=" + params.get("PRODUCT") +
                        "&MONEY=" + params.get("MONEY") +
                        "&PACKAGE=" + getApplicationContext().getPackageName());
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
        RequestQueue requestQueue = Volley.newRequestQueue(G.appContext);
        requestQueue.add(stringRequest);
    }

    /**
     * pendingSku is stored before any check, so it holds the last choice even when the purchase
     * cannot start. The flow runs in two steps: a server request for a link, then the store's
     * billing flow with request code 0.
     */
    private void startPurchase(final String sku) {
        pendingSku = sku;
        if (billingAvailable) {
            if (setupSuccessful) {

                final ProgressDialog dialog = ProgressDialog.show(G.currentActivity, null, "در حال آماده سازی..", true);

                StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://game-server.example/api/index.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                dialog.dismiss();
                                G.logMessage("PAYMENT VERIFY LINK :> " + response);
                                try {
                                    JSONObject responseJson = new JSONObject(response);
                                    // The returned LINK is saved as VERIFY_PAYMENT_LINK. The
                                    // purchase flow is launched only after that, so a failed or
                                    // malformed server reply means no flow is started.
                                    G.setPrefString("VERIFY_PAYMENT_LINK", responseJson.getString("LINK"));
                                    // The flow reads pendingSku when the reply arrives, not the
                                    // sku argument, so a newer choice made in between would be
                                    // launched instead.
                                    iabHelper.launchPurchaseFlow(G.currentActivity, pendingSku, 0, purchaseListener, "");
                                } catch (JSONException ex) {
                                    dialog.dismiss();
                                    G.logMessage("JSON :> " + ex.toString());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                G.showLongToast("عملیات راه اندازی خرید ناموفق بود!!");
                            }
                        });
                        G.logMessage("VOLLEY ERR: " + error.toString());
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> paramsObj = new HashMap<String, String>();
                        paramsObj.put("ACTION", "PURCHASE");
                        paramsObj.put("ORDER", "LINK");
                        paramsObj.put("PACKAGE", G.appContext.getPackageName());
                        return paramsObj;
                    }
                };
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1));
                RequestQueue requestQueue = Volley.newRequestQueue(G.appContext);
                requestQueue.add(stringRequest);

            } else {
                // Setup is started again so that a later tap can succeed. The toast asks the user
                // to try again, since this attempt is not retried.
                initBilling();
                G.showLongToast("لطفاً مجددا! تلاش نمایید");
            }
        } else {
            G.showLongToast("آندروید مارکت " + G.storeName + " را نصب کنید.");
        }
    }

    /**
     * Two different results arrive here: billing flow results handled by iabHelper, and the
     * Tapsell video result with request code 36.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        G.logMessage("P:> onActivityResult(" + requestCode + "," + resultCode + "," + data);

        try {
            // The catch around this also covers a helper that was never created, so the video
            // check below still runs.
            if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled by the billing helper
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                G.logMessage("P:> onActivityResult handled by IABUtil.");
            }
        } catch (Exception ex) {
            G.logMessage("P:>  Exception : " + ex.toString());
        }

        try {
            // 36 is the request code passed to showNewVideo in showRewardVideo.
            if (requestCode == 36) {
                // A positive award extra means the video was watched to completion. A null data
                // intent throws, and the exception is only logged.
                if (data.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE", -1) > 0) {
                    // A multiplier above 1 switches to the larger range. The amount then goes
                    // through showCoinDialog, which also grants a quarter of it as credit.
                    if (G.awardMultiplier > 1) {
                        showCoinDialog(G.randomInt(100, 300));
                    } else {
                        showCoinDialog(G.randomInt(50, 150));
                    }

                    // The award flag and its time are stored as preferences for code elsewhere to
                    // read.
                    G.setPrefBool("CLICK_VIDEO_AWARD", true);
                    G.setPrefString("CLICK_VIDEO_AWARD_TIME", "" + System.currentTimeMillis());

                    G.showAwardToast();
                }
            }
        } catch (Exception ex) {
            G.logMessage("TAPSELL:>  Exception : " + ex.toString());
        }
    }

    /**
     * Filled by initBilling. They stay null when the store app is missing.
     */
    BillingHelper.ConsumeListener consumeListener;
    BillingHelper.PurchaseListener purchaseListener;
    BillingHelper.InventoryListener inventoryListener;

    //######################  END Billing

    private void animateCountDown(final TextView textView, final int min, final int max) {
        // Posts one update for every unit between max and min, with at least a 1 ms sleep between
        // them. Dropping from 25000 to 15000 posts 10001 updates and takes at least ten seconds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = max; i >= min; i--) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    final int number = i;
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(Html.fromHtml("موجودی کیف پول (ریال)<br><font color='yellow'>" + number + "</font>"));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The parameter order is max then min, the reverse of animateCountDown. The loop counts up
     * from min through max inclusive.
     */
    private void animateCountUp(final TextView textView, final int max, final int min) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = min; i <= max; i++) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    final int number = i;
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText(Html.fromHtml("موجودی کیف پول (ریال)<br><font color='yellow'>" + number + "</font>"));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks Tapsell whether a rewarded video is available before showing one. The reward itself is
     * delivered later through onActivityResult.
     */
    private void showRewardVideo() {
        G.showLongToast("شکیبا باشید...");

        DeveloperInterface.getInstance(G.currentActivity).checkCtaAvailability(G.currentActivity, DeveloperInterface.DEFAULT_MIN_AWARD, 32, new CheckCtaAvailabilityResponseHandler() {
            @Override
            public void onResponse(Boolean state, Boolean isCtaAvailable) {

                boolean tapsellActive = G.getPrefBool("AD_ACTIVE_TAPSELL", true);

                // state false is treated as having no connection. Otherwise, a video is shown only
                // if one is available and AD_ACTIVE_TAPSELL, which defaults to true, is still set.
                if (state) {
                    if (isCtaAvailable && tapsellActive) {
                        // The request code 36 passed here is the one onActivityResult checks to
                        // grant the coin reward.
                        DeveloperInterface.getInstance(G.currentActivity).showNewVideo(G.currentActivity, 36, DeveloperInterface.DEFAULT_MIN_AWARD, 32);
                    } else {
                        G.showLongToast("فعلاً خبری نیست. بهتره روی تبلیغات کلیک کنید.");
                    }
                } else {
                    G.showLongToast("به اینترنت متصل نیستی!");
                }
            }
        });
    }

    private void initAds() {
        // A false AD_ADAD preference disables Adad banners. When it is missing, banners stay
        // enabled.
        if (!G.getPrefBool("AD_ADAD", true)) {
            Adad.setDisabled(true);
        }

        Adad.setAdListener(new AdListener() {
            @Override
            public void onAdRequest() {
                G.logMessage("onAdRequest");
            }

            @Override
            public void onFailedToReceiveAd() {
                G.logMessage("onFailedToReceiveAd");
            }

            @Override
            public void onReceiveAd() {
                G.logMessage("onReceiveAd");
            }

            // A banner click only records flags and timestamps in preferences. No money is given
            // here.
            @Override
            public void onClick() {
                G.playSound(0);
                G.setPrefBool("CLICK_BANNER_AWARD", true);
                G.setPrefString("CLICK_BANNER_AWARD_TIME", "" + System.currentTimeMillis());
                G.setPrefString("CLICK_TIME", System.currentTimeMillis() + "");
                G.setPrefBool("CLICK_ADAD", true);
            }
        });

        // Tapsell is set up here with the seed held in G, so onCreate must call initAds before any
        // video request.
        DeveloperInterface.getInstance(G.currentActivity).init(G.encodedSeed, G.currentActivity);
    }

    private void bindViews() {
        // Every dialog and Tapsell call uses G.currentActivity as its context, so this activity
        // registers itself before anything else runs.
        G.currentActivity = this;

        walletLayout = (LinearLayout) findViewById(R.id.Book_llWallet);
        lockImage = (ImageView) findViewById(R.id.Book_ivLock);
        moneyText = (TextView) findViewById(R.id.Book_tvMoney);
        learnMoneyText = (TextView) findViewById(R.id.Book_tvLearnMoney);
        travelButton = (Button) findViewById(R.id.Book_btnTravelUI);
        classicButton = (Button) findViewById(R.id.Book_btnClassicUI);
        closeButton = (ImageButton) findViewById(R.id.Book_ibtnClose);
        helpButton = (ImageButton) findViewById(R.id.Book_ibtnHelp);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another activity may have replaced G.currentActivity while this one was paused.
        // Resetting canNavigate here re-enables the mode buttons on return.
        G.currentActivity = this;
        canNavigate = true;
    }

    @Override
    public void onBackPressed() {
        if (backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;
            G.showShortToast(getString(R.string.MSG_onBackPressed));
            // A new Handler created on the main thread clears the flag after 2000 ms, which closes
            // the double-press window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }
}
