package cn.ac.alvario.ui.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ac.alvario.R;

/**
 * The tip shown in the middle of the screen while a voice message is recorded: recording with its
 * volume, release to cancel, the last seconds, or too short. It shows itself with the first tip and
 * does not take the touch away from the button being held. The tip methods run on the main
 * thread; post and postDelayed bring work there.
 */
public class AudioPopup {
    /**
     * How long the "too short" tip stays after the recording has ended.
     */
    private static final long SHORT_TIP_MS = 1000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PopupWindow window;
    private final ImageView icon;
    private final ProgressBar volume;
    private final TextView tip;
    private boolean destroyed;
    private boolean shortTip;

    public AudioPopup(Activity activity) {
        this.activity = activity;
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_audio_tip, null);
        icon = content.findViewById(R.id.iv_audio_tip_icon);
        volume = content.findViewById(R.id.pb_audio_volume);
        tip = content.findViewById(R.id.tv_audio_tip);
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        window.setTouchable(false);
    }

    public void setRecordingTipView() {
        show(R.drawable.ic_audio_recording, R.drawable.bg_audio_tip, activity.getString(R.string.audio_tip_recording), true);
    }

    public void setCancelTipView() {
        show(R.drawable.ic_audio_cancel, R.drawable.bg_audio_tip_cancel, activity.getString(R.string.audio_tip_cancel), false);
    }

    public void setTimeoutTipView(int seconds) {
        show(R.drawable.ic_audio_recording, R.drawable.bg_audio_tip, activity.getString(R.string.audio_tip_timeout, seconds), true);
    }

    public void setAudioShortTipView() {
        show(R.drawable.ic_audio_short, R.drawable.bg_audio_tip, activity.getString(R.string.audio_tip_short), false);
        shortTip = true;
    }

    public void onVolume(int db) {
        volume.setProgress(db);
    }

    /**
     * Takes the tip away (a "too short" tip after a moment) and drops what is still posted. Any
     * thread may call it.
     */
    public void destroyTipView() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::destroyTipView);
            return;
        }
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (shortTip) {
            handler.postDelayed(window::dismiss, SHORT_TIP_MS);
        } else {
            window.dismiss();
        }
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    public void removeCallback(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    private void show(int iconRes, int backgroundRes, String text, boolean showVolume) {
        if (destroyed || activity.isFinishing()) {
            return;
        }
        shortTip = false;
        icon.setImageResource(iconRes);
        tip.setText(text);
        tip.setBackgroundResource(backgroundRes);
        volume.setVisibility(showVolume ? View.VISIBLE : View.INVISIBLE);
        if (!window.isShowing()) {
            window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }
}
