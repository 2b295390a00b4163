/*
 * Stand-in for the emoticon keyboard library's input field (sj.keyboard.widget.EmoticonsEditText),
 * which no package registry serves: an EditText that shows emoji names as their pictures and tells
 * a listener when its size changes.
 */
package sj.keyboard.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.sj.emoji.DefEmoticons;

public class EmoticonsEditText extends EditText {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private OnSizeChangedListener onSizeChangedListener;

    public EmoticonsEditText(Context context) {
        this(context, null);
    }

    public EmoticonsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Emoji names typed or pasted are shown as pictures too.
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Span changes are not text changes, so this does not call itself again.
                for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class)) {
                    s.removeSpan(span);
                }
                Spanned spanned = DefEmoticons.getInstance().getEmotionContent(getContext(),
                        EmoticonsEditText.this, s.toString());
                for (ImageSpan span : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
                    s.setSpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span),
                            spanned.getSpanFlags(span));
                }
            }
        });
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.onSizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSizeChangedListener != null) {
            onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
