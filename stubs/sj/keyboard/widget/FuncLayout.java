/*
 * Stand-in for the emoticon keyboard library's function panel (sj.keyboard.widget.FuncLayout),
 * which no package registry serves: a panel under the input row that shows one of its views (the
 * emoticon pages, the apps grid) at a time, and tells listeners when it opens and closes.
 */
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FuncLayout extends FrameLayout {

    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }

    private final SparseArray<View> funcViews = new SparseArray<>();
    private final List<OnFuncKeyBoardListener> listeners = new ArrayList<>();
    private final int panelHeight;
    private int currentKey = Integer.MIN_VALUE;

    public FuncLayout(Context context) {
        super(context);
        panelHeight = (int) (240 * context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);
    }

    public void addFuncView(int key, View view) {
        View old = funcViews.get(key);
        if (old != null) {
            removeView(old);
        }
        funcViews.put(key, view);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, panelHeight));
    }

    public void addOnKeyBoardListener(OnFuncKeyBoardListener listener) {
        listeners.add(listener);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Shows the view of this key, or closes the panel when it already shows it. */
    public void toggleFuncView(int key) {
        if (isShowing() && currentKey == key) {
            hideAllFuncView();
        } else {
            showFuncView(key);
        }
    }

    private void showFuncView(int key) {
        if (funcViews.get(key) == null) {
            return;
        }
        for (int i = 0; i < funcViews.size(); i++) {
            funcViews.valueAt(i).setVisibility(funcViews.keyAt(i) == key ? VISIBLE : GONE);
        }
        currentKey = key;
        setVisibility(VISIBLE);
        for (OnFuncKeyBoardListener l : listeners) {
            l.OnFuncPop(panelHeight);
        }
    }

    public void hideAllFuncView() {
        if (!isShowing()) {
            return;
        }
        setVisibility(GONE);
        for (OnFuncKeyBoardListener l : listeners) {
            l.OnFuncClose();
        }
    }
}
