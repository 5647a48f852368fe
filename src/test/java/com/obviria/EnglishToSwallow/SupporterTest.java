package com.obviria.EnglishToSwallow;

import static com.obviria.EnglishToSwallow.AccountTest.answer;
import static com.obviria.EnglishToSwallow.AccountTest.supporterRow;
import static com.obviria.EnglishToSwallow.AccountTest.toasted;
import static com.obviria.EnglishToSwallow.AccountTest.type;
import static com.obviria.EnglishToSwallow.AccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.obviria.EnglishToSwallow.Activity.MainActivity;
import com.obviria.EnglishToSwallow.Activity.SupporterActivity;
import com.obviria.EnglishToSwallow.network.ApiRequest;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** Supporters listed in Main, opened in SupporterActivity, joined, and a saved supporter. */
@RunWith(RobolectricTestRunner.class)
public class SupporterTest {

    private static final String USER = "ali@mail.example";

    @Before
    public void setUp() {
        StandIns.start();
        // Robolectric drops the animation library's pending frame between tests, so animations
        // a previous test left running would keep this test's animations from being stepped.
        ValueAnimator.clearAllAnimations();
        StandIns.WEB.reset();
        // S-0 is added with 0 as its last value, and joinRefusals expects joining it to be refused
        // as full.
        StandIns.WEB.addSupporter("S-1", "Sun school", "English classes", "Main street 1",
                "sun@school.example", "021555", 5);
        StandIns.WEB.addSupporter("S-0", "Full school", "No seats", "Side street 2",
                "full@school.example", "021666", 0);
    }

    @Test
    public void signedInRowOpensSupporterAndJoinPays() {
        account(USER, true);
        // The local email must name an account the service holds; the ghost case in joinRefusals
        // shows an unknown one is refused.
        G.setPrefString("USER_EMAIL", USER);
        G.setPrefString("MONEY", "1000");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Main_llSupporter).performClick();
        // Tapping the first row starts SupporterActivity with the supporter's fields as extras and
        // closes the shared G.dialog list.
        supporterRow(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SupporterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Sun school", intent.getStringExtra("TITLE"));
        assertEquals("English classes", intent.getStringExtra("DESC"));
        assertEquals("Main street 1", intent.getStringExtra("ADDRESS"));
        assertEquals("sun@school.example", intent.getStringExtra("EMAIL"));
        assertEquals("021555", intent.getStringExtra("TELEPHONE"));
        assertEquals("S-1", intent.getStringExtra("KEY"));
        assertFalse(G.dialog.isShowing());

        SupporterActivity supporter = Robolectric.buildActivity(SupporterActivity.class, intent).setup().get();
        assertEquals("Sun school", ((TextView) supporter.findViewById(R.id.Supporter_tvTitle)).getText().toString());
        answer(supporter.findViewById(R.id.Supporter_btnAction));
        int money = Integer.parseInt(G.getPrefString("MONEY", ""));
        // The reward varies, so only its range is checked: the 1000 start plus between 50000 and
        // 100000.
        assertTrue("" + money, money >= 51000 && money <= 101000);
        assertEquals("S-1", G.getPrefString("SUPPORTER_KEY", ""));
        assertEquals("021555", G.getPrefString("SUPPORTER_TELEPHONE", ""));

        // A second join with the same key is refused and leaves the balance exactly as the first
        // join set it.
        answer(supporter.findViewById(R.id.Supporter_btnAction));
        assertTrue(toasted("این حامی کد توسط شما مصرف شده است."));
        assertEquals(money, Integer.parseInt(G.getPrefString("MONEY", "")));
    }

