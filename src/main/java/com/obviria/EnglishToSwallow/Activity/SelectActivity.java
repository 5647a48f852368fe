/*
 * Drives one stage (a "city" inside a "country") of a word-learning game: onCreate reads the stage
 * from the launching Intent, fills the header from G.cities, and lets the player pay from an
 * in-app wallet to unlock learning or to jump to the next stage. advanceStage records the next
 * stage's unlock flags and relaunches this same activity for it, or opens a country dialog when a
 * country's last city is passed. The wallet can be topped up by a rewarded video or by a store
 * purchase. A purchase runs startPurchase → launchPurchaseFlow → onActivityResult →
 * purchaseListener → consumeAsync/consumeListener → verifyPurchase → showCoinDialog.
 * pendingProduct ties a purchase result to the box that was tapped, and the balance lives as
 * decimal text under the "MONEY" key.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.obviria.EnglishToSwallow.model.LayoutRecord;
import com.obviria.EnglishToSwallow.model.TextRecord;

import ir.adad.AdListener;
import ir.adad.Adad;
import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen for a single stage; all of its state comes from the launching Intent extras and from
 * flags read and written through G.
 */
public class SelectActivity extends Activity {

    private LinearLayout walletLayout;
    private ImageView lockImage;
    private TextView titleText, faNameText , moneyText , numberText , learnMoneyText;
    private Button learnButton, examButton , reviewButton , memorizeButton;
    private ImageButton backButton;

    /**
     * These defaults of 1 only survive when the Intent carries no extras at all; readIntentExtras
     * overwrites all three as soon as any extra is present.
     */
    private int stageId=1, wordCount, countryId=1 , cityId=1;

    /**
     * Each show method builds a new Dialog into these fields, so the close listeners dismiss the
     * most recent instance.
     */
    private Dialog jumpDialog;
    private Dialog walletDialog , coinDialog , helperDialog;
    /**
     * Stops a quick double tap from starting two exams; it is cleared on the first tap and set
     * again in onResume.
     */
    private boolean canStartExam = true;

    /**
     * Set by the first back press and cleared 2000 ms later; a second press inside that window
     * really exits.
     */
    private boolean exitPending;

    BillingHelper billing;
    /**
     * Product ID chosen by the latest startPurchase call; purchaseListener only consumes or
     * verifies a purchase whose SKU equals this value.
     */
    String pendingProduct ="";
    /**
     * Only set to true inside the billing setup callback; startPurchase refuses to launch a
     * purchase until it is true.
     */
    boolean setupDone=false;
    boolean billingAvailable=false;
    /**
     * Product ID to integer maps: for money boxes the value is the rial amount added to the
     * wallet, and it is also sent to the server as MONEY.
     */
    Map<String, Integer> moneyProducts = new HashMap<String, Integer>();
    Map<String, Integer> premiumProducts = new HashMap<String, Integer>();
    Map<String, Integer> subscriptionProducts = new HashMap<String, Integer>();

    BillingHelper.PurchaseListener purchaseListener;
    BillingHelper.ConsumeListener consumeListener;
    BillingHelper.InventoryListener inventoryListener;

