/*
 * Builds the home screen. It shows the city list for either the stage mode or the travel mode, and
 * sets an unread badge on the inbox icon. Buttons open four full-screen dialogs: inbox, word
 * search, supporters and help. The settings button borrows SupporterAdapter's holder. The inbox,
 * search and help dialogs read the shared SQLite database through G. The supporter list is fetched
 * through ApiRequest and filled in on the main looper when the reply arrives. G.currentActivity
 * must point at this activity, because the dialogs are built on it and the badge looks up its view
 * there, so both onCreate and onResume set it.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;
import com.obviria.EnglishToSwallow.model.CodeRecord;
import com.obviria.EnglishToSwallow.model.ContentPage;
import com.obviria.EnglishToSwallow.model.Message;
import com.obviria.EnglishToSwallow.model.SequenceRecord;
import com.obviria.EnglishToSwallow.model.TextRecord;
import com.obviria.EnglishToSwallow.network.ApiRequest;
import com.obviria.EnglishToSwallow.supporter.CityAdapter;
import com.obviria.EnglishToSwallow.supporter.MessageAdapter;
import com.obviria.EnglishToSwallow.supporter.RewardMessageAdapter;
import com.obviria.EnglishToSwallow.supporter.SearchResultAdapter;
import com.obviria.EnglishToSwallow.supporter.SupporterAdapter;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Flag drawables indexed by country minus one, so country 1 uses flag_1. In travel mode
     * PLAY_THIS_COUNTRY must stay within 1 to 5, or the lookup in loadCityList goes out of range.
     */
    private static final int[] FLAGS = {R.drawable.flag_1, R.drawable.flag_2, R.drawable.flag_3, R.drawable.flag_4, R.drawable.flag_5};

    private ListView cityList;
    private ImageView flagImage, inboxImage;
    private TextView enNameText, faNameText;
    private LinearLayout searchLayout, supporterLayout, helpLayout, settingLayout;
    /**
     * The dialogs are kept in fields so that their close and dismiss listeners can reach them.
     * Each open builds a new Dialog and replaces the earlier reference.
     */
    private Dialog inboxDialog, searchDialog, supporterDialog, helpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindViews();

        // The platform click sound is turned off here because the handlers play their own click
        // through G.playSound(0), and that would otherwise sound twice.
        inboxImage.setSoundEffectsEnabled(false);
        searchLayout.setSoundEffectsEnabled(false);
        supporterLayout.setSoundEffectsEnabled(false);
        helpLayout.setSoundEffectsEnabled(false);
        settingLayout.setSoundEffectsEnabled(false);

        inboxImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInboxDialog();
            }
        });

        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        supporterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty SUPPORTER_KEY means no supporter has been stored yet, so the list is
                // fetched for the user to choose from. Any stored key skips the list and opens
                // SupporterActivity directly.
                if (G.getPrefString("SUPPORTER_KEY", "").equals("")) {
                    showSupporterDialog();
                } else {
                    G.playSound(0);
                    G.currentActivity.startActivity(new Intent(G.currentActivity, SupporterActivity.class));
                }
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });

        // the settings dialog's main panel lives in the supporter rows' holder
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is built around a freshly inflated row that has no parent and is
                // never added to the screen. Only the dialog it opens is shown.
                new SupporterAdapter.ViewHolder(G.layoutInflater.inflate(R.layout.item_supporter, null)).showSettingsDialog("MAIN", false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Other activities overwrite G.currentActivity while they run. It is set back here so that
        // the dialogs and updateInboxBadge find this screen after returning to it.
        G.currentActivity = this;
        // unlocks change while the other screens run
        loadCityList();
        updateInboxBadge();
    }

    /**
     * In travel mode, the header shows the chosen country's flag and names, and only that
     * country's cities are listed. Otherwise loadCities(0) lists every stage, and the header views
     * keep whatever they already show.
     */
    private void loadCityList() {
        if (G.getPrefBool("GAMEPLAY_UI_TRAVEL", false)) {
            int country = G.getPrefInt("PLAY_THIS_COUNTRY", 1);
            // Countries are read from the database only once. Later calls reuse G.countries, whose
            // index country - 1 must hold that country's record.
            if (G.countries.size() == 0) G.loadCountries();
            TextRecord record = G.countries.get(country - 1);
            flagImage.setImageResource(FLAGS[country - 1]);
            enNameText.setText(record.enName);
            faNameText.setText(record.faName);
            G.loadCities(country);
        } else {
            G.loadCities(0);
        }
        // The adapter gets a copy of the list because G.loadCities clears and refills the shared
        // G.cities on every call; the list on screen keeps its own entries.
        cityList.setAdapter(new CityAdapter(new ArrayList<>(G.cities)));
    }

    /**
     * Static so that other code can refresh the badge. It finds the counter through
     * G.currentActivity, so it must only run while that activity shows the activity_main layout.
     */
    public static void updateInboxBadge() {
        Cursor cursor = G.database.rawQuery("SELECT COUNT(*) FROM MSG WHERE SEE = 0", null);
        // COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty MSG table
        // shows 0.
        cursor.moveToFirst();
        TextView inboxText = (TextView) G.currentActivity.findViewById(R.id.Main_tvInbox);
        inboxText.setText("" + cursor.getInt(0));
        cursor.close();
    }

    private void showInboxDialog() {
        G.playSound(0);
        inboxDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        inboxDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inboxDialog.setContentView(R.layout.dialog_inbox);

        ListView listView = (ListView) inboxDialog.findViewById(R.id.DialogInbox_Main_listView);
        ImageButton closeButton = (ImageButton) inboxDialog.findViewById(R.id.DialogInbox_Main_ibtnClose);
        closeButton.setSoundEffectsEnabled(false);

        // the message dialog takes "" for an empty contact field
        ArrayList<Message> messages = new ArrayList<>();
        // IFNULL turns NULL columns into empty strings, and ID DESC lists the newest messages
        // first. The getter indexes 0 to 10 below follow this column order.
        Cursor cursor = G.database.rawQuery("SELECT ID, SEE, IFNULL(TITLE,''), IFNULL(DESCRIPTION,''), IFNULL(ADDRESS,''),"
                + " IFNULL(TELEPHONE,''), IFNULL(WEBSITE,''), IFNULL(LINK,''), IFNULL(EMAIL,''), IFNULL(INSTAGRAM,''),"
                + " IFNULL(TELEGRAM,'') FROM MSG ORDER BY ID DESC", null);
        while (cursor.moveToNext()) {
            Message message = new Message();
            message.id = cursor.getInt(0);
            message.seen = cursor.getInt(1);
            message.title = cursor.getString(2);
            message.text = cursor.getString(3);
            message.address = cursor.getString(4);
            message.tel = cursor.getString(5);
            message.web = cursor.getString(6);
            message.link = cursor.getString(7);
            message.email = cursor.getString(8);
            message.instagram = cursor.getString(9);
            message.telegram = cursor.getString(10);
            messages.add(message);
        }
        cursor.close();
        listView.setAdapter(new MessageAdapter(messages));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                inboxDialog.dismiss();
            }
        });
        // opened messages are marked seen
        inboxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The badge is recounted on every dismiss, whether by the close button or by Back,
                // so that it picks up the messages marked seen while the dialog was open.
                updateInboxBadge();
            }
        });

        // The animation style has to be set before show() for the opening to use it.
        inboxDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        inboxDialog.show();
    }

    private void showSearchDialog() {
        G.playSound(0);
        searchDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        searchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        searchDialog.setContentView(R.layout.dialog_search);

        EditText inputEdit = (EditText) searchDialog.findViewById(R.id.DialogSearch_edtInput);
        ListView listView = (ListView) searchDialog.findViewById(R.id.DialogSearch_listView);
        ImageButton closeButton = (ImageButton) searchDialog.findViewById(R.id.DialogSearch_ibtnClose);
        closeButton.setSoundEffectsEnabled(false);

        // The adapter holds this same list object. The watcher refills it in place and then
        // notifies, instead of creating a new adapter on each change.
        final ArrayList<SequenceRecord> results = new ArrayList<>();
        final SearchResultAdapter adapter = new SearchResultAdapter(results);
        listView.setAdapter(adapter);

        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                results.clear();
                // Input that is empty or only spaces leaves the cleared list empty and runs no
                // query.
                String text = s.toString().trim();
                if (text.length() > 0) {
                    // Typing "app" gives "%app%", which matches words or meanings that contain
                    // "app" anywhere. The value is bound as a parameter, but a typed % or _ still
                    // acts as a LIKE wildcard.
                    String pattern = "%" + text + "%";
                    Cursor cursor = G.database.rawQuery("SELECT WORD, MEANING FROM WORDS WHERE WORD LIKE ? OR MEANING LIKE ?",
                            new String[]{pattern, pattern});
                    while (cursor.moveToNext()) {
                        SequenceRecord record = new SequenceRecord();
                        record.word = cursor.getString(0);
                        record.meaning = cursor.getString(1);
                        results.add(record);
                    }
                    cursor.close();
                }
                // Called on every change, so clearing the box also empties the list shown.
                adapter.notifyDataSetChanged();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                searchDialog.dismiss();
            }
        });

        searchDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        searchDialog.show();
    }

    private void showSupporterDialog() {
        G.playSound(0);
        supporterDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        supporterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        supporterDialog.setContentView(R.layout.dialog_supporter);
        // SupporterAdapter dismisses G.dialog before it opens SupporterActivity
        G.dialog = supporterDialog;

        // Final because the response runnable fills this list later, from inside an anonymous
        // class.
        final ListView listView = (ListView) supporterDialog.findViewById(R.id.DialogSupporter_Search_listView);
        ImageButton closeButton = (ImageButton) supporterDialog.findViewById(R.id.DialogSupporter_ibtnClose);
        closeButton.setSoundEffectsEnabled(false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                supporterDialog.dismiss();
            }
        });

        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(final String data) {
                // The reply is posted to G.handler, which runs on the main looper, so the list and
                // toast are touched on the UI thread whichever thread delivers the callback.
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The reply must be an object with a SUPPORTERS array whose entries
                            // all carry the six string keys. One missing key throws, and then no
                            // list is set; a toast shows and the error is logged.
                            JSONArray supporters = new JSONObject(data).getJSONArray("SUPPORTERS");
                            ArrayList<ContentPage> pages = new ArrayList<>();
                            for (int i = 0; i < supporters.length(); i++) {
                                JSONObject supporter = supporters.getJSONObject(i);
                                ContentPage page = new ContentPage();
                                page.title = supporter.getString("TITLE");
                                page.description = supporter.getString("DESCRIPTION");
                                page.address = supporter.getString("ADDRESS");
                                page.email = supporter.getString("EMAIL");
                                page.telephone = supporter.getString("TELEPHONE");
                                page.key = supporter.getString("KEY");
                                pages.add(page);
                            }
                            listView.setAdapter(new SupporterAdapter(pages));
                        } catch (JSONException e) {
                            G.showShortToast("خطایی رخ داده است.");
                            G.logMessage("ERR = " + e.toString());
                        }
                    }
                });
            }

            @Override
            public void onError(final int errorCode) {
                G.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Error code -3 selects the web-service message, and every other code
                        // selects the connection message.
                        G.showShortToast((String) G.appContext.getResources().getText(errorCode == -3
                                ? R.string._ERR_INTERNET_WEBSERVICE : R.string._ERR_INTERNET_CONNECTION));
                    }
                });
            }
        };
        ArrayList<BasicNameValuePair> args = new ArrayList<>();
        args.add(new BasicNameValuePair("ACTION", "SUPPORTER"));
        args.add(new BasicNameValuePair("ORDER", "LIST"));
        // The server is asked for the supporter list, waiting up to 6 seconds to connect and 10
        // seconds to read.
        new ApiRequest()
                .setUrl("https://webservice.example/api/index.php")
                .setParams(args)
                .setCallback(callback)
                .setConnectTimeout(6000)
                .setReadTimeout(10000)
                .execute();

        supporterDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        // The dialog opens right away, with an empty list that fills once the reply arrives.
        supporterDialog.show();
    }

    private void showHelpDialog() {
        G.playSound(0);
        helpDialog = new Dialog(G.currentActivity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        helpDialog.setContentView(R.layout.dialog_help);

        ListView listView = (ListView) helpDialog.findViewById(R.id.DialogHelp_Product_listView);
        ImageButton closeButton = (ImageButton) helpDialog.findViewById(R.id.DialogHelp_ibtnClose);
        closeButton.setSoundEffectsEnabled(false);

        ArrayList<CodeRecord> apps = new ArrayList<>();
        // Rows of the APPS table, in ID order, each giving a title and a package name for
        // RewardMessageAdapter.
        Cursor cursor = G.database.rawQuery("SELECT TITLE, PACKAGE FROM APPS ORDER BY ID", null);
        while (cursor.moveToNext()) {
            CodeRecord record = new CodeRecord();
            record.title = cursor.getString(0);
            record.packageName = cursor.getString(1);
            apps.add(record);
        }
        cursor.close();
        listView.setAdapter(new RewardMessageAdapter(apps));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.playSound(0);
                helpDialog.dismiss();
            }
        });

        helpDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnim;
        helpDialog.show();
    }

    private void bindViews() {
        // Set here as well as in onResume, so that listeners and dialogs built before the first
        // onResume already see this activity.
        G.currentActivity = this;

        cityList = (ListView) findViewById(R.id.Main_listView);
        flagImage = (ImageView) findViewById(R.id.Main_ivFlag);
        enNameText = (TextView) findViewById(R.id.Main_tvEnName);
        faNameText = (TextView) findViewById(R.id.Main_tvFaName);
        inboxImage = (ImageView) findViewById(R.id.Main_ivInbox);
        searchLayout = (LinearLayout) findViewById(R.id.Main_llSearch);
        supporterLayout = (LinearLayout) findViewById(R.id.Main_llSupporter);
        helpLayout = (LinearLayout) findViewById(R.id.Main_llHelp);
        settingLayout = (LinearLayout) findViewById(R.id.Main_llSetting);
    }
}
