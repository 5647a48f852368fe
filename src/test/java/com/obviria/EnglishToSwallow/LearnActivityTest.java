/*
 * Drives LearnActivity under Robolectric the way a user would: buttons, horizontal flings, the
 * settings panel and memorize mode, all over the four words of stage 1. setUp loads stage 1's
 * words into G.words before every test, and the cards shown are expected to follow that list in
 * order. Every interaction idles the main looper for three seconds of simulated time, so posted
 * animations, toasts and speech finish before the assertions read the views. Speech is checked
 * through the last text recorded by the shadow of G.tts.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.obviria.EnglishToSwallow.Activity.LearnActivity;
import com.obviria.EnglishToSwallow.model.LayoutRecord;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Flash cards and memorize mode, started as SelectActivity starts them over stage 1 (apple, bread, water, milk). */
@RunWith(RobolectricTestRunner.class)
public class LearnActivityTest {

    /**
     * Holds the activity under test; open replaces it, including when the wrong-word round is
     * reopened.
     */
    private LearnActivity learn;

    @Before
    public void setUp() {
        StandIns.start();
        // Robolectric drops the animation library's pending frame between tests, so animations
        // a previous test left running would keep this test's animations from being stepped.
        ValueAnimator.clearAllAnimations();
        // Stage 1 is the first entry of the full list from loadCities(0). Its inclusive word range
        // is loaded so G.words holds exactly the four cards.
        G.loadCities(0);
        LayoutRecord stage = G.cities.get(0);
        G.loadWordRange(stage.startWord, stage.endWord);
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume; the idle afterwards lets the first card's
        // animation and automatic speech complete.
        learn = Robolectric.buildActivity(LearnActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Advances the simulated clock rather than waiting in real time, so three seconds costs no
        // wall time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String text(int id) {
        return ((TextView) learn.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        learn.findViewById(id).performClick();
        idle();
    }

    /**
     * Every card check also expects the total to read 4, the size of stage 1.
     */
    private void assertCard(String word, String meaning, int counter) {
        assertEquals(word, text(R.id.Learn_tvWord));
        assertEquals(meaning, text(R.id.Learn_tvMean));
        assertEquals("" + counter, text(R.id.Learn_tvCounterWord));
        assertEquals("4", text(R.id.Learn_tvTotallWords));
    }

    /** A horizontal fling of 300 px in 100 ms on the swipe layout; dx < 0 is a swipe to the left. */
    private void fling(int dx) {
        View swipe = learn.findViewById(R.id.Learn_rlSwipe);
        // All three events share one downTime. The MOVE at half the distance and the UP 100 ms
        // after the DOWN give a horizontal speed of 300 px / 0.1 s = 3000 px per second.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200 + dx, 300, 0));
        idle();
    }

    private String spoken() {
        return shadowOf(G.tts).getLastSpokenText();
    }

    @Test
    public void reviewStepsThroughTheWordsByButtonsAndFlings() {
        open(new Intent(G.appContext, LearnActivity.class));
        assertCard("apple", "سیب", 1);
        // Opening speaks the first card, so the last spoken text is apple.
        assertEquals("apple", spoken());
        // A right fling on the first card leaves it in place instead of wrapping to the last.
        fling(300);
        assertCard("apple", "سیب", 1);

        fling(-300);
        assertCard("bread", "نان", 2);
        click(R.id.Learn_ibtnNextWord);
        click(R.id.Learn_ibtnNextWord);
        assertCard("milk", "شیر", 4);
        click(R.id.Learn_ibtnNextWord);
        // Stepping past the last card shows this toast and keeps milk on screen, so the list does
        // not wrap at the end either.
        assertEquals("پایان دوره", ShadowToast.getTextOfLatestToast());
        assertCard("milk", "شیر", 4);

        // The back button and a right fling each move one card back: milk (4) to water (3) to
        // bread (2).
        click(R.id.Learn_ibtnBackWord);
        assertCard("water", "آب", 3);
        fling(300);
        assertCard("bread", "نان", 2);
    }

    @Test
    public void settingsPanelSetsSizesAndTogglesSpeechAndVibrator() {
        open(new Intent(G.appContext, LearnActivity.class));
        click(R.id.Learn_ibtnMenu);
        assertEquals(View.VISIBLE, learn.findViewById(R.id.Setting_llBox).getVisibility());
        // The word size starts at 60. One plus takes it to 61 and one minus takes the meaning size
        // to 24; both are saved as int prefs and shown in the panel.
        assertEquals("60", text(R.id.Setting_tvWordSize));

        click(R.id.Setting_ibtnWordSizePlus);
        click(R.id.Setting_ibtnMeaningSizeSubtract);
        assertEquals(61, G.getPrefInt("WORD_SIZE", 0));
        assertEquals(24, G.getPrefInt("MEANING_SIZE", 0));
        assertEquals("61", text(R.id.Setting_tvWordSize));
        assertEquals("24", text(R.id.Setting_tvMeaningSize));
        // The word size is applied in dp, so the pixel text size is 61 times the display density.
        float density = learn.getResources().getDisplayMetrics().density;
        assertEquals(61 * density, ((TextView) learn.findViewById(R.id.Learn_tvWord)).getTextSize(), 0.01);

        // Each switch flips its boolean pref to false, and the speech switch then shows the
        // img_off drawable.
        click(R.id.Setting_ivSwitchSpeech);
        click(R.id.Setting_ivSwitchVibrators);
        assertFalse(G.getPrefBool("AUTO_SPEECH", true));
        assertFalse(G.getPrefBool("VIBRATOR", true));
        ImageView speechSwitch = (ImageView) learn.findViewById(R.id.Setting_ivSwitchSpeech);
        assertEquals(R.drawable.img_off, shadowOf(speechSwitch.getDrawable()).getCreatedFromResId());
        click(R.id.Setting_ibtnClose);
        assertEquals(View.GONE, learn.findViewById(R.id.Setting_llBox).getVisibility());

        // Without auto speech the next word stays silent until the speech button is pressed.
        click(R.id.Learn_ibtnNextWord);
        assertEquals("apple", spoken());
        // The speech button speaks the card currently on screen (bread), independent of
        // AUTO_SPEECH.
        click(R.id.Learn_ibtnSpeech);
        assertEquals("bread", spoken());

        // A second tap turns AUTO_SPEECH back on, so the switch toggles both ways.
        click(R.id.Learn_ibtnMenu);
        click(R.id.Setting_ivSwitchSpeech);
        assertTrue(G.getPrefBool("AUTO_SPEECH", false));
    }

    @Test
    public void memorizeHidesTheMeaningAndQueuesMissesForTheWrongRound() {
        // The MEMORIZE extra hides the meaning behind this prompt. Tapping the meaning view
        // reveals it and shows the yes/no box.
        open(new Intent(G.appContext, LearnActivity.class).putExtra("MEMORIZE", true));
        assertEquals("apple", text(R.id.Learn_tvWord));
        assertEquals("« نمایش جواب »", text(R.id.Learn_tvMean));
        click(R.id.Learn_tvMean);
        assertEquals("سیب", text(R.id.Learn_tvMean));
        assertEquals(View.VISIBLE, learn.findViewById(R.id.Learn_llMemorizeBox).getVisibility());

        // A miss advances to the next card and sets apple's MEM column in WORDS to 2.
        click(R.id.Learn_ibtnMemorizeNo);
        assertEquals("bread", text(R.id.Learn_tvWord));
        Cursor c = G.database.rawQuery("SELECT MEM FROM WORDS WHERE WORD = 'apple'", null);
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();

        // Missing the same word again queues it only once.
        click(R.id.Learn_ibtnBackWord);
        click(R.id.Learn_tvMean);
        click(R.id.Learn_ibtnMemorizeNo);
        // Apple has now been missed twice, yet wordsBuffer holds one entry with its source and
        // target, so duplicates are not queued.
        assertEquals(1, G.wordsBuffer.size());
        assertEquals("apple", G.wordsBuffer.get(0).source);
        assertEquals("سیب", G.wordsBuffer.get(0).target);

        // Leaving with misses queued finishes the activity and starts it again with WRONG set.
        // Reopening that intent makes Learn_llRed visible and shows only the buffered word, so the
        // total reads 1.
        click(R.id.Learn_ibtnBack);
        assertTrue(learn.isFinishing());
        Intent wrong = shadowOf(learn).getNextStartedActivity();
        assertTrue(wrong.getBooleanExtra("WRONG", false));
        open(wrong);
        assertEquals(View.VISIBLE, learn.findViewById(R.id.Learn_llRed).getVisibility());
        assertEquals("apple", text(R.id.Learn_tvWord));
        assertEquals("سیب", text(R.id.Learn_tvMean));
        assertEquals("1", text(R.id.Learn_tvTotallWords));
    }
}
