/*
 * Runs a linear float animation from start to end over a given duration and passes each value and
 * the end to listeners. The callbacks read the listener fields only when they fire, so both
 * listeners may be set before or after setValueAnimator, but both must be set before
 * startAnimator.
 */
package cn.ac.alvario.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

/**
 * Thin wrapper over a float ValueAnimator: each setValueAnimator call builds a fresh animator, the
 * listeners set afterwards receive its values and its end.
 */
public class AnimUtil {
    private ValueAnimator valueAnimator;
    private UpdateListener updateListener;
    private EndListener endListener;

    public void setValueAnimator(float start, float end, long duration) {
        valueAnimator = ValueAnimator.ofFloat(start, end);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new LinearInterpolator());
        // A missing update listener would fail on the first frame.
        valueAnimator.addUpdateListener(animation -> updateListener.progress((Float) animation.getAnimatedValue()));
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endListener.endUpdate(animation);
            }
        });
    }

    public void addUpdateListener(UpdateListener listener) {
        updateListener = listener;
    }

    public void addEndListener(EndListener listener) {
        endListener = listener;
    }

    /**
     * setValueAnimator must have been called first; until then valueAnimator is null.
     */
    public void startAnimator() {
        valueAnimator.start();
    }

    public interface UpdateListener {
        void progress(float progress);
    }

    public interface EndListener {
        void endUpdate(Animator animator);
    }
}
