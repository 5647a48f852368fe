/*
 * Exercises G's static helpers under Robolectric against the data the app ships: number
 * formatting, stage and word-range loading, first-run preferences, the vibrate and notification
 * paths, the timed video award, and two string utilities. Every test reads or writes shared static
 * state (cities, words, questions, preferences), so each test reloads what it needs rather than
 * relying on another test's leftovers. Within a single test the preference store carries over
 * between steps, so each check first sets the preference it depends on.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Vibrator;

import com.obviria.EnglishToSwallow.Activity.SplashActivity;
import com.obviria.EnglishToSwallow.model.LabelSet;
import com.obviria.EnglishToSwallow.model.LayoutRecord;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** G as the app sets it up: shipped data, first run, number words, prefs-driven helpers. */
@RunWith(RobolectricTestRunner.class)
public class GTest {

    @Test
    public void formatNumberWordsSpellsPersian() {
        // The expectations cover a unit, tens joined by a conjunction, thousands, millions, zero
        // and a negative number; the last line pins formatNumber's grouping separator.
        assertEquals("چهار", G.formatNumberWords(4));
        assertEquals("سی و چهار", G.formatNumberWords(34));
        assertEquals("دو هزار و پانصد", G.formatNumberWords(2500));
        assertEquals("یک میلیون و پانصد هزار", G.formatNumberWords(1500000));
        assertEquals("صفر", G.formatNumberWords(0));
        assertEquals("منفی سی و چهار", G.formatNumberWords(-34));
        assertEquals("12,500", G.formatNumber(12500));
    }

    @Test
    public void stagesCitiesAndWordRangeWithQuestions() {
        // With 0 the whole list of 34 stages is expected. With a country number, only that
        // country's stages are kept and renumbered from 1. Global stage 12 (country 3) therefore
        // reappears as city 2 of country 3, with the same startWord.
        G.loadCities(0);
        assertEquals(34, G.cities.size());
        LayoutRecord stage12 = G.cities.get(11);
        assertEquals(12, stage12.city);
        assertEquals(3, stage12.country);
        G.loadCities(3);
        assertEquals(8, G.cities.size());
        assertEquals(2, G.cities.get(1).city);
        assertEquals(stage12.startWord, G.cities.get(1).startWord);

        G.loadCities(0);
        LayoutRecord stage1 = G.cities.get(0);
        // The word range is inclusive, so stage 1 yields endWord - startWord + 1 words and one
        // question per word. wordIds maps each source word back to its id, and the first word's id
        // is startWord.
        G.loadWordRange(stage1.startWord, stage1.endWord);
        assertEquals(stage1.endWord - stage1.startWord + 1, G.words.size());
        assertEquals("apple", G.words.get(0).source);
        assertEquals("سیب", G.words.get(0).target);
        assertEquals(Integer.valueOf(stage1.startWord), G.wordIds.get("apple"));
        assertEquals(G.words.size(), G.questions.size());
        // Each question's four options must all differ and none may be null, so no question offers
        // the same meaning twice.
        for (LabelSet q : G.questions) {
            HashSet<String> answers = new HashSet<>(Arrays.asList(q.secondText, q.thirdText, q.fourthText, q.fifthText));
            assertEquals(4, answers.size());
            assertFalse(answers.contains(null));
        }
        // For index 1, the word's own meaning is expected in the question's secondText slot.
        assertEquals(G.words.get(1).target, G.questions.get(1).secondText);
    }

    @Test
    public void firstRunUnlocksStageOneOnly() {
        // No preference is written before these reads, so they check what a first run holds:
        // country 1 is selected and unlocked, and country 2 is locked.
        assertEquals(1, G.getPrefInt("PLAY_THIS_COUNTRY", 0));
        assertTrue(G.getPrefBool("IS_COUNTRY1_UNBLOCK", false));
        assertFalse(G.getPrefBool("IS_COUNTRY2_UNBLOCK", false));
        // Counts unlocked cities over countries 1 to 5 using the IS_CITY<n>_UNBLOCK_OF_COUNTRY<c>
        // key, where n is the per-country city number. Exactly one open city means only stage 1
        // starts unlocked.
        int open = 0;
        for (int country = 1; country <= 5; country++) {
            G.loadCities(country);
            for (LayoutRecord city : G.cities)
                if (G.getPrefBool("IS_CITY" + city.city + "_UNBLOCK_OF_COUNTRY" + country, false)) open++;
        }
        assertEquals(1, open);
        assertTrue(G.getPrefBool("IS_CITY1_UNBLOCK_OF_COUNTRY1", false));
    }

    @Test
    public void vibrateAndNotificationObeyTheirPrefs() {
        // Vibration is observed through Robolectric's shadow of the system Vibrator: nothing
        // vibrates with VIBRATOR off, and the same call vibrates with it on.
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        G.setPrefBool("VIBRATOR", false);
        G.vibrate(2);
        assertFalse(shadowOf(vibrator).isVibrating());
        G.setPrefBool("VIBRATOR", true);
        G.vibrate(2);
        assertTrue(shadowOf(vibrator).isVibrating());

        NotificationManager manager = (NotificationManager) G.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // With MSG_NOTIFY off, no notification may be posted at all. With it on, MSG_ALARM decides
        // whether the notification's channel carries a sound: null when off, set when on.
        G.setPrefBool("MSG_NOTIFY", false);
        G.showNotification("T", "D", "", "021", "", "", "", "", "");
        assertEquals(0, notifications.getAllNotifications().size());
        G.setPrefBool("MSG_NOTIFY", true);
        G.setPrefBool("MSG_ALARM", false);
        G.showNotification("T", "D", "", "021", "", "", "", "", "");
        Notification posted = notifications.getAllNotifications().get(0);
        assertEquals("T", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNull(manager.getNotificationChannel(posted.getChannelId()).getSound());
        // The tap target is read back from the shadow of the PendingIntent's saved intent and must
        // name SplashActivity.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // cancelAll empties the shadow's list, so the get(0) below reads the notification posted
        // with MSG_ALARM on, not the earlier one.
        manager.cancelAll();
        G.setPrefBool("MSG_ALARM", true);
        G.showNotification("T", "D", "", "", "", "", "", "", "");
        assertNotNull(manager.getNotificationChannel(notifications.getAllNotifications().get(0).getChannelId()).getSound());
    }

    @Test
    public void gameAwardLastsItsSpan() {
        // Without CLICK_VIDEO_AWARD the multiplier stays 1. A click 29 minutes ago doubles it, and
        // one 31 minutes ago no longer does, so the award ends between those two ages. The click
        // time is stored as a string of epoch milliseconds.
        G.updateGameAward();
        assertEquals(1, G.awardMultiplier);
        G.setPrefBool("CLICK_VIDEO_AWARD", true);
        G.setPrefString("CLICK_VIDEO_AWARD_TIME", "" + (System.currentTimeMillis() - 29 * 60 * 1000L));
        G.updateGameAward();
        assertEquals(2, G.awardMultiplier);
        G.setPrefString("CLICK_VIDEO_AWARD_TIME", "" + (System.currentTimeMillis() - 31 * 60 * 1000L));
        G.updateGameAward();
        assertEquals(1, G.awardMultiplier);
    }

    @Test
    public void splitCsvAndMd5() {
        // splitCsv is expected to trim spaces on both sides of each item. md5 must return the
        // lowercase hex digest, checked here against the standard value for "abc".
        assertEquals(Arrays.asList("a", "b", "c"), G.splitCsv(" a, b ,c"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", G.md5("abc"));
    }
}
