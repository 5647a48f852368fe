// Stand-in for the YoYo animation techniques (com.daimajia.androidanimations.library.Techniques):
// the 19 the callers use, each as the alpha/translation/scale values it animates through.
package com.daimajia.androidanimations.library;

import android.animation.PropertyValuesHolder;
import android.util.Property;
import android.view.View;

public enum Techniques {
    FadeIn, FadeOut, FadeInLeft, FadeInRight, FadeInUp, FadeOutLeft, FadeOutRight, FadeOutDown,
    SlideInLeft, SlideInRight, SlideInUp, SlideInDown, SlideOutLeft, SlideOutRight, SlideOutUp,
    SlideOutDown, BounceIn, DropOut, Shake;

    PropertyValuesHolder[] values(View v) {
        // Fades move a quarter of the view; slides move it fully past the screen's edge.
        float w = v.getWidth() / 4f, h = v.getHeight() / 4f;
        View root = v.getRootView();
        float left = v.getLeft() + v.getWidth(), top = v.getTop() + v.getHeight();
        float right = root.getWidth() - v.getLeft(), bottom = root.getHeight() - v.getTop();
        switch (this) {
            case FadeIn: return of(p(View.ALPHA, 0, 1));
            case FadeOut: return of(p(View.ALPHA, 1, 0));
            case FadeInLeft: return of(p(View.ALPHA, 0, 1), p(View.TRANSLATION_X, -w, 0));
            case FadeInRight: return of(p(View.ALPHA, 0, 1), p(View.TRANSLATION_X, w, 0));
            case FadeInUp: return of(p(View.ALPHA, 0, 1), p(View.TRANSLATION_Y, h, 0));
            case FadeOutLeft: return of(p(View.ALPHA, 1, 0), p(View.TRANSLATION_X, 0, -w));
            case FadeOutRight: return of(p(View.ALPHA, 1, 0), p(View.TRANSLATION_X, 0, w));
            case FadeOutDown: return of(p(View.ALPHA, 1, 0), p(View.TRANSLATION_Y, 0, h));
            case SlideInLeft: return of(p(View.TRANSLATION_X, -left, 0));
            case SlideInRight: return of(p(View.TRANSLATION_X, right, 0));
            case SlideInUp: return of(p(View.TRANSLATION_Y, bottom, 0));
            case SlideInDown: return of(p(View.TRANSLATION_Y, -top, 0));
            case SlideOutLeft: return of(p(View.TRANSLATION_X, 0, -left));
            case SlideOutRight: return of(p(View.TRANSLATION_X, 0, right));
            case SlideOutUp: return of(p(View.TRANSLATION_Y, 0, -top));
            case SlideOutDown: return of(p(View.TRANSLATION_Y, 0, bottom));
            case BounceIn: return of(p(View.ALPHA, 0, 1), p(View.SCALE_X, .3f, 1.05f, .9f, 1),
                    p(View.SCALE_Y, .3f, 1.05f, .9f, 1));
            case DropOut: return of(p(View.ALPHA, 0, 1), p(View.TRANSLATION_Y, -top, 0));
            default: return of(p(View.TRANSLATION_X, 0, 25, -25, 25, -25, 15, -15, 6, -6, 0)); // Shake
        }
    }

    private static PropertyValuesHolder p(Property<View, Float> property, float... values) {
        return PropertyValuesHolder.ofFloat(property, values);
    }

    private static PropertyValuesHolder[] of(PropertyValuesHolder... holders) {
        return holders;
    }
}
