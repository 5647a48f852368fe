/*
 * Turns raw touch events on a view into swipe and press callbacks. onTouch forwards each event to
 * a GestureDetector, whose inner listener reports a down as onPress and classifies a fling by its
 * dominant axis and direction. The callback methods have empty bodies, so the reactions come from
 * overriding them.
 */
package com.obviria.EnglishToSwallow.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeGestureHandler implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeGestureHandler(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The detector's return value is passed straight back, so the view treats the event as
        // consumed only when the detector handled it.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {

    }

    public void onSwipeLeft() {

    }

    public void onSwipeUp() {

    }

    public void onSwipeDown() {

    }

    public void onPress() {

    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            onPress();

            // Returning true consumes the down event, so the view keeps receiving the move and up
            // events that the detector needs to report a fling.
            return true;

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            try {

                float diffY = e2.getY() - e1.getY();

                float diffX = e2.getX() - e1.getX();

                // The larger displacement picks the axis: a move of 120 on x and 30 on y is
                // horizontal, and since diffX is positive it counts as a right swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Both the distance and the velocity along the chosen axis must exceed 50;
                    // otherwise no callback fires, but the fling is still reported as handled.
                    if (Math.abs(diffX) > 50 && Math.abs(velocityX) > 50) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                }
                else {
                    if (Math.abs(diffY) > 50 && Math.abs(velocityY) > 50) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }

                result = true;

            } catch(Exception exception) {
                exception.printStackTrace();
            }

            return result;

        }
    }
}
