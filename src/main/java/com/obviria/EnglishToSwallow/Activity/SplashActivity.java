/*
 * Shows the splash layout, then after 2000 ms on G.handler opens BookActivity and finishes, so
 * that Back does not return to the splash.
 */
package com.obviria.EnglishToSwallow.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obviria.EnglishToSwallow.G;
import com.obviria.EnglishToSwallow.R;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        G.currentActivity = this;

        G.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, BookActivity.class));
                finish();
            }
        }, 2000);
    }
}
