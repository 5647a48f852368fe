/*
 * An activity with no behaviour of its own beyond Activity's.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;

public class MsgActivity extends Activity {
}