    /**
     * The order matters: bindViews sets G.currentActivity, which initAds and every dialog use, and
     * readIntentExtras must run before cityId and stageId index G.cities below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        bindViews();
        readIntentExtras();
        initAds();

        setupBilling();

        // The balance is stored as text and parsed here, so the stored "MONEY" value must be
        // decimal integer text or parseInt throws.
        moneyText.setText(Html.fromHtml("موجودی کیف پول (ریال)<br><font color='yellow'>"+ G.formatNumber(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)))+"</font>"));


        // Both branches give the same zero-based index, so city 3 reads G.cities.get(2); only
        // travel mode also swaps the header icon.
        int cityIndex;
        if (G.getPrefBool("GAMEPLAY_UI_TRAVEL",false)) {
            cityIndex = cityId-1;
            findViewById(R.id.Supporter_ivIcon).setBackgroundResource(R.drawable.location);
        } else {
            cityIndex = cityId-1;
        }
        G.logMessage("xxxxxxxxxxxxxx SIZE : "+G.cities.size());
        // G.cities must already hold this country's cities, which the launcher arranges (see
        // showCountryDialog and advanceStage); an index past the end throws.
        LayoutRecord cityRecord = G.cities.get(cityIndex);
        if (G.getPrefBool("GAMEPLAY_UI_TRAVEL",false)) {
            titleText.setText(cityRecord.enName);
            faNameText.setText(cityRecord.faName);
            G.showLongToast("به شهر "+cityRecord.faName+" خوش آمدید.");
            // QUEUE_FLUSH drops any utterance still pending, so the welcome line replaces whatever
            // was being spoken.
            G.tts.speak("Welcome to " + cityRecord.enName + " City", TextToSpeech.QUEUE_FLUSH, null);
        } else {
            titleText.setText("Step " + stageId);
            faNameText.setText("مرحله " + G.formatNumberWords(stageId));
            G.tts.speak("" + titleText.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
        }
        // Word ranges are inclusive at both ends: startWord 41 and endWord 80 give 40 words.
        wordCount= cityRecord.endWord - cityRecord.startWord + 1;
        numberText.setText(G.formatNumberWords(wordCount) + " کلمه");
        // Both the learn price and the jump price are 200 rials per word, so 40 words cost 8000
        // rials.
        learnMoneyText.setText("بهاء " + G.formatNumber(wordCount * 200) + " ریال ");

        // The key is built from both ids, for example "LEARN_CITY3_OF_COUNTRY2", so an
        // already-paid stage opens straight to review and memorize.
        if (G.getPrefBool("LEARN_CITY"+cityId+"_OF_COUNTRY"+countryId,false)) {
            lockImage.setVisibility(View.GONE);
            learnMoneyText.setVisibility(View.GONE);
            walletLayout.setVisibility(View.GONE);
            learnButton.setVisibility(View.GONE);
            reviewButton.setVisibility(View.VISIBLE);
            memorizeButton.setVisibility(View.VISIBLE);
        }


        // The platform click sound is turned off because each handler calls G.playSound(0) itself.
        walletLayout.setSoundEffectsEnabled(false);
        learnButton.setSoundEffectsEnabled(false);
        examButton.setSoundEffectsEnabled(false);
        backButton.setSoundEffectsEnabled(false);


        // Opening the wallet is also what payMoney does when the balance is short.
        walletLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showWalletDialog();
            }
        });

        // On a successful payment the persisted learn flag and the visibility switch here match
        // the unlocked layout that onCreate builds, so reopening the stage looks the same.
        learnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                // pay money
                if (payMoney(wordCount * 200)) {
                    // unblock selected stage
                    G.setPrefBool("LEARN_CITY"+cityId+"_OF_COUNTRY"+countryId,true);
                    lockImage.setVisibility(View.GONE);
                    learnMoneyText.setVisibility(View.GONE);
                    walletLayout.setVisibility(View.GONE);
                    learnButton.setVisibility(View.GONE);
                    reviewButton.setVisibility(View.VISIBLE);
                    memorizeButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Opens LearnActivity with no extras; the stage's words are expected to have been loaded
        // before this screen was opened.
        reviewButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                G.currentActivity.startActivity(new Intent(G.currentActivity, LearnActivity.class));
            }
        });

        // Same as review, but with the MEMORIZE extra set to true.
        memorizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.currentActivity, LearnActivity.class);
                intent.putExtra("MEMORIZE", true);
                G.currentActivity.startActivity(intent);
            }
        });

        // This activity finishes after launching the exam, so the exam receives the stage through
        // the ID, COUNTRY and CITY extras.
        examButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canStartExam) {
                    canStartExam = false;
                    G.playSound(0);
                    Intent intent = new Intent(G.currentActivity, ExamActivity.class);
                    intent.putExtra("ID", stageId);
                    intent.putExtra("COUNTRY", countryId);
                    intent.putExtra("CITY", cityId);
                    G.currentActivity.startActivity(intent);
                    SelectActivity.this.finish();
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                finish();
            }
        });

        // The jump dialog offers to skip this stage and go straight to the next one.
        findViewById(R.id.Select_ibtnJump).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showJumpDialog();
            }
        });

        // blink the jump button on city 4 of country 1
        if (countryId==1&&cityId==4) {
            // Background thread for the blink: 50 rounds 500 ms apart give about 25 seconds. Each
            // colour toggle is posted to G.handler rather than being done on the worker thread.
            new Thread(new Runnable() {
                boolean blinking = false;
                @Override
                public void run() {
                    for (int i = 0; i < 50; i++) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imageView = (ImageView)findViewById(R.id.Select_ibtnJump);
                                if (blinking) {
                                    imageView.setColorFilter(getResources().getColor(R.color.BLUE_DD_MIDNIGHTBLUE));
                                    blinking = false;
                                } else {
                                    imageView.setColorFilter(getResources().getColor(R.color.BLUE_LD_BELIZEHOLE));
                                    blinking = true;
                                }
                            }
                        });
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).

                    start();
        }

    }

    /**
     * Introduces the next country with its flag and a spoken line; its button loads that country's
     * cities and first word range, then relaunches this activity at city 1.
     */
    private void showCountryDialog(final int countryNumber) {
        G.playSound(0);
        final Dialog dialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_country);
        ImageView flagImage= (ImageView) dialog.findViewById(R.id.DialogCountry_ivFlag);
        TextView text = (TextView) dialog.findViewById(R.id.DialogCountry_tvText);
        Button nextBtn = (Button) dialog.findViewById(R.id.DialogCountry_btnNext);
        // Only country numbers 1 to 5 get a flag; any other number leaves the layout's default
        // image.
        switch (countryNumber) {
            case 1:
                flagImage.setImageResource(R.drawable.flag_1);
                break;
            case 2:
                flagImage.setImageResource(R.drawable.flag_2);
                break;
            case 3:
                flagImage.setImageResource(R.drawable.flag_3);
                break;
            case 4:
                flagImage.setImageResource(R.drawable.flag_4);
                break;
            case 5:
                flagImage.setImageResource(R.drawable.flag_5);
                break;
        }

        // The countries list is loaded lazily; countryNumber is one-based, so country 2 reads
        // index 1.
        if (G.countries.size() == 0) G.loadCountries();
        TextRecord record = G.countries.get(countryNumber-1);
        text.setText(Html.fromHtml("زمان آن رسیده که به کشور " + record.faName + " سفر کنیم."));
        G.tts.speak("It is time we travel to "+ record.enName, TextToSpeech.QUEUE_FLUSH, null);
        nextBtn.setSoundEffectsEnabled(false);

        // Before the relaunch, G.cities and the word range are swapped to the new country, because
        // onCreate of the new instance reads them immediately.
        nextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                G.playSound(0);

