/*
 * An Animation used only for its callback. It changes no transformation; each frame it recomputes
 * a value from the animation's progress and writes it to a ProgressAnimText. The reset flag is
 * passed unchanged to the end callback.
 */
package com.reports.romprofile.commons;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Counts the progress text from one value to another over the animation's duration, and tells the
 * listener when it ends.
 */
public class ProgressAnim extends Animation {

    private final ProgressAnimText progressText;
    private final int from;
    private final int to;

    public ProgressAnim(ProgressAnimText progressText, int from, int to, boolean reset, IProgressBarAnimation listener) {
        this.progressText = progressText;
        this.from = from;
        this.to = to;
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onAnimationEnd(reset);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // With from 20 and to 80, an interpolatedTime of 0.5 gives 50. The cast truncates, so
        // going from 20 to 21 shows 20 until the very end.
        progressText.setProgress((int) (from + (to - from) * interpolatedTime));
    }

    public interface IProgressBarAnimation {
        void onAnimationEnd(boolean reset);
    }
}
