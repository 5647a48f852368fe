/*
 * Feeds JSON push payloads to MyPushListener.processMessage and checks their effects: coin gifts
 * added to MONEY, filtering by package and location, messages fetched and stored in MSG,
 * notifications, the inbox badge, and the boot broadcast that starts MsgPushService. Effects
 * posted to the main looper appear only after it is idled. Fetched messages arrive from another
 * thread, so waitForMessages polls the MSG table until the expected row count appears or a
 * deadline passes.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.Activity.MainActivity;
import com.obviria.EnglishToSwallow.Receiver.MsgPushService;
import com.obviria.EnglishToSwallow.Receiver.MyPushListener;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.StandIns;

/** The push message (filters, coin gift, stored message) and the boot that starts the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Its package name is the PACKAGE value a push must carry to apply.
     */
    private Application app;

    @Before
    public void setUp() {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
    }

    private JSONObject push(String packageName, String location, String coin, String message) throws Exception {
        // SUPPORTER and USER are always "*", so in these tests only PACKAGE, LOCATION, COIN and
        // MESSAGE vary.
        return new JSONObject().put("PACKAGE", packageName).put("SUPPORTER", "*").put("USER", "*")
                .put("LOCATION", location).put("COIN", coin).put("MESSAGE", message);
    }

    private static int money() {
        // MONEY is kept as a string pref and reads as G.defaultMoney until something saves it.
        return Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
    }

    /** True when a posted notification carries this title. */
    private boolean notified(String title) {
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", so a notification without a title
            // never matches a real title.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return true;
        }
        return false;
    }

    /** Idles the main looper until MSG holds that many rows (the web service answers on another thread). */
    private static void waitForMessages(long count) {
        // The ten-second deadline stops a lost reply from hanging the test; the assert after the
        // loop then reports the count actually found.
        long end = System.currentTimeMillis() + 10000;
        while (DatabaseUtils.queryNumEntries(G.database, "MSG") < count && System.currentTimeMillis() < end) {
            // Each pass idles the main looper so anything the background reply posted back runs
            // before the next count.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle lets anything posted after the final row appeared run before the caller
        // checks notifications or the badge.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, DatabaseUtils.queryNumEntries(G.database, "MSG"));
    }

    @Test
    public void coinGiftRaisesMoneyAndNotifies() throws Exception {
        int before = money();
        // A COIN of "500,Sender" adds exactly 500 and posts the gift notification, so only the
        // leading number counts as money.
        MyPushListener.processMessage(push(app.getPackageName(), "*", "500,Sender", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 500, money());
        assertTrue(notified("شارژ هدیه"));

        // A COIN of "0" is expected to give a gift between 1000 and 2000 rather than nothing.
        MyPushListener.processMessage(push(app.getPackageName(), "*", "0", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        int gift = money() - before - 500;
        assertTrue(gift >= 1000 && gift <= 2000);
    }

    @Test
    public void pushForAnotherPackageOrPlaceChangesNothing() throws Exception {
        // With LOCATION_COUNTRY set to IR, a push for another package and one whose location
        // starts with DE both leave MONEY unchanged and post no gift notification. IR,*,*,* then
        // passes.
        G.setPrefString("LOCATION_COUNTRY", "IR");
        int before = money();
        MyPushListener.processMessage(push("com.other.app", "*", "500", "0"));
        MyPushListener.processMessage(push(app.getPackageName(), "DE,*,*,*", "500", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, money());
        assertFalse(notified("شارژ هدیه"));

        MyPushListener.processMessage(push(app.getPackageName(), "IR,*,*,*", "500", "0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 500, money());
    }

    @Test
    public void messageIsFetchedStoredNotifiedAndCountedInTheInboxBadge() throws Exception {
        // The web service gets messages 7 and 8 with SAVE 1 and FORMAT 2. MSG is emptied so the
        // row counts start at zero, and an activity is open so its badge can be read.
        StandIns.WEB.addMessage("7", Map.of("SAVE", "1", "FORMAT", "2", "TITLE", "News", "DESCRIPTION", "Body"));
        StandIns.WEB.addMessage("8", Map.of("SAVE", "1", "FORMAT", "2", "TITLE", "Quiet", "DESCRIPTION", "Body"));
        G.database.execSQL("DELETE FROM MSG");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        MyPushListener.processMessage(push(app.getPackageName(), "*", "500", "7"));
        waitForMessages(1);
        assertTrue(notified("News"));
        assertEquals("1", ((TextView) main.findViewById(R.id.Main_tvInbox)).getText().toString());

        // With MSG_NOTIFY off, message 8 is still stored, making two rows, but no Quiet
        // notification is posted.
        G.setPrefBool("MSG_NOTIFY", false);
        MyPushListener.processMessage(push(app.getPackageName(), "*", "500", "8"));
        waitForMessages(2);
        assertFalse(notified("Quiet"));
    }

    @Test
    public void bootStartsThePushServiceWhichHandsOnItsMessage() throws Exception {
        // The boot broadcast must start MsgPushService. Its start intent is reused below, with the
        // payload added under the "message" extra.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MsgPushService.class.getName(), started.getComponent().getClassName());

        int before = money();
        started.putExtra("message", push(app.getPackageName(), "*", "500", "0").toString());
        // startCommand(0, 1) passes no flags and start id 1. Handling the payload adds the 500
        // coins, and the service then stops itself.
        ServiceController<MsgPushService> service = Robolectric.buildService(MsgPushService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 500, money());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
