/*
 * Exercises the stage screen as the city list starts it. open loads the chosen mode's cities and
 * the row's word range into G's static lists, then builds SelectActivity with the ID, COUNTRY and
 * CITY extras. The tests set MONEY through the preference helpers and press Learn, Review,
 * Memorize, Exam and the jump dialog. They check which screen starts, what is charged and which
 * buttons show afterwards. Purchases and unlocks are kept in preferences, so a second open of the
 * same row sees the stage as already bought.
 */
package com.obviria.EnglishToSwallow;

import static com.obviria.EnglishToSwallow.AccountTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.Activity.ExamActivity;
import com.obviria.EnglishToSwallow.Activity.LearnActivity;
import com.obviria.EnglishToSwallow.Activity.SelectActivity;
import com.obviria.EnglishToSwallow.model.LayoutRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The stage screen, started as CityAdapter starts it. */
@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

    /** Loads the mode's cities (0: all stages) and the row's words, then opens the screen for that row. */
    private static SelectActivity open(int country, int row) {
        G.loadCities(country);
        // Rows are counted from 1 while G.cities is 0-based, so row 2 reads cities.get(1).
        LayoutRecord record = G.cities.get(row - 1);
        // Fills G.words with the row's words; the test derives the price and the shown word count
        // from it.
        G.loadWordRange(record.startWord, record.endWord);
        Intent intent = new Intent(G.appContext, SelectActivity.class)
                .putExtra("ID", record.id).putExtra("COUNTRY", record.country).putExtra("CITY", row);
        return Robolectric.buildActivity(SelectActivity.class, intent).setup().get();
    }

    private static String text(SelectActivity select, int id) {
        return ((TextView) select.findViewById(id)).getText().toString();
    }

    private static void setMoney(int money) {
        G.setPrefString("MONEY", "" + money);
    }

    private static int money() {
        return Integer.parseInt(G.getPrefString("MONEY", G.defaultMoney));
    }

    /** The wallet dialog is the latest dialog, and the "not enough money" toast was shown. */
    private static void assertAskedToPay() {
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.DialogWallet_tvMoney));
        assertTrue(toasted("به میزان کافی پول ندارید."));
    }

    @Test
    public void learnIsBoughtThenReviewMemorizeAndExamOpenTheirScreens() {
        setMoney(999);
        SelectActivity select = open(0, 2);
        // The price is 200 per word: the five words of row 2 in mode 0 give 5 × 200 = 1000.
        int price = G.words.size() * 200;
        assertEquals(1000, price);
        assertEquals("Step 2", text(select, R.id.Supporter_tvTitle));
        assertEquals("مرحله " + G.formatNumberWords(2), text(select, R.id.Select_tvFaName));
        assertEquals(G.formatNumberWords(5) + " کلمه", text(select, R.id.Select_tvNumber));

        select.findViewById(R.id.Select_btnLearn).performClick();
        assertAskedToPay();
        // With 999, one short of 1000, the purchase is refused, the balance is left as it was, and
        // Review stays hidden.
        assertEquals(999, money());
        assertEquals(View.GONE, select.findViewById(R.id.Select_btnReview).getVisibility());

        // A balance of 1007 minus the 1000 price leaves exactly 7, which shows the whole price is
        // charged once.
        setMoney(price + 7);
        select.findViewById(R.id.Select_btnLearn).performClick();
        assertEquals(7, money());
        assertEquals(View.GONE, select.findViewById(R.id.Select_btnLearn).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.Select_btnMemorize).getVisibility());

        select.findViewById(R.id.Select_btnReview).performClick();
        Intent review = shadowOf(select).getNextStartedActivity();
        assertEquals(LearnActivity.class.getName(), review.getComponent().getClassName());
        assertFalse(review.hasExtra("MEMORIZE"));
        select.findViewById(R.id.Select_btnMemorize).performClick();
        assertTrue(shadowOf(select).getNextStartedActivity().getBooleanExtra("MEMORIZE", false));

        select.findViewById(R.id.Select_btnExam).performClick();
        Intent exam = shadowOf(select).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(2, exam.getIntExtra("ID", 0));
        assertEquals(1, exam.getIntExtra("COUNTRY", 0));
        assertEquals(2, exam.getIntExtra("CITY", 0));
        // Starting the exam also finishes the stage screen, which Review and Memorize were not
        // asserted to do.
        assertTrue(select.isFinishing());

        // bought once: the stage opens with Review shown
        assertEquals(View.VISIBLE, open(0, 2).findViewById(R.id.Select_btnReview).getVisibility());
    }

    @Test
    public void jumpIsFreeFromCountryOneCityFourElsePaid() {
        setMoney(0);
        // Row 4 of mode 0 jumps for free: the jump dialog hides its price and a balance of 0 stays
        // 0.
        SelectActivity select = open(0, 4);
        jump(select);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.DialogJump_tvMoney).getVisibility());
        Intent next = shadowOf(select).getNextStartedActivity();
        // The jump lands on row 5 (ID 5, COUNTRY 2, CITY 5). It saves 5 as PLAY_STAGE, unlocks
        // city 1 of country 2, and reloads G.words with row 5's range, held in cities.get(4).
        assertEquals(5, next.getIntExtra("ID", 0));
        assertEquals(2, next.getIntExtra("COUNTRY", 0));
        assertEquals(5, next.getIntExtra("CITY", 0));
        assertEquals(5, G.getPrefInt("PLAY_STAGE", 0));
        assertTrue(G.getPrefBool("IS_CITY1_UNBLOCK_OF_COUNTRY2", false));
        assertEquals(G.cities.get(4).endWord - G.cities.get(4).startWord + 1, G.words.size());
        assertEquals(0, money());

        // Row 2 has no free jump: with no money the wallet dialog opens and nothing starts, and
        // with exactly 1000 the jump takes it all and opens ID 3.
        select = open(0, 2);
        jump(select);
        assertAskedToPay();
        assertNull(shadowOf(select).getNextStartedActivity());
        setMoney(1000);
        jump(select);
        assertEquals(0, money());
        assertEquals(3, shadowOf(select).getNextStartedActivity().getIntExtra("ID", 0));
    }

    @Test
    public void travelJumpFromTheLastCityOpensTheNextCountry() {
        // In travel mode the title shows the city's English name rather than a step number.
        // Jumping from a country's last city opens the country dialog rather than starting a
        // stage.
        G.setPrefBool("GAMEPLAY_UI_TRAVEL", true);
        SelectActivity select = open(1, 4);
        assertEquals(G.cities.get(3).enName, text(select, R.id.Supporter_tvTitle));
        jump(select);
        Dialog country = ShadowDialog.getLatestDialog();
        // The dialog names the next country, countries.get(1). Its unlock is already saved before
        // the Next button is pressed.
        assertTrue(((TextView) country.findViewById(R.id.DialogCountry_tvText)).getText().toString()
                .contains(G.countries.get(1).faName));
        assertTrue(G.getPrefBool("IS_COUNTRY2_UNBLOCK", false));

        country.findViewById(R.id.DialogCountry_btnNext).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        // Next starts city 1 of country 2, and G.cities has been reloaded for that country, so
        // cities.get(0) is its first city and G.words holds that city's range.
        assertEquals(2, next.getIntExtra("COUNTRY", 0));
        assertEquals(1, next.getIntExtra("CITY", 0));
        assertEquals(G.cities.get(0).endWord - G.cities.get(0).startWord + 1, G.words.size());
    }

    /** Opens the jump dialog and presses its jump button. */
    private static void jump(SelectActivity select) {
        select.findViewById(R.id.Select_ibtnJump).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.DialogJump_btnJump).performClick();
        // Idling lets the work the jump posts to the main looper finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
