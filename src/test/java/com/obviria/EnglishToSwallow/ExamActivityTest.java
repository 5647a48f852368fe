/*
 * Plays the exam screen through Robolectric. start loads one stage's word range and launches
 * ExamActivity with its ID, COUNTRY and CITY extras, and each click is followed by three seconds
 * of main-looper time so delayed steps and animations finish. rightButton and wrongButton find
 * answers by looking up the shown word in G.words, so the tests need not know the order of the
 * answers. MONEY starts at 1000, and stored unlock and progress values are read back through G.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.obviria.EnglishToSwallow.Activity.ExamActivity;
import com.obviria.EnglishToSwallow.Activity.LearnActivity;
import com.obviria.EnglishToSwallow.Activity.SelectActivity;
import com.obviria.EnglishToSwallow.model.LayoutRecord;
import com.obviria.EnglishToSwallow.model.SourceTargetPair;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The exam of a four-word stage, started as SelectActivity's exam button starts it (stage mode unless said). */
@RunWith(RobolectricTestRunner.class)
public class ExamActivityTest {

    /**
     * The four answer buttons in screen order; exactly one holds the shown word's meaning.
     */
    private static final int[] ANSWERS = {R.id.Exam_btnAnswer1, R.id.Exam_btnAnswer2, R.id.Exam_btnAnswer3, R.id.Exam_btnAnswer4};
    private ExamActivity exam;

    @Before
    public void setUp() {
        StandIns.start();
        // Robolectric drops the animation library's pending frame between tests, so animations
        // a previous test left running would keep this test's animations from being stepped.
        ValueAnimator.clearAllAnimations();
        // A fixed 1000 coins lets hint prices and the continuation cost be checked as exact
        // differences.
        G.setPrefString("MONEY", "1000");
    }

