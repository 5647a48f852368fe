/*
 * Walks a money-box purchase from the wallet dialog of BookActivity through a market app played by
 * MarketStandIn and through StandIns.GAME. installMarket makes the package manager report the
 * store's package and routes its billing bind intent to MarketStandIn. clickMoneyBox starts a
 * purchase, answerFromBuyScreen runs the buy screen the activity launches and hands back its
 * result, and GAME records which tokens were paid and which the app used. Private BookActivity
 * fields are read by reflection.
 */
package com.obviria.EnglishToSwallow;

import static com.obviria.EnglishToSwallow.AccountTest.toasted;
import static com.obviria.EnglishToSwallow.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obviria.EnglishToSwallow.Activity.BookActivity;
import com.obviria.EnglishToSwallow.billing.BillingHelper;
import com.obviria.EnglishToSwallow.billing.BillingResult;
import com.obviria.EnglishToSwallow.billing.Purchase;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketStandIn;
import standin.StandIns;

/** Buying a money box through the market (stand-in, answers unpaid) and the game server. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private Application app;
    private MarketStandIn market;
    /**
     * Kept so tearDown can destroy the screen each test built.
     */
    private ActivityController<BookActivity> controller;

    @Before
    public void setUp() {
        StandIns.start();
        // Resetting GAME drops tokens paid or used in earlier tests.
        StandIns.GAME.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void moneyBoxWithoutMarketAsksToInstallIt() {
        // No market package is installed here, so the box click ends in a toast naming
        // G.storeName.
        clickMoneyBox(openBook(), R.id.DialogWallet_btnMoneyBox1);
        assertTrue(toasted("آندروید مارکت " + G.storeName + " را نصب کنید."));
    }

    @Test
    public void marketBuyScreenAnswersUnpaidAndNothingIsCredited() {
        installMarket();
        BookActivity book = openBook();
        String money = G.getPrefString("MONEY", G.defaultMoney);
        clickMoneyBox(book, R.id.DialogWallet_btnMoneyBox2);
        Intent answer = answerFromBuyScreen(book);
        // The buy screen's answer carries the second box's SKU, and the activity has stored
        // VERIFY_PAYMENT_LINK by this point.
        assertEquals("MoneyBox2", answer.getStringExtra("SKU"));
        assertEquals("/api/market_az.php", G.getPrefString("VERIFY_PAYMENT_LINK", ""));
        // Idling lets posted handling of the unpaid answer run before MONEY is compared with its
        // earlier value.
        idle();
        assertEquals(money, G.getPrefString("MONEY", G.defaultMoney));
    }

    @Test
    public void consumedMoneyBoxIsVerifiedWithTheGameServer() throws Exception {
        installMarket();
        BookActivity book = openBook();
        int money = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
        // Only a token GAME has been told is paid can be verified and used.
        StandIns.GAME.pay("paid-token");
        passPurchaseCheck(book, R.id.DialogWallet_btnMoneyBox1, "paid-token");
        // Verification is asynchronous, so the test waits until GAME marks the token used; the
        // first box adds 10000 to MONEY.
        waitFor(() -> StandIns.GAME.isUsed("paid-token"));
        assertEquals(money + 10000, Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)));

        passPurchaseCheck(book, R.id.DialogWallet_btnMoneyBox3, "unpaid-token");
        // For a token GAME never saw paid, the activity shows a dialog with a DialogHelper_tvText
        // view, MONEY stays the same and the token stays unused.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.DialogHelper_tvText) != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(money + 10000, Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney)));
        assertFalse(StandIns.GAME.isUsed("unpaid-token"));
    }

    @Test
    public void purchaseResultRules() throws Exception {
        installMarket();
        BookActivity book = openBook();
        // The helper is taken from the activity so the test can drive the purchase flow with a
        // listener it owns.
        BillingHelper helper = (BillingHelper) field(book, "iabHelper");
        BillingResult[] result = new BillingResult[1];
        Purchase[] purchase = new Purchase[1];
        market.answerPaid("forged-token", "Zm9yZ2Vk");
        // Request code 7 is the one a result must carry to be handled by this flow.
        helper.launchPurchaseFlow(book, "MoneyBox1", 7, (r, p) -> {
            result[0] = r;
            purchase[0] = p;
        }, "");
        Intent answer = runBuyScreen().getResultIntent();
        // A result with another request code is not handled: false is returned and the listener is
        // never called.
        assertFalse(helper.handleActivityResult(36, Activity.RESULT_OK, answer));
        assertNull(result[0]);
        // a paid answer whose signature doesn't verify
        assertTrue(helper.handleActivityResult(7, Activity.RESULT_OK, answer));
        assertTrue(result[0].isFailure());
        assertNull(purchase[0]);
    }

    /** Installs the stand-in market of G.storeName and binds its billing service. */
    private void installMarket() {
        // The package name and bind action depend on G.storeName, one pair per store.
        boolean myket = G.storeName.equals("MYKET");
        String pkg = myket ? "ir.mservices.market" : "com.farsitel.bazaar";
        String action = myket ? "ir.mservices.market" : "ir.cafebazaar.pardakht";
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registering the package lets the activity find an installed market, unlike in the first
        // test.
        shadowOf(app.getPackageManager()).installPackage(info);
        market = new MarketStandIn(app);
        // Binding an intent with this action and package now connects to the market object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action + ".InAppBillingService.BIND").setPackage(pkg), new ComponentName(pkg, "Billing"), market);
    }

    private BookActivity openBook() {
        controller = Robolectric.buildActivity(BookActivity.class).setup();
        idle();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy(); // its money count goes on for seconds; a destroyed screen keeps it off later tests' screens
    }

    private void clickMoneyBox(BookActivity book, int box) {
        book.findViewById(R.id.Book_llWallet).performClick();
        Dialog wallet = ShadowDialog.getLatestDialog();
        // The wallet's shop part is opened first, and then the chosen box is clicked.
        wallet.findViewById(R.id.DialogWallet_btnShop).performClick();
        wallet.findViewById(box).performClick();
        idle();
    }

    /** The market sells the box (its signature can't verify: no key exists here); the test then
     *  passes the purchase check by calling the activity's purchase listener with a success. */
    private void passPurchaseCheck(BookActivity book, int box, String token) throws Exception {
        market.answerPaid(token, "Zm9yZ2Vk");
        clickMoneyBox(book, box);
        Intent answer = answerFromBuyScreen(book);
        ((BillingHelper.PurchaseListener) field(book, "purchaseListener")).onPurchaseFinished(
                new BillingResult(BillingResult.OK, "test"), new Purchase(answer.getStringExtra("INAPP_PURCHASE_DATA")));
    }

    /** Waits for the market's buy screen, runs it and hands its answer to the activity. */
    private Intent answerFromBuyScreen(BookActivity book) {
        // The buy screen can be launched after the click returns, so the test waits until a
        // started activity is recorded.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        ShadowActivity screen = runBuyScreen();
        // The activity starts the buy screen through an IntentSender, so the request code is read
        // from that request and the screen's result is fed back through onActivityResult.
        shadowOf(book).callOnActivityResult(shadowOf(book).getLastIntentSenderRequest().requestCode,
                screen.getResultCode(), screen.getResultIntent());
        return screen.getResultIntent();
    }

    private ShadowActivity runBuyScreen() {
        Intent buy = shadowOf(app).getNextStartedActivity();
        assertEquals(MarketStandIn.BuyScreen.class.getName(), buy.getComponent().getClassName());
        // The buy screen is built from the recorded intent and only created; its result code and
        // intent are then read from its shadow.
        return shadowOf(Robolectric.buildActivity(MarketStandIn.BuyScreen.class, buy).create().get());
    }

    private static Object field(BookActivity book, String name) throws Exception {
        Field field = BookActivity.class.getDeclaredField(name);
        // setAccessible lets the private field be read.
        field.setAccessible(true);
        return field.get(book);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
