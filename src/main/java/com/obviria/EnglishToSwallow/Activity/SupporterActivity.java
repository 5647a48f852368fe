/*
 * Shows one supporter's details and lets the signed-in user join that supporter with its key, or
 * dial the supporter once joining is no longer offered. onCreate picks the data source: intent
 * extras first, otherwise the supporter saved in preferences after an earlier successful join. It
 * then wires the action button. A successful join opens the coin dialog, which credits preferences
 * and animates the gain. A join refused for lack of a usable account opens the settings dialog
 * straight on its account panel, where sign-in, registration, activation-code entry and a
 * time-limited resend each send one request and react to its RESPONSE field. Shared state is the
 * progressDialog field, the SEND_EMAIL_TIME and TEMP_EMAIL preferences, and G.currentActivity,
 * which every dialog uses as its context and so must be set before any of them is built.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.network.ApiRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for the supporter screen; its fields are rebuilt in onCreate from extras or
 * preferences, and savedInstanceState is passed on but never read.
 */
public class SupporterActivity extends Activity {

    /**
     * Supporter data as strings, filled in onCreate and, after a successful join, written back to
     * the SUPPORTER_* preferences so the screen can be rebuilt without extras; users is only
     * carried through to that preference.
     */
    String title, description, telephone, address, email, supporterKey, users;
    private ImageButton backButton;
    private ImageView iconView;
    private TextView titleView, keyView, descView;
    private Button actionButton;
    /**
     * Chooses what the action button does: true sends a JOIN request, false dials telephone. It
     * starts true and turns false when the supporter comes from preferences or the server answers
     * NO_STACK; nothing in this class sets it back to true.
     */
    public boolean canJoin = true;
    /**
     * Set by the first back press and cleared 2000 ms later; a second press while it is true
     * really leaves the screen.
     */
    private boolean backPressed;
    /**
     * HTML line break used when building the description, because Html.fromHtml treats plain
     * newline characters as ordinary whitespace.
     */
    public String lineBreak = "<br>";
    /**
     * One progress dialog shared by every request in this class: each request assigns it just
     * before executing, and every response and error path dismisses whatever the field holds when
     * that path runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so listeners and response callbacks created inside showSettingsDialog can
     * dismiss it.
     */
    private Dialog settingsDialog;
    /**
     * The countdown thread currently allowed to update the resend button; volatile so a worker's
     * identity check sees a replacement made on the main thread. Older threads stop once they are
     * no longer this value.
     */
    private volatile Thread countdownThread;
    /**
     * Held in a field so the close button's listener can dismiss it.
     */
    private Dialog coinDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supporter);
        // Must run before the listeners and the extras branches, because those touch backButton
        // and actionButton, and because initViews sets G.currentActivity, which ProgressDialog and
        // the dialogs use as their context.
        initViews();
        // The back arrow finishes at once, without the two-press confirmation that onBackPressed
        // asks for.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                finish();
            }
        });

        // Three sources in order: extras from the caller, then a supporter stored after an earlier
        // successful join (non-empty SUPPORTER_KEY), otherwise nothing to show. An extra missing
        // from the bundle leaves its field null.
        Bundle lExtras = getIntent().getExtras();
        if (lExtras != null) {
            title = lExtras.getString("TITLE");
            description = lExtras.getString("DESC");
            telephone = lExtras.getString("TELEPHONE");
            address = lExtras.getString("ADDRESS");
            email = lExtras.getString("EMAIL");
            supporterKey = lExtras.getString("KEY");
            users = lExtras.getString("USERS");

        } else if (!G.getPrefString("SUPPORTER_KEY","").equals("")) {
            // A stored supporter means this user already joined it, so joining is switched off and
            // the action button turns into a dial button with its own background and label.
            supporterKey = G.getPrefString("SUPPORTER_KEY","");
            title = G.getPrefString("SUPPORTER_TITLE","");
            description = G.getPrefString("SUPPORTER_DESC","");
            telephone = G.getPrefString("SUPPORTER_TELEPHONE","");
            address = G.getPrefString("SUPPORTER_ADDRESS","");
            email = G.getPrefString("SUPPORTER_EMAIL","");
            users = G.getPrefString("SUPPORTER_USERS","");
            canJoin = false;

            G.setViewBackground(actionButton, G.appContext.getResources().getDrawable(R.drawable.btn_info));
            actionButton.setText("تماس تلفنی");

        } else {
            G.showLongToast("حامی وجود ندارد!");
            finish();
        }

        titleView.setText(title);
        keyView.setText(supporterKey);

        // Builds one HTML block: each label is wrapped in a red font tag and followed by its
        // value, with one break after a label and two after a value. For example, a description of
        // "Open daily" yields the red label, a break, "Open daily", two breaks, then the address
        // label.
        descView.setText(Html.fromHtml(
                colorText("RED","توضیحات:") + lineBreak +
                description + lineBreak + lineBreak +
                colorText("RED","آدرس:") + lineBreak +
                address + lineBreak + lineBreak +
                colorText("RED","تلفن تماس:") + lineBreak +
                telephone + lineBreak + lineBreak +
                colorText("RED","پست الکترونیک:") + lineBreak +
                email + lineBreak
                ));

        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // canJoin is read at click time, so a NO_STACK answer changes what the very next
                // click does without rebuilding the listener.
                if (canJoin) {
                    // Indeterminate dialog shown for the whole request; every response and error
                    // path below dismisses it.
                    progressDialog = ProgressDialog.show(G.currentActivity, null,
                            "در حال بررسی..", true);

                    ApiRequest lReq = new ApiRequest();
                    ApiRequest.ApiCallback lCallback = new ApiRequest.ApiCallback() {
                        @Override
                        public void onResponse(final String result) {
                            // Response handling is posted to G.handler so the toasts, dialogs and
                            // view changes all run on that handler's thread, whatever thread
                            // ApiRequest delivers the callback on.
                            G.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        G.logMessage("DATA = " + result);
                                        // Throws JSONException, caught below, when result is not a
                                        // JSON object or lacks a RESPONSE key, since org.json
                                        // getString rejects a missing key.
                                        JSONObject responseObject = new JSONObject(result);

                                        if (responseObject.getString("RESPONSE").equals("NO_KEY")) { // ----- No Supporter KEY

                                            G.showLongToast("این حامی کد فاقد اعتبار است.");
                                            progressDialog.dismiss();

                                        } else if(responseObject.getString("RESPONSE").equals("NO_EMAIL")) { // ----- No Account

                                            G.showLongToast("اول باید یک حساب کاربری ایجاد نمایید.");
                                            // Opens settings directly on the account panel (direct
                                            // = true), whose back button then closes the dialog
                                            // instead of returning to the main menu; after signing
                                            // in or activating, the user has to press join again.
                                            showSettingsDialog("ACCOUNT",true);
                                            progressDialog.dismiss();

                                        } else if(responseObject.getString("RESPONSE").equals("CONFIRM_EMAIL")) { // ----- Not Confirm Account

                                            G.showLongToast("حساب شما هنوز فعال نیست!");
                                            showSettingsDialog("ACCOUNT",true);
                                            progressDialog.dismiss();

                                        } else if(responseObject.getString("RESPONSE").equals("USED_KEY")) { // ----- Used Key

                                            G.showLongToast("این حامی کد توسط شما مصرف شده است.");
                                            progressDialog.dismiss();

                                        } else if(responseObject.getString("RESPONSE").equals("NO_STACK")) { // ----- No Stack

                                            G.showLongToast("ظرفیت کاربران این حامی، پُر شده است.");
                                            G.showLongToast("لطفاً جهت درخواست اعتبار، با حامی تماس بگیرید.");
                                            // Supporter is full: the key turns red and the button
                                            // switches to dial mode so the user can phone the
                                            // supporter. This state is not saved, so reopening the
                                            // screen from extras offers joining again.
                                            keyView.setTextColor(Color.RED);
                                            canJoin = false;
                                            G.setViewBackground(actionButton, G.appContext.getResources().getDrawable(R.drawable.btn_danger));
                                            actionButton.setText("درخواست اعتبار");
                                            progressDialog.dismiss();

                                        } else {

                                            // Any RESPONSE not matched above lands here; only OKEY
                                            // grants the award and stores the supporter, and any
                                            // other value just closes the progress dialog without
                                            // a message.
                                            if (responseObject.getString("RESPONSE").equals("OKEY")) { // ----- OKEY

                                                // The award amount is drawn locally by G.randomInt
                                                // with bounds 50000 and 100000; it is not read from
                                                // the response.
                                                int award = G.randomInt(50000, 100000);

                                                G.showLongToast("تبریک..");
                                                G.showLongToast("مبلغ <font color='YELLOW'>' "+G.formatNumber(award)+" '</font> ریال به کیف پول شما واریز گردید.");

                                                // Shows the dialog and credits MONEY and CREDIT in
                                                // preferences before the animation starts, so
                                                // closing the dialog early does not undo the credit.
                                                showCoinDialog(award);

                                                // Saving the supporter here is what makes a later
                                                // launch without extras take the stored-supporter
                                                // branch in onCreate, with joining disabled.
                                                G.setPrefString("SUPPORTER_KEY",supporterKey);
                                                G.setPrefString("SUPPORTER_TITLE",title);
                                                G.setPrefString("SUPPORTER_DESC",description);
                                                G.setPrefString("SUPPORTER_TELEPHONE",telephone);
                                                G.setPrefString("SUPPORTER_ADDRESS",address);
                                                G.setPrefString("SUPPORTER_EMAIL",email);
                                                G.setPrefString("SUPPORTER_USERS",users);
                                            }

                                            progressDialog.dismiss();
                                        }

                                    } catch (JSONException e) {
                                        // A response that cannot be parsed ends like an unknown
                                        // one, plus a short error toast and a log entry.
                                        progressDialog.dismiss();
                                        G.showShortToast("خطایی رخ داده است.");
                                        e.printStackTrace();
                                        G.logMessage("ERR = " + e.toString());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final int code) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    // Codes -1 and -2 both show the connection-error string and -3
                                    // the web-service one; any other code only dismisses the
                                    // progress dialog, with no message.
                                    switch (code) {
                                        case -1:
                                            G.logMessage("PROTOCOL Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -2:
                                            G.logMessage("IO Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -3:
                                            G.logMessage("UNKNOWN Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_WEBSERVICE));
                                            break;
                                    }
                                }
                            });
                        }
                    };

                    // Form fields for the JOIN request. EMAIL comes from the USER_EMAIL
                    // preference, which stays empty until sign-in or activation below stores it.
                    ArrayList params = new ArrayList<>();
                    params.add(new BasicNameValuePair("ACTION","SUPPORTER"));
                    params.add(new BasicNameValuePair("ORDER","JOIN"));
                    params.add(new BasicNameValuePair("EMAIL",G.getPrefString("USER_EMAIL","")));
                    params.add(new BasicNameValuePair("PACKAGE",G.packageName));
                    params.add(new BasicNameValuePair("KEY",supporterKey));

                    G.logMessage("------------------------- " + params);

                    // The chained setters give the request its URL, params, callback and both
                    // timeouts before execute starts it.
                    lReq.setUrl("https://api.example/api/index.php").setParams(params).setCallback(lCallback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                } else {
                    // Dial mode: ACTION_DIAL only opens the dialer with the number filled in, so
                    // no call permission is needed and the user still confirms the call.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + telephone));
                    G.currentActivity.startActivity(callIntent);
                }
            }
        });
    }

    /**
     * Wraps text in a font tag, e.g. colorText("RED", "x") gives <font color='RED'>x</font>, which
     * Html.fromHtml renders in the named color.
     */
    private String colorText(String pColor, String pText){
        return "<font color='"+pColor+"'>"+pText+"</font>";
    }

    /**
     * Stores the balance as a decimal string under MONEY, matching the Integer.parseInt read in
     * showCoinDialog; for example, 120000 is saved as "120000".
     */
    private void saveMoney(int pMoney) {
        G.setPrefString("MONEY",""+pMoney);
    }

    /**
     * Credits the reward and plays a count-up: amount is added to MONEY and a quarter of it,
     * rounded down, to CREDIT, both written before anything is animated. It has to be called on
     * the thread that may build dialogs, since it creates and shows one and schedules the start
     * through G.handler.
     */
    public void showCoinDialog(final int amount) {
        G.playSound(1);

        // Full-screen translucent theme with no title, attached to G.currentActivity rather than
        // this; the two are the same object only while this screen is the current one.
        coinDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        coinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        coinDialog.setContentView(R.layout.dialog_coin);

        final TextView tvCoin = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCoin);
        final TextView tvCredit = (TextView) coinDialog.findViewById(R.id.DialogCoin_tvCredit);

        // Both counters start from 0 and count up from there once the delayed thread begins.
        tvCoin.setText("0");
        tvCredit.setText("0");

        // Read-modify-write of the balance: MONEY "200000" plus an amount of 75000 stores
        // "275000". When MONEY is unset, G.defaultMoney is parsed instead, so it has to be a
        // numeric string or parseInt throws.
        saveMoney(Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)) + amount);

        // Integer division: 75000 gives a credit of 18750, and 50003 gives 12500.
        final int credit = amount / 4;
        int newCredit = Integer.parseInt(G.getPrefString("CREDIT", "0")) + credit;

        // CREDIT follows the same pattern as MONEY, starting from "0" when unset; e.g. "1000" plus
        // 18750 stores "19750".
        G.setPrefString("CREDIT", "" + newCredit);

        // Counting starts 500 ms after this call, on a new thread so that its sleeps never block
        // the main thread; each value is handed back through G.handler, which is where the
        // TextViews are changed.
        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // One step per unit with a 33 ms sleep each, so an amount of 60000 posts
                        // 60001 updates over roughly 60001 × 33 ≈ 1980000 ms, about 33 minutes.
                        for (int i = 0; i <= amount; i++) {
                            final int finalI = i;
                            // finalI copies the loop value because the posted Runnable runs later
                            // and anonymous classes can only capture effectively final locals.
                            G.handler.post(new Runnable() {
                                public void run() {
                                    tvCoin.setText("+ " + finalI);
                                }
                            });
                            // An interrupt only cuts this one sleep short; the exception is
                            // printed and counting continues.
                            try {
                                Thread.sleep(33);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Credit counts only after the coin count has finished, at 100 ms per
                        // step; a credit of 15000 takes about 1500 seconds more.
                        for (int i = 0; i <= credit; i++) {
                            final int finalI = i;
                            G.handler.post(new Runnable() {
                                public void run() {
                                    tvCredit.setText("+ " + finalI);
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

        // Closing only dismisses the dialog; the MONEY and CREDIT writes above stay as they are.
        ImageButton ibtnClose = (ImageButton) coinDialog.findViewById(R.id.DialogCoin_ibtnClose);

        ibtnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                coinDialog.dismiss();
            }
        });

        // The window animation style is set before show() so that it applies to the opening
        // transition.
        coinDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        coinDialog.show();
    }

    /**
     * Builds the settings dialog: a main menu panel and five sub-panels (account, backup, UI,
     * speech, messages) that are swapped by visibility. section names a panel and direct says
     * whether to open straight on it. With direct true and section ACCOUNT, UI, SPEECH or MSG, the
     * main menu is hidden and that panel's back button becomes a close button that dismisses the
     * whole dialog.
     */
    private void showSettingsDialog(final String section, final boolean direct) {
        G.playSound(0);

        // Each call creates a fresh dialog and overwrites the field; the listeners below dismiss
        // through the field, so they reach the newest dialog.
        settingsDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        settingsDialog.setContentView(R.layout.dialog_setting);

        final LinearLayout llMain = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llMain);
        final ImageButton ibtnClose = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_ibtnClose);
        final Button btnAccount = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnAccount);
        final Button btnBackup = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnBackup);
        final Button btnUI = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnUI);
        final Button btnSpeech = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnSpeech);
        final Button btnMsg = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnMsg);

        // Platform click sounds are turned off on every control because each listener plays its
        // own sound through G.playSound.
        ibtnClose.setSoundEffectsEnabled(false);
        btnAccount.setSoundEffectsEnabled(false);
        btnBackup.setSoundEffectsEnabled(false);
        btnUI.setSoundEffectsEnabled(false);
        btnSpeech.setSoundEffectsEnabled(false);
        btnMsg.setSoundEffectsEnabled(false);

        final LinearLayout llAccount = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llAccount);
        final ImageButton ibtnBackAccount = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Account_ibtnBack);
        final ImageView ivHeader = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Account_ivHeader);
        final TextView tvTitle = (TextView) settingsDialog.findViewById(R.id.DialogSetting_Account_tvTitle);
        final EditText edtInput = (EditText) settingsDialog.findViewById(R.id.DialogSetting_Account_edtInput);
        final Button btnSign = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnEnter);
        final Button btnRegister = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnRegister);
        final Button btnAcceptCode = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnAcceptCode);
        final Button btnResend = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnResendCode);

        ibtnBackAccount.setSoundEffectsEnabled(false);
        btnSign.setSoundEffectsEnabled(false);
        btnRegister.setSoundEffectsEnabled(false);
        btnAcceptCode.setSoundEffectsEnabled(false);
        btnResend.setSoundEffectsEnabled(false);

        final LinearLayout llBackup = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llBackup);

        final LinearLayout llUI = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llUI);
        final ImageButton ibtnBackUI = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Ui_ibtnBack);
        final ImageView ivGuide = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Ui_ivAudioGuide);
        final ImageView ivVibrator = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Ui_ivVibrator);

        ibtnBackUI.setSoundEffectsEnabled(false);
        ivGuide.setSoundEffectsEnabled(false);
        ivVibrator.setSoundEffectsEnabled(false);

        final LinearLayout llSpeech = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llSpeech);
        final ImageButton ibtnSpeechBack = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Speech_ibtnBack);
        final Button btnAccent = (Button) settingsDialog.findViewById(R.id.DialogSetting_Speech_btnAccent);
        final ImageView ivAutoSpeech = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Speech_ivSpeech);
        final ImageView ivSpell = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Speech_ivSpell);

        btnAccent.setSoundEffectsEnabled(false);
        ibtnSpeechBack.setSoundEffectsEnabled(false);
        ivAutoSpeech.setSoundEffectsEnabled(false);
        ivSpell.setSoundEffectsEnabled(false);

        final LinearLayout llMsg = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llMsg);
        final ImageButton ibtnMsgBack = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Msg_ibtnBack);
        final ImageView ivNotify = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Msg_ivNotify);
        final ImageView ivAlarm = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Msg_ivAlarm);

        ibtnMsgBack.setSoundEffectsEnabled(false);
        ivNotify.setSoundEffectsEnabled(false);
        ivAlarm.setSoundEffectsEnabled(false);

        // A stored USER_EMAIL marks the user as signed in, so the account button gets a different
        // background, black sans-serif text and the text before the first '@' of the address.
        if (!G.getPrefString("USER_EMAIL","").equals("")) {
            G.setViewBackground(btnAccount, G.appContext.getResources().getDrawable(R.drawable.btn_item1));
            btnAccount.setText(G.getPrefString("USER_EMAIL","").split("@")[0]);
            btnAccount.setTextColor(Color.BLACK);
            btnAccount.setTypeface(Typeface.SANS_SERIF);
        }

        // Non-short-circuit & on two booleans evaluates both sides but gives the same result as
        // &&. The main menu is forced visible only for a non-direct MAIN request; other
        // combinations leave it as the layout or the direct branches below set it.
        if (!direct & section.equals("MAIN")) { llMain.setVisibility(View.VISIBLE); }

        ibtnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                settingsDialog.dismiss();
            }
        });

        // While signed in, the account button only reports an active account; the account panel
        // can be opened from the menu only while USER_EMAIL is empty.
        btnAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);

                if (!G.getPrefString("USER_EMAIL","").equals("")) {
                    G.showLongToast("حساب شما فعال است.");
                } else {
                    llMain.setVisibility(View.GONE);
                    llAccount.setVisibility(View.VISIBLE);
                }
            }
        });

        btnBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                llMain.setVisibility(View.GONE);
                llBackup.setVisibility(View.VISIBLE);
            }
        });

        btnUI.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                llMain.setVisibility(View.GONE);
                llUI.setVisibility(View.VISIBLE);
            }
        });

        btnSpeech.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                llMain.setVisibility(View.GONE);
                llSpeech.setVisibility(View.VISIBLE);
            }
        });

        btnMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                llMain.setVisibility(View.GONE);
                llMsg.setVisibility(View.VISIBLE);
            }
        });

        // Direct account mode: the back button shows a close icon and, by the check in its
        // listener, closes the dialog instead of returning to a main menu the user never saw.
        if (section.equals("ACCOUNT") & direct) {
            llMain.setVisibility(View.GONE);
            llAccount.setVisibility(View.VISIBLE);
            ibtnBackAccount.setImageResource(R.drawable.ic_close);
        }

        // The same field takes the e-mail address and later the activation code; only its typeface
        // reacts to what it holds.
        edtInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty input (hint showing) uses monospace normal and typed text uses serif bold;
                // the code-entry branches below set sans-serif directly, which lasts only until
                // the next edit fires this again.
                if (edtInput.getText().toString().isEmpty()) {
                    edtInput.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
                } else {
                    edtInput.setTypeface(Typeface.SERIF, Typeface.BOLD);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ibtnBackAccount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                // Mirrors the opening condition: a panel opened directly closes the dialog, while
                // a panel reached from the main menu goes back to it.
                if (direct & section.equals("ACCOUNT")) {
                    settingsDialog.dismiss();
                } else {
                    llAccount.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSign.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);

                // Local checks before any request: empty input, or input without '@', shakes the
                // field and plays the error sound. Nothing beyond the presence of '@' is checked,
                // so "a@" passes.
                if (edtInput.getText().toString().isEmpty()) {

                    G.showLongToast("آدرس پست الکترونیک خود را وارد کنید.");
                    YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                    G.playSound(2);

                } else if(!edtInput.getText().toString().contains("@")) {

                    G.showLongToast("آدرس پست الکترونیک صحیح نیست!");
                    YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                    G.playSound(2);

                } else {

                    // The typed address is saved as TEMP_EMAIL before the request because the
                    // later activation and resend requests read it from there, not from the field,
                    // which by then holds the code.
                    G.setPrefString("TEMP_EMAIL", edtInput.getText().toString());

                    progressDialog = ProgressDialog.show(G.currentActivity, null,
                            "در حال بررسی حساب..", true);
                    ApiRequest lReq = new ApiRequest();
                    ApiRequest.ApiCallback lCallback = new ApiRequest.ApiCallback() {
                        @Override
                        public void onResponse(final String result) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        G.logMessage("DATA = " + result);
                                        JSONObject responseObject = new JSONObject(result);

                                        // NO_EMAIL leaves the panel unchanged so the user can
                                        // correct the address or register instead.
                                        if(responseObject.getString("RESPONSE").equals("NO_EMAIL")) { // ----- No Authenticate EMAIL

                                            G.showLongToast("حسابی با این آدرس وجود ندارد!");
                                            YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                            G.playSound(2);
                                            progressDialog.dismiss();

                                        } else if(responseObject.getString("RESPONSE").equals("NO_CONFIRM")) { // ----- Not Authenticate EMAIL

                                            G.showLongToast("حساب شما هنوز فعال نیست!");
                                            G.showLongToast("کد فعال‌سازی به پست الکترونیک شما ارسال شده است.");

                                            // Unconfirmed account: the field is cleared and reused
                                            // for the activation code, and the sign-in and
                                            // register buttons give way to accept-code and resend.
                                            // No countdown starts here, so resend is judged
                                            // against whatever SEND_EMAIL_TIME was stored earlier.
                                            edtInput.setHint("کد فعال‌سازی حساب");
                                            edtInput.setText("");

                                            ivHeader.setImageResource(R.drawable.header_lock);
                                            btnSign.setVisibility(View.GONE);
                                            btnRegister.setVisibility(View.GONE);
                                            btnAcceptCode.setVisibility(View.VISIBLE);
                                            btnResend.setVisibility(View.VISIBLE);

                                            edtInput.setTypeface(Typeface.SANS_SERIF);

                                            YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                            G.playSound(2);

                                            progressDialog.dismiss();

                                        } else {

                                            // Only OKEY stores the address as USER_EMAIL; any
                                            // other unmatched RESPONSE still closes both dialogs
                                            // without signing the user in.
                                            if(responseObject.getString("RESPONSE").equals("OKEY")) { // ----- OKEY
                                                G.showLongToast("خوش آمدید..");
                                                G.setPrefString("USER_EMAIL", G.getPrefString("TEMP_EMAIL",""));
                                            }

                                            progressDialog.dismiss();
                                            settingsDialog.dismiss();
                                        }

                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        G.showShortToast("خطایی رخ داده است.");
                                        e.printStackTrace();
                                        G.logMessage("ERR = " + e.toString());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final int code) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    switch (code) {
                                        case -1:
                                            G.logMessage("PROTOCOL Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -2:
                                            G.logMessage("IO Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -3:
                                            G.logMessage("UNKNOWN Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_WEBSERVICE));
                                            break;
                                    }
                                }
                            });
                        }
                    };

                    ArrayList params = new ArrayList<>();
                    params.add(new BasicNameValuePair("ACTION","APP_USER"));
                    params.add(new BasicNameValuePair("ORDER","SIGN"));
                    params.add(new BasicNameValuePair("EMAIL",edtInput.getText().toString()));

                    G.logMessage("------------------------- " + params);

                    lReq.setUrl("https://api.example/api/index.php").setParams(params).setCallback(lCallback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                }

            }
        });

        // Registration sends REGISTER for the typed address; on OKEY the panel switches to code
        // entry and the ten-minute resend window starts.
        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);

                if (edtInput.getText().toString().isEmpty()) {

                    G.showLongToast("آدرس پست الکترونیک خود را وارد کنید.");
                    YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                    G.playSound(2);

                } else if(!edtInput.getText().toString().contains("@")) {

                    G.showLongToast("آدرس پست الکترونیک صحیح نیست!");
                    YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                    G.playSound(2);

                } else {

                    // Saved for the same reason as in sign-in: the confirm and resend requests
                    // send TEMP_EMAIL, not the field's text.
                    G.setPrefString("TEMP_EMAIL", edtInput.getText().toString());

                    progressDialog = ProgressDialog.show(G.currentActivity, null,
                            "در حال بررسی حساب..", true);
                    ApiRequest lReq = new ApiRequest();
                    ApiRequest.ApiCallback lCallback = new ApiRequest.ApiCallback() {
                        @Override
                        public void onResponse(final String result) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        G.logMessage("DATA = " + result);
                                        JSONObject responseObject = new JSONObject(result);

                                        if(responseObject.getString("RESPONSE").equals("FIND_THIS_EMAIL")) { // ----- Email already registered

                                            G.showLongToast("یک حساب کاربری با این آدرس وجود دارد!");
                                            YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                            G.playSound(2);
                                            progressDialog.dismiss();

                                        } else {

                                            if(responseObject.getString("RESPONSE").equals("OKEY")) { // ----- OKEY

                                                G.showLongToast("کد فعال‌سازی به پست الکترونیک شما ارسال شد.");
                                                G.showLongToast("لطفاً پست الکترونیک خود را بررسی نمایید.");
                                                G.showLongToast("ممکن است دریافت کد فعال‌سازی چند دقیقه طول بکشد، لطفاً صبور باشید.");

                                                edtInput.setHint("کد فعال‌سازی حساب");
                                                edtInput.setText("");

                                                ivHeader.setImageResource(R.drawable.header_lock);
                                                btnSign.setVisibility(View.GONE);
                                                btnRegister.setVisibility(View.GONE);
                                                btnAcceptCode.setVisibility(View.VISIBLE);
                                                btnResend.setVisibility(View.VISIBLE);

                                                edtInput.setTypeface(Typeface.SANS_SERIF);

                                                YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                G.playSound(2);

                                                // Timestamp of the code e-mail in milliseconds since
                                                // the epoch; the resend button and startCountdown
                                                // both measure a 600000 ms (ten-minute) window from
                                                // it.
                                                G.setPrefString("SEND_EMAIL_TIME", "" + System.currentTimeMillis());

                                                // Starts the visible mm:ss countdown on the resend
                                                // button, replacing any countdown still running.
                                                startCountdown(btnResend);
                                            }

                                            // Reached for every RESPONSE other than
                                            // FIND_THIS_EMAIL; only OKEY changes the panel.
                                            progressDialog.dismiss();
                                        }

                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        G.showShortToast("خطایی رخ داده است.");
                                        e.printStackTrace();
                                        G.logMessage("ERR = " + e.toString());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final int code) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    switch (code) {
                                        case -1:
                                            G.logMessage("PROTOCOL Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -2:
                                            G.logMessage("IO Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -3:
                                            G.logMessage("UNKNOWN Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_WEBSERVICE));
                                            break;
                                    }
                                }
                            });
                        }
                    };

                    ArrayList params = new ArrayList<>();
                    params.add(new BasicNameValuePair("ACTION","APP_USER"));
                    params.add(new BasicNameValuePair("ORDER","REGISTER"));
                    params.add(new BasicNameValuePair("EMAIL",edtInput.getText().toString()));

                    G.logMessage("------------------------- " + params);

                    lReq.setUrl("https://api.example/api/index.php").setParams(params).setCallback(lCallback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                }
            }
        });

        // Confirms the activation code for the address in TEMP_EMAIL; the field's text is sent as
        // CODE exactly as typed.
        btnAcceptCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);

                if (edtInput.getText().toString().isEmpty()) {

                    G.showLongToast("کد فعال‌سازی را وارد نمایید.");
                    YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                    G.playSound(2);

                } else {

                    progressDialog = ProgressDialog.show(G.currentActivity, null,
                            "در حال بررسی کد فعال‌سازی..", true);
                    ApiRequest lReq = new ApiRequest();
                    ApiRequest.ApiCallback lCallback = new ApiRequest.ApiCallback() {
                        @Override
                        public void onResponse(final String result) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        G.logMessage("DATA = " + result);
                                        JSONObject responseObject = new JSONObject(result);

                                        if(responseObject.getString("RESPONSE").equals("NO_EMAIL")) { // ----- No Authenticate EMAIL

                                            G.showLongToast("حسابی با این آدرس وجود ندارد!");
                                            YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                            G.playSound(2);
                                            progressDialog.dismiss();

                                        } else if(responseObject.getString("RESPONSE").equals("NOT_MATCH")) { // ----- Not MATCH

                                            G.showLongToast("کد صحیح نیست!");
                                            YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                            G.playSound(2);
                                            progressDialog.dismiss();

                                        } else {

                                            // IS_ALREADY and OKEY differ only in their toast; they
                                            // and any other unmatched RESPONSE all store
                                            // TEMP_EMAIL as USER_EMAIL and close both dialogs.
                                            if (responseObject.getString("RESPONSE").equals("IS_ALREADY")) { // ----- Already is Active
                                                G.showLongToast("این حساب کاربری از قبل فعال است!");
                                            }

                                            if (responseObject.getString("RESPONSE").equals("OKEY")) { // ----- OKEY
                                                G.showLongToast("خوش آمدید..");
                                            }

                                            // If TEMP_EMAIL was never set, this stores an empty
                                            // string, which the USER_EMAIL checks in this class
                                            // read as signed out.
                                            G.setPrefString("USER_EMAIL", G.getPrefString("TEMP_EMAIL",""));
                                            progressDialog.dismiss();
                                            settingsDialog.dismiss();
                                        }

                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        G.showShortToast("خطایی رخ داده است.");
                                        e.printStackTrace();
                                        G.logMessage("ERR = " + e.toString());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final int code) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    switch (code) {
                                        case -1:
                                            G.logMessage("PROTOCOL Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -2:
                                            G.logMessage("IO Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -3:
                                            G.logMessage("UNKNOWN Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_WEBSERVICE));
                                            break;
                                    }
                                }
                            });
                        }
                    };

                    // Order matters: the log line below prints subList(0, 3), which covers ACTION,
                    // ORDER and EMAIL only because CODE is added last.
                    ArrayList params = new ArrayList<>();
                    params.add(new BasicNameValuePair("ACTION","APP_USER"));
                    params.add(new BasicNameValuePair("ORDER","CONFIRM"));
                    params.add(new BasicNameValuePair("EMAIL",G.getPrefString("TEMP_EMAIL","")));
                    params.add(new BasicNameValuePair("CODE",edtInput.getText().toString()));

                    // the activation code is left out of the log
                    G.logMessage("------------------------- " + params.subList(0, 3));

                    lReq.setUrl("https://api.example/api/index.php").setParams(params).setCallback(lCallback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                }
            }
        });

        btnResend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);

                // Remaining wait in milliseconds of a 600000 ms window that starts at
                // SEND_EMAIL_TIME; a code sent 240000 ms ago leaves 360000. When the preference is
                // missing, "0" makes the elapsed time the whole epoch, so the result is deeply
                // negative and a resend is allowed at once.
                long time = 600000 - (System.currentTimeMillis() - Long.parseLong(G.getPrefString("SEND_EMAIL_TIME","0")));
                // Division truncates toward zero, so anything under one full second left (e.g. 999
                // ms) already counts as 0 and permits a resend.
                long second = (time/1000);
                G.logMessage(G.getPrefString("TEMP_EMAIL", ""));
                if (second <= 0) {
                    progressDialog = ProgressDialog.show(G.currentActivity, null,
                            "در حالا ارسال مجدد کد فعال‌سازی..", true);
                    ApiRequest lReq = new ApiRequest();
                    ApiRequest.ApiCallback lCallback = new ApiRequest.ApiCallback() {
                        @Override
                        public void onResponse(final String result) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        G.logMessage("DATA = " + result);
                                        JSONObject responseObject = new JSONObject(result);

                                        if(responseObject.getString("RESPONSE").equals("OKEY")) { // ----- OKEY
                                            G.showLongToast("کد فعال‌سازی حساب، مجدداً به پست الکترونیک شما ارسال گردید.");
                                        }

                                        // Any parsed response, not only OKEY, restarts the
                                        // ten-minute window and its countdown.
                                        G.setPrefString("SEND_EMAIL_TIME", "" + System.currentTimeMillis());

                                        startCountdown(btnResend);

                                        progressDialog.dismiss();
                                    } catch (JSONException e) {
                                        progressDialog.dismiss();
                                        G.showShortToast("خطایی رخ داده است.");
                                        e.printStackTrace();
                                        G.logMessage("ERR = " + e.toString());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final int code) {
                            G.handler.post(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    switch (code) {
                                        case -1:
                                            G.logMessage("PROTOCOL Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -2:
                                            G.logMessage("IO Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_CONNECTION));
                                            break;
                                        case -3:
                                            G.logMessage("UNKNOWN Exception");
                                            G.showShortToast((String) G.appContext.getResources().getText(R.string._ERR_INTERNET_WEBSERVICE));
                                            break;
                                    }
                                }
                            });
                        }
                    };

                    ArrayList params = new ArrayList<>();
                    params.add(new BasicNameValuePair("ACTION","EMAIL_CODE"));
                    params.add(new BasicNameValuePair("EMAIL",G.getPrefString("TEMP_EMAIL","")));

                    G.logMessage("------------------------- " + params);

                    lReq.setUrl("https://api.example/api/index.php").setParams(params).setCallback(lCallback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                } else {
                    // Too early: the wait message is shown and the countdown restarts from the
                    // stored time, which refreshes the button text and supersedes any older
                    // countdown thread.
                    G.showLongToast("شکیبا باشید..");
                    startCountdown(btnResend);
                }
            }
        });

        if (section.equals("UI") & direct) {
            llMain.setVisibility(View.GONE);
            llUI.setVisibility(View.VISIBLE);
            ibtnBackUI.setImageResource(R.drawable.ic_close);
        }

        // Switch images reflect the stored flag, which defaults to on (true) when it was never
        // saved.
        ivGuide.setImageResource((G.getPrefBool("AUDIO_GUIDE",true) ? R.drawable.img_on : R.drawable.img_off));
        ivVibrator.setImageResource((G.getPrefBool("VIBRATOR",true) ? R.drawable.img_on : R.drawable.img_off));

        ivGuide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                // Flips the stored flag, then redraws from a fresh read so the image always
                // matches what was saved; the three toggles below follow the same pattern.
                if (G.getPrefBool("AUDIO_GUIDE",true)) {
                    G.setPrefBool("AUDIO_GUIDE",false);
                } else {
                    G.setPrefBool("AUDIO_GUIDE",true);
                }
                ivGuide.setImageResource((G.getPrefBool("AUDIO_GUIDE",true) ? R.drawable.img_on : R.drawable.img_off));
            }
        });

        ivVibrator.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (G.getPrefBool("VIBRATOR",true)) {
                    G.setPrefBool("VIBRATOR",false);
                } else {
                    G.setPrefBool("VIBRATOR",true);
                }
                ivVibrator.setImageResource((G.getPrefBool("VIBRATOR",true) ? R.drawable.img_on : R.drawable.img_off));
            }
        });

        ibtnBackUI.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (direct & section.equals("UI")) {
                    settingsDialog.dismiss();
                } else {
                    llUI.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                }
            }
        });

        if (section.equals("SPEECH") & direct) {
            llMain.setVisibility(View.GONE);
            llSpeech.setVisibility(View.VISIBLE);
            ibtnSpeechBack.setImageResource(R.drawable.ic_close);
        }

        ivAutoSpeech.setImageResource((G.getPrefBool("AUTO_SPEECH",true) ? R.drawable.img_on : R.drawable.img_off));
        ivSpell.setImageResource((G.getPrefBool("SPELL",true) ? R.drawable.img_on : R.drawable.img_off));

        // Label for the stored accent code 1, 2 or 3 (default 1); any other value leaves the
        // button's layout text.
        switch (G.getPrefInt("ACCENT_SPEECH", 1)) {
            case 1:
                btnAccent.setText("لهجه انگلیسی");
                break;

            case 2:
                btnAccent.setText("لهجه آمریکایی");
                break;

            case 3:
                btnAccent.setText("لهجه کانادایی");
                break;

            default:
                break;
        }

        ivAutoSpeech.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (G.getPrefBool("AUTO_SPEECH",true)) {
                    G.setPrefBool("AUTO_SPEECH",false);
                } else {
                    G.setPrefBool("AUTO_SPEECH",true);
                }
                ivAutoSpeech.setImageResource((G.getPrefBool("AUTO_SPEECH",true) ? R.drawable.img_on : R.drawable.img_off));
            }
        });

        ivSpell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (G.getPrefBool("SPELL",true)) {
                    G.setPrefBool("SPELL",false);
                } else {
                    G.setPrefBool("SPELL",true);
                }
                ivSpell.setImageResource((G.getPrefBool("SPELL",true) ? R.drawable.img_on : R.drawable.img_off));
            }
        });

        ibtnSpeechBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (direct & section.equals("SPEECH")) {
                    settingsDialog.dismiss();
                } else {
                    llSpeech.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                }
            }
        });

        btnAccent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                // Cycles only between 1 and 2: 1 becomes 2, 2 becomes 1, a stored 3 also becomes
                // 1, and 0 or a negative value goes up by one per click.
                int val = G.getPrefInt("ACCENT_SPEECH", 1);
                if (val < 2) {
                    G.setPrefInt("ACCENT_SPEECH", val + 1);
                    val = val + 1;
                } else {
                    G.setPrefInt("ACCENT_SPEECH", 1);
                    val = 1;
                }
                // No case 3 here because the cycle above never produces it.
                switch (val) {
                    case 1:
                        btnAccent.setText("لهجه انگلیسی");
                        break;

                    case 2:
                        btnAccent.setText("لهجه آمریکایی");
                        break;

                    default:
                        break;
                }
            }
        });

        if (section.equals("MSG") & direct) {
            llMain.setVisibility(View.GONE);
            llMsg.setVisibility(View.VISIBLE);
            ibtnMsgBack.setImageResource(R.drawable.ic_close);
        }

        ivAlarm.setImageResource((G.getPrefBool("MSG_ALARM",true) ? R.drawable.img_on : R.drawable.img_off));
        ivNotify.setImageResource((G.getPrefBool("MSG_NOTIFY",true) ? R.drawable.img_on : R.drawable.img_off));

        ivAlarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (G.getPrefBool("MSG_ALARM",true)) {
                    G.setPrefBool("MSG_ALARM",false);
                } else {
                    G.setPrefBool("MSG_ALARM",true);
                }
                ivAlarm.setImageResource((G.getPrefBool("MSG_ALARM",true) ? R.drawable.img_on : R.drawable.img_off));
            }
        });

        ivNotify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (G.getPrefBool("MSG_NOTIFY",true)) {
                    G.setPrefBool("MSG_NOTIFY",false);
                } else {
                    G.setPrefBool("MSG_NOTIFY",true);
                }
                ivNotify.setImageResource((G.getPrefBool("MSG_NOTIFY",true) ? R.drawable.img_on : R.drawable.img_off));
            }
        });

        ibtnMsgBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                G.playSound(0);
                if (direct & section.equals("MSG")) {
                    settingsDialog.dismiss();
                } else {
                    llMsg.setVisibility(View.GONE);
                    llMain.setVisibility(View.VISIBLE);
                }
            }
        });

        settingsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        settingsDialog.show();
    }

    /**
     * Shows the remaining resend wait on btn as mm:ss, ticking once a second on a worker thread.
     * Each call starts a new thread and replaces countdownThread, and the loop condition stops an
     * older thread at its next check, so only the newest countdown keeps writing to the button.
     */
    private void startCountdown(final Button btn) {
        // Same ten-minute window as the resend check; remaining is the whole seconds left, e.g.
        // 125 when 125400 ms are left. When it is negative, the loop never runs and the button
        // keeps its current text.
        long time = 600000 - (System.currentTimeMillis() - Long.parseLong(G.getPrefString("SEND_EMAIL_TIME","0")));
        final long remaining = (time/1000);

        countdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Counts from remaining down to 0 inclusive, so a remaining of 125 posts 126
                // updates; the identity test is what ends superseded threads.
                for (long i = remaining; i >= 0 && countdownThread == Thread.currentThread(); i--) {
                    try {
                        // Sleeping before each post means the first update appears one second
                        // after the call; an interrupt only shortens that sleep.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    final long finalI = i;
                    G.handler.post(new Runnable() {
                        public void run() {
                            // finalI is a long, so finalI / 60 already truncates and the floor
                            // changes nothing; 125 gives minute 2 and second 5, shown as "02:05".
                            int minute = (int) Math.floor((finalI / 60));
                            long second = (finalI % 60);

                            String minuteSign = "", secondSign = "";

                            if (minute < 10) {
                                minuteSign = "0";
                            }

                            if (second < 10) {
                                secondSign = "0";
                            }

                            // At 0:00 the button returns to its resend label instead of showing
                            // "00:00".
                            if ((minute == 0) & (second == 0)) {
                                btn.setText("ارسال مجدد کد");
                            } else {
                                btn.setText(minuteSign + minute + ":" + secondSign + second);
                            }
                        }
                    });
                }
            }
        });
        countdownThread.start();
    }

    /**
     * Looks up this screen's views and makes this the current activity; onCreate calls it right
     * after setContentView, which findViewById depends on.
     */
    private void initViews() {
        G.currentActivity = this;

        backButton = (ImageButton) findViewById(R.id.Supporter_ibtnBack);
        iconView = (ImageView) findViewById(R.id.Supporter_ivIcon);
        titleView = (TextView) findViewById(R.id.Supporter_tvTitle);
        keyView = (TextView) findViewById(R.id.Supporter_tvKey);
        descView = (TextView) findViewById(R.id.Supporter_tvDesc);
        actionButton = (Button) findViewById(R.id.Supporter_btnAction);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restored on every resume because another screen may have replaced G.currentActivity, and
        // the dialogs and ProgressDialog built here use it as their window context.
        G.currentActivity = this;
    }

    @Override
    public void onBackPressed() {
        // Leaving takes two presses within 2000 ms: the first shows a hint and sets backPressed,
        // and the delayed runnable clears it again.
        if (backPressed) {
            super.onBackPressed();
        } else {
            backPressed = true;

            G.showShortToast(getString(R.string.MSG_onBackPressed));

            // Handler created on the thread running onBackPressed, so the reset runs on that same
            // thread's looper 2000 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        }
    }
}
