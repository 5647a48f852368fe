/*
 * Shows a list of ContentPage entries as buttons. A tap either opens SupporterActivity with the
 * page's fields or, when no USER_EMAIL preference is stored, opens a full-screen settings dialog
 * at its account section. getView reuses rows through ViewHolder, and bind wires each row's click.
 * showSettingsDialog builds one dialog whose sections (main list, account, backup, UI, speech,
 * messages) are swapped by toggling the visibility of their layouts. The account section runs a
 * sign-in, register, confirm-code and resend-code flow against a web API, passing state between
 * steps through the TEMP_EMAIL, USER_EMAIL and SEND_EMAIL_TIME preferences, while a background
 * thread counts down the ten-minute wait before a code may be resent; the other sections flip
 * stored preferences and redraw their on/off images.
 */
package com.obviria.EnglishToSwallow.supporter;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.Activity.SupporterActivity;
import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.network.ApiRequest;
import com.obviria.EnglishToSwallow.model.ContentPage;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row holds a single button, so the adapter keeps no state beyond the list handed to
 * ArrayAdapter; all per-row behaviour and the dialogs it opens live in ViewHolder.
 */
public class SupporterAdapter extends ArrayAdapter<ContentPage> {

    /**
     * The list goes straight to ArrayAdapter, which then serves getItem and the row count. The
     * application-wide G.appContext is used as the context, and the layout id given here is the
     * same one getView inflates.
     */
    public SupporterAdapter(ArrayList<ContentPage> pages) {
        super(G.appContext, R.layout.item_supporter, pages);
    }

    /**
     * Inflates a row only when no recycled view is offered and stores its ViewHolder in the view's
     * tag; a recycled row takes its holder back from that tag, so findViewById runs once per row
     * view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getItem reads from the list given to the constructor, so position must be within that
        // list's size.
        final ContentPage contentPage = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.item_supporter, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // bind runs after both branches because a recycled row still carries the previous item's
        // title and click listener until bind overwrites them.
        viewHolder.bind(this, contentPage, position);
        return convertView;
    }

    /**
     * Besides caching the row button, the holder owns the settings dialog it opens and the
     * progress dialog and countdown thread that dialog uses, so every row keeps its own copies of
     * this state.
     */
    public static class ViewHolder {
        /**
         * The only view in the row; its text and listener are replaced on every bind.
         */
        public Button button;

        /**
         * Shared by every request the dialog can send: each sending click replaces it with a new
         * spinner, and that request's callbacks dismiss whatever this field holds when they run.
         */
        private ProgressDialog progressDialog;
        /**
         * Reassigned on every showSettingsDialog call; the close buttons and a finished sign-in or
         * confirmation dismiss the dialog through this field.
         */
        private Dialog settingsDialog;
        /**
         * Acts as the countdown's stop signal: a worker loop keeps running only while this field
         * still points at it, so assigning a newer thread ends the older loop at its next check.
         * volatile makes the write from the calling thread visible to the running worker.
         */
        private volatile Thread countdownThread;

        /**
         * Looks the button up once and sets the app typeface. The system click sound is turned off
         * because every click handler in this class plays its own sound through G.playSound.
         */
        public ViewHolder(View convertView) {
            button = (Button) convertView.findViewById(R.id.ItemSupporter_btn);
            button.setTypeface(G.typeface);
            button.setSoundEffectsEnabled(false);
        }

