// Stand-in for the animation library's animator (com.c.a.a_2) and its listener a_3, as YoYo hands
// them to the callers. Runs on android.animation: wraps a platform Animator and forwards its events.
package com.c.a;

import android.animation.Animator;

public class a_2 {

    /** Listener: a = start, b = end, c = cancel, d = repeat. */
    public interface a_3 {
        void a(a_2 animator);

        void b(a_2 animator);

        void c(a_2 animator);

        void d(a_2 animator);
    }

    private final Animator animator;

    public a_2(Animator animator, final a_3 listener) {
        this.animator = animator;
        if (listener == null) return;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.a(a_2.this);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.b(a_2.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.c(a_2.this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                listener.d(a_2.this);
            }
        });
    }

    /** Starts the animation. */
    public void a() {
        animator.start();
    }
}
