/*
 * Receives push payloads and checks each one against this install, in order: package name,
 * supporter id, hashed user email, then a four-part location, where each target is "*" or a list.
 * A message that passes every check adds a coin gift to the MONEY preference and shows a gift
 * notification. When MESSAGE is nonzero, it also requests the full message from the API. The
 * response may be stored in the MSG table and may be shown as a toast, a system notification or
 * both, depending on SAVE and FORMAT. All work is posted through G.handler and uses state held in
 * G: preferences, database, current activity and logging. Each failed check logs which level
 * rejected the message and what this device's value was, then stops.
 */
package com.obviria.EnglishToSwallow.Receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;

import co.ronash.pushe.PusheListenerService;

import com.obviria.EnglishToSwallow.Activity.BookActivity;
import com.obviria.EnglishToSwallow.Activity.ExamActivity;
import com.obviria.EnglishToSwallow.Activity.LearnActivity;
import com.obviria.EnglishToSwallow.Activity.MainActivity;
import com.obviria.EnglishToSwallow.Activity.MsgActivity;
import com.obviria.EnglishToSwallow.Activity.SelectActivity;
import com.obviria.EnglishToSwallow.Activity.SplashActivity;
import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.network.ApiRequest;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push library calls onMessageReceived. That method only hands the payload to processMessage,
 * so all targeting and reward logic lives in the static method and can be driven by any
 * JSONObject.
 */
