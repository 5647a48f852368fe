// Stand-in for the YoYo animation helper (com.daimajia.androidanimations.library.YoYo) in the form
// the callers use: YoYo.with(technique).duration(ms)[.withListener(a_3)].playOn(view).
// Plays the technique with an ObjectAnimator; the listener hears start (a) and end (b).
package com.daimajia.androidanimations.library;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.BounceInterpolator;

import com.c.a.a_2;

public class YoYo {

    private final Techniques technique;
    private long duration = 1000;
    private a_2.a_3 listener;

    private YoYo(Techniques technique) {
        this.technique = technique;
    }

    public static YoYo with(Techniques technique) {
        return new YoYo(technique);
    }

    public YoYo duration(long duration) {
        this.duration = duration;
        return this;
    }

    public YoYo withListener(a_2.a_3 listener) {
        this.listener = listener;
        return this;
    }

    public void playOn(View view) {
        // Each play starts from the view's plain state, whatever an earlier play left.
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setScaleX(1);
        view.setScaleY(1);
        view.setRotation(0);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, technique.values(view));
        animator.setDuration(duration);
        if (technique == Techniques.DropOut) animator.setInterpolator(new BounceInterpolator());
        new a_2(animator, listener).a();
    }
}
