package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obviria.EnglishToSwallow.Activity.BookActivity;

import ir.tapsell.tapsellvideosdk.AdSdkTest;
import ir.tapsell.tapsellvideosdk.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Wallet -> see video -> availability -> player -> request 36 -> coin dialog. */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {
    private ActivityController<BookActivity> controller;
    private BookActivity book;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        StandIns.AD.reset();
        // The SDK store is a static singleton, so without this reset a token or cached
        // availability left by an earlier test would decide whether a request is sent at all.
        AdSdkTest.resetStore();
        controller = Robolectric.buildActivity(BookActivity.class).setup();
        book = controller.get();
    }

    @After
    public void tearDown() {
        StandIns.up("ad-server.example");
        controller.destroy(); // its money count goes on for seconds; a destroyed screen keeps it off later tests' screens
    }

    private void seeVideo() {
        book.findViewById(R.id.Book_llWallet).performClick();
        Dialog wallet = ShadowDialog.getLatestDialog();
        wallet.findViewById(R.id.DialogWallet_btnSeeVideo).performClick();
    }

    @Test
    public void watchedVideoGivesCoinDialogMoneyAndCredit() throws Exception {
        // Baseline read before the video starts; the reward check below is measured against it.
        int money = Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
        seeVideo();
        // The availability check and the player start happen asynchronously, so await idles the
        // main looper and polls until an activity started for a result appears, failing the test
        // after twenty seconds.
        ShadowActivity.IntentForResult started = AdSdkTest.await(() -> shadowOf(book).getNextStartedActivityForResult());
        assertEquals(36, started.requestCode);
        assertEquals(VideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, started.intent).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // Calling the completion listener directly takes the place of the video reaching its end;
        // the player is expected to finish itself and set a result in response.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        Intent result = shadowOf(player).getResultIntent();
        // Delivers the player's result code and intent to BookActivity, matched to the intent that
        // started the player, as onActivityResult would receive it.
        shadowOf(book).receiveResult(started.intent, shadowOf(player).getResultCode(), result);
        // Runs anything the result handling posted to the main looper, such as showing the coin
        // dialog, before the assertions read it.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DialogCoin_tvCoin));
        // Both checks are lower bounds: MONEY must rise by at least 50 over the baseline and
        // CREDIT must reach at least 12.
        assertTrue(Integer.parseInt(G.getPrefString("MONEY", "0")) >= money + 50);
        assertTrue(Integer.parseInt(G.getPrefString("CREDIT", "0")) >= 12);
        // The player reported the watched suggestion to the ad server.
        AdSdkTest.await(() -> StandIns.AD.reports().isEmpty() ? null : StandIns.AD.reports().get(0));
        // The first report sent to the ad server must end in a space followed by 2.
        assertTrue(StandIns.AD.reports().get(0).endsWith(" 2"));
    }

    @Test
    public void adServerDownSaysNoInternet() throws Exception {
        StandIns.down("ad-server.example");
        seeVideo();
        AdSdkTest.await(() -> ShadowToast.getTextOfLatestToast().contains("اینترنت") ? true : null);
    }

    @Test
    public void noSuggestionSaysNothingNow() throws Exception {
        StandIns.AD.setHasSuggestion(false);
        seeVideo();
        AdSdkTest.await(() -> ShadowToast.getTextOfLatestToast().contains("خبری نیست") ? true : null);
    }
}
