/*
 * Drives the account panel of the settings dialog through Robolectric while StandIns.WEB answers
 * the account requests. Each test opens the panel from the main screen's supporter list, types
 * into its single input field and presses a button. answer then waits on the progress dialog the
 * request shows, and toasts plus the USER_EMAIL value show the outcome. The static helpers are
 * shared: other tests import waitFor and toasted, and openAccountPanel relies on the supporter
 * that setUp adds, because it taps the list's first row.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obviria.EnglishToSwallow.Activity.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** The account panel of the settings dialog (register, confirm, sign in, refusals, errors). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        StandIns.start();
        // Resetting WEB first keeps codes and accounts from an earlier test out of this one; the
        // single supporter added becomes row 0 of the list.
        StandIns.WEB.reset();
        StandIns.WEB.addSupporter("S-1", "Sun school", "English classes", "Main street 1",
                "sun@school.example", "021555", 5);
    }

    @After
    public void tearDown() {
        // Brings the host back up in case a test took it down, so later tests can reach it.
        StandIns.up("webservice.example");
    }

    @Test
    public void registerConfirmThenSignIn() {
        Dialog settings = openAccountPanel();
        // A toast is already shown once the panel opens, before any input.
        assertTrue(toasted("لطفاً ابتدا وارد حساب کاربری خود شوید."));
        type(settings, "ali@mail.example");
        answer(settings, R.id.DialogSetting_Account_btnRegister);
        assertTrue(toasted("کد فعال‌سازی به پست الکترونیک شما ارسال شد."));
        // After a register request the panel swaps the register button for the accept-code one,
        // and no address is stored until a code is confirmed.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DialogSetting_Account_btnAcceptCode).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.DialogSetting_Account_btnRegister).getVisibility());
        assertEquals("", G.getPrefString("USER_EMAIL", ""));

        // A wrong code is refused and still stores nothing.
        type(settings, "000000");
        answer(settings, R.id.DialogSetting_Account_btnAcceptCode);
        assertTrue(toasted("کد صحیح نیست!"));
        assertEquals("", G.getPrefString("USER_EMAIL", ""));

        // codeFor gives the code WEB issued for this address; accepting it stores the address and
        // closes the dialog.
        type(settings, StandIns.WEB.codeFor("ali@mail.example"));
        answer(settings, R.id.DialogSetting_Account_btnAcceptCode);
        assertEquals("ali@mail.example", G.getPrefString("USER_EMAIL", ""));
        assertFalse(settings.isShowing());

        // signed out again, the confirmed account signs in
        G.setPrefString("USER_EMAIL", "");
        settings = openAccountPanel();
        type(settings, "ali@mail.example");
        answer(settings, R.id.DialogSetting_Account_btnEnter);
        assertTrue(toasted("خوش آمدید.."));
        assertEquals("ali@mail.example", G.getPrefString("USER_EMAIL", ""));
        assertFalse(settings.isShowing());
    }

    @Test
    public void unconfirmedAccountSignsInAndResendsItsCode() {
        // The account is created with false as its second argument, and signing in with it brings
        // up the resend button.
        SupporterTest.account("ali@mail.example", false);
        Dialog settings = openAccountPanel();
        type(settings, "ali@mail.example");
        answer(settings, R.id.DialogSetting_Account_btnEnter);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DialogSetting_Account_btnResendCode).getVisibility());
        // no send time was ever stored, so the code goes out again at once
        answer(settings, R.id.DialogSetting_Account_btnResendCode);
        assertTrue(toasted("کد فعال‌سازی حساب، مجدداً به پست الکترونیک شما ارسال گردید."));
        settings.dismiss(); // the ten-minute countdown then updates no shown view in later tests
    }

    @Test
    public void badAddressesAreRefusedBeforeAnyRequest() {
        Dialog settings = openAccountPanel();
        // An empty address is refused before any request, so the button is clicked directly:
        // answer would fail waiting for a progress dialog that never opens.
        settings.findViewById(R.id.DialogSetting_Account_btnEnter).performClick();
        assertTrue(toasted("آدرس پست الکترونیک خود را وارد کنید."));
        type(settings, "ali.mail.example");
        settings.findViewById(R.id.DialogSetting_Account_btnRegister).performClick();
        assertTrue(toasted("آدرس پست الکترونیک صحیح نیست!"));
        // The latest dialog is still the panel, which proves no progress dialog opened, and WEB
        // holds no code for the malformed address.
        assertSame(settings, ShadowDialog.getLatestDialog());
        assertNull(StandIns.WEB.codeFor("ali.mail.example"));

        // an address the service doesn't know
        type(settings, "nobody@mail.example");
        // A well-formed but unknown address does send a request; the reply leaves the panel open
        // and stores nothing.
        answer(settings, R.id.DialogSetting_Account_btnEnter);
        assertTrue(toasted("حسابی با این آدرس وجود ندارد!"));
        assertTrue(settings.isShowing());
        assertEquals("", G.getPrefString("USER_EMAIL", ""));
    }

    @Test
    public void serverDownGivesConnectionError() {
        Dialog settings = openAccountPanel();
        // The host goes down only after the panel is open, so the supporter list has already
        // loaded and only the register request fails.
        StandIns.down("webservice.example");
        type(settings, "ali@mail.example");
        answer(settings, R.id.DialogSetting_Account_btnRegister);
        assertTrue(toasted(RuntimeEnvironment.getApplication().getString(R.string._ERR_INTERNET_CONNECTION)));
        // The register button stays visible and no code exists, so the panel is left ready for
        // another try.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DialogSetting_Account_btnRegister).getVisibility());
        assertNull(StandIns.WEB.codeFor("ali@mail.example"));
    }

    /** Main's supporter list; a row tapped without an account opens the account panel. */
    static Dialog openAccountPanel() {
        // setup takes the activity through create, start and resume before the supporter list is
        // opened.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Main_llSupporter).performClick();
        View row = supporterRow(0);
        row.performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        // The account part of the dialog must be visible, or later typing would go into a hidden
        // panel.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DialogSetting_llAccount).getVisibility());
        return settings;
    }

    /** The button of a row of the supporter list that G.dialog shows, built by its adapter. */
    static View supporterRow(int position) {
        // The list is filled asynchronously, so the test waits for its adapter; getView with no
        // recycled view inflates a fresh row whose button can be clicked.
        final ListView list = (ListView) G.dialog.findViewById(R.id.DialogSupporter_Search_listView);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return list.getAdapter() != null;
            }
        });
        return list.getAdapter().getView(position, null, list).findViewById(R.id.ItemSupporter_btn);
    }

    static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.DialogSetting_Account_edtInput)).setText(text);
    }

    /** Clicks a button that sends a request and waits until its progress dialog is dismissed. */
    static void answer(Dialog dialog, int button) {
        answer(dialog.findViewById(button));
    }

    static void answer(View button) {
        // Comparing the latest dialog before and after the click proves the click opened a new
        // progress dialog; waiting for that dialog to close ends as soon as the reply is handled,
        // rather than after a fixed time.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != before && progress.isShowing());
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !progress.isShowing();
            }
        });
    }

    static void waitFor(BooleanSupplier done) {
        // Polls for up to 15 s of real time, because replies arrive from other threads; each pass
        // idles the main looper so their posted results run, and the assertion reports a timeout
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        // One idle before the first check lets work already queued by the click run.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a toast with this text was shown (G's toasts carry their text in their own view). */
    static boolean toasted(String text) {
        // Searches every toast the application showed during this test, not just the latest, so an
        // earlier toast in the same test still counts.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            if (holds(toast.getView(), text)) return true;
        }
        return false;
    }

    private static boolean holds(View view, String text) {
        // Depth-first search: a TextView matches on exact text, a ViewGroup matches if any child
        // does, and other views never match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
