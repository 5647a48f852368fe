/*
 * Checks the coin award for tapping an ad banner on the learn and exam screens. Each test taps a
 * banner, pauses and stops the screen, and moves the stored CLICK_TIME back by the time it
 * pretends has passed. It then resumes the screen, whose return handling decides the award. MONEY
 * and CREDIT start at fixed values, so the award shows up as their growth.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.nineoldandroids.animation.ValueAnimator;
import com.obviria.EnglishToSwallow.Activity.ExamActivity;
import com.obviria.EnglishToSwallow.Activity.LearnActivity;

import ir.adad.Adad;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** A tap on the ad banner pays a coin award on the return, but only after more than 10 s. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerAwardTest {

    @Before
    public void setUp() {
        StandIns.start();
        // Robolectric drops the animation library's pending frame between tests, so animations
        // a previous test left running would keep this test's animations from being stepped.
        ValueAnimator.clearAllAnimations();
        Adad.setDisabled(false);
        // Gives the learn and exam screens the word range of the CITIES row with ID 1.
        Cursor c = G.database.rawQuery("SELECT START_WORD, END_WORD FROM CITIES WHERE ID = 1", null);
        c.moveToFirst();
        G.loadWordRange(c.getInt(0), c.getInt(1));
        c.close();
        // MONEY 1000 and CREDIT 0 are the baselines the assertions measure against.
        G.setPrefString("MONEY", "1000");
        G.setPrefString("CREDIT", "0");
    }

    /**
     * Taps the banner (id bannerId), leaves the screen and returns as if secondsAway had passed:
     * the clock does not move under the test, so the stored click time is moved back instead.
     */
    private void tapBannerAndReturnAfter(ActivityController<? extends Activity> screen, int bannerId, int secondsAway) {
        // Three seconds of main-looper time let the screen finish its startup work before the
        // banner is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.get().findViewById(bannerId).performClick();
        screen.pause().stop();
        long clickTime = Long.parseLong(G.getPrefString("CLICK_TIME", ""));
        // Example: secondsAway 11 moves the click 11000 ms earlier, which is more than the 10 s
        // the award needs.
        G.setPrefString("CLICK_TIME", "" + (clickTime - secondsAway * 1000L));
        screen.restart().start().resume();
    }

    @Test
    public void learnBannerTapPaysOnReturnAfterTenSeconds() {
        ActivityController<LearnActivity> learn = Robolectric.buildActivity(LearnActivity.class).setup();
        tapBannerAndReturnAfter(learn, R.id.ad, 11);

        Dialog coin = ShadowDialog.getLatestDialog();
        assertTrue(coin.isShowing());
        assertNotNull(coin.findViewById(R.id.DialogCoin_tvCoin));
        int money = Integer.parseInt(G.getPrefString("MONEY", ""));
        int credit = Integer.parseInt(G.getPrefString("CREDIT", ""));
        // The award is at least 10 coins, and CREDIT grows by a quarter of it with integer
        // division: a money of 1042 gives 42 / 4 = 10.
        assertTrue(money >= 1010);
        assertEquals((money - 1000) / 4, credit);
    }

    @Test
    public void examBannerTapPaysNothingWithinTenSecondsAndOnlyOnce() {
        Intent intent = new Intent(G.appContext, ExamActivity.class)
                .putExtra("ID", 1).putExtra("COUNTRY", 1).putExtra("CITY", 1);
        ActivityController<ExamActivity> exam = Robolectric.buildActivity(ExamActivity.class, intent).setup();
        // Nine seconds is under the limit, so this return pays nothing.
        tapBannerAndReturnAfter(exam, R.id.AdView, 9);
        // The click was used up by that return: a later one pays nothing either.
        G.setPrefString("CLICK_TIME", "0");
        exam.pause().resume();

        assertEquals("1000", G.getPrefString("MONEY", ""));
        assertEquals("0", G.getPrefString("CREDIT", ""));

        tapBannerAndReturnAfter(exam, R.id.AdView, 11);
        // The coin dialog is checked as shown on screen, not only as built.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.DialogCoin_tvCoin).isShown());
        assertTrue(Integer.parseInt(G.getPrefString("MONEY", "")) >= 1010);
    }
}
