/*
 * Covers the launch path and the mode buttons on the book screen. The splash screen starts nothing
 * until three seconds of main-looper time pass, then opens BookActivity and finishes. The classic
 * button opens MainActivity with GAMEPLAY_UI_TRAVEL turned off. The travel button is a purchase:
 * below its price it shows a dialog and one toast and stays put, and with enough money it charges
 * the price, saves UI_TRAVEL and GAMEPLAY_UI_TRAVEL, and opens MainActivity.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obviria.EnglishToSwallow.Activity.BookActivity;
import com.obviria.EnglishToSwallow.Activity.MainActivity;
import com.obviria.EnglishToSwallow.Activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher opens the book screen, and the mode choice on the book screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensBookAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Moving the main looper's clock forward three seconds fires the delayed start. The
        // earlier null shows the start had not run on creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void classicOpensMainInStageMode() {
        // The travel flag is set first, so the test shows that the classic button clears it.
        G.setPrefBool("GAMEPLAY_UI_TRAVEL", true);
        BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
        book.findViewById(R.id.Book_btnClassicUI).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        assertFalse(G.getPrefBool("GAMEPLAY_UI_TRAVEL", true));
    }

    @Test
    public void travelNeedsMoneyThenBuysTheTravelMode() {
        // 9999 falls short of the price, and 12000 later leaves 2000, so travel mode costs 12000 −
        // 2000 = 10000.
        G.setPrefString("MONEY", "9999");
        BookActivity book = Robolectric.buildActivity(BookActivity.class).setup().get();
        book.findViewById(R.id.Book_btnTravelUI).performClick();
        assertNull(shadowOf(book).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(book.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(G.getPrefBool("UI_TRAVEL", false));

        G.setPrefString("MONEY", "12000");
        ActivityController<BookActivity> paying = Robolectric.buildActivity(BookActivity.class).setup();
        book = paying.get();
        book.findViewById(R.id.Book_btnTravelUI).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(book).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2000", G.getPrefString("MONEY", ""));
        assertTrue(G.getPrefBool("UI_TRAVEL", false));
        assertTrue(G.getPrefBool("GAMEPLAY_UI_TRAVEL", false));
        paying.destroy(); // its money count goes on for seconds; a destroyed screen keeps it off later tests' screens
    }
}