    /** The exam of row `index` of G.loadCities(country), with that row's words, as CityAdapter and SelectActivity pass it. */
    private void start(int country, int index) {
        G.loadCities(country);
        LayoutRecord stage = G.cities.get(index);
        G.loadWordRange(stage.startWord, stage.endWord);
        Intent intent = new Intent(G.appContext, ExamActivity.class)
                .putExtra("ID", stage.id).putExtra("COUNTRY", stage.country).putExtra("CITY", index + 1);
        exam = Robolectric.buildActivity(ExamActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Three seconds of looper time let an answer's posted delays and animations end before the
        // next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private String text(int id) {
        return ((TextView) exam.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        exam.findViewById(id).performClick();
        idle();
    }

    private String meaningOfShownWord() {
        // Linear lookup by source text; a shown word that is not in G.words fails the test.
        for (SourceTargetPair pair : G.words) if (pair.source.equals(text(R.id.Exam_tvWord))) return pair.target;
        throw new AssertionError("not a stage word: " + text(R.id.Exam_tvWord));
    }

    /** The one answer button that holds the shown word's meaning. */
    private Button rightButton() {
        Button right = null;
        for (int id : ANSWERS) {
            Button b = (Button) exam.findViewById(id);
            if (b.getText().toString().equals(meaningOfShownWord())) {
                // Checks that no earlier button matched before taking this one, so a duplicated
                // meaning fails the test.
                assertEquals(null, right);
                right = b;
            }
        }
        assertNotNull(right);
        return right;
    }

    private Button wrongButton() {
        Button right = rightButton();
        // Returns the first button that is not the right one; any wrong button will do.
        for (int id : ANSWERS) if (exam.findViewById(id) != right) return (Button) exam.findViewById(id);
        throw new AssertionError();
    }

    private void answer(Button button) {
        button.performClick();
        idle();
    }

    private int money() {
        return Integer.parseInt(G.getPrefString("MONEY", ""));
    }

    @Test
    public void rightAnswersPayTheRewardUnlockStageTwoAndNextOpensIt() {
        start(0, 0);
        // A four-word stage starts with the counter at 1 of 4.
        assertEquals("1", text(R.id.Exam_tvCounterWord));
        assertEquals("4", text(R.id.Exam_tvTotallWords));
        int reward = 0;
        for (int q = 1; q <= 3; q++) {
            answer(rightButton());
            assertEquals("" + (q + 1), text(R.id.Exam_tvCounterWord));
            // substring(2) skips the first two characters of the award text before the number, and
            // each right answer must raise it.
            int now = Integer.parseInt(text(R.id.Exam_tvAward).substring(2));
            assertTrue(now > reward);
            reward = now;
        }
        answer(rightButton());

        assertEquals(View.VISIBLE, exam.findViewById(R.id.ExamWin_llContent).getVisibility());
        // The win adds exactly the last shown award to the 1000 starting coins.
        assertEquals(1000 + reward, money());
        // Winning the first city of country 1 unlocks city 2 and moves the play values to it.
        assertEquals(2, G.getPrefInt("PLAY_STAGE", 0));
        assertTrue(G.getPrefBool("IS_CITY2_UNBLOCK_OF_COUNTRY1", false));
        assertEquals(2, G.getPrefInt("PLAY_THIS_CITY_FROM_THIS_COUNTRY1", 0));
        // The wrong-words button is disabled because no answer was missed.
        assertFalse(exam.findViewById(R.id.ExamWin_btnWrong).isEnabled());

        click(R.id.ExamWin_btnNext);
        Intent next = shadowOf(exam).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        // Next opens SelectActivity for stage 2 with its five words already loaded, starting with
        // egg, and finishes the exam.
        assertEquals(2, next.getIntExtra("ID", 0));
        assertEquals(2, next.getIntExtra("CITY", 0));
        assertEquals(5, G.words.size());
        assertEquals("egg", G.words.get(0).source);
        assertTrue(exam.isFinishing());
    }

    @Test
    public void wrongAnswerMarksTheRightOneQueuesTheWordAndLaterOffersPaidContinuation() {
        start(0, 0);
        String firstMiss = text(R.id.Exam_tvWord);
        Button right = rightButton();
        answer(wrongButton());
        // A miss paints the right button green and queues the missed word with its meaning in
        // G.wordsBuffer.
        assertEquals(Color.GREEN, right.getCurrentTextColor());
        assertEquals(firstMiss, G.wordsBuffer.get(0).source);
        assertEquals(meaningOfShownWord(), G.wordsBuffer.get(0).target);
        // Before G.minAnsweredToContinue answered questions a miss starts the exam over, with nothing to pay.
        assertEquals(View.GONE, exam.findViewById(R.id.ExamContinue_llMain).getVisibility());
        answer(rightButton());
        assertEquals("1", text(R.id.Exam_tvCounterWord));

        // After G.minAnsweredToContinue right answers, a miss no longer restarts the exam; it
        // offers a paid continuation instead.
        for (int q = 0; q < G.minAnsweredToContinue; q++) answer(rightButton());
        String secondMiss = text(R.id.Exam_tvWord);
        answer(wrongButton());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.ExamContinue_llMain).getVisibility());
        assertTrue(text(R.id.ExamContinue_tvMoney).contains("60"));
        click(R.id.ExamContinue_btnYes);
        // Continuing costs 60 coins, so 1000 - 60 = 940, and the offer panel closes.
        assertEquals(940, money());
        assertEquals(View.GONE, exam.findViewById(R.id.ExamContinue_llMain).getVisibility());

        answer(rightButton());
        answer(rightButton());
        assertEquals(View.VISIBLE, exam.findViewById(R.id.ExamWin_llContent).getVisibility());
        // A word missed twice is kept once, so the buffer holds 1 entry if both misses hit the
        // same word and 2 otherwise.
        assertEquals(firstMiss.equals(secondMiss) ? 1 : 2, G.wordsBuffer.size());
        click(R.id.ExamWin_btnWrong);
        // The wrong-words button opens LearnActivity with WRONG set to true.
        Intent wrong = shadowOf(exam).getNextStartedActivity();
        assertEquals(LearnActivity.class.getName(), wrong.getComponent().getClassName());
        assertTrue(wrong.getBooleanExtra("WRONG", false));
    }