        /**
         * Counts down what remains of the ten-minute window since SEND_EMAIL_TIME and writes it as
         * mm:ss onto the given button once a second. The stored time is milliseconds kept as a
         * decimal string; when it is missing, the default "0" is parsed instead.
         */
        private void startResendCountdown(final Button btnResend) {
            long creationSendTime = Long.parseLong(G.getPrefString("SEND_EMAIL_TIME", "0"));
            // Example: a code sent 90 s ago gives (600000 - 90000) / 1000 = 510 seconds, shown
            // first as 08:30. After more than ten minutes the result is negative, the loop body
            // never runs and the label stays as it was.
            final long second = (10 * 60 * 1000 - (System.currentTimeMillis() - creationSendTime)) / 1000;
            // Reassigning the field before start() is what stops any countdown still running from
            // an earlier call on this holder.
            countdownThread = new Thread(new Runnable() {
                public void run() {
                    // i runs from second down to 0 inclusive, one step per sleep; the identity
                    // check against the field ends this loop once a newer countdown has replaced
                    // it.
                    for (long i = second; i >= 0 && countdownThread == Thread.currentThread(); i--) {
                        try {
                            // The sleep comes before each update, so the first label appears one
                            // second after start and still shows the full starting value.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // An interrupt is only printed; the loop goes on to post the label and
                            // continue counting.
                            e.printStackTrace();
                        }
                        // Copied into a final local so the posted Runnable captures this
                        // iteration's value rather than the changing loop counter.
                        final long secondsLeft = i;
                        // The button is changed only inside a Runnable posted through G.handler,
                        // never directly from this worker thread.
                        G.handler.post(new Runnable() {
                            public void run() {
                                // secondsLeft / 60 is already integer division, so floor changes
                                // nothing: 510 gives 8 minutes and 510 % 60 gives 30 seconds.
                                long minuteFormated = (int) Math.floor(secondsLeft / 60);
                                String minutePad = "";
                                long secondFormated = secondsLeft % 60;
                                String secondPad = "";
                                // Each part is padded to two digits, so 8 minutes and 5 seconds
                                // print as 08:05.
                                if (minuteFormated < 10) {
                                    minutePad = "0";
                                }
                                if (secondFormated < 10) {
                                    secondPad = "0";
                                }
                                // At zero the last tick restores the resend caption instead of
                                // showing 00:00, telling the user the button can be used again.
                                if (minuteFormated == 0 && secondFormated == 0) {
                                    btnResend.setText("ارسال مجدد کد");
                                } else {
                                    btnResend.setText(minutePad + minuteFormated + ":" + secondPad + secondFormated);
                                }
                            }
                        });
                    }
                }
            });
            countdownThread.start();
        }

