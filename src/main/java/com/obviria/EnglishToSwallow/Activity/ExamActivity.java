/*
 * Runs one multiple-choice vocabulary exam: loadQuestion takes words from G.questions in a
 * shuffled order and places the correct meaning among three wrong ones, and each tap goes through
 * checkAnswer to nextQuestion or showWrongAnswer. A first wrong answer restarts from a new shuffle
 * unless the player pays to continue. Coins are a string under the MONEY preference that payMoney,
 * setMoney, showCoinDialog and showResults read and rewrite. Bought coins pass through
 * startPurchase, the BillingHelper purchase and consume flow, and server verification before
 * showCoinDialog credits them. Ads grant coins through onActivityResult and onResume. After the
 * last question, showResults unlocks the next city or country.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.network.volley.http.i;
import com.network.volley.http.j;
import com.a.b.o;
import com.a.b.t;
import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.billing.BillingHelper;
import com.obviria.EnglishToSwallow.billing.BillingResult;
import com.obviria.EnglishToSwallow.billing.Purchase;
import com.obviria.EnglishToSwallow.model.LabelSet;
import com.obviria.EnglishToSwallow.model.LayoutRecord;
import com.obviria.EnglishToSwallow.model.SourceTargetPair;
import com.obviria.EnglishToSwallow.model.TextRecord;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

import ir.adad.AdListener;
import ir.adad.Adad;
import ir.tapsell.tapsellvideosdk.developer.CheckCtaAvailabilityResponseHandler;
import ir.tapsell.tapsellvideosdk.developer.DeveloperInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UI callbacks run on the main thread, while counting animations and spelling run on plain Threads
 * that change views only through runnables posted to G.handler. Only spelling and spellingThread
 * are read directly across threads, which is why those two are volatile.
 */
public class ExamActivity extends Activity {

    /**
     * True until the first loadQuestion call. That call uses it to build the first shuffle, clear
     * G.wordsBuffer and reveal the counter, wallet and helper panels exactly once.
     */
    private boolean firstLoad = true;
    /**
     * Loop flag of the spelling thread. speakWord and stopSpelling clear it, so the thread leaves
     * its loop at its next check, within about one second.
     */
    private volatile boolean spelling = true;
    /**
     * Identifies the current spelling thread. Each spellWord overwrites it, so an older thread
     * that no longer matches leaves its loop even while spelling stays true.
     */
    private volatile Thread spellingThread;
    private ImageButton backButton;
    private ImageButton speechButton;
    private ImageButton menuButton;
    private LinearLayout walletLayout;
    private LinearLayout helperLayout;
    private LinearLayout helpItemLayout;
    private LinearLayout falseItemLayout;
    private LinearLayout trueItemLayout;
    private LinearLayout redLayout;
    private TextView wordText;
    private TextView counterText;
    private TextView moneyText;
    private TextView awardText;
    private Button answer1Button;
    private Button answer2Button;
    private Button answer3Button;
    private Button answer4Button;
    private Button nextButton;
    private Button repeatButton;
    private Button wrongButton;
    private Button yesButton;
    private LinearLayout winContentLayout;
    /**
     * Maps an exam position to an index in G.questions. It is rebuilt by shuffleChoices at the
     * first load and after every wrong answer.
     */
    private ArrayList<Integer> choiceIndexes = new ArrayList<>();
    /**
     * Position of the current question. It starts at -1 so that onCreate's pre-increment loads
     * position 0. showContinueDialog, the No button and onBackPressed reset it to -1, so the next
     * nextQuestion call restarts at 0.
     */
    private int questionIndex = -1;
    private String correctAnswer;
    private String currentWord;
    /**
     * Set by the first wrong answer to a question. While it is set, further wrong taps only shake
     * the correct button, and the next correct tap resets and reshuffles instead of advancing.
     */
    private boolean wrongShown;
    /**
     * Blocks checkAnswer while the slide animations of nextQuestion run. It is cleared when the
     * incoming content animation ends.
     */
    private boolean busy;
    /**
     * Coins earned in the current run. nextQuestion adds to it per correct answer and zeroes it
     * after a wrong answer, and showResults pays it into MONEY.
     */
    private int reward = 0;
    private TextView winAwardText;
    private TextView winWrongText;
    private TextView winMoneyText;
    private LinearLayout contentLayout;
    private LinearLayout continueLayout;
    private LinearLayout settingsLayout;
    private LinearLayout counterBoxLayout;
    /**
     * Stage, country and city identifiers default to 1 and are replaced by intent extras.
     * showResults and the next button derive the following stage from them.
     */
    private int stageId = 1;
    private int countryId = 1;
    private int cityId = 1;
    private ImageView helperImage;
    private boolean helpVisible;
    private boolean exitPending;
    private boolean settingsOpen;
    private boolean continueVisible;
    /**
     * Price factor for continuing after a wrong answer. Each paid continue raises it by one, so
     * later continues cost more.
     */
    private int multiplier = 1;
    private Button noButton;
    private TextView continueMoneyText;
    /**
     * Words already recorded as wrong during this activity, so each one is added to G.wordsBuffer
     * only once.
     */
    private ArrayList<String> wrongWords = new ArrayList<>();
    private Dialog walletDialog;
    private Dialog coinDialog;
    private Dialog helperDialog;
    private Dialog countryDialog;

    /**
     * Stays null when the chosen store's app is not installed. onActivityResult relies on its try
     * block to absorb that case.
     */
    BillingHelper billing;
    /**
     * Set only by the setup callback after a successful result. startPurchase launches nothing
     * until it is true.
     */
    boolean setupDone = false;
    boolean billingAvailable = false;
    /**
     * Maps a product identifier to a coin amount. The amount is sent to the server as MONEY and,
     * after verification, credited through showCoinDialog.
     */
    Map<String, Integer> moneyProducts = new HashMap<>();
    Map<String, Integer> premiumProducts = new HashMap<>();
    Map<String, Integer> subscriptionProducts = new HashMap<>();
    /**
     * Product chosen by the last startPurchase call. purchaseListener acts only on a purchase
     * whose product equals it.
     */
    String pendingProduct = "";
    BillingHelper.InventoryListener setupListener;
    BillingHelper.ConsumeListener consumeListener;
    BillingHelper.PurchaseListener purchaseListener;

    /**
     * The order matters. bindViews fills the view fields and G.currentActivity that the dialogs,
     * ads and listeners use. loadExtras must run before anything reads the stage ids. The
     * pre-increment turns questionIndex from -1 into 0 for the first question.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        bindViews();
        loadExtras();
        bindListeners();
        initAds();
        setupBilling();
        loadQuestion(++questionIndex);
        G.updateGameAward();
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a bundle lacking CITY sets cityId to 0 instead
     * of keeping the default of 1. With no extras at all, the defaults of 1 stay.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            stageId = extras.getInt("ID");
            countryId = extras.getInt("COUNTRY");
            cityId = extras.getInt("CITY");
        }
    }

    /**
     * Deducts cost from the MONEY preference when the balance covers it, animates the counter
     * through setMoney, and returns true. When it does not, nothing is charged: the wallet dialog
     * opens with a toast and false is returned, so callers apply their effect only on true. A cost
     * equal to the balance succeeds and leaves 0. A non-numeric stored value makes
     * Integer.parseInt throw.
     */
    private boolean payMoney(int cost) {
        boolean payed = false;
        int money = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
        if (cost <= money) {
            setMoney((money - cost));
            payed = true;
        } else {
            showWalletDialog();
            G.showLongToast("\u0628\u0647 \u0645\u06cc\u0632\u0627\u0646 \u06a9\u0627\u0641\u06cc \u067e\u0648\u0644 \u0646\u062f\u0627\u0631\u06cc\u062f.");
        }
        return payed;
    }

    /**
     * Writes the new balance first, then animates moneyText between the old and the new value;
     * equal values are only stored. Example: going from 500 to 400 runs animateCountDown from 500
     * down to 400, posting 101 text updates about a millisecond apart.
     */
    private void setMoney(int newMonmey) {
        int money = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
        G.setPrefString("MONEY", "" + newMonmey);
        if (money < newMonmey)
            animateCountUp(moneyText, newMonmey, money);
        if (money > newMonmey)
            animateCountDown(moneyText, newMonmey, money);
    }