public class MyPushListener extends PusheListenerService {
    /**
     * The extra object is never read; only message drives the work, and the runnable is posted
     * through G.handler so this call returns at once.
     */
    @Override
    public void onMessageReceived(final JSONObject message, final JSONObject extra) {
        // processMessage posts its own runnables too, so the filtering here is queued twice before
        // it actually runs.
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                G.logMessage("NOTIFY:> PUSH RECEIVED");
                processMessage(message);
            }
        });
    }

    /**
     * Does nothing synchronously: it posts two runnables, first the filtering and reward work,
     * then an inbox badge refresh. Required payload keys are PACKAGE, SUPPORTER, USER, LOCATION,
     * COIN and MESSAGE. A missing key throws JSONException inside the first runnable, the catch at
     * its end logs it, and the message is dropped. Any steps that already ran are left in place.
     */
    public static void processMessage(final JSONObject message) {
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A PACKAGE value of "*" skips this check; otherwise this install's package
                    // name must appear in the list G.splitCsv returns for PACKAGE.
                    String packageName = G.appContext.getPackageName();
                    // Empty when SUPPORTER_KEY is unset. The supporter check then passes only for
                    // "*" or a list that contains the empty string.
                    String supporterId = G.getPrefString("SUPPORTER_KEY", "");
                    // Users are targeted by the first 12 characters of G.md5 over the stored
                    // USER_EMAIL, so the push never carries the address itself. With no stored
                    // email, the digest of "-" is used, giving every such install the same value.
                    // substring(0, 12) needs the digest to be at least 12 characters long.
                    String userHash = G.md5(G.getPrefString("USER_EMAIL", "-")).substring(0, 12);
                    // Later keys are read only after the earlier checks pass. For example,
                    // SUPPORTER is never read for a push whose PACKAGE list excludes this app, so
                    // a missing SUPPORTER key does not matter there.
                    String targetPackages = message.getString("PACKAGE");
                    if (targetPackages.equals("*") ||
                            G.splitCsv(targetPackages).contains(packageName)) {
                        String targetSupporters = message.getString("SUPPORTER");
                        if (targetSupporters.equals("*") ||
                                G.splitCsv(targetSupporters).contains(supporterId)) {
                            // Same rule as the package check, matched against userHash, so the
                            // USER list must hold these 12-character prefixes rather than email
                            // addresses.
                            String targetUsers = message.getString("USER");
                            if (targetUsers.equals("*") ||
                                    G.splitCsv(targetUsers).contains(userHash)) {
                                // Read only after the three identity checks pass. "*" takes the
                                // branch just below with no comparison; any other value goes to
                                // the part-by-part match in the else branch.
                                String targetLocation = message.getString("LOCATION");
                                // Rebuilt on every push from four stored preferences, each
                                // defaulting to "-", in the same country, area, city, street order
                                // that LOCATION uses. For example, with only country and city
                                // stored, the area and street slots hold "-", which then match
                                // only "*" or a literal "-".
                                String myLocation = G.getPrefString("LOCATION_COUNTRY", "-")
                                        + "," + G.getPrefString("LOCATION_AREA", "-")
                                        + "," + G.getPrefString("LOCATION_CITY", "-")
                                        + "," + G.getPrefString("LOCATION_STREET", "-");
                                // Wildcard location branch. Its body is repeated in the innermost
                                // matched-location branch below, so any change to crediting,
                                // notification or message fetching has to be made in both places
                                // to keep the two paths alike.
                                if (targetLocation.equals("*")) {
                                    // COIN holds an amount, optionally followed by a sender name.
                                    // For example, "500,Teacher" gives amount 500 and the name
                                    // "Teacher"; "500" alone uses the fixed fallback name.
                                    ArrayList<String> coinParts = G.splitCsv(message.getString("COIN"));
                                    // A non-numeric first part throws NumberFormatException, which
                                    // only the generic catch at the end handles, so nothing is
                                    // credited or shown for that push.
                                    int coin = Integer.parseInt(coinParts.get(0));
                                    // Zero means "pick a random gift": the amount is replaced by
                                    // G.randomInt(1000, 2000) before it is stored or displayed.
                                    if (coin == 0) coin = G.randomInt(1000, 2000);
                                    // MONEY is kept as a decimal string. The old balance is parsed
                                    // (G.defaultMoney when unset), the gift is added and the sum
                                    // is written back as a string. For example, a balance of
                                    // "2000" and a coin of 500 gives "2500". This happens before
                                    // the notification and before MESSAGE is read, so a later
                                    // failure does not undo it. A sum beyond Integer.MAX_VALUE
                                    // wraps, since int addition is unchecked.
                                    G.setPrefString("MONEY", "" + (coin + Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney))));
                                    // The sender shown is the second COIN part when present,
                                    // otherwise the fixed fallback text. Below Jelly Bean,
                                    // showCoinNotification shows nothing, but the credit above
                                    // still stands.
                                    showCoinNotification(coin, ((coinParts.size() > 1) ? coinParts.get(1) : "نمونه"));
                                    G.logMessage("NOTIFY:> COIN = " + coin);
                                    // MESSAGE is a message id, and 0 means coins only. It is
                                    // parsed here only to test for zero; the string is read again
                                    // below, so the exact text received goes out as MSG_ID.
                                    boolean showMessage = (Integer.parseInt(message.getString("MESSAGE")) != 0);
                                    G.logMessage("NOTIFY:> MESSAGE = " + showMessage);
                                    if (showMessage) {
                                        String msgId = message.getString("MESSAGE");
                                        // The fetched message is handled only in the callback
                                        // below, and nothing after execute() in this branch
                                        // depends on it.
                                        ApiRequest request = new ApiRequest();
                                        // The callback reposts its work through G.handler, so
                                        // parsing, the database insert and all UI calls run there,
                                        // whatever thread ApiRequest delivers the response on.
                                        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                                            @Override
                                            public void onResponse(final String response) {
                                                G.handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            JSONObject jResponse = new JSONObject(response);
                                                            // SAVE is the only required response field: if it is
                                                            // missing, the JSONException skips everything below,
                                                            // so nothing is cleared, stored or shown. Every
                                                            // other field is read in its own try block and keeps
                                                            // its default when absent.
                                                            boolean store = Integer.parseInt(jResponse.getString("SAVE")) == 1;
                                                            // G.tips is cleared for every response that gets
                                                            // past SAVE, whether or not the message is then
                                                            // stored or shown.
                                                            G.tips.clear();
                                                            // FORMAT chooses the presentation further down; it
                                                            // stays 0, which shows nothing, when missing, "null"
                                                            // or not readable as an int.
                                                            int format = 0;
                                                            try {
                                                                // A JSON null comes back from getString as the
                                                                // string "null", so that value is treated as absent
                                                                // and the default is kept. The same guard protects
                                                                // each text field below. Each of those defaults to
                                                                // the empty string, so the insert and the
                                                                // notification never receive Java null.
                                                                if (!jResponse.getString("FORMAT").equals("null")) {
                                                                    format = (jResponse.getInt("FORMAT"));
                                                                }
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String title = "";
                                                            try {
                                                                if (!jResponse.getString("TITLE").equals("null"))
                                                                    title = (jResponse.getString("TITLE"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String description = "";
                                                            try {
                                                                if (!jResponse.getString("DESCRIPTION").equals("null"))
                                                                    description = (jResponse.getString("DESCRIPTION"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String address = "";
                                                            try {
                                                                if (!jResponse.getString("ADDRESS").equals("null"))
                                                                    address = (jResponse.getString("ADDRESS"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String telephone = "";
                                                            try {
                                                                if (!jResponse.getString("TELEPHONE").equals("null"))
                                                                    telephone = (jResponse.getString("TELEPHONE"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String website = "";
                                                            try {
                                                                if (!jResponse.getString("WEBSITE").equals("null"))
                                                                    website = (jResponse.getString("WEBSITE"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String link = "";
                                                            try {
                                                                if (!jResponse.getString("LINK").equals("null"))
                                                                    link = (jResponse.getString("LINK"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String email = "";
                                                            try {
                                                                if (!jResponse.getString("EMAIL").equals("null"))
                                                                    email = (jResponse.getString("EMAIL"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            String instagram = "";
                                                            try {
                                                                if (!jResponse.getString("INSTAGRAM").equals("null"))
                                                                    instagram = (jResponse.getString("INSTAGRAM"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            // Last of the optional fields; the ten values are
                                                            // passed to both the insert and G.showNotification
                                                            // in the same order.
                                                            String telegram = "";
                                                            try {
                                                                if (!jResponse.getString("TELEGRAM").equals("null"))
                                                                    telegram = (jResponse.getString("TELEGRAM"));
                                                            } catch (JSONException e) {
                                                                G.logMessage("JSONException > " + e.toString());
                                                            }
                                                            // Storing does not depend on FORMAT. SAVE 1 stores
                                                            // the message even when FORMAT is 0 and nothing is
                                                            // shown, while SAVE 0 with FORMAT 2 shows a
                                                            // notification but leaves no inbox row.
                                                            if (store) {
                                                                String q = "INSERT INTO MSG (FORMAT,TITLE,DESCRIPTION,ADDRESS,TELEPHONE,WEBSITE,LINK,EMAIL,INSTAGRAM,TELEGRAM,SEE)"
                                                                        + " VALUES (?,?,?,?,?,?,?,?,?,?,0)";
                                                                // Bound parameters carry the ten fields in column
                                                                // order, and SEE is written as the constant 0 for
                                                                // every new row.
                                                                G.database.execSQL(q, new Object[]{format, title, description, address,
                                                                        telephone, website, link, email, instagram, telegram});
                                                                // The badge is refreshed here as well because the
                                                                // row exists only once the response arrives, which
                                                                // can be after the refresh posted at the end of
                                                                // processMessage has already run.
                                                                if (G.currentActivity instanceof MainActivity) MainActivity.updateInboxBadge();
                                                            }
                                                            // FORMAT 1 shows only a toast, and only when the
                                                            // current activity is one of the seven listed; any
                                                            // other activity, or none, gets no toast and no
                                                            // notification.
                                                            if (format == 1 &&
                                                                    (G.currentActivity instanceof MainActivity ||
                                                                            G.currentActivity instanceof BookActivity ||
                                                                            G.currentActivity instanceof ExamActivity ||
                                                                            G.currentActivity instanceof LearnActivity ||
                                                                            G.currentActivity instanceof MsgActivity ||
                                                                            G.currentActivity instanceof SelectActivity ||
                                                                            G.currentActivity instanceof SplashActivity))
                                                                G.showToastMsg("شما پیام جدید دریافت کردید.");
                                                            // FORMAT 2 shows only the system notification built
                                                            // from all ten fields, whatever activity is current.
                                                            if (format == 2)
                                                                G.showNotification(title, description, address, telephone, website, link, email, instagram, telegram);
                                                            // FORMAT 3 shows the notification and also the
                                                            // toast, and unlike FORMAT 1 it shows the toast
                                                            // without checking the current activity. Values
                                                            // other than 1, 2 and 3 show nothing.
                                                            if (format == 3) {
                                                                G.showNotification(title, description, address, telephone, website, link, email, instagram, telegram);
                                                                G.showToastMsg("شما پیام جدید دریافت کردید.");
                                                            }
                                                        } catch (JSONException e) {
                                                            G.logMessage("JSONException > " + e.toString());
                                                        }
                                                    }
                                                });
                                            }

                                            // Request failures are dropped with no retry and no
                                            // log line, and the coins credited before the request
                                            // are kept.
                                            @Override
                                            public void onError(final int errorCode) {
                                            }
                                        };
                                        // ACTION and ORDER are fixed values; MSG_ID carries the
                                        // MESSAGE text from the push unchanged.
                                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<>();
                                        nameValuePairs.add(new BasicNameValuePair("ACTION", "APP_USER"));
                                        nameValuePairs.add(new BasicNameValuePair("ORDER", "MSG"));
                                        nameValuePairs.add(new BasicNameValuePair("MSG_ID", msgId));
                                        G.logMessage("------------------------- " + nameValuePairs);
                                        // The connect timeout 6000 and read timeout 10000 are
                                        // passed to ApiRequest as they are; the matched-location
                                        // branch uses the same endpoint and values.
                                        request.setUrl("https://api-host.example/api/index.php").setParams(nameValuePairs).setCallback(callback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                                    }
                                } else {
                                    // LOCATION is "country,area,city,street"; "*" in any part matches every value
                                    ArrayList<String> targetLocationParts = G.splitCsv(targetLocation);
                                    // LOCATION must also yield at least four parts: get(3) on a
                                    // shorter list throws, and the generic catch at the end then
                                    // drops the push.
                                    ArrayList<String> myLocationParts = G.splitCsv(myLocation);
                                    // Levels are checked from broadest to narrowest, and each
                                    // target part may be "*". For example, LOCATION "A,*,C,*" with
                                    // stored country "A" and city "C" passes all four checks
                                    // whatever area and street are stored. A stored city "D"
                                    // instead fails at the third check and logs "D".
                                    if (targetLocationParts.get(0).equals("*") || targetLocationParts.get(0).equals(myLocationParts.get(0))) {
                                        if (targetLocationParts.get(1).equals("*") || targetLocationParts.get(1).equals(myLocationParts.get(1))) {
                                            if (targetLocationParts.get(2).equals("*") || targetLocationParts.get(2).equals(myLocationParts.get(2))) {
                                                if (targetLocationParts.get(3).equals("*") || targetLocationParts.get(3).equals(myLocationParts.get(3))) {
                                                    // From here through the request, the steps match the
                                                    // wildcard branch: credit COIN, show the gift
                                                    // notification, and fetch the message when MESSAGE
                                                    // is nonzero.
                                                    ArrayList<String> coinParts = G.splitCsv(message.getString("COIN"));
                                                    int coin = Integer.parseInt(coinParts.get(0));
                                                    if (coin == 0) coin = G.randomInt(1000, 2000);
                                                    // Same balance update as the wildcard branch: the
                                                    // string balance is parsed, the coin added and the
                                                    // sum stored back as a string.
                                                    G.setPrefString("MONEY", "" + (coin + Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney))));
                                                    showCoinNotification(coin, ((coinParts.size() > 1) ? coinParts.get(1) : "نمونه"));
                                                    G.logMessage("NOTIFY:> COIN = " + coin);
                                                    boolean showMessage = (Integer.parseInt(message.getString("MESSAGE")) != 0);
                                                    G.logMessage("NOTIFY:> MESSAGE = " + showMessage);
                                                    if (showMessage) {
                                                        String msgId = message.getString("MESSAGE");
                                                        ApiRequest request = new ApiRequest();
                                                        // Same callback as the wildcard branch: SAVE is
                                                        // required, other fields are optional, and storing
                                                        // and FORMAT display are decided independently.
                                                        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
                                                            @Override
                                                            public void onResponse(final String response) {
                                                                G.handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            JSONObject jResponse = new JSONObject(response);
                                                                            // A missing SAVE aborts here through the catch at
                                                                            // the end of this runnable, before G.tips is
                                                                            // cleared.
                                                                            boolean store = Integer.parseInt(jResponse.getString("SAVE")) == 1;
                                                                            G.tips.clear();
                                                                            int format = 0;
                                                                            try {
                                                                                if (!jResponse.getString("FORMAT").equals("null")) {
                                                                                    format = (jResponse.getInt("FORMAT"));
                                                                                }
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String title = "";
                                                                            try {
                                                                                if (!jResponse.getString("TITLE").equals("null"))
                                                                                    title = (jResponse.getString("TITLE"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String description = "";
                                                                            try {
                                                                                if (!jResponse.getString("DESCRIPTION").equals("null"))
                                                                                    description = (jResponse.getString("DESCRIPTION"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String address = "";
                                                                            try {
                                                                                if (!jResponse.getString("ADDRESS").equals("null"))
                                                                                    address = (jResponse.getString("ADDRESS"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String telephone = "";
                                                                            try {
                                                                                if (!jResponse.getString("TELEPHONE").equals("null"))
                                                                                    telephone = (jResponse.getString("TELEPHONE"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String website = "";
                                                                            try {
                                                                                if (!jResponse.getString("WEBSITE").equals("null"))
                                                                                    website = (jResponse.getString("WEBSITE"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String link = "";
                                                                            try {
                                                                                if (!jResponse.getString("LINK").equals("null"))
                                                                                    link = (jResponse.getString("LINK"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String email = "";
                                                                            try {
                                                                                if (!jResponse.getString("EMAIL").equals("null"))
                                                                                    email = (jResponse.getString("EMAIL"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String instagram = "";
                                                                            try {
                                                                                if (!jResponse.getString("INSTAGRAM").equals("null"))
                                                                                    instagram = (jResponse.getString("INSTAGRAM"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            String telegram = "";
                                                                            try {
                                                                                if (!jResponse.getString("TELEGRAM").equals("null"))
                                                                                    telegram = (jResponse.getString("TELEGRAM"));
                                                                            } catch (JSONException e) {
                                                                                G.logMessage("JSONException > " + e.toString());
                                                                            }
                                                                            // Same insert as the wildcard branch, followed by
                                                                            // the same badge refresh so an open MainActivity
                                                                            // shows the new row.
                                                                            if (store) {
                                                                                String q = "INSERT INTO MSG (FORMAT,TITLE,DESCRIPTION,ADDRESS,TELEPHONE,WEBSITE,LINK,EMAIL,INSTAGRAM,TELEGRAM,SEE)"
                                                                                        + " VALUES (?,?,?,?,?,?,?,?,?,?,0)";
                                                                                G.database.execSQL(q, new Object[]{format, title, description, address,
                                                                                        telephone, website, link, email, instagram, telegram});
                                                                                if (G.currentActivity instanceof MainActivity) MainActivity.updateInboxBadge();
                                                                            }
                                                                            // FORMAT handling matches the wildcard branch: 1
                                                                            // shows a toast in the listed activities, 2 a
                                                                            // notification, and 3 both.
                                                                            if (format == 1 &&
                                                                                    (G.currentActivity instanceof MainActivity ||
                                                                                            G.currentActivity instanceof BookActivity ||
                                                                                            G.currentActivity instanceof ExamActivity ||
                                                                                            G.currentActivity instanceof LearnActivity ||
                                                                                            G.currentActivity instanceof MsgActivity ||
                                                                                            G.currentActivity instanceof SelectActivity ||
                                                                                            G.currentActivity instanceof SplashActivity))
                                                                                G.showToastMsg("شما پیام جدید دریافت کردید.");
                                                                            if (format == 2)
                                                                                G.showNotification(title, description, address, telephone, website, link, email, instagram, telegram);
                                                                            if (format == 3) {
                                                                                G.showNotification(title, description, address, telephone, website, link, email, instagram, telegram);
                                                                                G.showToastMsg("شما پیام جدید دریافت کردید.");
                                                                            }
                                                                        } catch (JSONException e) {
                                                                            G.logMessage("JSONException > " + e.toString());
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            // Failures are ignored here as well, and the credit
                                                            // already made stays.
                                                            @Override
                                                            public void onError(final int errorCode) {
                                                            }
                                                        };
                                                        ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<>();
                                                        nameValuePairs.add(new BasicNameValuePair("ACTION", "APP_USER"));
                                                        nameValuePairs.add(new BasicNameValuePair("ORDER", "MSG"));
                                                        nameValuePairs.add(new BasicNameValuePair("MSG_ID", msgId));
                                                        G.logMessage("------------------------- " + nameValuePairs);
                                                        // Same endpoint, parameters and timeouts as the
                                                        // wildcard branch.
                                                        request.setUrl("https://api-host.example/api/index.php").setParams(nameValuePairs).setCallback(callback).setConnectTimeout(6000).setReadTimeout(10000).execute();
                                                    }
                                                } else {
                                                    // Each rejection logs the level that failed and this
                                                    // device's own value for it, which is the way to see
                                                    // from the log why a push was ignored.
                                                    G.logMessage("NOTIFY:> NO MESSAGE FOR THIS STREET (" + myLocationParts.get(3) + ").");
                                                }
                                            } else {
                                                G.logMessage("NOTIFY:> NO MESSAGE FOR THIS CITY (" + myLocationParts.get(2) + ").");
                                            }
                                        } else {
                                            G.logMessage("NOTIFY:> NO MESSAGE FOR THIS AREA (" + myLocationParts.get(1) + ").");
                                        }
                                    } else {
                                        // The country check is the first location level, so a
                                        // wrong country rejects the push without comparing area,
                                        // city or street.
                                        G.logMessage("NOTIFY:> NO MESSAGE FOR THIS COUNTRY (" + myLocationParts.get(0) + ").");
                                    }
                                }
                            } else {
                                // The logged value is the 12-character hash prefix, the same form
                                // the USER list has to contain.
                                G.logMessage("NOTIFY:> NO MESSAGE FOR THIS USER (" + userHash + ").");
                            }
                        } else {
                            G.logMessage("NOTIFY:> NO MESSAGE FOR THIS SUPPORTER (" + supporterId + ").");
                        }
                    } else {
                        // Reached for the first filter, so the other payload keys are never read
                        // for a push aimed at other packages.
                        G.logMessage("NOTIFY:> NO MESSAGE FOR THIS APPLICATION (" + packageName + ").");
                    }
                } catch (JSONException e) {
                    // Missing payload keys end up here; steps that already ran, such as a coin
                    // credit, are not rolled back.
                    G.logMessage("JSONException > " + e.toString());
                } catch (Exception e) {
                    // Catches anything else thrown during processing, such as a non-numeric COIN
                    // or MESSAGE or a LOCATION with fewer than four parts, so a malformed push
                    // only produces a log line.
                    G.logMessage("Exception > " + e.toString());
                }
            }
        });
        // Posted after the processing runnable so the badge reflects changes made there; rows
        // inserted later from a network response refresh the badge themselves.
        G.handler.post(new Runnable() {
            @Override
            public void run() {
                // updateInboxBadge is called only when MainActivity is current; with any other
                // activity, or none, this runnable does nothing.
                if (G.currentActivity instanceof MainActivity) {
                    MainActivity.updateInboxBadge();
                }
            }
        });
    }

    /**
     * Builds and posts the gift notification for an amount that has already been credited; it
     * changes no balance itself. fromWho is placed inside a coloured font tag and the amount,
     * formatted through G.formatNumber, in bold.
     */
    public static void showCoinNotification(int coinAmount, String fromWho) {
        // Notification.Builder with BigTextStyle needs API 16, so on older devices this method
        // returns without showing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The same HTML text is used for the collapsed content text and the expanded big text,
            // with the app name as the summary, so both views read alike.
            Notification notification = new Notification.Builder(G.appContext)
                    .setContentTitle(Html.fromHtml("شارژ هدیه"))
                    .setContentText(Html.fromHtml("کیف پول شما از طرف <font color='#2ecc71'>" + fromWho + "</font> به مبلغ <b>" + G.formatNumber(coinAmount) + "</b> ریال شارژ گردید."))
                    .setSmallIcon(R.drawable.coin_press)
                    .setLights(Color.YELLOW, 1000, 1000)
                    .setStyle(new Notification.BigTextStyle()
                            .setBigContentTitle("شارژ هدیه")
                            .bigText(Html.fromHtml("کیف پول شما از طرف <font color='#2ecc71'>" + fromWho + "</font> به مبلغ <b>" + G.formatNumber(coinAmount) + "</b> ریال شارژ گردید."))
                            .setSummaryText(G.appContext.getResources().getString(R.string.app_name))
                    ).build();
            // Everything here goes through G.appContext because this static method has no context
            // of its own.
            NotificationManager notificationManager = (NotificationManager) G.appContext.getSystemService(NOTIFICATION_SERVICE);
            // Set on the built notification so tapping it dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // The id comes from G.randomInt(0, 499), so successive gifts usually appear as
            // separate notifications. When two draws give the same id, the newer gift replaces the
            // older one on screen.
            notificationManager.notify(G.randomInt(0, 499), notification);
        }
    }

}