        // Dialog
        public void showSettingsDialog(final String type, boolean ifStart) {
            // type picks a section (MAIN, ACCOUNT, UI, SPEECH or MSG), and ifStart says whether to
            // open straight into it. With ifStart true that section shows at once, and its back
            // button becomes a close icon that dismisses the whole dialog. With ifStart false and
            // MAIN, the category list is shown and each back button returns to it. Each call
            // creates a new Dialog and reassigns settingsDialog.
            G.playSound(0);
            // The translucent full-screen theme lets the dialog layout draw its own panel over
            // G.currentActivity.
            settingsDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // requestWindowFeature must come before setContentView, and every findViewById below
            // depends on this layout having been set.
            settingsDialog.setContentView(R.layout.dialog_setting);
            // Main Part
            final LinearLayout llSetting = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llMain);
            // Sound effects are switched off on every clickable view, here and below, because each
            // handler plays its own G.playSound(0) tap instead.
            ImageButton ibtnClose = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_ibtnClose);
            final Button btnAccount = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnAccount);
            Button btnBackup = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnBackup);
            Button btnUI = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnUI);
            Button btnSpeech = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnSpeech);
            Button btnMsg = (Button) settingsDialog.findViewById(R.id.DialogSetting_btnMsg);
            ibtnClose.setSoundEffectsEnabled(false);
            btnAccount.setSoundEffectsEnabled(false);
            btnBackup.setSoundEffectsEnabled(false);
            btnUI.setSoundEffectsEnabled(false);
            btnSpeech.setSoundEffectsEnabled(false);
            btnMsg.setSoundEffectsEnabled(false);
            // Account Part
            final LinearLayout llAccount = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llAccount);
            // One layout serves two account modes: email entry with Enter and Register, and code
            // entry with Confirm and Resend. The server responses below switch between them by
            // visibility.
            final ImageButton ibtnAccountBack = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Account_ibtnBack);
            final ImageView ivAccountHeader = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Account_ivHeader);
            final TextView tvAccountTitle = (TextView) settingsDialog.findViewById(R.id.DialogSetting_Account_tvTitle);
            final EditText edtInput = (EditText) settingsDialog.findViewById(R.id.DialogSetting_Account_edtInput);
            final Button btnEnter = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnEnter);
            final Button btnRegister = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnRegister);
            final Button btnConfirm = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnAcceptCode);
            final Button btnResend = (Button) settingsDialog.findViewById(R.id.DialogSetting_Account_btnResendCode);
            ibtnAccountBack.setSoundEffectsEnabled(false);
            btnEnter.setSoundEffectsEnabled(false);
            btnRegister.setSoundEffectsEnabled(false);
            btnConfirm.setSoundEffectsEnabled(false);
            btnResend.setSoundEffectsEnabled(false);
            // Backup Part
            final LinearLayout llBackup = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llBackup);
            // UI Part
            final LinearLayout llUI = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llUI);
            // The UI, speech and message sections each pair a back button with image views that
            // work as on/off toggles.
            final ImageButton ibtnUIBack = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Ui_ibtnBack);
            final ImageView ivAudioGuide = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Ui_ivAudioGuide);
            final ImageView ivVibrator = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Ui_ivVibrator);
            ibtnUIBack.setSoundEffectsEnabled(false);
            ivAudioGuide.setSoundEffectsEnabled(false);
            ivVibrator.setSoundEffectsEnabled(false);
            // Speech Part
            final LinearLayout llSpeech = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llSpeech);
            // btnAccent cycles a stored integer rather than a boolean, so it is a Button whose
            // caption names the current choice.
            final ImageButton ibtnSpeechBack = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Speech_ibtnBack);
            final Button btnAccent = (Button) settingsDialog.findViewById(R.id.DialogSetting_Speech_btnAccent);
            final ImageView ivSpeech = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Speech_ivSpeech);
            final ImageView ivSpell = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Speech_ivSpell);
            btnAccent.setSoundEffectsEnabled(false);
            ibtnSpeechBack.setSoundEffectsEnabled(false);
            ivSpeech.setSoundEffectsEnabled(false);
            ivSpell.setSoundEffectsEnabled(false);
            // Msg Part
            final LinearLayout llMsg = (LinearLayout) settingsDialog.findViewById(R.id.DialogSetting_llMsg);
            // The message section's two toggles are backed by the MSG_ALARM and MSG_NOTIFY
            // preferences.
            final ImageButton ibtnMsgBack = (ImageButton) settingsDialog.findViewById(R.id.DialogSetting_Msg_ibtnBack);
            final ImageView ivNotify = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Msg_ivNotify);
            final ImageView ivAlarm = (ImageView) settingsDialog.findViewById(R.id.DialogSetting_Msg_ivAlarm);
            ibtnMsgBack.setSoundEffectsEnabled(false);
            ivNotify.setSoundEffectsEnabled(false);
            ivAlarm.setSoundEffectsEnabled(false);

            // ===================================================================
            // MAIN PART :
            // ===================================================================

            // USER: Account
            if (!G.getPrefString("USER_EMAIL", "").equals("")) {
                G.setViewBackground(btnAccount, G.appContext.getResources().getDrawable(R.drawable.btn_item1));
                btnAccount.setText(G.getPrefString("USER_EMAIL", "").split("@")[0]);
                btnAccount.setTextColor(Color.BLACK);
                btnAccount.setTypeface(Typeface.SANS_SERIF);
            }
            // Main
            if (!ifStart & type.equals("MAIN")) {
                // When not opening straight into a section, MAIN shows the category list; any
                // other type with ifStart false leaves the list's visibility as the layout defines
                // it.
                llSetting.setVisibility(View.VISIBLE);
            }
            // Exit
            ibtnClose.setOnClickListener(new View.OnClickListener() {
                // Dismisses the dialog whichever section is showing.
                public void onClick(View v) {
                    G.playSound(0);
                    settingsDialog.dismiss();
                }
            });
            // Account Category
            btnAccount.setOnClickListener(new View.OnClickListener() {
                // Once signed in, the account section cannot be reached from the list; a toast is
                // shown instead of switching panels.
                public void onClick(View v) {
                    G.playSound(0);
                    if (!G.getPrefString("USER_EMAIL", "").equals("")) {
                        G.showLongToast("حساب شما فعال است.");
                    } else {
                        llSetting.setVisibility(View.GONE);
                        llAccount.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Backup Category
            btnBackup.setOnClickListener(new View.OnClickListener() {
                // Every category button makes the same swap: hide the list, show one section. The
                // section's back button reverses it unless the dialog was opened straight into
                // that section.
                public void onClick(View v) {
                    G.playSound(0);
                    llSetting.setVisibility(View.GONE);
                    llBackup.setVisibility(View.VISIBLE);
                }
            });
            // UI Category
            btnUI.setOnClickListener(new View.OnClickListener() {
                // Same panel swap, for the UI section.
                public void onClick(View v) {
                    G.playSound(0);
                    llSetting.setVisibility(View.GONE);
                    llUI.setVisibility(View.VISIBLE);
                }
            });
            // Speech Category
            btnSpeech.setOnClickListener(new View.OnClickListener() {
                // Same panel swap, for the speech section.
                public void onClick(View v) {
                    G.playSound(0);
                    llSetting.setVisibility(View.GONE);
                    llSpeech.setVisibility(View.VISIBLE);
                }
            });
            // Message Category
            btnMsg.setOnClickListener(new View.OnClickListener() {
                // Same panel swap, for the message section.
                public void onClick(View v) {
                    G.playSound(0);
                    llSetting.setVisibility(View.GONE);
                    llMsg.setVisibility(View.VISIBLE);
                }
            });

            // ===================================================================
            // ACCOUNT PART :
            // ===================================================================
            if (type.equals("ACCOUNT") & ifStart) {
                // Opening straight into the account section, as bind does for a signed-out user,
                // hides the list and changes the back arrow to a close icon, so leaving the
                // section closes the whole dialog.
                llSetting.setVisibility(View.GONE);
                llAccount.setVisibility(View.VISIBLE);
                ibtnAccountBack.setImageResource(R.drawable.ic_close);
            }
            // Styles the field by its content: monospace normal while it is empty, bold serif once
            // something is typed. The style is re-applied on every text change, including changes
            // made by setText.
            edtInput.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (edtInput.getText().toString().isEmpty()) {
                        edtInput.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
                    } else {
                        edtInput.setTypeface(Typeface.SERIF, Typeface.BOLD);
                    }
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable editable) {
                }
            });
            // Follows the same rule as the opening check: in direct-open account mode it closes
            // the dialog, otherwise it goes back to the category list.
            ibtnAccountBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    if (ifStart & type.equals("ACCOUNT")) {
                        settingsDialog.dismiss();
                    } else {
                        llAccount.setVisibility(View.GONE);
                        llSetting.setVisibility(View.VISIBLE);
                    }
                }
            });
            // For sign-in, the input is checked only for being non-empty and containing '@', so
            // "a@" passes. The address is then saved to TEMP_EMAIL for the later confirm and
            // resend steps, a spinner is shown and ORDER=SIGN is posted.
            btnEnter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    if (edtInput.getText().toString().isEmpty()) {
                        G.showLongToast("آدرس پست الکترونیک خود را وارد کنید.");
                        YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                        G.playSound(2);
                    } else if (!edtInput.getText().toString().contains("@")) {
                        G.showLongToast("آدرس پست الکترونیک صحیح نیست!");
                        YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                        G.playSound(2);
                    } else {
                        // TEMP_EMAIL is written before the request because the response handler,
                        // running later, promotes it to USER_EMAIL on success.
                        G.setPrefString("TEMP_EMAIL", edtInput.getText().toString());
                        progressDialog = ProgressDialog.show(
                                G.currentActivity,
                                null,
                                "در حال بررسی حساب..",
                                true);
                        // Start Enter Request
                        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                            // NO_EMAIL keeps the form and shakes it; NO_CONFIRM switches to code
                            // entry. Any other RESPONSE closes both dialogs, but only OKEY stores
                            // the address as USER_EMAIL. A body that is not JSON, or has no
                            // RESPONSE key, throws JSONException and ends in the catch.
                            public void onResponse(final String data) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            G.logMessage("DATA = " + data);
                                            JSONObject jsonObject = new JSONObject(data);
                                            if (jsonObject.getString("RESPONSE").equals("NO_EMAIL")) {
                                                G.showLongToast("حسابی با این آدرس وجود ندارد!");
                                                YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                G.playSound(2);
                                                progressDialog.dismiss();
                                            } else if (jsonObject.getString("RESPONSE").equals("NO_CONFIRM")) {
                                                G.showLongToast("حساب شما هنوز فعال نیست!");
                                                G.showLongToast("کد فعال‌سازی به پست الکترونیک شما ارسال شده است.");
                                                // The same field now takes the activation code, so
                                                // its text is cleared and its hint changed, and
                                                // Confirm and Resend replace Enter and Register.
                                                edtInput.setHint("کد فعال‌سازی حساب");
                                                edtInput.setText("");
                                                ivAccountHeader.setImageResource(R.drawable.header_lock);
                                                btnEnter.setVisibility(View.GONE);
                                                btnRegister.setVisibility(View.GONE);
                                                btnConfirm.setVisibility(View.VISIBLE);
                                                btnResend.setVisibility(View.VISIBLE);
                                                // Runs after setText(""), whose watcher call has
                                                // just set monospace, so the empty code field ends
                                                // up in sans-serif.
                                                edtInput.setTypeface(Typeface.SANS_SERIF);
                                                YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                G.playSound(2);
                                                progressDialog.dismiss();
                                            } else {
                                                if (jsonObject.getString("RESPONSE").equals("OKEY")) {
                                                    G.showLongToast("خوش آمدید..");
                                                    G.setPrefString("USER_EMAIL", G.getPrefString("TEMP_EMAIL", ""));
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

                            // Error codes map to toasts: -1 and -2 (logged as protocol and IO
                            // failures) show the connection message and -3 the web-service
                            // message. Any other code only dismisses the spinner.
                            public void onError(final int errorCode) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        switch (errorCode) {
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
                        // The request is configured by chained setters and sent by execute(); the
                        // callback is the only path back, and each of its branches dismisses
                        // progressDialog. Timeouts are 6 s to connect and 10 s to read.
                        ApiRequest apiRequest = new ApiRequest();
                        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
                        args.add(new BasicNameValuePair("ACTION", "APP_USER"));
                        args.add(new BasicNameValuePair("ORDER", "SIGN"));
                        // The address is read from the field again at send time, the same text
                        // just saved to TEMP_EMAIL.
                        args.add(new BasicNameValuePair("EMAIL", edtInput.getText().toString()));
                        G.logMessage("------------------------- " + args);
                        apiRequest
                                .setUrl("https://webservice.example/api/index.php")
                                .setParams(args)
                                .setCallback(callback)
                                .setConnectTimeout(6000)
                                .setReadTimeout(10000)
                                .execute();
                    }
                }
            });
            // Registration uses the same validation and TEMP_EMAIL step as sign-in but posts
            // ORDER=REGISTER.
            btnRegister.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    if (edtInput.getText().toString().isEmpty()) {
                        G.showLongToast("آدرس پست الکترونیک خود را وارد کنید.");
                        YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                        G.playSound(2);
                    } else if (!edtInput.getText().toString().contains("@")) {
                        G.showLongToast("آدرس پست الکترونیک صحیح نیست!");
                        YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                        G.playSound(2);
                    } else {
                        G.setPrefString("TEMP_EMAIL", edtInput.getText().toString());
                        progressDialog = ProgressDialog.show(
                                G.currentActivity,
                                null,
                                "در حال بررسی حساب..",
                                true);
                        // Start Register Request
                        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                            // FIND_THIS_EMAIL means the address is already taken, and the form
                            // stays. OKEY switches to code entry, records the send time and starts
                            // the resend countdown. Any other value only closes the spinner, and
                            // no branch here closes the settings dialog.
                            public void onResponse(final String data) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            G.logMessage("DATA = " + data);
                                            JSONObject jsonObject = new JSONObject(data);
                                            if (jsonObject.getString("RESPONSE").equals("FIND_THIS_EMAIL")) {
                                                G.showLongToast("یک حساب کاربری با این آدرس وجود دارد!");
                                                YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                G.playSound(2);
                                                progressDialog.dismiss();
                                            } else {
                                                if (jsonObject.getString("RESPONSE").equals("OKEY")) {
                                                    G.showLongToast("کد فعال‌سازی به پست الکترونیک شما ارسال شد.");
                                                    G.showLongToast("لطفاً پست الکترونیک خود را بررسی نمایید.");
                                                    G.showLongToast("ممکن است دریافت کد فعال‌سازی چند دقیقه طول بکشد، لطفاً صبور باشید.");
                                                    edtInput.setHint("کد فعال‌سازی حساب");
                                                    edtInput.setText("");
                                                    ivAccountHeader.setImageResource(R.drawable.header_lock);
                                                    btnEnter.setVisibility(View.GONE);
                                                    btnRegister.setVisibility(View.GONE);
                                                    btnConfirm.setVisibility(View.VISIBLE);
                                                    btnResend.setVisibility(View.VISIBLE);
                                                    edtInput.setTypeface(Typeface.SANS_SERIF);
                                                    YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                    G.playSound(2);
                                                    // The send time must be stored before
                                                    // startResendCountdown reads it; right after saving,
                                                    // the countdown starts at 600 seconds, shown as
                                                    // 10:00.
                                                    G.setPrefString("SEND_EMAIL_TIME", "" + System.currentTimeMillis());
                                                    startResendCountdown(btnResend);
                                                }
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

                            public void onError(final int errorCode) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        switch (errorCode) {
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
                        ApiRequest apiRequest = new ApiRequest();
                        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
                        args.add(new BasicNameValuePair("ACTION", "APP_USER"));
                        args.add(new BasicNameValuePair("ORDER", "REGISTER"));
                        args.add(new BasicNameValuePair("EMAIL", edtInput.getText().toString()));
                        G.logMessage("------------------------- " + args);
                        apiRequest
                                .setUrl("https://webservice.example/api/index.php")
                                .setParams(args)
                                .setCallback(callback)
                                .setConnectTimeout(6000)
                                .setReadTimeout(10000)
                                .execute();
                    }
                }
            });
            // Confirmation needs only a non-empty code. The email sent with it comes from
            // TEMP_EMAIL, not from the field, which now holds the code.
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    if (edtInput.getText().toString().isEmpty()) {
                        G.showLongToast("کد فعال‌سازی را وارد نمایید.");
                        YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                        G.playSound(2);
                    } else {
                        progressDialog = ProgressDialog.show(
                                G.currentActivity,
                                null,
                                "در حال بررسی کد فعال‌سازی..",
                                true);
                        // Start Confirm Request
                        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                            // NO_EMAIL and NOT_MATCH keep the dialog open. Every other RESPONSE
                            // copies TEMP_EMAIL into USER_EMAIL and closes both dialogs;
                            // IS_ALREADY and OKEY only add their own toast.
                            public void onResponse(final String data) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            G.logMessage("DATA = " + data);
                                            JSONObject jsonObject = new JSONObject(data);
                                            if (jsonObject.getString("RESPONSE").equals("NO_EMAIL")) {
                                                G.showLongToast("حسابی با این آدرس وجود ندارد!");
                                                YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                G.playSound(2);
                                                progressDialog.dismiss();
                                            } else if (jsonObject.getString("RESPONSE").equals("NOT_MATCH")) {
                                                G.showLongToast("کد صحیح نیست!");
                                                YoYo.with(Techniques.Shake).duration(200).playOn(edtInput);
                                                G.playSound(2);
                                                progressDialog.dismiss();
                                            } else {
                                                if (jsonObject.getString("RESPONSE").equals("IS_ALREADY")) {
                                                    G.showLongToast("این حساب کاربری از قبل فعال است!");
                                                }
                                                if (jsonObject.getString("RESPONSE").equals("OKEY")) {
                                                    G.showLongToast("خوش آمدید..");
                                                }
                                                // A non-empty USER_EMAIL is what bind and the
                                                // account button treat as signed in, so this write
                                                // ends the account flow.
                                                G.setPrefString("USER_EMAIL",
                                                        G.getPrefString("TEMP_EMAIL", ""));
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

                            public void onError(final int errorCode) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        switch (errorCode) {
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
                        ApiRequest apiRequest = new ApiRequest();
                        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
                        args.add(new BasicNameValuePair("ACTION", "APP_USER"));
                        args.add(new BasicNameValuePair("ORDER", "CONFIRM"));
                        // TEMP_EMAIL was set by the Enter or Register click that led into
                        // code-entry mode.
                        args.add(new BasicNameValuePair("EMAIL", G.getPrefString("TEMP_EMAIL", "")));
                        args.add(new BasicNameValuePair("CODE", edtInput.getText().toString()));
                        G.logMessage("------------------------- " + args);
                        apiRequest
                                .setUrl("https://webservice.example/api/index.php")
                                .setParams(args)
                                .setCallback(callback)
                                .setConnectTimeout(6000)
                                .setReadTimeout(10000)
                                .execute();
                    }
                }
            });
            // Computes the remaining wait with the same formula as startResendCountdown and sends
            // only once the window has run out.
            btnResend.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    long creationSendTime = Long.parseLong(G.getPrefString("SEND_EMAIL_TIME", "0"));
                    // Without a stored send time, "0" is parsed and the elapsed time is the whole
                    // clock value, so second is far below zero and the resend is allowed.
                    long second = (10 * 60 * 1000 - (System.currentTimeMillis() - creationSendTime)) / 1000;
                    G.logMessage(G.getPrefString("TEMP_EMAIL", ""));
                    // Example: 10 minutes and 1 second after the last send gives (600000 - 601000)
                    // / 1000 = -1, so the request goes out; exactly 0 is also accepted.
                    if (second <= 0) {
                        progressDialog = ProgressDialog.show(
                                G.currentActivity,
                                null,
                                "در حالا ارسال مجدد کد فعال‌سازی..",
                                true);
                        // Start Resend Request
                        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                            // Any response that parses as JSON restarts the ten-minute window,
                            // whatever its RESPONSE; only OKEY adds the confirmation toast.
                            public void onResponse(final String data) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            G.logMessage("DATA = " + data);
                                            JSONObject jsonObject = new JSONObject(data);
                                            if (jsonObject.getString("RESPONSE").equals("OKEY")) {
                                                G.showLongToast("کد فعال‌سازی حساب، مجدداً به پست الکترونیک شما ارسال گردید.");
                                            }
                                            G.setPrefString("SEND_EMAIL_TIME", "" + System.currentTimeMillis());
                                            // The new countdown replaces countdownThread, so any
                                            // earlier countdown on this holder stops at its next
                                            // tick.
                                            startResendCountdown(btnResend);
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

                            public void onError(final int errorCode) {
                                G.handler.post(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        switch (errorCode) {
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
                        ApiRequest apiRequest = new ApiRequest();
                        ArrayList<NameValuePair> args = new ArrayList<NameValuePair>();
                        // This call uses ACTION=EMAIL_CODE with no ORDER, unlike the APP_USER
                        // calls above.
                        args.add(new BasicNameValuePair("ACTION", "EMAIL_CODE"));
                        args.add(new BasicNameValuePair("EMAIL", G.getPrefString("TEMP_EMAIL", "")));
                        G.logMessage("------------------------- " + args);
                        apiRequest
                                .setUrl("https://webservice.example/api/index.php")
                                .setParams(args)
                                .setCallback(callback)
                                .setConnectTimeout(6000)
                                .setReadTimeout(10000)
                                .execute();
                    } else {
                        // Pressed too early: a countdown is started again from the stored time, so
                        // the label shows the real remaining wait, and any older countdown thread
                        // stops.
                        G.showLongToast("شکیبا باشید..");
                        startResendCountdown(btnResend);
                    }
                }
            });

            // ===================================================================
            // UI PART :
            // ===================================================================
            if (type.equals("UI") & ifStart) {
                // As in the account section, direct-open mode hides the list and turns the back
                // button into a close icon.
                llSetting.setVisibility(View.GONE);
                llUI.setVisibility(View.VISIBLE);
                ibtnUIBack.setImageResource(R.drawable.ic_close);
            }
            // Audio Guide is ON?
            ivAudioGuide.setImageResource(G.getPrefBool("AUDIO_GUIDE", true) ? R.drawable.img_on : R.drawable.img_off);
            // Vibrator is ON?
            ivVibrator.setImageResource(G.getPrefBool("VIBRATOR", true) ? R.drawable.img_on : R.drawable.img_off);
            // Each toggle treats an unset preference as true, so the first tap on a never-changed
            // setting turns it off. The image is then re-read from the preference, so it always
            // matches what was stored.
            ivAudioGuide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (G.getPrefBool("AUDIO_GUIDE", true)) {
                        G.setPrefBool("AUDIO_GUIDE", false);
                    } else {
                        G.setPrefBool("AUDIO_GUIDE", true);
                    }

                    ivAudioGuide.setImageResource(G.getPrefBool("AUDIO_GUIDE", true) ? R.drawable.img_on : R.drawable.img_off);
                }
            });
            // Same toggle pattern for VIBRATOR.
            ivVibrator.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (G.getPrefBool("VIBRATOR", true)) {
                        G.setPrefBool("VIBRATOR", false);
                    } else {
                        G.setPrefBool("VIBRATOR", true);
                    }

                    ivVibrator.setImageResource(G.getPrefBool("VIBRATOR", true) ? R.drawable.img_on : R.drawable.img_off);
                }
            });
            // Closes the dialog in direct-open UI mode, otherwise returns to the category list.
            ibtnUIBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    if (ifStart & type.equals("UI")) {
                        settingsDialog.dismiss();
                    } else {
                        llUI.setVisibility(View.GONE);
                        llSetting.setVisibility(View.VISIBLE);
                    }
                }
            });

            // ===================================================================
            // SPEECH PART :
            // ===================================================================
            if (type.equals("SPEECH") & ifStart) {
                llSetting.setVisibility(View.GONE);
                llSpeech.setVisibility(View.VISIBLE);
                ibtnSpeechBack.setImageResource(R.drawable.ic_close);
            }
            // Auto Speech is ON?
            ivSpeech.setImageResource(G.getPrefBool("AUTO_SPEECH", true) ? R.drawable.img_on : R.drawable.img_off);
            // Spell Section is ON?
            ivSpell.setImageResource(G.getPrefBool("SPELL", true) ? R.drawable.img_on : R.drawable.img_off);
            // Change Accent Name
            switch (G.getPrefInt("ACCENT_SPEECH", 1)) {
                // Labels the accent button from ACCENT_SPEECH, which defaults to 1. A stored value
                // outside 1 to 3 leaves the text from the layout.
                case 1:
                    btnAccent.setText("لهجه انگلیسی");
                    break;
                case 2:
                    btnAccent.setText("لهجه آمریکایی");
                    break;
                case 3:
                    btnAccent.setText("لهجه کانادایی");
                    break;
            }
            // Same toggle pattern for AUTO_SPEECH.
            ivSpeech.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (G.getPrefBool("AUTO_SPEECH", true)) {
                        G.setPrefBool("AUTO_SPEECH", false);
                    } else {
                        G.setPrefBool("AUTO_SPEECH", true);
                    }

                    ivSpeech.setImageResource(G.getPrefBool("AUTO_SPEECH", true) ? R.drawable.img_on : R.drawable.img_off);
                }
            });
            // Same toggle pattern for SPELL.
            ivSpell.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (G.getPrefBool("SPELL", true)) {
                        G.setPrefBool("SPELL", false);
                    } else {
                        G.setPrefBool("SPELL", true);
                    }

                    ivSpell.setImageResource(G.getPrefBool("SPELL", true) ? R.drawable.img_on : R.drawable.img_off);
                }
            });
            // Closes the dialog in direct-open speech mode, otherwise returns to the category
            // list.
            ibtnSpeechBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (ifStart & type.equals("SPEECH")) {
                        settingsDialog.dismiss();
                    } else {
                        llSpeech.setVisibility(View.GONE);
                        llSetting.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Cycles ACCENT_SPEECH: 1 becomes 2, and 2 or any higher value, 3 included, becomes 1.
            // The switch after it relabels the button for the two values this handler can produce.
            btnAccent.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    int value;
                    value = G.getPrefInt("ACCENT_SPEECH", 1);
                    if (value < 2) {
                        value++;
                        G.setPrefInt("ACCENT_SPEECH", value);
                    } else {
                        value = 1;
                        G.setPrefInt("ACCENT_SPEECH", 1);
                    }

                    switch (value) {
                        case 1:
                            btnAccent.setText("لهجه انگلیسی");
                            break;
                        case 2:
                            btnAccent.setText("لهجه آمریکایی");
                            break;
                    }
                }
            });

            // ===================================================================
            // MSG PART :
            // ===================================================================
            if (type.equals("MSG") & ifStart) {
                // Direct-open message mode works like the other sections: the list is hidden and
                // the back button becomes a close icon.
                llSetting.setVisibility(View.GONE);
                llMsg.setVisibility(View.VISIBLE);
                ibtnMsgBack.setImageResource(R.drawable.ic_close);
            }
            // Msg Alarm is ON?
            ivAlarm.setImageResource(G.getPrefBool("MSG_ALARM", true) ? R.drawable.img_on : R.drawable.img_off);
            // Msg Notification is ON?
            ivNotify.setImageResource(G.getPrefBool("MSG_NOTIFY", true) ? R.drawable.img_on : R.drawable.img_off);
            // Same toggle pattern for MSG_ALARM.
            ivAlarm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (G.getPrefBool("MSG_ALARM", true)) {
                        G.setPrefBool("MSG_ALARM", false);
                    } else {
                        G.setPrefBool("MSG_ALARM", true);
                    }

                    ivAlarm.setImageResource(G.getPrefBool("MSG_ALARM", true) ? R.drawable.img_on : R.drawable.img_off);
                }
            });
            // Same toggle pattern for MSG_NOTIFY.
            ivNotify.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);

                    if (G.getPrefBool("MSG_NOTIFY", true)) {
                        G.setPrefBool("MSG_NOTIFY", false);
                    } else {
                        G.setPrefBool("MSG_NOTIFY", true);
                    }

                    ivNotify.setImageResource(G.getPrefBool("MSG_NOTIFY", true) ? R.drawable.img_on : R.drawable.img_off);
                }
            });
            // Closes the dialog in direct-open message mode, otherwise returns to the category
            // list.
            ibtnMsgBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    if (ifStart & type.equals("MSG")) {
                        settingsDialog.dismiss();
                    } else {
                        llMsg.setVisibility(View.GONE);
                        llSetting.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Animation style
            settingsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
            // show() is the last step, after the window animation style and every listener above
            // have been set on the dialog.
            settingsDialog.show();
        }

        /**
         * Called from getView for every row, fresh or recycled, so it sets both the text and the
         * listener each time. The listener captures this row's ContentPage, so a tap always acts
         * on the item currently bound.
         */
        public void bind(final ArrayAdapter<ContentPage> parentAdapter, final ContentPage contentPage, final int position) {
            button.setText(contentPage.title);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    G.playSound(0);
                    // An empty USER_EMAIL counts as signed out, so the settings dialog opens
                    // straight into its account section instead of the page.
                    if (G.getPrefString("USER_EMAIL", "").equals("")) {
                        G.showLongToast("لطفاً ابتدا وارد حساب کاربری خود شوید.");
                        showSettingsDialog("ACCOUNT", true);
                        G.playSound(2);
                    } else {
                        // The page's fields travel as intent extras under these fixed keys; the
                        // receiving activity must read the same names.
                        Intent intent = new Intent(G.currentActivity, SupporterActivity.class);
                        intent.putExtra("TITLE", contentPage.title);
                        intent.putExtra("DESC", contentPage.description);
                        intent.putExtra("ADDRESS", contentPage.address);
                        intent.putExtra("EMAIL", contentPage.email);
                        intent.putExtra("TELEPHONE", contentPage.telephone);
                        intent.putExtra("KEY", contentPage.key);
                        // The dialog held in G.dialog is dismissed before the new activity starts.
                        G.dialog.dismiss();
                        G.currentActivity.startActivity(intent);
                    }
                }
            });
        }
    }
}