    // Offers to continue the exam for a price once enough questions are answered
    private void showContinueDialog() {
        // The price grows with the position reached and with each paid continue. At questionIndex
        // 5 with multiplier 1 it is 5*1*2*10 = 100. After paying, multiplier becomes 2, and a
        // wrong answer at index 8 then costs 320. The price is fixed when the dialog is built, and
        // the Yes listener captures it.
        int price = questionIndex * multiplier * 2 * 10;

        // Below G.minAnsweredToContinue the panel is skipped and questionIndex becomes -1. The
        // next correct tap then goes through nextQuestion's wrongShown branch and restarts at
        // position 0 of a new shuffle.
        if (questionIndex >= G.minAnsweredToContinue) {
            continueVisible = true;
            continueMoneyText.setText(Html.fromHtml(" \u0628\u0647\u0627\u0621 <font color='#f39c12'>" + G.formatNumber(price) + "</font> \u0631\u06cc\u0627\u0644"));
            YoYo.with(Techniques.FadeIn).duration(200).playOn(continueLayout);
            continueLayout.setVisibility(View.VISIBLE);
        } else {
            questionIndex = -1;
        }

        // Listeners are reattached on every wrong answer, replacing earlier ones, so each holds
        // the current price. Yes charges through payMoney. On success it steps questionIndex back
        // one, so the increment in nextQuestion lands on the same position, although resetAnswers
        // reshuffles which question sits there. If payment fails, the panel stays up and the
        // wallet opens.
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (payMoney(price)) {
                    continueVisible = false;
                    YoYo.with(Techniques.FadeOut).duration(400).playOn(continueLayout);
                    continueLayout.setVisibility(View.GONE);
                    multiplier++;
                    questionIndex--;
                    G.playSound(0);
                }
            }
        });

        // No hides the panel and sets questionIndex to -1. This gives the same restart as a
        // position below the threshold; onBackPressed does the same.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueVisible = false;
                YoYo.with(Techniques.FadeOut).duration(400).playOn(continueLayout);
                continueLayout.setVisibility(View.GONE);
                questionIndex = -1;
                G.playSound(0);
            }
        });

        // Taps on the panel's backdrop only shake the inner content, so the player has to choose
        // Yes or No.
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(2);
                LinearLayout llContent = (LinearLayout) findViewById(R.id.ExamContinue_llContent);
                YoYo.with(Techniques.Shake).duration(400).playOn(llContent);
            }
        });
    }


    /**
     * Builds a fullscreen wallet dialog showing the MONEY and CREDIT balances, with a page of six
     * coin packs behind the shop button. Each pack button calls startPurchase with its product id
     * and then dismisses; that id must match a key of moneyProducts for the purchase to be
     * consumed and credited. The video button calls showRewardedVideo. Any exception while
     * building the dialog, such as a non-numeric balance, is printed and no dialog appears.
     */
    public void showWalletDialog() {
        try {
            G.playSound(0);
            walletDialog = new Dialog(G.currentActivity,
                    android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

            walletDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            walletDialog.setContentView(R.layout.dialog_wallet);

            // This local shadows the field of the same name. It is the dialog's main page, which
            // the shop and back buttons swap with moneyBoxLayout.
            final LinearLayout walletLayout = (LinearLayout) walletDialog.findViewById(R.id.DialogWallet_llWallet);
            TextView textMoney = (TextView) walletDialog.findViewById(R.id.DialogWallet_tvMoney);
            TextView textCredit = (TextView) walletDialog.findViewById(R.id.DialogWallet_tvCredit);
            ImageButton closeButton = (ImageButton) walletDialog.findViewById(R.id.DialogWallet_ibtnClose);
            Button seeVideoButton = (Button) walletDialog.findViewById(R.id.DialogWallet_btnSeeVideo);
            Button shopButton = (Button) walletDialog.findViewById(R.id.DialogWallet_btnShop);
            Button debtButton = (Button) walletDialog.findViewById(R.id.DialogWallet_btnDebt);
            closeButton.setSoundEffectsEnabled(false);
            debtButton.setSoundEffectsEnabled(false);
            shopButton.setSoundEffectsEnabled(false);
            seeVideoButton.setSoundEffectsEnabled(false);
            ImageButton backButton = (ImageButton) walletDialog.findViewById(R.id.DialogWallet_ibtnBack);
            final LinearLayout moneyBoxLayout = (LinearLayout) walletDialog.findViewById(R.id.DialogWallet_llMoneyBox);
            Button moneyBox1 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox1);
            Button moneyBox2 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox2);
            Button moneyBox3 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox3);
            Button moneyBox4 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox4);
            Button moneyBox5 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox5);
            Button moneyBox6 = (Button) walletDialog.findViewById(R.id.DialogWallet_btnMoneyBox6);
            moneyBox1.setSoundEffectsEnabled(false);
            moneyBox2.setSoundEffectsEnabled(false);
            moneyBox3.setSoundEffectsEnabled(false);
            moneyBox4.setSoundEffectsEnabled(false);
            moneyBox5.setSoundEffectsEnabled(false);
            moneyBox6.setSoundEffectsEnabled(false);
            backButton.setSoundEffectsEnabled(false);
            // The balances are parsed only when the dialog opens, so the texts do not follow later
            // balance changes while it is shown.
            int money = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
            int credit = Integer.parseInt(G.getPrefString("CREDIT", "0"));
            textMoney.setText("" + G.formatNumber(money));
            textCredit.setText("" + G.formatNumber(credit));

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.playSound(0);
                    walletDialog.dismiss();
                }
            });

            seeVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.playSound(0);
                    showRewardedVideo();
                    walletDialog.dismiss();
                }
            });

            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    walletLayout.setVisibility(View.GONE);
                    moneyBoxLayout.setVisibility(View.VISIBLE);
                }
            });

            debtButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
                    walletLayout.setVisibility(View.VISIBLE);
                }
            });

            // The six pack buttons differ only in their product id. Keep them in step with the
            // keys that setupBilling puts into moneyProducts.
            moneyBox1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox1");
                    walletDialog.dismiss();
                }
            });

            moneyBox2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox2");
                    walletDialog.dismiss();
                }
            });

            moneyBox3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox3");
                    walletDialog.dismiss();
                }
            });

            moneyBox4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox4");
                    walletDialog.dismiss();
                }
            });

            moneyBox5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox5");
                    walletDialog.dismiss();
                }
            });

            moneyBox6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    G.playSound(0);
                    startPurchase("MoneyBox6");
                    walletDialog.dismiss();
                }
            });


            // The animation style is set on the window attributes before show, so the opening
            // transition already uses it.
            walletDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;

            walletDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Credits money coins and money / 4 credit, with integer division, so 150 gives 37. Both
     * preferences are written at once. After 500 ms a background thread counts the dialog texts up
     * from 0: coins step every 33 ms and credit every 100 ms, each step posted to G.handler.
     * Example: 100 coins take about 3.3 s, plus 2.5 s for 25 credit. The balances are saved before
     * the dialog appears, so closing it early loses nothing.
     */
    public void showCoinDialog(final int money) {
        G.playSound(1);
        coinDialog = new Dialog(G.currentActivity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        coinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        coinDialog.setContentView(R.layout.dialog_coin);

        final TextView coinText = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCoin);
        final TextView creditText = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCredit);

        coinText.setText("0");
        creditText.setText("0");

        // setMoney also animates the main money counter, separately from the dialog's own count.
        setMoney(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)) + money);
        final int credit = money / 4;
        int storedCredit = Integer.parseInt(G.getPrefString("CREDIT", "0"));
        G.setPrefString("CREDIT", "" + (storedCredit + credit));

        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i <= money; i++) {
                            final int d = i;
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    coinText.setText("+ " + G.formatNumber(d));
                                }
                            });
                            try {
                                Thread.sleep(33);
                            } catch (InterruptedException e) {
                                G.logMessage("EXAM -> " + e.toString());
                            }
                        }
                        for (int i = 0; i <= credit; i++) {
                            final int d = i;
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    creditText.setText("+ " + G.formatNumber(d));
                                }
                            });
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                G.logMessage("EXAM -> " + e.toString());
                            }
                        }
                    }
                }).start();
            }
        }, 500);


        ImageButton closeButton = (ImageButton) coinDialog.findViewById(R.id.DialogCoin_ibtnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(0);
                coinDialog.dismiss();
            }
        });

        coinDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;

        coinDialog.show();
    }

    /**
     * Announces the next country with a text and a spoken line. Its start button loads that
     * country's cities, preloads the word range of the first one and opens SelectActivity at city
     * 1. countryIndex is 1-based, so 2 reads G.countries.get(1). The flag image is flag_1 whatever
     * the country.
     */
    private void showCountryDialog(final int countryIndex) {
        G.playSound(0);
        countryDialog = new Dialog(G.currentActivity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        countryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        countryDialog.setContentView(R.layout.dialog_country);

        ImageView imageFlag = (ImageView) countryDialog.findViewById(R.id.DialogCountry_ivFlag);
        TextView text = (TextView) countryDialog.findViewById(R.id.DialogCountry_tvText);
        Button startButton = (Button) countryDialog.findViewById(R.id.DialogCountry_btnNext);

        imageFlag.setImageResource(R.drawable.flag_1);

        // G.countries is loaded on demand here, in showResults and in the next button, so callers
        // need not preload it.
        if (G.countries.size() == 0) G.loadCountries();
        TextRecord country = G.countries.get(countryIndex - 1);
        text.setText(Html.fromHtml("\u0632\u0645\u0627\u0646 \u0622\u0646 \u0631\u0633\u06cc\u062f\u0647 \u06a9\u0647 \u0628\u0647 \u06a9\u0634\u0648\u0631 " + country.faName + " \u0633\u0641\u0631 \u06a9\u0646\u06cc\u0645."));

        // QUEUE_FLUSH drops any utterance in progress, such as a spelling sequence.
        G.tts.speak("It is time we travel to " + country.enName, TextToSpeech.QUEUE_FLUSH, null);

        startButton.setSoundEffectsEnabled(false);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(0);
                G.loadCities(countryIndex);
                LayoutRecord city = G.cities.get(0);
                G.loadWordRange(city.startWord, city.endWord);

                Intent intent = new Intent(ExamActivity.this, SelectActivity.class);
                intent.putExtra("COUNTRY", city.country);
                intent.putExtra("CITY", 1);
                startActivity(intent);
                finish();
            }
        });

        countryDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;

        countryDialog.show();
    }

    /**
     * Shows message as HTML in a fullscreen dialog with a close button. verifyPurchase uses it for
     * failed verifications.
     */
    public void showHelperDialog(String message) {
        helperDialog = new Dialog(G.currentActivity,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        helperDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helperDialog.setContentView(R.layout.dialog_helper);

        ImageButton closeButton = (ImageButton) helperDialog.findViewById(R.id.DialogHelper_ibtnClose);

        TextView helperText = (TextView) helperDialog.findViewById(R.id.DialogHelper_tvText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(0);
                helperDialog.dismiss();
            }
        });

        helperText.setText(Html.fromHtml(message));

        helperDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;

        helperDialog.show();
    }

    /**
     * Fills the product tables, picks the signing key, checks that the store app named by
     * G.storeName is installed, and then starts BillingHelper setup. Purchase handling is split
     * across listeners: purchaseListener receives the launchPurchaseFlow result, coin packs go on
     * to consumeAsync, and consumeListener verifies them. Premium and subscription products are
     * verified directly because they are not consumed. Running this again, as startPurchase does,
     * rebuilds the helper, while the map puts replace identical keys so the tables do not grow.
     */
    public void setupBilling() {
        G.logMessage("P:> Creating IAB helper.");
        premiumProducts.put("RemoveAds", 2000);

        moneyProducts.put("MoneyBox1", 10000);
        moneyProducts.put("MoneyBox2", 20000);
        moneyProducts.put("MoneyBox3", 30000);
        moneyProducts.put("MoneyBox4", 60000);
        moneyProducts.put("MoneyBox5", 140000);
        moneyProducts.put("MoneyBox6", 300000);


        // Each supported store pairs a package check with its own public key. A missing store app
        // returns before setup and leaves billingAvailable false, which startPurchase then reports
        // to the player.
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

        // The inventory listener has no overrides, and a successful setup does not query owned
        // items.
        setupListener = new BillingHelper.InventoryListener() {};

        // setupDone becomes true only on success. A failed setup leaves it false, so the next
        // startPurchase calls setupBilling again.
        billing.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                G.logMessage("P:> Setup finished.");
                if (!result.isSuccess()) {
                    G.logMessage("P:> Problem setting up in-app billing: " + result);
                    return;
                }
                if (billing == null) return;

                G.logMessage("P:> Setup successful. Querying inventory.");
                setupDone = true;
            }
        });

        // Coin packs are verified only after consumption succeeds, so the same product can be
        // bought again. A failed consumption is only logged and credits nothing.
        consumeListener = new BillingHelper.ConsumeListener() {
            public void onConsumeFinished(Purchase purchase, BillingResult result) {
                G.logMessage("P:> Consumption finished. Purchase: " + purchase + ", result: " + result);

                if (billing == null) return;

                if (result.isSuccess()) {
                    verifyPurchase(purchase);
                    G.logMessage("P:> Consumption successful. Provisioning.");
                } else {
                    G.logMessage("P:> Error while consuming: " + result);
                }

                G.logMessage("P:> End consumption flow.");
            }
        };

        // A failure result returns before the purchase object is read, since its product id drives
        // the routing. A product that matches a table but not pendingProduct is ignored, so only
        // the purchase the player just started is processed.
        purchaseListener = new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                if (billing == null) return;
                if (result.isFailure()) {
                    G.logMessage("P:> Error purchasing: " + result);
                    return;
                } else {
                    G.logMessage("P:> Purchase successful.");
                    G.logMessage("P:> info Purchase: " + purchase);
                }

                if(moneyProducts.containsKey(purchase.getSku())) {
                    if (purchase.getSku().equals(pendingProduct)) {
                        G.logMessage("P:> Start consume " + pendingProduct);
                        billing.consumeAsync(purchase, consumeListener);
                    }
                }
                else if(premiumProducts.containsKey(purchase.getSku())) {
                    if (purchase.getSku().equals(pendingProduct)) {
                        G.logMessage("P:> Thank you for upgrading to premium!");
                        verifyPurchase(purchase);
                    }
                }
                else if (subscriptionProducts.containsKey(purchase.getSku())) {
                    if (purchase.getSku().equals(pendingProduct)) {
                        G.logMessage("P:> Thank you for subscribe!");
                        verifyPurchase(purchase);
                    }
                }
            }
        };
    }

    /**
     * Sends the purchase token, product, store, stored USER_EMAIL, coin amount and package name as
     * parameters of an i request, with a success and an error callback, behind a modal progress
     * dialog. The reply must be JSON with a RESPONSE field. ERR and NOT_PAY show a failure toast
     * and the long help text; anything else counts as success. A reply that is not JSON or lacks
     * RESPONSE raises JSONException, which is only logged, so nothing is credited.
     */
    private void verifyPurchase(final Purchase purchase) {
        final ProgressDialog dialog = ProgressDialog.show(G.currentActivity,
                null, "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u062a\u0631\u0627\u06a9\u0646\u0634..", true);

        i purchaseRequest = new i(1, "https://shop.example/api/market_az.php",
                new o.b_2<String>() {
                    @Override
                    public void a(String result) {
                        dialog.dismiss();
                        G.logMessage("VERIFY PAYMENT :> " + result);
                        try {
                            JSONObject jObject = new JSONObject(result);

                            if (jObject.getString("RESPONSE").equals("ERR")) {
                                G.showLongToast("\u062a\u0631\u0627\u06a9\u0646\u0634 \u0646\u0627\u0645\u0648\u0641\u0642!!");
                                showHelperDialog("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062e\u0631\u06cc\u062f \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f! <br>\u0627\u06cc\u0646 \u0627\u062d\u062a\u0645\u0627\u0644 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f \u06a9\u0647 \u062f\u0631 \u062d\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0631\u06cc\u062f \u0627\u062e\u062a\u0644\u0627\u0644\u06cc \u0628\u0648\u062c\u0648\u062f \u0622\u0645\u062f\u0647 \u0628\u0627\u0634\u062f. \u062f\u0631\u0635\u0648\u0631\u062a\u0640\u0640\u0640\u0640\u0640\u0640\u06cc \u06a9\u0647 \u0627\u0632 \u062d\u0633\u0627\u0628 \u0628\u0627\u0646\u06a9\u06cc \u0634\u0645\u0627 \u0645\u0628\u0644\u063a\u06cc \u06a9\u0633\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a\u060c \u0628\u0640\u0631\u0627\u06cc \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062e\u0640\u0640\u0640\u0640\u0631\u06cc\u062f \u062e\u0648\u062f \u0648 \u0634\u0627\u0631\u0698 \u06a9\u06cc\u0641\u200c\u067e\u0648\u0644\u060c \u0641\u0627\u06a9\u062a\u0640\u0640\u0648\u0631 \u062e\u0631\u06cc\u062f\u06cc \u06a9\u0647 \u0627\u0632 \u0637\u0631\u0641 \u0622\u0646\u0640\u0640\u062f\u0631\u0648\u06cc\u062f \u0645\u0627\u0631\u06a9\u062a \u0635\u0627\u062f\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u0640\u06cc \u0648 \u062a\u0648\u06a9\u0640\u0640\u0646 \u062e\u0631\u06cc\u062f \u062e\u0648\u062f \u0631\u0627 \u0627\u0632 \u0628\u062e\u0634 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u060c \u062f\u0631 \u0642\u0633\u0645\u062a\u00ab\u06a9\u0648\u067e\u0646 \u062a\u062e\u0641\u06cc\u0641\u00bb \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
                            }
                            else if (jObject.getString("RESPONSE").equals("NOT_PAY")) {
                                G.showLongToast("\u062a\u0631\u0627\u06a9\u0646\u0634 \u0646\u0627\u0645\u0648\u0641\u0642!!");
                                showHelperDialog("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062e\u0631\u06cc\u062f \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f! <br>\u0627\u06cc\u0646 \u0627\u062d\u062a\u0645\u0627\u0644 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f \u06a9\u0647 \u062f\u0631 \u062d\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0631\u06cc\u062f \u0627\u062e\u062a\u0644\u0627\u0644\u06cc \u0628\u0648\u062c\u0648\u062f \u0622\u0645\u062f\u0647 \u0628\u0627\u0634\u062f. \u062f\u0631\u0635\u0648\u0631\u062a\u0640\u0640\u0640\u0640\u0640\u0640\u06cc \u06a9\u0647 \u0627\u0632 \u062d\u0633\u0627\u0628 \u0628\u0627\u0646\u06a9\u06cc \u0634\u0645\u0627 \u0645\u0628\u0644\u063a\u06cc \u06a9\u0633\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a\u060c \u0628\u0640\u0631\u0627\u06cc \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062e\u0640\u0640\u0640\u0640\u0631\u06cc\u062f \u062e\u0648\u062f \u0648 \u0634\u0627\u0631\u0698 \u06a9\u06cc\u0641\u200c\u067e\u0648\u0644\u060c \u0641\u0627\u06a9\u062a\u0640\u0640\u0648\u0631 \u062e\u0631\u06cc\u062f\u06cc \u06a9\u0647 \u0627\u0632 \u0637\u0631\u0641 \u0622\u0646\u0640\u0640\u062f\u0631\u0648\u06cc\u062f \u0645\u0627\u0631\u06a9\u062a \u0635\u0627\u062f\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u0640\u06cc \u0648 \u062a\u0648\u06a9\u0640\u0640\u0646 \u062e\u0631\u06cc\u062f \u062e\u0648\u062f \u0631\u0627 \u0627\u0632 \u0628\u062e\u0634 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u060c \u062f\u0631 \u0642\u0633\u0645\u062a\u00ab\u06a9\u0648\u067e\u0646 \u062a\u062e\u0641\u06cc\u0641\u00bb \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
                            }
                            else {
                                G.showLongToast("\u062a\u0631\u0627\u06a9\u0646\u0634 \u0645\u0648\u0641\u0642");
                                // For coin packs, the amount from moneyProducts is credited
                                // through showCoinDialog. Then a second request is sent with
                                // ACTION USED, the token and the product. Its reply and errors are
                                // only logged, so the credit does not depend on it.
                                if (moneyProducts.containsKey(purchase.getSku())) {
                                    showCoinDialog(Integer.parseInt(moneyProducts.get(purchase.getSku()).toString()));
                                    G.showLongToast("\u0628\u0647 \u06a9\u06cc\u0641 \u067e\u0648\u0644 \u0634\u0645\u0627 " + moneyProducts.get(purchase.getSku()).toString() + " \u0631\u06cc\u0627\u0644 \u0627\u0641\u0632\u0648\u062f\u0647 \u0634\u062f.");

                                    i usedRequest = new i(1,
                                            "https://shop.example/api/market.php",
                                            new o.b_2<String>() {
                                                @Override
                                                public void a(String result) {
                                                    G.logMessage("USED PAYMENT :> " + result);
                                                }
                                            },
                                            new o.a_2() {
                                                @Override
                                                public void a(t error) {
                                                    G.logMessage("VOLLEY ERR: " + error.toString());
                                                }
                                            }
                                    ) {
                                        @Override
                                        protected Map<String, String> n() {
                                            Map<String, String> params = new HashMap<String, String>();
                                            params.put("ACTION", "USED");
                                            params.put("TOKEN", purchase.getToken());
                                            params.put("PRODUCT", purchase.getSku());
                                            return params;
                                        }
                                    };

                                    usedRequest.a(new com.a.b.d(10000, 0, 1.0F));

                                    j.a(G.appContext).a(usedRequest);
                                }
                                else if(premiumProducts.containsKey(purchase.getSku())) {

                                    G.showLongToast(premiumProducts.get(purchase.getSku()).toString());
                                } else if (subscriptionProducts.containsKey(purchase.getSku())) {

                                    G.showLongToast(subscriptionProducts.get(purchase.getSku()).toString());
                                }
                            }
                        } catch (JSONException e) {
                            dialog.dismiss();
                            G.logMessage("JSON :> " + e.toString());
                        }
                    }
                },
                new o.a_2() {
                    // The error callback posts the dismissal and the messages to G.handler, then
                    // logs the error.
                    @Override
                    public void a(t error) {
                        G.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                G.showLongToast("\u062a\u0631\u0627\u06a9\u0646\u0634 \u0646\u0627\u0645\u0648\u0641\u0642!!");
                                showHelperDialog("\u0627\u0637\u0644\u0627\u0639\u0627\u062a \u062e\u0631\u06cc\u062f \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f! <br>\u0627\u06cc\u0646 \u0627\u062d\u062a\u0645\u0627\u0644 \u0648\u062c\u0648\u062f \u062f\u0627\u0631\u062f \u06a9\u0647 \u062f\u0631 \u062d\u06cc\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0631\u06cc\u062f \u0627\u062e\u062a\u0644\u0627\u0644\u06cc \u0628\u0648\u062c\u0648\u062f \u0622\u0645\u062f\u0647 \u0628\u0627\u0634\u062f. \u062f\u0631\u0635\u0648\u0631\u062a\u0640\u0640\u0640\u0640\u0640\u0640\u06cc \u06a9\u0647 \u0627\u0632 \u062d\u0633\u0627\u0628 \u0628\u0627\u0646\u06a9\u06cc \u0634\u0645\u0627 \u0645\u0628\u0644\u063a\u06cc \u06a9\u0633\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a\u060c \u0628\u0640\u0631\u0627\u06cc \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u062e\u0640\u0640\u0640\u0640\u0631\u06cc\u062f \u062e\u0648\u062f \u0648 \u0634\u0627\u0631\u0698 \u06a9\u06cc\u0641\u200c\u067e\u0648\u0644\u060c \u0641\u0627\u06a9\u062a\u0640\u0640\u0648\u0631 \u062e\u0631\u06cc\u062f\u06cc \u06a9\u0647 \u0627\u0632 \u0637\u0631\u0641 \u0622\u0646\u0640\u0640\u062f\u0631\u0648\u06cc\u062f \u0645\u0627\u0631\u06a9\u062a \u0635\u0627\u062f\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u0640\u06cc \u0648 \u062a\u0648\u06a9\u0640\u0640\u0646 \u062e\u0631\u06cc\u062f \u062e\u0648\u062f \u0631\u0627 \u0627\u0632 \u0628\u062e\u0634 \u062a\u0646\u0638\u06cc\u0645\u0627\u062a\u060c \u062f\u0631 \u0642\u0633\u0645\u062a\u00ab\u06a9\u0648\u067e\u0646 \u062a\u062e\u0641\u06cc\u0641\u00bb \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.");
                            }
                        });
                        G.logMessage("VOLLEY ERR: " + error.toString());
                    }
                }
        ) {
            // Parameters are built when the request asks for them, reading the purchase and the
            // product tables at that moment. The log line repeats them with the token replaced by
            // asterisks.
            @Override
            protected Map<String, String> n() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("ACTION", "PURCHASE");
                params.put("MARKET", G.storeName);
                params.put("USER_EMAIL", G.getPrefString("USER_EMAIL", ""));
                params.put("TOKEN", purchase.getToken());
                params.put("PRODUCT", purchase.getSku());

                if (moneyProducts.containsKey(purchase.getSku())) {
                    params.put("MONEY", moneyProducts.get(purchase.getSku()).toString());
                } else if(premiumProducts.containsKey(purchase.getSku())) {
                    params.put("MONEY", premiumProducts.get(purchase.getSku()).toString());
                } else if (subscriptionProducts.containsKey(purchase.getSku())) {
                    params.put("MONEY", premiumProducts.get(purchase.getSku()).toString());
                }

                params.put("PACKAGE", getApplicationContext().getPackageName());
                G.logMessage("https://shop.example/api/market.php?ACTION=PURCHASE&MARKET=" + G.storeName +
                        "&EMAIL=" + G.getPrefString("USER_EMAIL", "") + "&TOKEN=***" +
                        "&PRODUCT=" + params.get("PRODUCT") + "&MONEY=" + params.get("MONEY") + "&PACKAGE=" + getApplicationContext().getPackageName());
                return params;
            }
        };

        purchaseRequest.a(new com.a.b.d(10000, 0, 1.0F));

        j.a(G.appContext).a(purchaseRequest);
    }

    /**
     * Records pendingProduct first, because purchaseListener ignores any other product. When
     * billing is ready, it requests a link from the server with ACTION PURCHASE and ORDER LINK,
     * stores the LINK field under VERIFY_PAYMENT_LINK, and only then launches the purchase flow
     * with request code 0 and an empty payload. When the store app is missing, a toast names
     * G.storeName. When setup has not finished, setup is restarted and the player is asked to try
     * again.
     */
    private void startPurchase(final String product) {
        pendingProduct = product;
        if(billingAvailable && setupDone) {

            final ProgressDialog dialog = ProgressDialog.show(G.currentActivity, null, "\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647 \u0633\u0627\u0632\u06cc..", true);

            i paythendRequest = new i(1, "https://shop.example/api/index.php",
                    new o.b_2<String>() {
                        @Override
                        public void a(String result) {
                            dialog.dismiss();
                            G.logMessage("PAYMENT VERIFY LINK :> " + result);
                            try {
                                JSONObject jObject = new JSONObject(result);

                                // getString throws before launchPurchaseFlow if LINK is absent, so
                                // the flow never starts on a malformed reply; the JSONException is
                                // only logged.
                                G.setPrefString("VERIFY_PAYMENT_LINK", jObject.getString("LINK"));

                                billing.launchPurchaseFlow(G.currentActivity, pendingProduct, 0, purchaseListener, "");

                            } catch (JSONException e) {
                                dialog.dismiss();
                                G.logMessage("JSON :> " + e.toString());
                            }
                        }
                    },
                    new o.a_2() {
                        @Override
                        public void a(t error) {
                            G.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    G.showLongToast("\u0639\u0645\u0644\u06cc\u0627\u062a \u0631\u0627\u0647 \u0627\u0646\u062f\u0627\u0632\u06cc \u062e\u0631\u06cc\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f!!");
                                }
                            });
                            G.logMessage("VOLLEY ERR: " + error.toString());
                        }
                    }
            ) {
                @Override
                protected Map<String, String> n() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("ACTION", "PURCHASE");
                    params.put("ORDER", "LINK");
                    params.put("PACKAGE", G.appContext.getPackageName());
                    return params;
                }
            };

            paythendRequest.a(new com.a.b.d(10000, 0, 1.0F));

            j.a(G.appContext).a(paythendRequest);

        }
        else {
            if (billingAvailable == false) {
                G.showLongToast("\u0622\u0646\u062f\u0631\u0648\u06cc\u062f \u0645\u0627\u0631\u06a9\u062a " + G.storeName + " \u0631\u0627 \u0646\u0635\u0628 \u06a9\u0646\u06cc\u062f.");
            }
            else {
                // initiate again
                setupBilling();
                G.showLongToast("\u0644\u0637\u0641\u0627\u064b \u0645\u062c\u062f\u062f\u0627! \u062a\u0644\u0627\u0634 \u0646\u0645\u0627\u06cc\u06cc\u062f");
            }
        }
    }


    /**
     * Billing gets the first chance at every result. When billing is null, the exception is caught
     * and logged, and the video branch still runs. Request code 36 is the one passed to
     * showNewVideo, so only that result is read for a video award.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        G.logMessage("P:> onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            // Pass on the activity result to the helper for handling
            if (!billing.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                G.logMessage("P:> onActivityResult handled by IABUtil.");
            }
        } catch (Exception e) {
            G.logMessage("P:>  Exception : " + e.toString());
        }

        try {
            if (requestCode == 36) {
                // Handle video ad result
                int result = data.getIntExtra("TAPSELL_DIRECT_AWARD_RESPONSE", -1);
                if (result > 0) {
                    // With G.awardMultiplier above 1 the coin range is 100 to 300; otherwise it is
                    // 50 to 150.
                    if (G.awardMultiplier > 1) {
                        showCoinDialog(G.randomInt(100, 300));
                    } else {
                        showCoinDialog(G.randomInt(50, 150));
                    }

                    G.setPrefBool("CLICK_VIDEO_AWARD", true);
                    G.setPrefString("CLICK_VIDEO_AWARD_TIME", "" + System.currentTimeMillis());

                    G.showAwardToast();
                }
            }
        } catch (Exception e) {
            G.logMessage("TAPSELL:>  Exception : " + e.toString());
        }
    }

    /**
     * Reveals the three help items in a chain of 200 ms fades: the correct-answer item first, then
     * the wrong-answer item when it ends, then the hint item when that ends. Each item becomes
     * visible in its own animation start or right after, so none shows early. helpVisible is set
     * at once, not after the chain, so a second tap on the helper during the 600 ms chain already
     * hides the panel.
     */
    private void showHelp() {
        G.playSound(0);

        final Techniques anim = Techniques.FadeInUp;
        YoYo.with(anim).duration(200).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                trueItemLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(anim).duration(200).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        falseItemLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        YoYo.with(anim).duration(200).playOn(helpItemLayout);
                        helpItemLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(falseItemLayout);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(trueItemLayout);
        helperImage.setImageResource(R.drawable.help_close);

        helpVisible = true;
    }

    /**
     * Mirrors showHelp in reverse order: the hint, wrong-answer and correct-answer items fade out
     * downward in turn, and only the last end hides all three views. helpVisible and the icon are
     * reset immediately, so callers see the panel as closed, and again when the chain ends.
     */
    private void hideHelp() {
        G.playSound(0);

        final Techniques anim = Techniques.FadeOutDown;
        YoYo.with(anim).duration(200).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(anim).duration(200).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        YoYo.with(anim).duration(200).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                helperImage.setImageResource(R.drawable.btn_help);
                                helpVisible = false;
                                helpItemLayout.setVisibility(View.GONE);
                                falseItemLayout.setVisibility(View.GONE);
                                trueItemLayout.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }).playOn(trueItemLayout);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(falseItemLayout);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(helpItemLayout);
        helperImage.setImageResource(R.drawable.btn_help);
        helpVisible = false;
    }

    /**
     * Counts view up from startNumber to stopNumer inclusive on a background thread, posting one
     * text update per unit after about 1 ms of sleep. The stop value comes before the start value
     * in the parameters. Going from 100 to 10100 posts 10001 updates, so large jumps take seconds
     * and the posts queue up on the UI thread.
     */
    private void animateCountUp(final TextView view, final int stopNumer, final int startNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = startNumber; i <= stopNumer; i++) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        G.logMessage("EXAM -> " + e.toString());
                    }
                    final int d = i;
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setText("" + G.formatNumber(d));

                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same as animateCountUp but counts down from startNumber to stopNumer inclusive. An
     * interrupted sleep is logged and the loop continues.
     */
    private void animateCountDown(final TextView view, final int stopNumer, final int startNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = startNumber; i >= stopNumer; i--) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        G.logMessage("EXAM -> " + e.toString());
                    }
                    final int d = i;
                    G.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setText("" + G.formatNumber(d));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Compares the tapped button's displayed text with answer. Taps during animations are ignored
     * while busy is set. The help panel is closed on every tap, even an ignored one.
     */
    private void checkAnswer(Button button, String answer) {
        if (!busy) {
            if (button.getText().toString().equals(answer)) {
                nextQuestion();
            } else {
                showWrongAnswer();
            }
        }

        if (helpVisible) {
            hideHelp();
        }
    }

    /**
     * The first wrong tap on a question offers a continue through showContinueDialog, shows the
     * red overlay and the alert, marks the correct button green and records the word. Further
     * wrong taps on the same question only shake the correct button. The word goes into
     * G.wordsBuffer as a source and target pair, which the back and review buttons hand on to
     * LearnActivity.
     */
    private void showWrongAnswer() {
        G.playSound(2);

        if (wrongShown) {
            Techniques anim = Techniques.Shake;
            // Every button whose text equals correctAnswer is handled, so two identical options
            // would both react.
            if (answer1Button.getText().toString().equals(correctAnswer))
                YoYo.with(anim).duration(400).playOn(answer1Button);
            if (answer2Button.getText().toString().equals(correctAnswer))
                YoYo.with(anim).duration(400).playOn(answer2Button);
            if (answer3Button.getText().toString().equals(correctAnswer))
                YoYo.with(anim).duration(400).playOn(answer3Button);
            if (answer4Button.getText().toString().equals(correctAnswer))
                YoYo.with(anim).duration(400).playOn(answer4Button);
        } else {
            showContinueDialog();

            wrongShown = true;

            YoYo.with(Techniques.FadeIn).duration(200).playOn(redLayout);
            redLayout.setVisibility(View.VISIBLE);

            if (answer1Button.getText().toString().equals(correctAnswer))
                answer1Button.setTextColor(Color.GREEN);
            if (answer2Button.getText().toString().equals(correctAnswer))
                answer2Button.setTextColor(Color.GREEN);
            if (answer3Button.getText().toString().equals(correctAnswer))
                answer3Button.setTextColor(Color.GREEN);
            if (answer4Button.getText().toString().equals(correctAnswer))
                answer4Button.setTextColor(Color.GREEN);

            YoYo.with(Techniques.FadeIn).duration(100).playOn(findViewById(R.id.Exam_tvWrongAlart));
            findViewById(R.id.Exam_tvWrongAlart).setVisibility(View.VISIBLE);

            // The check uses the raw word, so a word missed twice in one run, for example after a
            // restart shuffle, is buffered only once.
            if (!wrongWords.contains(currentWord)) {
                wrongWords.add(currentWord);

                SourceTargetPair pair = new SourceTargetPair();
                pair.source = currentWord;
                pair.target = correctAnswer;
                G.wordsBuffer.add(pair);
            }
        }
    }

    /**
     * Advances after a correct tap in one of three ways. After a wrong answer, it resets colours
     * and the shuffle, slides the old card out right and the new one in from the left at
     * questionIndex, and clears the run's reward. showContinueDialog left questionIndex at -1 for
     * a restart, which now becomes 0, or one lower for a paid continue. Past the last question, it
     * slides out and calls showResults. Otherwise it slides left, loads the next question and adds
     * a reward.
     */
    private void nextQuestion() {
        questionIndex++;
        if (wrongShown) {
            resetAnswers();

            // busy is set before the animations and cleared only when the incoming fade ends, so
            // taps in between are ignored.
            busy = true;
            G.playSound(0);
            YoYo.with(Techniques.SlideOutRight).duration(200).playOn(wordText);
            YoYo.with(Techniques.SlideOutRight).duration(300).playOn(answer1Button);
            YoYo.with(Techniques.SlideOutRight).duration(400).playOn(answer2Button);
            YoYo.with(Techniques.SlideOutRight).duration(500).playOn(answer3Button);
            YoYo.with(Techniques.SlideOutRight).duration(600).playOn(answer4Button);
            // The staggered durations of 200 to 700 ms make the pieces leave one after another.
            // The longest one, on contentLayout, carries the listener, so the question is swapped
            // only after everything has left.
            YoYo.with(Techniques.FadeOutRight).duration(700).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {


                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    loadQuestion(questionIndex);

                    YoYo.with(Techniques.SlideInLeft).duration(100).playOn(wordText);
                    YoYo.with(Techniques.SlideInLeft).duration(300).playOn(answer1Button);
                    YoYo.with(Techniques.SlideInLeft).duration(400).playOn(answer2Button);
                    YoYo.with(Techniques.SlideInLeft).duration(500).playOn(answer3Button);
                    YoYo.with(Techniques.SlideInLeft).duration(600).playOn(answer4Button);
                    YoYo.with(Techniques.FadeInLeft).duration(700).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            busy = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(contentLayout);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(contentLayout);
            // This runs in the same call, not in the callback, so the reward already reads 0 while
            // the new question slides in.
            reward = 0;
            awardText.setText(" ");
        } else if (questionIndex >= G.questions.size()) {
            busy = true;
            G.playSound(3);
            YoYo.with(Techniques.SlideOutLeft).duration(200).playOn(wordText);
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(answer1Button);
            YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(answer2Button);
            YoYo.with(Techniques.SlideOutLeft).duration(500).playOn(answer3Button);
            YoYo.with(Techniques.SlideOutLeft).duration(600).playOn(answer4Button);
            YoYo.with(Techniques.FadeOutLeft).duration(700).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    showResults();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(contentLayout);
        } else {
            busy = true;
            G.playSound(0);
            YoYo.with(Techniques.SlideOutLeft).duration(200).playOn(wordText);
            YoYo.with(Techniques.SlideOutLeft).duration(300).playOn(answer1Button);
            YoYo.with(Techniques.SlideOutLeft).duration(400).playOn(answer2Button);
            YoYo.with(Techniques.SlideOutLeft).duration(500).playOn(answer3Button);
            YoYo.with(Techniques.SlideOutLeft).duration(600).playOn(answer4Button);
            YoYo.with(Techniques.FadeOutLeft).duration(700).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {


                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The question is replaced while it is off screen, between the outgoing and
                    // the incoming slides.
                    loadQuestion(questionIndex);

                    YoYo.with(Techniques.SlideInRight).duration(100).playOn(wordText);
                    YoYo.with(Techniques.SlideInRight).duration(300).playOn(answer1Button);
                    YoYo.with(Techniques.SlideInRight).duration(400).playOn(answer2Button);
                    YoYo.with(Techniques.SlideInRight).duration(500).playOn(answer3Button);
                    YoYo.with(Techniques.SlideInRight).duration(600).playOn(answer4Button);
                    YoYo.with(Techniques.FadeInRight).duration(700).withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            busy = false;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    }).playOn(contentLayout);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).playOn(contentLayout);
            // Each correct answer grows the reward by G.randomInt(G.awardMultiplier,
            // G.awardMultiplier * 5); with a multiplier of 2 the bounds are 2 and 10. A multiplier
            // above 1 also gives the award text a yellow badge, which resetAnswers strips.
            G.updateGameAward();
            reward += G.randomInt(G.awardMultiplier, G.awardMultiplier * 5);
            awardText.setText("+ " + reward);
            if (G.awardMultiplier > 1) {
                G.setViewBackground(awardText, getResources().getDrawable(R.drawable.btn_item));
                awardText.setPadding(20, 15, 20, 15);
                awardText.setTextColor(Color.YELLOW);
            } else
                awardText.setTextColor(Color.WHITE);
            YoYo.with(Techniques.DropOut).duration(200).playOn(awardText);
        }
    }

    /**
     * Records progress and shows the win panel. With GAMEPLAY_UI_TRAVEL set, it unlocks the next
     * city of the current country, or, after the country's last city, the next country and its
     * first city. Otherwise it maps the finished cityId through fixed ranges to the country and
     * city to unlock. It then disables the review button if no word was missed, slides the play
     * controls away, pays the reward into MONEY, counts the results up and wires the result
     * buttons.
     */
    private void showResults() {
        if (G.countries.size() == 0) G.loadCountries();

        if (G.getPrefBool("GAMEPLAY_UI_TRAVEL", false)) {
            // Unlock the next city, or the first city of the next country
            if (countryId <= G.countries.size()) {
                if (cityId < G.cities.size()) {
                    int nextCityId = cityId + 1;
                    G.setPrefBool("IS_CITY" + (nextCityId) + "_UNBLOCK_OF_COUNTRY" + countryId, true);
                    G.setPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY" + countryId, (nextCityId));
                } else {
                    if (countryId != G.countries.size()) {
                        int nextCountryId = countryId + 1;
                        G.setPrefBool("IS_COUNTRY" + nextCountryId + "_UNBLOCK", true);
                        G.setPrefBool("IS_CITY" + 1 + "_UNBLOCK_OF_COUNTRY" + nextCountryId, true);

                        G.setPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY" + nextCountryId, 1);

                        G.setPrefInt("PLAY_THIS_COUNTRY", nextCountryId);
                    }
                }
            }
        }
        else {

            // Map the finished stage to the country and city it unlocks
            int newCountryId = 4;
            // newCountryId starts at 4 because two ranges rely on it. Range 11 to 18 sets country
            // 3 only while the next city stays inside it, and range 19 to 26 sets no country at
            // all.
            int newCityId = 1;

            // Each range turns cityId into the next city of its country and rolls over to city 1
            // of the next country after the last city. 1 to 4 give country 1, city cityId+1, so 4
            // gives country 2, city 1. 5 to 10 give country 2, city cityId-3. 11 to 18 give
            // country 3, city cityId-9. 19 to 26 give country 4, city cityId-17. 27 to 34 give
            // country 5, city cityId-25. 35 or more gives country 1, city 1. Example: cityId 10
            // gives 7, which becomes country 3, city 1.
            if (cityId <= 4) {
                G.logMessage("AAAAAAAAAAAAA");
                newCountryId=1;
                newCityId = cityId +1;
                if (newCityId == 5) {
                    newCountryId = 2;
                    newCityId = 1;
                    G.logMessage("AAAAAABBBBBBB");
                }
            }
            else if (cityId > 4 && cityId < 11) {
                newCountryId = 2;
                newCityId = cityId - 4 +1;
                G.logMessage("BBBBBBBBBBBBBB  " + newCityId);

                if (newCityId == 7) {
                    newCountryId= 3;
                    newCityId = 1;
                    G.logMessage("BBBBBBBCCCCCCCCCCC  " + newCityId);
                }
            }
            else if (cityId > 10 && cityId < 19) {
                newCityId = cityId - 10 +1;
                G.logMessage("DDDDDDDDDDDDDD  " + newCityId);

                if (newCityId == 9) {
                    newCityId = 1;
                    G.logMessage("DDDDDDDEEEEEEE  " + newCityId);
                } else {
                    newCountryId = 3;
                }
            }
            else if (cityId > 18 && cityId < 27) {
                newCityId = cityId-18 +1;
                G.logMessage("EEEEEEEEEEEEEE  " + newCityId);

                if (newCityId == 9) {
                    newCountryId = 5;
                    newCityId = 1;
                    G.logMessage("EEEEEEEEEEFFFFFFFFFFFFF  " + newCityId);
                }
            }
            else if (cityId > 26 && cityId < 35) {
                newCityId = cityId-26+1;
                newCountryId = 5;
                G.logMessage("FFFFFFFFFFFFFFFFFFFF  " + newCityId);
            }
            else {
                newCountryId = 1;
                newCityId = 1;
            }
            // PLAY_STAGE becomes cityId + 1 even where the mapping wrapped to country 1. The
            // unlock flags are only ever set to true, so replaying an earlier stage never locks
            // anything.
            G.setPrefInt("PLAY_STAGE", (cityId + 1));
            G.setPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY" + newCountryId, newCityId);
            G.setPrefBool("IS_CITY" + newCityId + "_UNBLOCK_OF_COUNTRY" + newCountryId, true);
            G.setPrefBool("IS_COUNTRY" + newCountryId + "_UNBLOCK", true);
            G.setPrefInt("PLAY_THIS_COUNTRY", newCountryId);


            G.logMessage(cityId + " >> country: " + newCountryId + " -> city: "+ newCityId);
        }

        // With no missed words, the review button is disabled and, on API 11 or later, where
        // setAlpha exists, also dimmed.
        if (G.wordsBuffer.size() == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) wrongButton.setAlpha(0.5f);
            wrongButton.setEnabled(false);
        }

        YoYo.with(Techniques.SlideOutUp).duration(200).playOn(counterBoxLayout);
        YoYo.with(Techniques.SlideOutRight).duration(200).playOn(menuButton);
        YoYo.with(Techniques.SlideOutRight).duration(200).playOn(helperLayout);
        YoYo.with(Techniques.SlideOutRight).duration(200).playOn(helpItemLayout);
        YoYo.with(Techniques.SlideOutRight).duration(200).playOn(falseItemLayout);
        YoYo.with(Techniques.SlideOutRight).duration(200).playOn(trueItemLayout);
        YoYo.with(Techniques.SlideOutDown).duration(200).playOn(speechButton);
        YoYo.with(Techniques.SlideOutLeft).duration(200).playOn(walletLayout);

        // The win panel appears when awardText finishes sliding out, after the other controls have
        // started leaving.
        YoYo.with(Techniques.SlideOutLeft).duration(200).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                YoYo.with(Techniques.FadeIn).duration(200).playOn(winContentLayout);
                winContentLayout.setVisibility(View.VISIBLE);
                // The reward is written straight into MONEY without setMoney, so the main money
                // counter is not animated. The panel counts from the old balance instead.
                int money = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
                int newMoney = money + reward;
                G.setPrefString("MONEY", "" + newMoney);

                winAwardText.setText("0");
                winWrongText.setText("0");
                winMoneyText.setText("" + money);

                G.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The three counts run in sequence on one background thread: the
                                // reward in 100 ms steps, the missed words in 200 ms steps, then
                                // the balance from money to newMoney in 100 ms steps. Example: a
                                // reward of 30 takes about 3 s to count and another 3 s for the
                                // balance.
                                for (int i = 0; i <= reward; i++) {
                                    final int d = i;
                                    G.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (d == 0)
                                                winAwardText.setText("0");
                                            else
                                                winAwardText.setText("+ " + d);
                                        }
                                    });
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        G.logMessage("EXAM -> " + e.toString());
                                    }
                                }
                                // The loop is inclusive, so it shows 0 first and ends at the
                                // buffer size. With 3 missed words it shows 0, 1, 2 and 3 over
                                // about 0.8 s.
                                for (int i = 0; i <= G.wordsBuffer.size(); i++) {
                                    final int d = i;
                                    G.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (d == 0)
                                                winWrongText.setText("0");
                                            else
                                                winWrongText.setText("" + d);
                                        }
                                    });
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        G.logMessage("EXAM -> " + e.toString());
                                    }
                                }
                                for (int i = money; i <= newMoney; i++) {
                                    final int d = i;
                                    G.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            winMoneyText.setText("" + d);
                                        }
                                    });
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        G.logMessage("EXAM -> " + e.toString());
                                    }
                                }
                            }
                        }).start();
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).playOn(awardText);

        // The overlay used for wrong answers is repainted green as the results background.
        G.setViewBackground(redLayout, getResources().getDrawable(R.drawable.bg_green));
        YoYo.with(Techniques.FadeIn).duration(200).playOn(redLayout);
        redLayout.setVisibility(View.VISIBLE);

        // The review button opens LearnActivity in WRONG mode, and finishes this screen, only when
        // words were missed.
        wrongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (G.wordsBuffer.size() > 0) {
                    G.playSound(0);
                    Intent intent = new Intent(ExamActivity.this, LearnActivity.class);
                    intent.putExtra("WRONG", true);
                    startActivity(intent);
                    finish();
                }
            }
        });

        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.showToast("REPEAT");
            }
        });

        // The next button mirrors the two unlock modes. In travel mode, G.cities.get(cityId) is
        // the next city, because the list is 0-based and cityId is 1-based, so from city 2 it
        // reads index 2, which is city 3. After the country's last city it offers the next country
        // through showCountryDialog, or finishes with a toast after the last country.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(0);
                if (G.countries.size() == 0) G.loadCountries();
                if (G.getPrefBool("GAMEPLAY_UI_TRAVEL", false)) {
                    G.logMessage(">>>>>> COUNTRY: " + countryId);
                    if (countryId <= G.countries.size()) {
                        if (cityId < G.cities.size()) {
                            int nextCityId = cityId + 1;
                            LayoutRecord city = G.cities.get(cityId);
                            G.loadWordRange(city.startWord, city.endWord);

                            Intent intent = new Intent(ExamActivity.this, SelectActivity.class);
                            intent.putExtra("ID", stageId);
                            intent.putExtra("COUNTRY", city.country);
                            intent.putExtra("CITY", nextCityId);
                            startActivity(intent);
                            finish();
                        } else {
                            if (countryId != G.countries.size()) {
                                int nextCountryId = countryId + 1;
                                showCountryDialog(nextCountryId);
                            } else {
                                G.showLongToast("\u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0633\u0641\u0631 \u062e\u0648\u062f \u0631\u0627 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u0627\u0646\u062f\u06cc\u062f.");
                                finish();
                            }
                        }
                    } else {
                        G.showLongToast("\u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0633\u0641\u0631 \u062e\u0648\u062f \u0631\u0627 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u0627\u0646\u062f\u06cc\u062f.");
                        finish();
                    }
                } else {
                    // In stage mode, G.cities is read as the full list of stages. stageId is then
                    // both the 1-based stage number and the 0-based index of the next stage, which
                    // is passed as ID stageId + 1; the last stage finishes with a toast.
                    if (stageId < G.cities.size()) {
                        int nextStageId = stageId + 1;
                        LayoutRecord city = G.cities.get(stageId);
                        G.loadWordRange(city.startWord, city.endWord);

                        Intent intent = new Intent(ExamActivity.this, SelectActivity.class);
                        intent.putExtra("ID", nextStageId);
                        intent.putExtra("COUNTRY", city.country);
                        intent.putExtra("CITY", city.city);
                        startActivity(intent);
                        finish();
                    } else {
                        G.showLongToast("\u0634\u0645\u0627 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0645\u0631\u0627\u062d\u0644 \u0631\u0627 \u0628\u0647 \u067e\u0627\u06cc\u0627\u0646 \u0631\u0633\u0627\u0646\u062f\u06cc\u062f.");
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Clears the wrong-answer state and reshuffles, so after a wrong answer the run continues
     * through a new order. nextQuestion calls it before reloading. The award badge is removed so
     * the next question starts plain.
     */
    private void resetAnswers() {
        wrongShown = false;
        YoYo.with(Techniques.FadeOut).duration(200).playOn(redLayout);

        answer1Button.setTextColor(Color.WHITE);
        answer2Button.setTextColor(Color.WHITE);
        answer3Button.setTextColor(Color.WHITE);
        answer4Button.setTextColor(Color.WHITE);

        awardText.setBackgroundResource(0);
        awardText.setPadding(0, 0, 0, 0);

        shuffleChoices();
    }

    /**
     * Displays position index of the current order. The first call also shuffles, clears
     * G.wordsBuffer so that only this exam's misses are collected, and reveals the counter, wallet
     * and helper panels after 500 ms. index must be below G.questions.size(); nextQuestion checks
     * that before calling.
     */
    private void loadQuestion(int index) {
        // The counter is 1-based, so index 0 shows 1.
        counterText.setText("" + (index + 1));

        if (firstLoad) {
            shuffleChoices();
            firstLoad = false;

            G.wordsBuffer.clear();

            G.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.SlideInDown).duration(1000).playOn(counterBoxLayout);
                    counterBoxLayout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInLeft).duration(1000).playOn(walletLayout);
                    walletLayout.setVisibility(View.VISIBLE);
                    YoYo.with(Techniques.FadeInRight).duration(1000).playOn(helperLayout);
                    helperLayout.setVisibility(View.VISIBLE);
                }
            }, 500);
        }

        // choiceIndexes separates the display order from G.questions: position index reads the
        // question index stored there.
        int choiceIndex = choiceIndexes.get(index);
        LabelSet question = G.questions.get(choiceIndex);

        currentWord = question.firstText;
        // checkAnswer compares the button text against correctAnswer, so it is stripped the same
        // way as the text put on the buttons.
        correctAnswer = stripNumbering(question.secondText);
        String wrong1 = stripNumbering(question.thirdText);
        String wrong2 = stripNumbering(question.fourthText);
        String wrong3 = stripNumbering(question.fifthText);

        wordText.setText(Html.fromHtml(currentWord));

        // The correct meaning lands in a random slot from 1 to 4. The three wrong meanings fill
        // the other slots in an order that depends on the slot, and none is repeated.
        switch (G.randomInt(1, 4)) {
            case 1:
                answer1Button.setText(Html.fromHtml(correctAnswer));
                answer2Button.setText(Html.fromHtml(wrong1));
                answer3Button.setText(Html.fromHtml(wrong2));
                answer4Button.setText(Html.fromHtml(wrong3));
                break;
            case 2:
                answer1Button.setText(Html.fromHtml(wrong1));
                answer2Button.setText(Html.fromHtml(correctAnswer));
                answer3Button.setText(Html.fromHtml(wrong2));
                answer4Button.setText(Html.fromHtml(wrong3));
                break;
            case 3:
                answer1Button.setText(Html.fromHtml(wrong2));
                answer2Button.setText(Html.fromHtml(wrong1));
                answer3Button.setText(Html.fromHtml(correctAnswer));
                answer4Button.setText(Html.fromHtml(wrong3));
                break;
            case 4:
                answer1Button.setText(Html.fromHtml(wrong3));
                answer2Button.setText(Html.fromHtml(wrong1));
                answer3Button.setText(Html.fromHtml(wrong2));
                answer4Button.setText(Html.fromHtml(correctAnswer));
                break;
        }

        // AUTO_SPEECH defaults to true, so each new question is spoken until the setting is turned
        // off.
        if (G.getPrefBool("AUTO_SPEECH", true)) {
            speakWord();
        }

        // Resetting all four texts to white also clears the red and green marks left by help
        // items.
        answer1Button.setTextColor(Color.WHITE);
        answer2Button.setTextColor(Color.WHITE);
        answer3Button.setTextColor(Color.WHITE);
        answer4Button.setTextColor(Color.WHITE);

    }

    /**
     * Builds a new position-to-question order sized to G.questions.size(), which loadQuestion
     * reads through choiceIndexes.get(index).
     */
    private void shuffleChoices() {
        choiceIndexes.clear();
        choiceIndexes = G.randomPermutation(G.questions.size());
    }

    // Keeps only the first meaning of a numbered or comma separated list
    private String stripNumbering(String text) {
        String result;
        if (text.contains("1.")) {
            result = text.split("2\\.")[0].replace("1.", "").trim();
            if (text.contains("\u060c"))
                result = result.split("\u060c")[0].trim();
        } else if (text.contains("\u060c")) {
            result = text.split("\u060c")[0].trim();
        } else
            result = text;
        return result;
    }

    /**
     * Stops any speech and clears spelling, so a running spelling thread exits at its next check.
     * It then speaks the word as displayed, after HTML rendering, flushing the queue.
     */
    private void speakWord() {
        G.vibrate(1);
        stopSpeech();
        spelling = false;
        G.tts.speak(wordText.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
    }

    private void stopSpeech() {
        if (G.tts.isSpeaking()) G.tts.stop();
    }

    /**
     * Speaks the displayed word one character per second on a new thread. The characters are
     * copied when the thread is created, so a later question does not change them. The loop checks
     * both spelling and that spellingThread still names this thread, so a newer spellWord or any
     * speakWord ends it. Example: "cat" speaks c, a and t about a second apart.
     */
    private void spellWord() {
        G.vibrate(2);
        spelling = true;
        spellingThread = new Thread(new Runnable() {
            char[] chars = wordText.getText().toString().toCharArray();
            int i = 0;

            @Override
            public void run() {
                while (spelling && spellingThread == Thread.currentThread()) {
                    G.tts.speak("" + chars[i], TextToSpeech.QUEUE_FLUSH, null);
                    // At the last character the flag is cleared instead of advancing, so i never
                    // passes the end and the loop ends after the final sleep.
                    if (i == chars.length - 1)
                        stopSpelling();
                    else
                        i++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        G.logMessage("EXAM -> " + e.toString());
                    }
                }
            }
        });
        spellingThread.start();
    }

    private void stopSpelling() {
        spelling = false;
    }


    /**
     * Asks the video SDK whether a video can be shown. With a network connection, an available
     * video and the ad preference at its default of true, it starts showNewVideo with request code
     * 36, which onActivityResult checks before granting coins. Otherwise a toast reports that no
     * video or no network is available.
     */
    private void showRewardedVideo() {
        G.showLongToast("\u0634\u06a9\u06cc\u0628\u0627 \u0628\u0627\u0634\u06cc\u062f...");

        DeveloperInterface.getInstance(G.currentActivity).checkCtaAvailability(G.currentActivity, DeveloperInterface.DEFAULT_MIN_AWARD,
                32, new CheckCtaAvailabilityResponseHandler() {
                    @Override
                    public void onResponse(Boolean networkConnected, Boolean ctaAvailable) {
                        // if network is connected and cta is available now then:
                        // call showNewVideo()
                        // else
                        // display alternate content to user
                        boolean tapsellActive = G.getPrefBool("AD_ACTIVE_TAPSELL", true);
                        if (networkConnected) {
                            if(ctaAvailable && tapsellActive){
                                DeveloperInterface.getInstance(G.currentActivity).showNewVideo(
                                        G.currentActivity, 36, DeveloperInterface.DEFAULT_MIN_AWARD,
                                        32);
                            }else
                                G.showLongToast("\u0641\u0639\u0644\u0627\u064b \u062e\u0628\u0631\u06cc \u0646\u06cc\u0633\u062a. \u0628\u0647\u062a\u0631\u0647 \u0631\u0648\u06cc \u062a\u0628\u0644\u06cc\u063a\u0627\u062a \u06a9\u0644\u06cc\u06a9 \u06a9\u0646\u06cc\u062f.");
                        } else {
                            G.showLongToast("\u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u06cc\u0633\u062a\u06cc!");
                        }
                    }
                });
    }

    /**
     * Disables the ad SDK when its preference is false. A click on the ad records CLICK_ADAD and
     * the click time, which onResume turns into a coin reward. It then initialises the video SDK
     * with G.encodedSeed and G.currentActivity, which bindViews must already have set.
     */
    private void initAds() {
        // Adad
        if (!G.getPrefBool("AD_ADAD", true)) Adad.setDisabled(true);
        Adad.setAdListener(new AdListener() {
            @Override
            public void onAdRequest() {
                // A request for ad was sent to ad.server
                G.logMessage("onAdRequest");
            }

            @Override
            public void onFailedToReceiveAd() {
                // No ad was received from server
                G.logMessage("onFailedToReceiveAd");
            }

            @Override
            public void onReceiveAd() {
                // An ad was received from server
                G.logMessage("onReceiveAd");
            }

            @Override
            public void onClick() {
                // User clicked on displayed ad
                G.playSound(0);
                G.setPrefBool("CLICK_BANNER_AWARD", true);
                G.setPrefString("CLICK_BANNER_AWARD_TIME", "" + System.currentTimeMillis());
                G.setPrefString("CLICK_TIME", "" + System.currentTimeMillis());

                G.setPrefBool("CLICK_ADAD", true);
            }
        });

        // Tapsell
        DeveloperInterface.getInstance(G.currentActivity).init(G.encodedSeed, G.currentActivity);
    }

    /**
     * Shows the settings panel with the stored sizes (defaults 40 for the word and 20 for the
     * answers) and the speech and vibration switches. Each size button reads the stored value,
     * adds or subtracts one, saves it and applies it in dip to the views at once. Listeners are
     * reattached on every opening, replacing the previous ones. Closing fades the panel out and
     * clears settingsOpen when the fade ends.
     */
    private void showSettings() {
        G.playSound(0);
        YoYo.with(Techniques.BounceIn).duration(500).playOn(settingsLayout);
        settingsLayout.setVisibility(View.VISIBLE);

        final TextView wordSizeText = (TextView) findViewById(R.id.Setting_tvWordSize);
        final TextView anserSizeText = (TextView) findViewById(R.id.Setting_tvMeaningSize);
        ImageButton wordSizePlus = (ImageButton) findViewById(R.id.Setting_ibtnWordSizePlus);
        ImageButton wordSizeMinus = (ImageButton) findViewById(R.id.Setting_ibtnWordSizeSubtract);
        ImageButton anserSizePlus = (ImageButton) findViewById(R.id.Setting_ibtnMeaningSizePlus);
        ImageButton anserSizeMinus = (ImageButton) findViewById(R.id.Setting_ibtnMeaningSizeSubtract);

        ImageButton closeButton = (ImageButton) findViewById(R.id.Setting_ibtnClose);
        final ImageView speechImage = (ImageView) findViewById(R.id.Setting_ivSwitchSpeech);
        final ImageView vibImage = (ImageView) findViewById(R.id.Setting_ivSwitchVibrators);

        wordSizePlus.setSoundEffectsEnabled(false);
        wordSizeMinus.setSoundEffectsEnabled(false);
        anserSizePlus.setSoundEffectsEnabled(false);
        anserSizeMinus.setSoundEffectsEnabled(false);
        closeButton.setSoundEffectsEnabled(false);


        wordSizeText.setText("" + G.getPrefInt("QUIZ_SIZE", 40));
        anserSizeText.setText("" + G.getPrefInt("ANSWER_SIZE", 20));

        if (G.getPrefBool("AUTO_SPEECH", true))
            speechImage.setImageResource(R.drawable.img_on);
        else
            speechImage.setImageResource(R.drawable.img_off);
        if (G.getPrefBool("VIBRATOR", true))
            vibImage.setImageResource(R.drawable.img_on);
        else
            vibImage.setImageResource(R.drawable.img_off);

        wordSizePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = G.getPrefInt("QUIZ_SIZE", 40);
                value++;
                G.setPrefInt("QUIZ_SIZE", value);
                wordText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                wordSizeText.setText("" + value);
                G.playSound(0);
            }
        });
        wordSizeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = G.getPrefInt("QUIZ_SIZE", 40);
                value--;
                G.setPrefInt("QUIZ_SIZE", value);
                wordText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                wordSizeText.setText("" + value);
                G.playSound(0);
            }
        });
        anserSizePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = G.getPrefInt("ANSWER_SIZE", 20);
                value++;
                G.setPrefInt("ANSWER_SIZE", value);
                answer1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                answer2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                answer3Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                answer4Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                anserSizeText.setText("" + value);
                G.playSound(0);
            }
        });
        anserSizeMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int value = G.getPrefInt("ANSWER_SIZE", 20);
                value--;
                G.setPrefInt("ANSWER_SIZE", value);
                answer1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                answer2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                answer3Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                answer4Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value);
                anserSizeText.setText("" + value);
                G.playSound(0);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(0);
                YoYo.with(Techniques.FadeOutDown).duration(500).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        settingsLayout.setVisibility(View.GONE);
                        settingsOpen = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).playOn(settingsLayout);
            }
        });
        // The switches flip the stored flag and the icon. loadQuestion reads AUTO_SPEECH on the
        // next question, so the change does not affect the current one.
        speechImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (G.getPrefBool("AUTO_SPEECH", true)) {
                    speechImage.setImageResource(R.drawable.img_off);
                    G.setPrefBool("AUTO_SPEECH", false);
                } else {
                    speechImage.setImageResource(R.drawable.img_on);
                    G.setPrefBool("AUTO_SPEECH", true);
                }
                G.playSound(0);
            }
        });
        vibImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (G.getPrefBool("VIBRATOR", true)) {
                    vibImage.setImageResource(R.drawable.img_off);
                    G.setPrefBool("VIBRATOR", false);
                } else {
                    vibImage.setImageResource(R.drawable.img_on);
                    G.setPrefBool("VIBRATOR", true);
                }
                G.playSound(0);
            }
        });

        if (helpVisible)
            hideHelp();
    }

    /**
     * Wires the screen controls. The three help items spend coins through payMoney and always
     * close the help panel afterwards, whether or not the player paid.
     */
    private void bindListeners() {
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWalletDialog();
            }
        });
        helperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // helperImage is looked up again on each tap, before the help panel changes its
                // icon.
                helperImage = (ImageView) findViewById(R.id.Exam_ivHelper);
                if (!helpVisible)
                    showHelp();
                else
                    hideHelp();
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettings();
            }
        });
        answer1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer(answer1Button, correctAnswer);
            }
        });
        answer2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer(answer2Button, correctAnswer);
            }
        });
        answer3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer(answer3Button, correctAnswer);
            }
        });
        answer4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkAnswer(answer4Button, correctAnswer);
            }
        });
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                speakWord();
            }
        });
        speechButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                spellWord();
                return true;
            }
        });
        // Leaving with missed words opens LearnActivity in WRONG mode; otherwise the screen just
        // finishes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.playSound(0);
                if (G.wordsBuffer.size() > 0) {
                    Intent intent = new Intent(ExamActivity.this, LearnActivity.class);
                    intent.putExtra("WRONG", true);
                    startActivity(intent);
                    finish();
                } else
                    finish();
            }
        });
        // The hint item costs 100 and shows one random character of correctAnswer in a toast. With
        // too little money, payMoney opens the wallet instead.
        helpItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int price = 100;
                if (payMoney(price)) {
                    G.showLongToast("\u06cc\u06a9\u06cc \u0627\u0632 \u062d\u0631\u0648\u0641 \u062c\u0648\u0627\u0628 <font color='yellow'>\" " + correctAnswer.charAt(G.randomInt(0, correctAnswer.length() - 1)) + " \"</font> \u0647\u0633\u062a.");
                }
                hideHelp();
            }
        });
        // The elimination item costs 200 and turns one wrong answer that is not yet red to red. It
        // needs at least two such buttons, so one wrong answer always remains: after two
        // eliminations only one is left, and the toast refuses without charging. Red text is only
        // a mark, and a red button can still be tapped and checked.
        falseItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int price = 200;
                ArrayList<Button> wrongButtons = new ArrayList<Button>();
                if (!answer1Button.getText().toString().equals(correctAnswer) &&
                        answer1Button.getCurrentTextColor() != Color.RED)
                    wrongButtons.add(answer1Button);

                if (!answer2Button.getText().toString().equals(correctAnswer) &&
                        answer2Button.getCurrentTextColor() != Color.RED)
                    wrongButtons.add(answer2Button);

                if (!answer3Button.getText().toString().equals(correctAnswer) &&
                        answer3Button.getCurrentTextColor() != Color.RED)
                    wrongButtons.add(answer3Button);

                if (!answer4Button.getText().toString().equals(correctAnswer) &&
                        answer4Button.getCurrentTextColor() != Color.RED)
                    wrongButtons.add(answer4Button);

                if (wrongButtons.size() >= 2) {
                    if (payMoney(price))
                        wrongButtons.get(G.randomInt(0, wrongButtons.size() - 1)).setTextColor(Color.RED);
                } else
                    G.showLongToast("\u0686\u0647 \u062e\u0628\u0631\u0647\u061f!! \u062f\u06cc\u06af\u0647 \u0628\u0633\u0647...");
                hideHelp();
            }
        });
        // The reveal item costs 350 and turns the correct button green. If it is already green,
        // for example after a wrong answer, nothing is charged.
        trueItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int price = 350;
                ArrayList<Button> rightButtons = new ArrayList<Button>();
                if (answer1Button.getText().toString().equals(correctAnswer) &&
                        answer1Button.getCurrentTextColor() != Color.GREEN)
                    rightButtons.add(answer1Button);

                if (answer2Button.getText().toString().equals(correctAnswer) &&
                        answer2Button.getCurrentTextColor() != Color.GREEN)
                    rightButtons.add(answer2Button);

                if (answer3Button.getText().toString().equals(correctAnswer) &&
                        answer3Button.getCurrentTextColor() != Color.GREEN)
                    rightButtons.add(answer3Button);

                if (answer4Button.getText().toString().equals(correctAnswer) &&
                        answer4Button.getCurrentTextColor() != Color.GREEN)
                    rightButtons.add(answer4Button);

                if (rightButtons.size() > 0) {
                    if (payMoney(price)) {
                        if (answer1Button.getText().toString().equals(correctAnswer))
                            answer1Button.setTextColor(Color.GREEN);
                        if (answer2Button.getText().toString().equals(correctAnswer))
                            answer2Button.setTextColor(Color.GREEN);
                        if (answer3Button.getText().toString().equals(correctAnswer))
                            answer3Button.setTextColor(Color.GREEN);
                        if (answer4Button.getText().toString().equals(correctAnswer))
                            answer4Button.setTextColor(Color.GREEN);
                    }
                }
                hideHelp();
            }
        });
    }

    /**
     * Applies the stored sizes in dip, with defaults of 40 for the word and 20 for the answers,
     * the same defaults showSettings uses.
     */
    private void applyTextSizes() {
        wordText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, G.getPrefInt("QUIZ_SIZE", 40));
        answer1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, G.getPrefInt("ANSWER_SIZE", 20));
        answer2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, G.getPrefInt("ANSWER_SIZE", 20));
        answer3Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, G.getPrefInt("ANSWER_SIZE", 20));
        answer4Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, G.getPrefInt("ANSWER_SIZE", 20));
    }

    /**
     * Sets G.currentActivity first, because the dialogs, progress dialogs and ad SDK calls all
     * take that activity; then it binds the view fields and applies the stored sizes. The total
     * counter shows G.questions.size(), so the questions must be loaded before this activity
     * starts. System click sounds are turned off on the controls because the handlers play their
     * own through G.playSound.
     */
    private void bindViews() {
        G.currentActivity = this;
        walletLayout = (LinearLayout) findViewById(R.id.Exam_llWallet);
        helperLayout = (LinearLayout) findViewById(R.id.Exam_llHelper);
        redLayout = (LinearLayout) findViewById(R.id.Exam_llRed);
        wordText = (TextView) findViewById(R.id.Exam_tvWord);
        answer1Button = (Button) findViewById(R.id.Exam_btnAnswer1);
        answer2Button = (Button) findViewById(R.id.Exam_btnAnswer2);
        answer3Button = (Button) findViewById(R.id.Exam_btnAnswer3);
        answer4Button = (Button) findViewById(R.id.Exam_btnAnswer4);
        wrongButton = (Button) findViewById(R.id.ExamWin_btnWrong);
        repeatButton = (Button) findViewById(R.id.ExamWin_btnRepeat);
        nextButton = (Button) findViewById(R.id.ExamWin_btnNext);
        counterText = (TextView) findViewById(R.id.Exam_tvCounterWord);
        TextView totalText = (TextView) findViewById(R.id.Exam_tvTotallWords);
        moneyText = (TextView) findViewById(R.id.Exam_tvMoney);
        awardText = (TextView) findViewById(R.id.Exam_tvAward);
        winAwardText = (TextView) findViewById(R.id.ExamWin_tvAward);
        winWrongText = (TextView) findViewById(R.id.ExamWin_tvWrong);
        winMoneyText = (TextView) findViewById(R.id.ExamWin_tvMoney);
        contentLayout = (LinearLayout) findViewById(R.id.Exam_llContent);
        continueLayout = (LinearLayout) findViewById(R.id.ExamContinue_llMain);
        noButton = (Button) findViewById(R.id.ExamContinue_btnNo);
        yesButton = (Button) findViewById(R.id.ExamContinue_btnYes);
        continueMoneyText = (TextView) findViewById(R.id.ExamContinue_tvMoney);
        settingsLayout = (LinearLayout) findViewById(R.id.Setting_llBox);
        counterBoxLayout = (LinearLayout) findViewById(R.id.Exam_llBoxCounter);
        speechButton = (ImageButton) findViewById(R.id.Exam_ibtnSpeech);
        backButton = (ImageButton) findViewById(R.id.Exam_ibtnBack);
        menuButton = (ImageButton) findViewById(R.id.Exam_ibtnMenu);
        helpItemLayout = (LinearLayout) findViewById(R.id.Exam_llHelpItem);
        falseItemLayout = (LinearLayout) findViewById(R.id.Exam_llFalseItem);
        trueItemLayout = (LinearLayout) findViewById(R.id.Exam_llTrueItem);
        winContentLayout = (LinearLayout) findViewById(R.id.ExamWin_llContent);
        helperImage = (ImageView) findViewById(R.id.Exam_ivHelper);

        applyTextSizes();

        totalText.setText("" + G.questions.size());
        moneyText.setText("" + G.formatNumber(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney))));

        menuButton.setSoundEffectsEnabled(false);
        backButton.setSoundEffectsEnabled(false);
        speechButton.setSoundEffectsEnabled(false);
        answer1Button.setSoundEffectsEnabled(false);
        answer2Button.setSoundEffectsEnabled(false);
        answer3Button.setSoundEffectsEnabled(false);
        answer4Button.setSoundEffectsEnabled(false);

        nextButton.setSoundEffectsEnabled(false);
        repeatButton.setSoundEffectsEnabled(false);
        wrongButton.setSoundEffectsEnabled(false);

        falseItemLayout.setSoundEffectsEnabled(false);
        winContentLayout.setSoundEffectsEnabled(false);
        walletLayout.setSoundEffectsEnabled(false);
        helperLayout.setSoundEffectsEnabled(false);
        helpItemLayout.setSoundEffectsEnabled(false);
        falseItemLayout.setSoundEffectsEnabled(false);
        trueItemLayout.setSoundEffectsEnabled(false);

        continueLayout.setSoundEffectsEnabled(false);
        noButton.setSoundEffectsEnabled(false);
        yesButton.setSoundEffectsEnabled(false);

    }

    /**
     * Back closes the topmost state first. A visible continue panel is treated as No and restarts
     * the run from position 0, and an open settings panel is hidden. Otherwise the first press
     * shows a toast and arms exitPending for 2000 ms, so a second press within that time leaves.
     */
    @Override
    public void onBackPressed() {
        if (continueVisible) {
            continueVisible = false;
            YoYo.with(Techniques.FadeOut).duration(400).playOn(continueLayout);
            continueLayout.setVisibility(View.GONE);
            questionIndex = -1;
            G.playSound(0);
        } else if (settingsOpen) {
            settingsOpen = false;
            settingsLayout.setVisibility(View.GONE);
        } else if (exitPending) {
            super.onBackPressed();
        } else {
            exitPending = true;
            G.showShortToast(getString(R.string.MSG_onBackPressed));
            // A new Handler created on the UI thread posts the reset back to that thread after
            // 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * The hardware menu key opens settings once and sets settingsOpen so that back can close the
     * panel. The event is still passed on.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!settingsOpen) {
                showSettings();
                settingsOpen = true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registers this activity in G.currentActivity again and pays a reward for an ad click once:
     * CLICK_ADAD is cleared before the check, and coins are granted only if more than 10 seconds
     * have passed since CLICK_TIME. Example: returning 12 s after the click gives 12000 > 10000,
     * and a reward of 50 to 150 coins with G.awardMultiplier above 1, otherwise 10 to 40. A
     * missing CLICK_TIME defaults to now, which gives 0 and no reward.
     */
    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;

        if (G.getPrefBool("CLICK_ADAD", false)) {
            G.setPrefBool("CLICK_ADAD", false);
            long current = System.currentTimeMillis();
            long last = Long.parseLong(G.getPrefString("CLICK_TIME", "" + current));
            long min = 10 * 1000;

            if ((current - last) > min) {
                if (G.awardMultiplier > 1) {
                    showCoinDialog(G.randomInt(50, 150));
                } else {
                    showCoinDialog(G.randomInt(10, 40));
                }
                G.showAwardToast();
            }
        }
    }
}
