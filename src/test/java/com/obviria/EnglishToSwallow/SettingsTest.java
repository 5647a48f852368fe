/*
 * Checks the settings dialog from the main screen in one pass. open and back press a panel button
 * and its back button, asserting that the main list and the panel swap visibility. flip taps a
 * switch twice, checking that its preference and its image resource both turn over and then
 * return. The settings field holds the dialog found after the setting tap, so the helpers work
 * only after that point.
 */
package com.obviria.EnglishToSwallow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obviria.EnglishToSwallow.Activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The UI, speech and message switches of the settings dialog opened from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Dialog settings;

    @Test
    public void switchesFlipTheirPrefsAndImages() {
        // SPELL is set off first so the spell switch can be checked as showing img_off before any
        // tap.
        G.setPrefBool("SPELL", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.Main_llSetting).performClick();
        settings = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.img_off, image(R.id.DialogSetting_Speech_ivSpell));

        open(R.id.DialogSetting_btnUI, R.id.DialogSetting_llUI);
        flip(R.id.DialogSetting_Ui_ivAudioGuide, "AUDIO_GUIDE");
        flip(R.id.DialogSetting_Ui_ivVibrator, "VIBRATOR");
        back(R.id.DialogSetting_Ui_ibtnBack, R.id.DialogSetting_llUI);

        open(R.id.DialogSetting_btnSpeech, R.id.DialogSetting_llSpeech);
        flip(R.id.DialogSetting_Speech_ivSpeech, "AUTO_SPEECH");
        flip(R.id.DialogSetting_Speech_ivSpell, "SPELL");
        TextView accent = settings.findViewById(R.id.DialogSetting_Speech_btnAccent);
        assertEquals("لهجه انگلیسی", accent.getText().toString());
        accent.performClick();
        // The accent alternates between 1 and 2. Each read defaults to the other value, so an
        // unwritten preference cannot pass the check.
        assertEquals(2, G.getPrefInt("ACCENT_SPEECH", 1));
        assertEquals("لهجه آمریکایی", accent.getText().toString());
        accent.performClick();
        assertEquals(1, G.getPrefInt("ACCENT_SPEECH", 2));
        assertEquals("لهجه انگلیسی", accent.getText().toString());
        back(R.id.DialogSetting_Speech_ibtnBack, R.id.DialogSetting_llSpeech);

        open(R.id.DialogSetting_btnMsg, R.id.DialogSetting_llMsg);
        flip(R.id.DialogSetting_Msg_ivNotify, "MSG_NOTIFY");
        flip(R.id.DialogSetting_Msg_ivAlarm, "MSG_ALARM");
        back(R.id.DialogSetting_Msg_ibtnBack, R.id.DialogSetting_llMsg);

        settings.findViewById(R.id.DialogSetting_ibtnClose).performClick();
        assertFalse(settings.isShowing());
    }

    private int image(int id) {
        // Compares the resource ID Robolectric records for the drawable, so only which resource
        // was set matters.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void open(int button, int panel) {
        settings.findViewById(button).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.DialogSetting_llMain).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(panel).getVisibility());
    }

    private void back(int button, int panel) {
        settings.findViewById(button).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.DialogSetting_llMain).getVisibility());
        assertEquals(View.GONE, settings.findViewById(panel).getVisibility());
    }

    /** A tap turns the switch over, pref and image; a second tap turns it back. */
    private void flip(int id, String pref) {
        // Reading with a default of true means the test expects a never-written preference to show
        // as on.
        boolean was = G.getPrefBool(pref, true);
        assertEquals(was ? R.drawable.img_on : R.drawable.img_off, image(id));
        for (boolean now : new boolean[]{!was, was}) {
            settings.findViewById(id).performClick();
            // The default !now makes an unwritten preference fail the check, so each tap must
            // actually store its value.
            assertEquals(now, G.getPrefBool(pref, !now));
            assertEquals(now ? R.drawable.img_on : R.drawable.img_off, image(id));
        }
    }
}
