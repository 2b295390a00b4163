/*
 * Stand-in for the emoticon keyboard library's chat keyboard
 * (com.xhsemoticonskeyboard.userdef.SimpleUserdefEmoticonsKeyBoard), which no package registry
 * serves. An input row (voice/keyboard switch, the text field or the hold-to-talk button, an
 * emoticon switch, a "more" switch that becomes the send button once there is text) above a panel
 * that shows either the emoticon pages with their toolbar or the app's function view.
 */
package com.xhsemoticonskeyboard.userdef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sj.emoji.DefEmoticons;
import com.sj.emoji.MchatEmojiBean;
import com.xhsemoticonskeyboard.common.Constants;
import com.xhsemoticonskeyboard.common.SimpleCommonUtils;

import java.io.File;

import sj.keyboard.adapter.PageSetAdapter;
import sj.keyboard.data.EmoticonEntity;
import sj.keyboard.data.PageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;
import sj.keyboard.widget.EmoticonsEditText;
import sj.keyboard.widget.EmoticonsToolBarView;
import sj.keyboard.widget.FuncLayout;

public class SimpleUserdefEmoticonsKeyBoard extends LinearLayout {
    public static final int INPUT_MODE_TEXT = 1;
    public static final int INPUT_MODE_VOICE = 2;
    private static final int FUNC_EMOTICON = -1;
    private static final int FUNC_APPS = -2;

    public interface OnInputModeChangeListener {
        void onInputModeChange(int mode);
    }

    private final float density;
    private final Button btnVoiceOrText;
    private final EmoticonsEditText etChat;
    private final Button btnVoice;
    private final Button btnFace;
    private final Button btnMultimedia;
    private final Button btnSend;
    private final FuncLayout funcLayout;
    private final FrameLayout pageHolder;
    private final EmoticonsToolBarView toolBarView;
    private OnInputModeChangeListener inputModeChangeListener;
    private PageSetAdapter adapter;

    public SimpleUserdefEmoticonsKeyBoard(Context context) {
        this(context, null);
    }

    public SimpleUserdefEmoticonsKeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        density = context.getResources().getDisplayMetrics().density;

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.rgb(0xF5, 0xF5, 0xF5));
        int pad = dp(6);
        bar.setPadding(pad, pad, pad, pad);

        btnVoiceOrText = button("语音");
        etChat = new EmoticonsEditText(context);
        etChat.setMaxLines(4);
        etChat.setBackgroundColor(Color.WHITE);
        etChat.setPadding(pad, pad, pad, pad);
        btnVoice = button("按住 说话");
        btnVoice.setVisibility(GONE);
        btnFace = button("表情");
        btnMultimedia = button("更多");
        btnSend = button("发送");
        btnSend.setVisibility(GONE);

        bar.addView(btnVoiceOrText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(etChat, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(btnVoice, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        bar.addView(btnFace, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(btnMultimedia, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        bar.addView(btnSend, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        funcLayout = new FuncLayout(context);
        addView(funcLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout emoticonPage = new LinearLayout(context);
        emoticonPage.setOrientation(VERTICAL);
        emoticonPage.setBackgroundColor(Color.WHITE);
        pageHolder = new FrameLayout(context);
        emoticonPage.addView(pageHolder, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        toolBarView = new EmoticonsToolBarView(context);
        emoticonPage.addView(toolBarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        funcLayout.addFuncView(FUNC_EMOTICON, emoticonPage);
        toolBarView.setOnToolBarItemClickListener(this::showPageSet);

        btnVoiceOrText.setOnClickListener(v -> {
            if (etChat.getVisibility() == VISIBLE) {
                setVoiceMode();
            } else {
                setTextMode(true);
            }
        });
        btnFace.setOnClickListener(v -> toggleFunc(FUNC_EMOTICON));
        btnMultimedia.setOnClickListener(v -> toggleFunc(FUNC_APPS));
        // Tapping the field brings the soft keyboard in place of the panel.
        etChat.setOnTouchListener((v, event) -> {
            funcLayout.hideAllFuncView();
            return false;
        });
        etChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean hasText = s.length() > 0;
                btnSend.setVisibility(hasText ? VISIBLE : GONE);
                btnMultimedia.setVisibility(hasText ? GONE : VISIBLE);
            }
        });
    }

    private int dp(float value) {
        return (int) (value * density + 0.5f);
    }

    private Button button(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(dp(48));
        return button;
    }

    private void setVoiceMode() {
        hideSoftInput();
        funcLayout.hideAllFuncView();
        etChat.setVisibility(GONE);
        btnVoice.setVisibility(VISIBLE);
        btnVoiceOrText.setText("键盘");
        if (inputModeChangeListener != null) {
            inputModeChangeListener.onInputModeChange(INPUT_MODE_VOICE);
        }
    }

    private void setTextMode(boolean showSoftInput) {
        etChat.setVisibility(VISIBLE);
        btnVoice.setVisibility(GONE);
        btnVoiceOrText.setText("语音");
        if (showSoftInput) {
            etChat.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etChat, 0);
            }
        }
        if (inputModeChangeListener != null) {
            inputModeChangeListener.onInputModeChange(INPUT_MODE_TEXT);
        }
    }

    private void toggleFunc(int key) {
        if (etChat.getVisibility() != VISIBLE) {
            setTextMode(false);
        }
        hideSoftInput();
        funcLayout.toggleFuncView(key);
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etChat.getWindowToken(), 0);
        }
    }

    private void showPageSet(PageSetEntity pageSet) {
        pageHolder.removeAllViews();
        EmoticonClickListener listener = adapter == null ? null : adapter.getListener();
        GridLayout grid = new GridLayout(getContext());
        grid.setColumnCount(pageSet.bigImage ? 4 : 7);
        int size = dp(pageSet.bigImage ? 72 : 40);
        int margin = dp(4);
        for (Object emoticon : pageSet.emoticons) {
            ImageView cell = new ImageView(getContext());
            Bitmap bitmap;
            if (emoticon instanceof MchatEmojiBean) {
                bitmap = DefEmoticons.getInstance().getBitmap(((MchatEmojiBean) emoticon).icon);
                cell.setContentDescription(((MchatEmojiBean) emoticon).emojiNameCh);
            } else {
                bitmap = SimpleCommonUtils.decodeFile(new File(((EmoticonEntity) emoticon).getIconUri()));
                cell.setContentDescription(((EmoticonEntity) emoticon).getContent());
            }
            cell.setImageBitmap(bitmap);
            int actionType = pageSet.bigImage ? Constants.EMOTICON_CLICK_BIGIMAGE : Constants.EMOTICON_CLICK_TEXT;
            cell.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEmoticonClick(emoticon, actionType, false);
                }
            });
            grid.addView(cell, cellParams(size, margin));
        }
        if (!pageSet.bigImage) {
            TextView del = new TextView(getContext());
            del.setText("删除");
            del.setGravity(Gravity.CENTER);
            del.setTextColor(Color.rgb(0x55, 0x55, 0x55));
            del.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onEmoticonClick(null, Constants.EMOTICON_CLICK_TEXT, true);
                }
            });
            grid.addView(del, cellParams(size, margin));
        }
        pageHolder.addView(grid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
    }

    private static GridLayout.LayoutParams cellParams(int size, int margin) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    public EmoticonsEditText getEtChat() {
        return etChat;
    }

    public Button getBtnSend() {
        return btnSend;
    }

    public Button getBtnVoice() {
        return btnVoice;
    }

    public void setInputModeChangeListener(OnInputModeChangeListener listener) {
        this.inputModeChangeListener = listener;
    }

    /** The page sets shown on the emoticon panel, one toolbar item each; the first is shown. */
    public void setAdapter(PageSetAdapter adapter) {
        this.adapter = adapter;
        for (PageSetEntity pageSet : adapter.getPageSets()) {
            toolBarView.addPageSetItem(pageSet, pageSet.icon);
        }
        if (!adapter.getPageSets().isEmpty()) {
            showPageSet(adapter.getPageSets().get(0));
        }
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener listener) {
        funcLayout.addOnKeyBoardListener(listener);
    }

    /** The view the "more" switch shows in the panel. */
    public void addFuncView(View view) {
        funcLayout.addFuncView(FUNC_APPS, view);
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return toolBarView;
    }

    /** Closes the panel; false when it was not open, so the back press goes on. */
    public boolean onBackPress() {
        if (funcLayout.isShowing()) {
            funcLayout.hideAllFuncView();
            return true;
        }
        return false;
    }

    /** Closes the soft keyboard and the panel. */
    public void reset() {
        hideSoftInput();
        funcLayout.hideAllFuncView();
    }
}
