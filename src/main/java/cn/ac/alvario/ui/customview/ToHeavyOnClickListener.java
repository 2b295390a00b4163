package cn.ac.alvario.ui.customview;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to the wrapped listener unless the previous passed click was less than delay
 * ms ago.
 */
public class ToHeavyOnClickListener implements View.OnClickListener {
    private final View.OnClickListener mListener;
    private final long mDelay;
    private boolean mClicked;
    private long mLastClickTime;

    public ToHeavyOnClickListener(View.OnClickListener listener, long delay) {
        mListener = listener;
        mDelay = delay;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (mClicked && now - mLastClickTime < mDelay) {
            return;
        }
        mClicked = true;
        mLastClickTime = now;
        mListener.onClick(v);
    }
}
