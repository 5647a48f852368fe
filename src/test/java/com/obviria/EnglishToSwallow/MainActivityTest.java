/*
 * Drives MainActivity under Robolectric: the stage list and its locks, travel mode, the inbox
 * dialog, the dictionary search dialog and the reward-app list in the help dialog. Rows are
 * clicked through the adapter's getView rather than the laid-out ListView, followed by one second
 * of main-looper idling. Tests set up input and verify saved state directly through G.database.
 * Navigation is checked through the shadow's next started activity, which is null when a click
 * opens nothing.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.Activity.MainActivity;
import com.obviria.EnglishToSwallow.Activity.SelectActivity;
import com.obviria.EnglishToSwallow.model.LayoutRecord;
import com.obviria.EnglishToSwallow.model.SequenceRecord;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The stage/city list, the inbox, the dictionary search and the reward apps. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, so the list and the inbox
        // badge are filled before the test reads them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks the given view of the list's row at that position, as the adapter draws it. */
    private static void click(ListView list, int position, int viewId) {
        // A null convertView makes the adapter build a fresh row, so the click reaches whatever
        // listener the adapter attaches to that position.
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String[] firstRow(String sql) {
        Cursor cursor = G.database.rawQuery(sql, null);
        cursor.moveToFirst();
        // Reads only the first two columns of the first row, as strings; each query orders its
        // columns so the needed values land there.
        String[] row = {cursor.getString(0), cursor.getString(1)};
        cursor.close();
        return row;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Returns -1 when no row's word matches. The search test turns that into a failed assertion or
     * a failed click.
     */
    private static int positionOf(ListView list, String word) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SequenceRecord) list.getAdapter().getItem(i)).word.equals(word)) return i;
        }
        return -1;
    }

    @Test
    public void unlockedStageOpensSelectAndTheListIsRebuiltOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.Main_listView);
        // Default mode lists all 34 stages.
        assertEquals(34, list.getAdapter().getCount());

        // Stage 2 is still locked on first run, so clicking its row starts nothing.
        click(list, 1, R.id.CityItem_llCity);
        assertNull(shadowOf(main).getNextStartedActivity());

        click(list, 0, R.id.CityItem_llCity);
        Intent select = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), select.getComponent().getClassName());
        // Stage 1 opens SelectActivity with ID, COUNTRY and CITY all 1. The click must also have
        // loaded stage 1's words into G.words, as the size check below shows.
        assertEquals(1, select.getIntExtra("ID", 0));
        assertEquals(1, select.getIntExtra("COUNTRY", 0));
        assertEquals(1, select.getIntExtra("CITY", 0));
        LayoutRecord stage = (LayoutRecord) list.getAdapter().getItem(0);
        assertEquals(stage.endWord - stage.startWord + 1, G.words.size());

        // The newly unlocked city 2 only becomes clickable after pause and resume rebuild the list
        // from the prefs; row 1 then opens city 2.
        G.setPrefBool("IS_CITY2_UNBLOCK_OF_COUNTRY1", true);
        controller.pause().resume();
        click(list, 1, R.id.CityItem_llCity);
        assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("CITY", 0));
    }

    @Test
    public void travelModeListsTheCitiesOfCountryOne() {
        // With GAMEPLAY_UI_TRAVEL on, the list holds only country 1's four cities, and the header
        // shows country 1's English name and flag_1.
        G.setPrefBool("GAMEPLAY_UI_TRAVEL", true);
        MainActivity main = start();
        ListView list = main.findViewById(R.id.Main_listView);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(1, ((LayoutRecord) list.getAdapter().getItem(3)).country);
        assertEquals(G.countries.get(0).enName, ((TextView) main.findViewById(R.id.Main_tvEnName)).getText().toString());
        assertEquals(R.drawable.flag_1, shadowOf(((ImageView) main.findViewById(R.id.Main_ivFlag)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void inboxListsMessagesMarksTheOpenedOneSeenAndCountsUnseen() {
        // MSG is emptied so the counts depend only on these two rows. The first is already seen,
        // so the badge counts just the second.
        G.database.execSQL("DELETE FROM MSG");
        G.database.execSQL("INSERT INTO MSG (TITLE, SEE) VALUES ('Old', 1)");
        G.database.execSQL("INSERT INTO MSG (FORMAT, TITLE, DESCRIPTION, TELEPHONE, SEE) VALUES (2, 'Hello', 'Body', '0210', 0)");
        MainActivity main = start();
        TextView badge = main.findViewById(R.id.Main_tvInbox);
        assertEquals("1", badge.getText().toString());

        main.findViewById(R.id.Main_ivInbox).performClick();
        Dialog inbox = ShadowDialog.getLatestDialog();
        ListView list = inbox.findViewById(R.id.DialogInbox_Main_listView);
        // Both messages are listed. Row 0 opens Hello, the row inserted last.
        assertEquals(2, list.getAdapter().getCount());
        click(list, 0, R.id.ItemMsg_btn);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Hello", text(message, R.id.DialogMassage_Msg_tvTitle));
        assertEquals("Body", text(message, R.id.DialogMassage_Msg_tvText));
        // Hello has a telephone, so its dialog shows the call button and hides the web one.
        // Opening it also writes SEE = 1.
        assertEquals(View.VISIBLE, message.findViewById(R.id.DialogMassage_Msg_ibtnTel).getVisibility());
        assertEquals(View.GONE, message.findViewById(R.id.DialogMassage_Msg_ibtnWeb).getVisibility());
        assertEquals("1", firstRow("SELECT SEE, TITLE FROM MSG WHERE TITLE = 'Hello'")[0]);

        // Closing the inbox recounts unseen messages, so the badge drops to 0. A message inserted
        // afterwards appears only once the static updateInboxBadge is called, which updates the
        // running activity's badge.
        inbox.findViewById(R.id.DialogInbox_Main_ibtnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", badge.getText().toString());
        G.database.execSQL("INSERT INTO MSG (TITLE, SEE) VALUES ('New', 0)");
        MainActivity.updateInboxBadge();
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void searchListsWordsMatchingWordOrMeaningAndShowsTheMeaning() {
        // Takes the first word and its meaning from WORDS, so the test holds for whatever data
        // ships.
        String[] word = firstRow("SELECT WORD, MEANING FROM WORDS ORDER BY ID LIMIT 1");
        MainActivity main = start();
        main.findViewById(R.id.Main_llSearch).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        EditText input = search.findViewById(R.id.DialogSearch_edtInput);
        ListView list = search.findViewById(R.id.DialogSearch_listView);

        // The list is read immediately after setText, so filtering happens as the text changes.
        // Typing the meaning must still list the word, so both columns are searched.
        input.setText(word[1]);
        assertTrue(positionOf(list, word[0]) >= 0);
        input.setText(word[0]);
        click(list, positionOf(list, word[0]), R.id.ItemMsg_btn);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(word[0], text(result, R.id.DialogSearch_Result_tvWord));
        assertEquals(word[1], text(result, R.id.DialogSearch_Result_tvMean));

        // An empty query leaves the list empty instead of listing every word.
        input.setText("");
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void installedRewardAppPaysOnceThenOpensItsMarketPage() {
        // Installs the first reward app's package through the package-manager shadow, so the help
        // list sees it as present.
        String packageName = firstRow("SELECT PACKAGE, TITLE FROM APPS ORDER BY ID LIMIT 1")[0];
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        MainActivity main = start();
        shadowOf(main.getPackageManager()).installPackage(info);
        int before = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));

        main.findViewById(R.id.Main_llHelp).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.DialogHelp_Product_listView);
        // MONEY is a string pref that reads as G.defaultMoney until saved. The first click on an
        // installed app must pay between 4000 and 8000.
        click(list, 0, R.id.ItemMsg_btn);
        int paid = Integer.parseInt(G.getPrefString("MONEY", "")) - before;
        assertTrue(paid >= 4000 && paid <= 8000);

        // A second click pays nothing more and instead opens the app's market page by package
        // name.
        click(list, 0, R.id.ItemMsg_btn);
        assertEquals(before + paid, Integer.parseInt(G.getPrefString("MONEY", "")));
        assertEquals("market://details?id=" + packageName, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