                G.loadCities(countryNumber);
                LayoutRecord record = G.cities.get(0);
                G.loadWordRange(record.startWord, record.endWord);
                Intent intent = new Intent(G.currentActivity, SelectActivity.class);
                intent.putExtra("COUNTRY", record.country);
                intent.putExtra("CITY", 1);
                G.currentActivity.startActivity(intent);
                SelectActivity.this.finish();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        dialog.show();
    }

    /**
     * Builds the jump dialog. The jump price is shown until this city's JUMP flag is set, and once
     * the flag is set jumping is free from then on.
     */
    private void showJumpDialog() {
        G.playSound(0);

        jumpDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        jumpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        jumpDialog.setContentView(R.layout.dialog_jump);

        final TextView tvMoney = (TextView) jumpDialog.findViewById(R.id.DialogJump_tvMoney);
        ImageButton ibtnClose = (ImageButton) jumpDialog.findViewById(R.id.DialogJump_Main_ibtnClose);
        Button btnJump = (Button) jumpDialog.findViewById(R.id.DialogJump_btnJump);

        ibtnClose.setSoundEffectsEnabled(false);
        btnJump.setSoundEffectsEnabled(false);

        // the jump from city 4 of country 1 is free
        if (countryId == 1 && cityId == 4) G.setPrefBool("JUMP_CITY" + cityId + "_OF_COUNTRY" + countryId, true);

        tvMoney.setText("بهاء " + G.formatNumber(wordCount * 200) + " ریال ");
        // A flag already paid for, or forced on for city 4 of country 1, hides the price line.
        if (G.getPrefBool("JUMP_CITY"+cityId+"_OF_COUNTRY"+countryId,false)) {
            tvMoney.setVisibility(View.GONE);
        }

        // The first jump pays wordCount * 200 and sets the flag; if payMoney fails it opens the
        // wallet instead and nothing advances.
        btnJump.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                G.playSound(0);

                if (G.getPrefBool("JUMP_CITY"+cityId+"_OF_COUNTRY"+countryId,false)) {
                    advanceStage();
                } else {
                    if (payMoney(wordCount * 200)) {
                        G.setPrefBool("JUMP_CITY" + cityId + "_OF_COUNTRY" + countryId, true);
                        tvMoney.setVisibility(View.GONE);
                        advanceStage();
                    }
                }
            }
        });

        ibtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                jumpDialog.dismiss();
            }
        });

        jumpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        jumpDialog.show();
    }

    /**
     * Two phases: first it writes the unlock and "play this" flags for the following stage, then
     * it relaunches this activity for that stage or ends the run. Travel mode and step mode
     * compute the next stage differently.
     */
    private void advanceStage() {
        int countryNumber=1, cityNumber=1;
        if (G.countries.size() == 0) G.loadCountries();
        // Travel mode moves through G.cities of the current country, and past the last city it
        // moves to the next country in G.countries.
        if (G.getPrefBool("GAMEPLAY_UI_TRAVEL",false)) {

            if (countryId<=G.countries.size()) {

                // Example: cityId 2 in a country with 4 cities unlocks city 3 and makes it the
                // city to play for this country.
                if (cityId < G.cities.size()) {
                    cityNumber = cityId + 1;
                    G.setPrefBool("IS_CITY"+(cityNumber)+"_UNBLOCK_OF_COUNTRY"+countryId,true);
                    G.setPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY"+countryId,cityNumber);
                } else {
                    // At the last city of the last country no flag is written; the second phase
                    // then shows the finish toast.
                    if (countryId != G.countries.size()) {
                        countryNumber = countryId + 1;
                        G.setPrefBool("IS_COUNTRY" + countryNumber + "_UNBLOCK", true);
                        G.setPrefBool("IS_CITY1_UNBLOCK_OF_COUNTRY" + countryNumber, true);
                        G.setPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY" + countryNumber, 1);
                        G.setPrefInt("PLAY_THIS_COUNTRY", countryNumber);
                    }
                }
            }

        } else {

            // Step mode maps the global cityId to a country and a local city. Country 1 holds ids
            // 1–4, country 2 ids 5–10, country 3 ids 11–18, country 4 ids 19–26 and country 5 ids
            // 27–34. Example: id 4 gives local city 5, which rolls over to country 2, city 1.
            if (cityId<=4) {
                G.logMessage("AAAAAAAAAAAAA");
                countryNumber=1;
                cityNumber = cityId+1;
                if (cityNumber==5) {
                    countryNumber=2;
                    cityNumber=1;
                    G.logMessage("AAAAAABBBBBBB");
                }
            } else if (cityId>4&&cityId<11) {
                countryNumber=2;
                cityNumber = cityId-4+1;
                G.logMessage("BBBBBBBBBBBBBB  "+cityNumber);
                if (cityNumber==7) {
                    countryNumber=3;
                    cityNumber = 1;
                    G.logMessage("BBBBBBBCCCCCCCCCCC  "+cityNumber);
                }
            } else if (cityId>10&&cityId<19) {
                countryNumber=3;
                cityNumber = cityId-10+1;
                G.logMessage("DDDDDDDDDDDDDD  "+cityNumber);
                if (cityNumber==9) {
                    countryNumber=4;
                    cityNumber = 1;
                    G.logMessage("DDDDDDDEEEEEEE  "+cityNumber);
                }
            } else if (cityId>18&&cityId<27) {
                countryNumber=4;
                cityNumber = cityId-18+1;
                G.logMessage("EEEEEEEEEEEEEE  "+cityNumber);
                if (cityNumber==9) {
                    countryNumber=5;
                    cityNumber = 1;
                    G.logMessage("EEEEEEEEEEFFFFFFFFFFFFF  "+cityNumber);
                }
            } else if (cityId>26&&cityId<35) {
                countryNumber=5;
                cityNumber = cityId-26+1;
                G.logMessage("FFFFFFFFFFFFFFFFFFFF  "+cityNumber);
            } else {
                countryNumber=1;
                cityNumber = 1;
            }
            // PLAY_STAGE stores the next global id, while the other keys store the country and
            // local city computed above.
            G.setPrefInt("PLAY_STAGE", cityId+1);
            G.setPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY"+countryNumber,cityNumber);
            G.setPrefBool("IS_CITY"+cityNumber+"_UNBLOCK_OF_COUNTRY"+countryNumber,true);
            G.setPrefBool("IS_COUNTRY" + countryNumber + "_UNBLOCK", true);
            G.setPrefInt("PLAY_THIS_COUNTRY", countryNumber);

            G.logMessage(cityId+" >> country: "+countryNumber+" -> city: "+cityNumber);
        }

        G.playSound(0);

        // The second phase repeats the travel/step split but decides what to launch instead of
        // which flags to write.
        if (G.countries.size() == 0) G.loadCountries();
        if (G.getPrefBool("GAMEPLAY_UI_TRAVEL",false)) {
            G.logMessage(">>>>>> COUNTRY: " + countryId);
            if (countryId <= G.countries.size()) {
                if (cityId < G.cities.size()) {
                    int nextCityNumber = cityId + 1;
                    // cities is zero-based, so get(cityId) is the next city: cityId 2 reads index
                    // 2, which is city 3.
                    LayoutRecord cityRecord = G.cities.get(cityId);
                    G.loadWordRange(cityRecord.startWord, cityRecord.endWord);
                    Intent intent = new Intent(G.currentActivity, SelectActivity.class);
                    intent.putExtra("ID", stageId);
                    intent.putExtra("COUNTRY", cityRecord.country);
                    intent.putExtra("CITY", nextCityNumber);
                    G.currentActivity.startActivity(intent);
                    finish();
                } else {
                    if (countryId != G.countries.size()) {
                        showCountryDialog(countryId+1);
                    } else {
                        G.showLongToast("شما با موفقیت سفر خود را به پایان رساندید.");
                        finish();
                    }
                }
            } else {
                G.showLongToast("شما با موفقیت سفر خود را به پایان رساندید.");
                finish();
            }
        } else {
            // Step mode indexes by stageId in the same way: stageId 5 loads index 5, the sixth
            // stage, and passes its own country and city from the record.
            if (stageId < G.cities.size()) {
                int newStageId = stageId + 1;
                LayoutRecord cityRecord = G.cities.get(stageId);
                G.loadWordRange(cityRecord.startWord, cityRecord.endWord);
                Intent intent = new Intent(G.currentActivity, SelectActivity.class);
                intent.putExtra("ID", newStageId);
                intent.putExtra("COUNTRY", cityRecord.country);
                intent.putExtra("CITY", cityRecord.city);
                G.currentActivity.startActivity(intent);
                finish();
            } else {
                G.showLongToast("شما با موفقیت مراحل را به پایان رساندید.");
                finish();
            }
        }
    }

    /**
     * Deducts only when the balance covers the price, equality included: with 8000 held, a price
     * of 8000 leaves 0. Otherwise it changes nothing, opens the wallet, shows a toast and returns
     * false.
     */
    private boolean payMoney(int money) {
        boolean result = false;
        int moneyInt = Integer.parseInt(G.getPrefString("MONEY",G.defaultMoney));
        if (money <= moneyInt) {
            setMoney(moneyInt - money);
            result = true;
        } else {
            showWalletDialog();
            G.showLongToast("به میزان کافی پول ندارید.");
        }
        return result;
    }

    /**
     * Stores the new balance first, then animates moneyText from the old value toward the new one;
     * an unchanged balance gets no animation.
     */
    private void setMoney(int money) {
        int previousMoney = Integer.parseInt(G.getPrefString("MONEY",G.defaultMoney));
        G.setPrefString("MONEY", ""+ money);
        if (previousMoney<money) animateCountUp(moneyText, money, previousMoney);
        if (previousMoney>money) animateCountDown(moneyText, money, previousMoney);
    }

    /**
     * Builds the wallet dialog with two panes in one layout, the main wallet box and the money-box
     * shop, toggled by visibility. The whole build is wrapped so a failure only prints a stack
     * trace.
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
            ImageButton closeBtn = (ImageButton) walletDialog.findViewById(R.id.DialogWallet_ibtnClose);
            Button watchVideoBtn = (Button) walletDialog.findViewById(R.id.DialogWallet_btnSeeVideo);
            Button shopBtn = (Button) walletDialog.findViewById(R.id.DialogWallet_btnShop);
            Button debtBtn = (Button) walletDialog.findViewById(R.id.DialogWallet_btnDebt);
            closeBtn.setSoundEffectsEnabled(false);
            debtBtn.setSoundEffectsEnabled(false);
            shopBtn.setSoundEffectsEnabled(false);
            watchVideoBtn.setSoundEffectsEnabled(false);

            final ImageButton walletBackBtn = (ImageButton) walletDialog.findViewById(R.id.DialogWallet_ibtnBack);
            final LinearLayout moneyBoxLayout = (LinearLayout) walletDialog.findViewById(R.id.DialogWallet_llMoneyBox);
            Button moneybox1 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox1);
            Button moneybox2 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox2);
            Button moneybox3 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox3);
            Button moneybox4 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox4);
            Button moneybox5 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox5);
            Button moneybox6 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox6);
            moneybox1.setSoundEffectsEnabled(false);
            moneybox2.setSoundEffectsEnabled(false);
            moneybox3.setSoundEffectsEnabled(false);
            moneybox4.setSoundEffectsEnabled(false);
            moneybox5.setSoundEffectsEnabled(false);
            moneybox6.setSoundEffectsEnabled(false);
            walletBackBtn.setSoundEffectsEnabled(false);

            // Shows the same "MONEY" balance as the header, plus a separate "CREDIT" counter that
            // defaults to "0".
            moneyTextView.setText("" + G.formatNumber(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney))));
            creditTextView.setText("" + G.formatNumber(Integer.parseInt(G.getPrefString("CREDIT", "0"))));


            closeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    walletDialog.dismiss();
                }
            });

            // The dialog is dismissed right after the video check is started; the reward arrives
            // later in onActivityResult.
            watchVideoBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    showRewardedVideo();
                    walletDialog.dismiss();
                }
            });

            // Switches to the shop pane inside the same dialog; the back button restores the
            // wallet pane.
            shopBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    walletBox.setVisibility(View.GONE);
                    moneyBoxLayout.setVisibility(View.VISIBLE);
                }
            });

            // Only shows a toast and closes the dialog; no balance changes here.
            debtBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.showToast("GIVE ME DEBIT");
                    G.playSound(0);

                    walletDialog.dismiss();
                }
            });

            walletBackBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    moneyBoxLayout.setVisibility(View.GONE);
                    walletBox.setVisibility(View.VISIBLE);
                }
            });



            // Each box starts a purchase of its own product ID from moneyProducts and closes the
            // dialog, so the progress and purchase UI appear on their own.
            moneybox1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    startPurchase("MoneyBox1");
                    walletDialog.dismiss();
                }
            });
            moneybox2.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    startPurchase("MoneyBox2");
                    walletDialog.dismiss();
                }
            });
            moneybox3.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    startPurchase("MoneyBox3");
                    walletDialog.dismiss();
                }
            });
            moneybox4.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    startPurchase("MoneyBox4");
                    walletDialog.dismiss();
                }
            });
            moneybox5.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    startPurchase("MoneyBox5");
                    walletDialog.dismiss();
                }
            });
            moneybox6.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);

                    startPurchase("MoneyBox6");
                    walletDialog.dismiss();
                }
            });

            walletDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
            walletDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Credits the purchase or reward at once, then plays a counting animation. Money counts up
     * from 0 to amount, and after that credit counts up to a quarter of it.
     */
    public void showCoinDialog(final int amount) {

        G.playSound(1);

        coinDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        coinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        coinDialog.setContentView(R.layout.dialog_coin);


        final TextView moneyCounter = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCoin);
        final TextView creditCounter = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCredit);
        moneyCounter.setText("0");
        creditCounter.setText("0");
        // The balance is saved before the animation starts, so closing the dialog early loses
        // nothing.
        setMoney(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)) + amount);
        // Integer division: 10000 gives 2500 credit and 150 gives 37.
        final int credit = amount / 4;
        G.setPrefString("CREDIT", "" + (Integer.parseInt(G.getPrefString("CREDIT", "0")) + credit));

        // The count starts 500 ms after the dialog opens, on a separate thread that posts each
        // number to G.handler.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One step every 33 ms, so 100 units take about 3.3 seconds; the loop runs
                        // amount + 1 times because both ends are inclusive.
                        for (int i = 0; i <= amount; i++) {
                            final int value = i;
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    moneyCounter.setText("+ "+G.formatNumber(value));
                                }
                            });
                            try {
                                Thread.sleep(33);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Credit counts more slowly, one step every 100 ms, and only after the
                        // money count has finished.
                        for (int i = 0; i <= credit; i++) {
                            final int value = i;
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    creditCounter.setText("+ "+G.formatNumber(value));
                                }
                            });
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }, 500);


        ImageButton ibtnClose = (ImageButton) coinDialog.findViewById(R.id.DialogCoin_ibtnClose);
        ibtnClose.setOnClickListener(new OnClickListener() {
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
     * Generic message dialog; info is parsed as HTML, so it may carry tags such as <br>.
     */
    public void showHelperDialog(String info) {
        helperDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helperDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helperDialog.setContentView(R.layout.dialog_helper);

        ImageButton ibtnClose = (ImageButton) helperDialog.findViewById(R.id.DialogHelper_ibtnClose);
        TextView text = (TextView) helperDialog.findViewById(R.id.DialogHelper_tvText);

        ibtnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);

                helperDialog.dismiss();
            }
        });

        text.setText(Html.fromHtml(info));

        helperDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        helperDialog.show();
    }

    // *****************************************************************************
    //                               PAYMENT HANDLER
    // *****************************************************************************

    public void setupBilling(){

        // Builds the product tables and a BillingHelper for the configured store. It returns
        // before setup when that store's app is not installed. It then registers the consume and
        // purchase listeners that the purchase flow uses. startPurchase calls this again when
        // setup has not finished, and the puts simply overwrite the same keys.
        G.logMessage("P:> Creating IAB helper.");

        // Map values are rial amounts; the money boxes range from 10000 to 300000.
        premiumProducts.put("RemoveAds", 2000);
        moneyProducts.put("MoneyBox1", 10000);
        moneyProducts.put("MoneyBox2", 20000);
        moneyProducts.put("MoneyBox3", 30000);
        moneyProducts.put("MoneyBox4", 60000);
        moneyProducts.put("MoneyBox5", 140000);
        moneyProducts.put("MoneyBox6", 300000);

        // Each known store name is matched to that store's installed package and its own public
        // key.
        switch (G.storeName) {
            case "BAZAAR":
                if (G.isPackageInstalled("com.farsitel.bazaar")) {
                    billingAvailable = true;
                    billing = new BillingHelper(this, G.publicKeyPrimary);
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
                    billing = new BillingHelper(this, G.publicKeySecondary);
                    G.logMessage("P:> MYKET is install");
                } else {
                    billingAvailable = false;
                    G.logMessage("P:> MYKET is not install");
                    return;
                }
                break;
        }

        inventoryListener = new BillingHelper.InventoryListener() {
        };

        // setupDone turns true only here, after a successful asynchronous setup, so purchases
        // tapped before that are turned away by startPurchase.
        billing.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                G.logMessage("P:> Setup finished.");

                if (!result.isSuccess()) {
                    G.logMessage("P:> Problem setting up in-app billing: " + result);
                    return;
                }

                if (billing == null){
                    return;
                }

                G.logMessage("P:> Setup successful. Querying inventory.");
                setupDone=true;
            }
        });

        // Runs after a money product is consumed; only a successful consume moves on to server
        // verification and the wallet credit.
        consumeListener = new BillingHelper.ConsumeListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, BillingResult result) {
                G.logMessage("P:> Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (billing == null) return;

                if (result.isSuccess()) {
                    verifyPurchase(purchase);
                    G.logMessage("P:> Consumption successful. Provisioning.");
                }
                else {
                    G.logMessage("P:> Error while consuming: " + result);
                }
                G.logMessage("P:> End consumption flow.");
            }
        };

        // Receives the result of launchPurchaseFlow via handleActivityResult. Money boxes are
        // consumed first so they can be bought again. Premium and subscription products go
        // straight to verification. A SKU that differs from pendingProduct is ignored.
        purchaseListener = new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                if (billing == null) return;

                if (result.isFailure()) {
                    G.logMessage("P:> Error purchasing: " + result);
                    return;
                }

                G.logMessage("P:> Purchase successful.");
                G.logMessage("P:> info Purchase: " + purchase);

                if (moneyProducts.containsKey(purchase.getSku())) {

                    // add to your money -> consume();
                    if (purchase.getSku().equals(pendingProduct)) {
                        G.logMessage("P:> Start consume " + pendingProduct);
                        billing.consumeAsync(purchase, consumeListener);
                    }

                } else if (premiumProducts.containsKey(purchase.getSku())){

                    // add premium -> verify();
                    if (purchase.getSku().equals(pendingProduct)) {
                        G.logMessage("P:> Thank you for upgrading to premium!");
                        verifyPurchase(purchase);
                    }

                }  else if (subscriptionProducts.containsKey(purchase.getSku())){

                    // add subscription -> verify();
                    if (purchase.getSku().equals(pendingProduct)) {
                        G.logMessage("P:> Thank you for subscribe!");
                        verifyPurchase(purchase);
                    }

                }
            }
        };
    }

    /**
     * Sends the purchase token, product and amount to the server and acts on the RESPONSE field.
     * "ERR" and "NOT_PAY" show the help dialog; any other value counts as success.
     */
    private void verifyPurchase(final Purchase purchase){

        final ProgressDialog dialog = ProgressDialog.show(G.currentActivity, null, "در حال بررسی تراکنش..", true);

        StringRequest verifyMoneyPurchase = new StringRequest(Request.Method.POST, "https://quiz-api.example/api/market_az.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        G.logMessage("VERIFY PAYMENT :> " + response);
                        JSONObject str = null;
                        try {
                            str = new JSONObject(response);
                            // A reply without a RESPONSE field throws JSONException and ends in
                            // the catch below, which only logs it.
                            if (str.getString("RESPONSE").equals("ERR")) {
                                G.showLongToast("تراکنش ناموفق!!");
                                showHelperDialog("اطلاعات خرید شما یافت نشد! <br>این احتمال وجود دارد که در حین بررسی خرید اختلالی بوجود آمده باشد. درصورتــــــی که از حساب بانکی شما مبلغی کسر شده است، بـرای بازیابی خــــرید خود و شارژ کیف\u200cپول، فاکتــور خریدی که از طرف آنــدروید مارکت صادر شده است را بررسـی و توکــن خرید خود را از بخش تنظیمات، در قسمت«کوپن تخفیف» وارد کنید.");
                            }
                            else if (str.getString("RESPONSE").equals("NOT_PAY")) {
                                G.showLongToast("تراکنش ناموفق!!");
                                showHelperDialog("اطلاعات خرید شما یافت نشد! <br>این احتمال وجود دارد که در حین بررسی خرید اختلالی بوجود آمده باشد. درصورتــــــی که از حساب بانکی شما مبلغی کسر شده است، بـرای بازیابی خــــرید خود و شارژ کیف\u200cپول، فاکتــور خریدی که از طرف آنــدروید مارکت صادر شده است را بررسـی و توکــن خرید خود را از بخش تنظیمات، در قسمت«کوپن تخفیف» وارد کنید.");
                            } else {
                                // On success a money product is credited through showCoinDialog,
                                // and a second POST with ACTION USED reports the token as spent.
                                G.showLongToast("تراکنش موفق");
                                if (moneyProducts.containsKey(purchase.getSku())) {
                                    showCoinDialog(Integer.parseInt(moneyProducts.get(purchase.getSku()).toString()));
                                    G.showLongToast("به کیف پول شما " + moneyProducts.get(purchase.getSku()).toString() + " ریال افزوده شد.");

                                    String url = "https://quiz-api.example/api/market.php";

                                    StringRequest usedMoneyPurchase = new StringRequest(Request.Method.POST, url,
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

                                    // 10 second timeout, no retries, backoff multiplier 1.0, so a
                                    // slow server is reported once and never resent.
                                    usedMoneyPurchase.setRetryPolicy(new DefaultRetryPolicy(10000,
                                            0, 1.0f));

                                    Volley.newRequestQueue(G.appContext).add(usedMoneyPurchase);
                                }
                                else if (premiumProducts.containsKey(purchase.getSku())) {
                                    G.showLongToast(premiumProducts.get(purchase.getSku()).toString());
                                }
                                else if (subscriptionProducts.containsKey(purchase.getSku())){
                                    G.showLongToast(subscriptionProducts.get(purchase.getSku()).toString());
                                }
                            }
                        } catch (JSONException e) {
                            dialog.dismiss();
                            G.logMessage("JSON :> "+e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                // The failure UI is posted to G.handler, and it shows the same help text as a
                // rejected purchase.
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        G.showLongToast("تراکنش ناموفق!!");
                        showHelperDialog("اطلاعات خرید شما یافت نشد! <br>این احتمال وجود دارد که در حین بررسی خرید اختلالی بوجود آمده باشد. درصورتــــــی که از حساب بانکی شما مبلغی کسر شده است، بـرای بازیابی خــــرید خود و شارژ کیف\u200cپول، فاکتــور خریدی که از طرف آنــدروید مارکت صادر شده است را بررسـی و توکــن خرید خود را از بخش تنظیمات، در قسمت«کوپن تخفیف» وارد کنید.");
                    }
                });
                G.logMessage("VOLLEY ERR: " + error.toString());
            }
        }) {
            // Form fields for the POST: the purchase token, product, user email, store name,
            // package name and the rial amount from whichever product map holds the SKU.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ACTION", "PURCHASE");
                params.put("MARKET", G.storeName);
                params.put("USER_EMAIL", G.getPrefString("USER_EMAIL", ""));
                params.put("TOKEN", purchase.getToken());
                params.put("PRODUCT", purchase.getSku());
                if(moneyProducts.containsKey(purchase.getSku())) {
                    params.put("MONEY", moneyProducts.get(purchase.getSku()).toString());
                }else if (premiumProducts.containsKey(purchase.getSku())) {
                    params.put("MONEY", premiumProducts.get(purchase.getSku()).toString());
                }else if (subscriptionProducts.containsKey(purchase.getSku())){
                    params.put("MONEY", premiumProducts.get(purchase.getSku()).toString());
                }
                params.put("PACKAGE", getApplicationContext().getPackageName());
                // the purchase token is kept out of the log
                G.logMessage("https://quiz-api.example/api/market.php?ACTION=PURCHASE&MARKET=" + G.storeName + "&EMAIL=" + G.getPrefString("USER_EMAIL", "") + "&TOKEN=" + "***" + "&PRODUCT=" + params.get("PRODUCT") + "&MONEY=" + params.get("MONEY") + "&PACKAGE=" + getApplicationContext().getPackageName());
                return params;
            }
        };

        verifyMoneyPurchase.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));

        RequestQueue queue = Volley.newRequestQueue(G.appContext);

        queue.add(verifyMoneyPurchase);
    }

    /**
     * Records the product, then fetches a verify link from the server and only after that launches
     * the store purchase flow. Without an installed store it shows a toast; with setup still
     * pending it retries setupBilling and asks the user to try again.
     */
    private void startPurchase(String productID) {
        pendingProduct=productID;
        if (billingAvailable && setupDone ) {

            final ProgressDialog dialog = ProgressDialog.show(G.currentActivity, null, "در حال آماده سازی..", true);

            StringRequest getPaymentLink = new StringRequest(Request.Method.POST, "https://quiz-api.example/api/index.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            dialog.dismiss();
                            G.logMessage("PAYMENT VERIFY LINK :> " + response);
                            JSONObject str = null;
                            try {
                                str = new JSONObject(response);
                                // The link is stored under VERIFY_PAYMENT_LINK before the purchase
                                // flow starts; a reply without "LINK" throws here and the purchase
                                // is never launched.
                                G.setPrefString("VERIFY_PAYMENT_LINK",str.getString("LINK"));

                                // The request code 0 is the one handleActivityResult receives back
                                // in onActivityResult.
                                billing.launchPurchaseFlow(G.currentActivity, pendingProduct, 0, purchaseListener, "");

                            } catch (JSONException e) {
                                dialog.dismiss();
                                G.logMessage("JSON :> "+e.toString());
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
                    // This request identifies only the app package; it carries no product or user
                    // data.
                    Map<String, String> params = new HashMap<>();
                    params.put("ACTION", "PURCHASE");
                    params.put("ORDER", "LINK");
                    params.put("PACKAGE", G.appContext.getPackageName());

                    return params;
                }
            };

            getPaymentLink.setRetryPolicy(new DefaultRetryPolicy(10000,
                    0, 1.0f));

            RequestQueue queue = Volley.newRequestQueue(G.appContext);

            queue.add(getPaymentLink);

        }else{

            if(!billingAvailable){
                G.showLongToast("آندروید مارکت " +G.storeName+ " را نصب کنید.");
            }
            else{
                setupBilling();
                G.showLongToast("لطفاً مجددا! تلاش نمایید");
            }
        }
    }

    // ******************* END PAYMENT HANDLER *******************

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive here from both the store purchase flow and the rewarded video. Each is
        // handled in its own try block, so a failure in one does not skip the other.
        super.onActivityResult(requestCode, resultCode, data);
        G.logMessage("P:> onActivityResult(" + requestCode + "," + resultCode + "," + data);

        try {
            // handleActivityResult returns whether billing consumed the result and fires
            // purchaseListener; if billing was never created, the exception is caught and logged.
            if (!billing.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                G.logMessage("P:> onActivityResult handled by IABUtil.");
            }
        }
        catch (Exception e){
            G.logMessage("P:>  Exception : "+e.toString());
        }


        try {

            // 36 is the request code of the rewarded video
            if (requestCode == 36) {

                // -1 is returned when the extra is missing, so only a positive award value pays
                // out.
                int result = data.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE", -1);

                // The reward range doubles when G.awardMultiplier is above 1: 100–300 instead of
                // 50–150.
                if (result > 0) {
                    if (G.awardMultiplier>1) {
                        showCoinDialog(G.randomInt(100,300));
                    } else {
                        showCoinDialog(G.randomInt(50,150));
                    }
                    // The award flag and time are recorded alongside the coin credit.
                    G.setPrefBool("CLICK_VIDEO_AWARD", true);
                    G.setPrefString("CLICK_VIDEO_AWARD_TIME", "" + (System.currentTimeMillis()));
                    G.showAwardToast();
                }
            }

        }
        catch (Exception e){
            G.logMessage("TAPSELL:>  Exception : "+e.toString());
        }

    }

    /**
     * Counts the label down one unit per loop, sleeping 1 ms and posting each value, and stops at
     * finalValue inclusive; 5000 to 3000 posts 2001 updates.
     */
    private void animateCountDown(final TextView counter, final int finalValue, final int startValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = startValue; i >= finalValue; i--) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final int value=i;
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            counter.setText(""+G.formatNumber(value));
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * The counting-up twin of animateCountDown: it runs from startValue to finalValue inclusive,
     * one posted update per step.
     */
    private void animateCountUp(final TextView counter, final int finalValue, final int startValue) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = startValue; i <= finalValue; i++) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final int value=i;
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            counter.setText(""+G.formatNumber(value));
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Asks the video SDK whether an award video is available and plays it only if the SDK reports
     * success, a video is available, and the AD_ACTIVE_TAPSELL flag (default true) allows it.
     * Otherwise it shows a toast.
     */
    private void showRewardedVideo() {


        G.showLongToast("شکیبا باشید...");

        DeveloperInterface.getInstance(G.currentActivity).
                checkCtaAvailability(G.currentActivity,
                        DeveloperInterface.DEFAULT_MIN_AWARD,
                        32,
                        new CheckCtaAvailabilityResponseHandler() {
                            @Override
                            public void onResponse(Boolean state, Boolean isCtaAvailable) {

                                boolean tapsellActive = G.getPrefBool("AD_ACTIVE_TAPSELL", true);

                                if (state) {
                                    if (isCtaAvailable && tapsellActive) {
                                        // Request code 36 must match the check in
                                        // onActivityResult, or the reward is never granted.
                                        DeveloperInterface.getInstance(G.currentActivity).
                                                showNewVideo(G.currentActivity,
                                                        36,
                                                        DeveloperInterface.DEFAULT_MIN_AWARD,
                                                        32);
                                    } else {
                                        G.showLongToast("فعلاً خبری نیست. بهتره روی تبلیغات کلیک کنید.");
                                    }
                                } else {
                                    G.showLongToast("به اینترنت متصل نیستی!");
                                }
                            }
                        });

    }

    /**
     * Configures the click-award ads and the video SDK. It runs after bindViews, because both use
     * G.currentActivity.
     */
    private void initAds(){

        // init adad for click award
        if (!G.getPrefBool("AD_ADAD", true)) {
            // The banner SDK is switched off only when the AD_ADAD flag was stored as false; an
            // unset flag leaves it on.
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

            // A banner click only records flags and timestamps here; no coins are added in this
            // class.
            @Override
            public void onClick() {
                G.playSound(0);
                G.setPrefBool("CLICK_BANNER_AWARD", true);
                G.setPrefString("CLICK_BANNER_AWARD_TIME", "" + (System.currentTimeMillis()));
                G.setPrefString("CLICK_TIME", "" + (System.currentTimeMillis()));
                G.setPrefBool("CLICK_ADAD", true);
            }
        });


        // init tapsell for video award
        DeveloperInterface.getInstance(G.currentActivity).init(G.encodedSeed, G.currentActivity);

    }

    /**
     * Bundle.getInt returns 0 for a missing key, so an Intent carrying only COUNTRY and CITY, like
     * the one from the country dialog, leaves stageId at 0.
     */
    private void readIntentExtras() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stageId = extras.getInt("ID");
            countryId = extras.getInt("COUNTRY");
            cityId = extras.getInt("CITY");
        }
    }

    /**
     * Besides binding the views, this makes this instance G.currentActivity, which the dialogs and
     * launches use as their context.
     */
    private void bindViews() {
        G.currentActivity = this;
        walletLayout = (LinearLayout) findViewById(R.id.Select_llWallet);
        lockImage = (ImageView) findViewById(R.id.Select_ivLock);
        titleText = (TextView) findViewById(R.id.Supporter_tvTitle);
        faNameText = (TextView) findViewById(R.id.Select_tvFaName);
        moneyText = (TextView) findViewById(R.id.Select_tvMoney);
        numberText = (TextView) findViewById(R.id.Select_tvNumber);
        learnMoneyText = (TextView) findViewById(R.id.Select_tvLearnMoney);
        learnButton = (Button) findViewById(R.id.Select_btnLearn);
        reviewButton = (Button) findViewById(R.id.Select_btnReview);
        memorizeButton = (Button) findViewById(R.id.Select_btnMemorize);
        examButton = (Button) findViewById(R.id.Select_btnExam);
        backButton = (ImageButton) findViewById(R.id.Select_ibtnBack);
    }

    /**
     * Runs again on return from the exam or learn screens. It restores this instance as
     * G.currentActivity, allows a new exam start and empties G.wordsBuffer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;
        canStartExam = true;
        G.wordsBuffer.clear();
    }

    /**
     * The first back press only shows a hint and arms exitPending; a second press within 2000 ms
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            G.showShortToast(getString(R.string.MSG_onBackPressed));
            new Handler().postDelayed(new Runnable() {
                @Override public void run() { exitPending=false; }
            }, 2000);
        }
    }
}
