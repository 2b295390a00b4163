/*
 * Stand-in for the emoji library's default emoji set (com.sj.emoji.DefEmoticons), which no package
 * registry serves: a small set of emoji with plain placeholder pictures (class-path images next to
 * this class), and getEmotionContent, which shows every known "[name]" in a text as its picture.
 */
package com.sj.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefEmoticons {
    private static final DefEmoticons INSTANCE = new DefEmoticons();

    private final List<MchatEmojiBean> emojis = new ArrayList<>();
    private final Map<String, MchatEmojiBean> byName = new HashMap<>();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    private DefEmoticons() {
        add("[微笑]", "emoji_smile.png");
        add("[大笑]", "emoji_laugh.png");
        add("[流泪]", "emoji_cry.png");
        add("[发怒]", "emoji_angry.png");
        add("[惊讶]", "emoji_surprise.png");
        add("[强]", "emoji_like.png");
    }

    private void add(String name, String icon) {
        MchatEmojiBean bean = new MchatEmojiBean(name, icon);
        emojis.add(bean);
        byName.put(name, bean);
    }

    public static DefEmoticons getInstance() {
        return INSTANCE;
    }

    public List<MchatEmojiBean> getEmojis() {
        return Collections.unmodifiableList(emojis);
    }

    /** The emoji whose name ends at {@code end} in the text, or null. */
    public MchatEmojiBean findEndingAt(CharSequence text, int end) {
        if (end <= 0 || text.charAt(end - 1) != ']') {
            return null;
        }
        for (int start = end - 2; start >= 0; start--) {
            char c = text.charAt(start);
            if (c == '[') {
                return byName.get(text.subSequence(start, end).toString());
            }
            if (c == ']') {
                return null;
            }
        }
        return null;
    }

    /** The class-path picture of an emoji (or of any image named like one), decoded once. */
    public synchronized Bitmap getBitmap(String icon) {
        Bitmap bitmap = bitmaps.get(icon);
        if (bitmap == null) {
            try (InputStream in = DefEmoticons.class.getResourceAsStream(icon)) {
                if (in == null) {
                    return null;
                }
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
            if (bitmap != null) {
                bitmaps.put(icon, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * The text with every known emoji name shown as its picture, sized to the view's text. Unknown
     * bracketed words stay as they are; a null text gives an empty one.
     */
    public SpannableString getEmotionContent(Context context, TextView tv, String text) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        int size = tv != null ? (int) (tv.getTextSize() * 1.3f) : 48;
        int start = -1;
        for (int i = 0; i < spannable.length(); i++) {
            char c = spannable.charAt(i);
            if (c == '[') {
                start = i;
            } else if (c == ']' && start >= 0) {
                MchatEmojiBean bean = byName.get(spannable.subSequence(start, i + 1).toString());
                Bitmap bitmap = bean == null ? null : getBitmap(bean.icon);
                if (bitmap != null) {
                    Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    drawable.setBounds(0, 0, size, size);
                    spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, i + 1,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = -1;
            }
        }
        return spannable;
    }
}