    @Test
    public void joinRefusals() {
        account(USER, true);
        G.setPrefString("USER_EMAIL", USER);
        // S-9 was never added in setUp, so the service does not know the key.
        answer(open("S-9").findViewById(R.id.Supporter_btnAction));
        assertTrue(toasted("این حامی کد فاقد اعتبار است."));

        SupporterActivity full = open("S-0");
        answer(full.findViewById(R.id.Supporter_btnAction));
        assertTrue(toasted("ظرفیت کاربران این حامی، پُر شده است."));
        assertEquals("درخواست اعتبار", ((Button) full.findViewById(R.id.Supporter_btnAction)).getText().toString());

        // an account the service doesn't hold is sent to the account panel
        G.setPrefString("USER_EMAIL", "ghost@mail.example");
        answer(open("S-1").findViewById(R.id.Supporter_btnAction));
        assertTrue(toasted("اول باید یک حساب کاربری ایجاد نمایید."));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.DialogSetting_llAccount).getVisibility());
        // The supporter key is still empty after all three refusals, so none of them saved a
        // supporter.
        assertEquals("", G.getPrefString("SUPPORTER_KEY", ""));
    }

    @Test
    public void unconfirmedAccountSignsInAndResendsItsCode() {
        account(USER, false);
        G.setPrefString("USER_EMAIL", USER);
        // The unconfirmed account is refused and sent to the settings dialog, which the test fills
        // in to sign in.
        answer(open("S-1").findViewById(R.id.Supporter_btnAction));
        assertTrue(toasted("حساب شما هنوز فعال نیست!"));
        Dialog settings = ShadowDialog.getLatestDialog();
        type(settings, USER);
        answer(settings, R.id.DialogSetting_Account_btnEnter);
        // no send time was ever stored, so the code goes out again at once
        answer(settings, R.id.DialogSetting_Account_btnResendCode);
        assertTrue(toasted("کد فعال‌سازی حساب، مجدداً به پست الکترونیک شما ارسال گردید."));
        settings.dismiss(); // the ten-minute countdown then updates no shown view in later tests
    }

    @Test
    public void savedSupporterShowsCallButton() {
        // With a supporter already saved, the supporter button opens SupporterActivity with no
        // extras. The screen then builds itself from these preferences and offers a call button
        // instead of joining.
        G.setPrefString("SUPPORTER_KEY", "S-1");
        G.setPrefString("SUPPORTER_TITLE", "Sun school");
        G.setPrefString("SUPPORTER_TELEPHONE", "021555");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Main_llSupporter).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNull(intent.getExtras());
        SupporterActivity supporter = Robolectric.buildActivity(SupporterActivity.class, intent).setup().get();
        Button action = supporter.findViewById(R.id.Supporter_btnAction);
        assertEquals("تماس تلفنی", action.getText().toString());
        action.performClick();
        Intent dial = shadowOf(supporter).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The saved telephone becomes a tel: URI on an ACTION_DIAL intent, which opens the dialler
        // without placing the call.
        assertEquals("tel:021555", dial.getDataString());
    }

    private static SupporterActivity open(String key) {
        // Only TITLE and KEY are given; the outcome of each join here depends on the key.
        Intent intent = new Intent().putExtra("TITLE", "School").putExtra("KEY", key);
        return Robolectric.buildActivity(SupporterActivity.class, intent).setup().get();
    }

    /** Registers an account with the web service, confirmed with the code it mailed if asked. */
    static void account(String email, boolean confirmed) {
        post("ACTION", "APP_USER", "ORDER", "REGISTER", "EMAIL", email);
        if (confirmed) {
            post("ACTION", "APP_USER", "ORDER", "CONFIRM", "EMAIL", email, "CODE", StandIns.WEB.codeFor(email));
        }
    }

    private static void post(String... fields) {
        ArrayList<NameValuePair> params = new ArrayList<>();
        // fields are read as name, value pairs in order, so an odd count would overrun at fields[i
        // + 1].
        for (int i = 0; i < fields.length; i += 2) params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        final AtomicReference<String> answer = new AtomicReference<>();
        new ApiRequest().setUrl("https://webservice.example/api/index.php").setParams(params)
                .setCallback(new ApiRequest.ApiCallback() {
                    public void onResponse(String data) {
                        answer.set(data);
                    }

                    public void onError(int errorCode) {
                        // Errors are folded into the answer string, so the wait below ends and the
                        // assertion message shows the error code.
                        answer.set("ERROR " + errorCode);
                    }
                }).setConnectTimeout(6000).setReadTimeout(10000).execute();
        // The request replies asynchronously; the wait ends once either callback has stored a
        // result.
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return answer.get() != null;
            }
        });
        // The reply is passed as the failure message, so a missing OKEY shows the service's full
        // answer.
        assertTrue(answer.get(), answer.get().contains("OKEY"));
    }
}
