/*
 * Image button that steps through three repeat modes on each click and exposes the mode as custom
 * drawable states, so its images can vary by mode. The mode lives in two flags, and repeat-all
 * only counts while repeat is also set.
 */
package com.ik.quranlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ik.quranlib.R;

public class TripleStateButton extends ImageButton {

    private static final int[] STATE_REPEAT = {R.attr.state_repeat};
    private static final int[] STATE_REPEAT_ALL = {R.attr.state_repeat_all};

    private boolean isRepeat;
    private boolean isRepeatAll;

    public TripleStateButton(Context context) {
        super(context);
    }

    public TripleStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripleStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserve room for the two custom states
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

        // With both flags true the array gets state_repeat_all and then state_repeat, which is why
        // two extra slots are reserved.
        if (isRepeat && isRepeatAll) {
            mergeDrawableStates(drawableState, STATE_REPEAT_ALL);
        }

        if (isRepeat) {
            mergeDrawableStates(drawableState, STATE_REPEAT);
        }

        return drawableState;
    }

    /**
     * Passing isRepeatAll true with isRepeat false acts as off, since both the drawable state and
     * isRepeatedAll require isRepeat.
     */
    public void changeState(boolean isRepeat, boolean isRepeatAll) {
        this.isRepeat = isRepeat;
        this.isRepeatAll = isRepeatAll;
        refreshDrawableState();
    }

    public boolean isRepeated() {
        return isRepeat;
    }

    public boolean isRepeatedAll() {
        return isRepeatAll && isRepeat;
    }

    @Override
    public boolean performClick() {
        // The mode advances before super.performClick, so any click listener reads the new mode
        // through isRepeated and isRepeatedAll.
        changeState();
        refreshDrawableState();
        return super.performClick();
    }

    // Cycles: off -> repeat all -> repeat -> off
    private void changeState() {
        // Example: (false, false) becomes (true, true); the next click clears isRepeatAll to give
        // (true, false); the next clears isRepeat to give off. A (false, true) pair also becomes
        // (true, true).
        if (isRepeat) {
            if (isRepeatAll) {
                isRepeatAll = false;
            } else {
                isRepeat = false;
            }
        } else {
            isRepeat = true;
            isRepeatAll = true;
        }
    }

}