    @Test
    public void spellingKeepsToTheLettersItStartedWithWhenALongerWordIsShown() throws Exception {
        start(0, 0);
        // Exceptions on other threads do not reach JUnit, so a default handler records them and
        // the test asserts that none came.
        final AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.set(e));
        try {
            TextView word = (TextView) exam.findViewById(R.id.Exam_tvWord);
            // The word is short when the long click starts spelling and is lengthened right after,
            // so the spelling keeps running while longer text is shown.
            word.setText("ab");
            exam.findViewById(R.id.Exam_ibtnSpeech).performLongClick();
            word.setText("abcdef");
            // A real-time sleep gives work on other threads time to run, and the looper idle then
            // runs anything they posted.
            Thread.sleep(3000);
            idle();
            assertEquals(null, crash.get());
        } finally {
            // The previous handler is restored even on failure, so later tests keep normal crash
            // reporting.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void hintsCost100And200And350() {
        start(0, 0);
        String answer = meaningOfShownWord();
        click(R.id.Exam_llHelper);
        click(R.id.Exam_llHelpItem);
        // The letter hint costs 100, so 1000 - 100 = 900.
        assertEquals(900, money());
        // Takes the single character between a quote-space pair and a space-quote pair in the
        // toast; for example, text containing " b " gives b.
        String letter = ShadowToast.getTextOfLatestToast().replaceAll(".*\" (.) \".*", "$1");
        assertTrue(answer.contains(letter));

        click(R.id.Exam_llHelper);
        click(R.id.Exam_llFalseItem);
        // Removing a wrong answer costs 200 and marks exactly one button red, never the right one.
        assertEquals(700, money());
        int red = 0;
        for (int id : ANSWERS) if (((Button) exam.findViewById(id)).getCurrentTextColor() == Color.RED) red++;
        assertEquals(1, red);
        assertTrue(rightButton().getCurrentTextColor() != Color.RED);

        click(R.id.Exam_llHelper);
        click(R.id.Exam_llTrueItem);
        // Showing the right answer costs 350, so 700 - 350 = 350, and the right button turns
        // green.
        assertEquals(350, money());
        assertEquals(Color.GREEN, rightButton().getCurrentTextColor());
    }

    @Test
    public void travelLastCityUnlocksTheNextCountryAndItsDialogOpensItsFirstCity() {
        // Travel mode changes where the win of a country's last city leads.
        G.setPrefBool("GAMEPLAY_UI_TRAVEL", true);
        // Plays the fourth row of country 1 to the end.
        start(1, 3);
        while (exam.findViewById(R.id.ExamWin_llContent).getVisibility() != View.VISIBLE) answer(rightButton());
        // That win unlocks country 2 and its city 1 and sets PLAY_THIS_COUNTRY to 2.
        assertTrue(G.getPrefBool("IS_COUNTRY2_UNBLOCK", false));
        assertTrue(G.getPrefBool("IS_CITY1_UNBLOCK_OF_COUNTRY2", false));
        assertEquals(2, G.getPrefInt("PLAY_THIS_COUNTRY", 0));

        click(R.id.ExamWin_btnNext);
        Dialog country = ShadowDialog.getLatestDialog();
        // The dialog names the next country by the faName of G.countries entry 1.
        assertTrue(((TextView) country.findViewById(R.id.DialogCountry_tvText)).getText().toString().contains(G.countries.get(1).faName));
        country.findViewById(R.id.DialogCountry_btnNext).performClick();
        Intent next = shadowOf(exam).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("COUNTRY", 0));
        assertEquals(1, next.getIntExtra("CITY", 0));
        // By the time the next city starts, G.cities holds country 2's rows and G.words holds its
        // first city's inclusive range: endWord - startWord + 1 words, the first mapped to
        // startWord in G.wordIds.
        assertEquals(G.cities.get(0).endWord - G.cities.get(0).startWord + 1, G.words.size());
        assertEquals(Integer.valueOf(G.cities.get(0).startWord), G.wordIds.get(G.words.get(0).source));
    }
}
