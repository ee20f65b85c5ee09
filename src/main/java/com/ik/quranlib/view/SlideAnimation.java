package com.ik.quranlib.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view in or out along its own height. "From" shows the view and slides it in; "to"
 * slides it out and leaves it GONE at once, while its parent still draws the running animation.
 */
public final class SlideAnimation {
    private static final long DURATION = 300;
    private static final long DURATION_FAST = 100;

    private SlideAnimation() {
    }

    public static void slideFromTop(View view) {
        slideIn(view, -1, DURATION);
    }

    public static void slideToTop(View view) {
        slideOut(view, -1);
    }

    public static void slideFromBottom(View view) {
        slideIn(view, 1, DURATION);
    }

    public static void slideFromBottomFast(View view) {
        slideIn(view, 1, DURATION_FAST);
    }

    public static void slideToBottom(View view) {
        slideOut(view, 1);
    }

    private static void slideIn(View view, float fromHeights, long duration) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(translate(fromHeights, 0, duration));
    }

    private static void slideOut(View view, float toHeights) {
        view.startAnimation(translate(0, toHeights, DURATION));
        view.setVisibility(View.GONE);
    }

    private static Animation translate(float fromHeights, float toHeights, long duration) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromHeights, Animation.RELATIVE_TO_SELF, toHeights);
        animation.setDuration(duration);
        return animation;
    }
}
