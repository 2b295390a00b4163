/*
 * Stand-in for the emoticon keyboard library's helpers (com.xhsemoticonskeyboard.common.SimpleCommonUtils),
 * which no package registry serves: the default page sets (the emoji set with a delete key, and a
 * set of one big picture, copied into the given cache directory so it can be sent as a file), and
 * the delete key's action.
 */
package com.xhsemoticonskeyboard.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.widget.EditText;

import com.sj.emoji.DefEmoticons;
import com.sj.emoji.MchatEmojiBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sj.keyboard.adapter.PageSetAdapter;
import sj.keyboard.data.EmoticonEntity;
import sj.keyboard.data.PageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;

public class SimpleCommonUtils {
    private static final String BIG_IMAGE = "big_thumb.png";

    public static PageSetAdapter getCommonAdapter(Context context, File cacheDir, EmoticonClickListener listener) {
        PageSetAdapter adapter = new PageSetAdapter(listener);
        DefEmoticons emoticons = DefEmoticons.getInstance();
        List<MchatEmojiBean> emojis = emoticons.getEmojis();
        adapter.add(new PageSetEntity(emoticons.getBitmap(emojis.get(0).icon), emojis, false));

        File dir = new File(cacheDir != null ? cacheDir : context.getCacheDir(), "emoticons");
        File big = new File(dir, BIG_IMAGE);
        if (copyBigImage(big)) {
            Bitmap icon = decodeFile(big);
            List<EmoticonEntity> bigs = new ArrayList<>(Collections.singletonList(
                    new EmoticonEntity(big.getAbsolutePath(), "[赞]")));
            adapter.add(new PageSetEntity(icon, bigs, true));
        }
        return adapter;
    }

    /** A picture file's bitmap, or null. */
    public static Bitmap decodeFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean copyBigImage(File target) {
        if (target.isFile() && target.length() > 0) {
            return true;
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (InputStream in = SimpleCommonUtils.class.getResourceAsStream(BIG_IMAGE);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return false;
            }
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }

    /** Deletes the selection, else the emoji or the one character before the caret. */
    public static void delClick(EditText editText) {
        Editable text = editText.getText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
            start = end = text.length();
        }
        if (end < start) {
            int t = start;
            start = end;
            end = t;
        }
        if (end > start) {
            text.delete(start, end);
            return;
        }
        if (start == 0) {
            return;
        }
        MchatEmojiBean emoji = DefEmoticons.getInstance().findEndingAt(text, start);
        int from = emoji != null
                ? start - emoji.emojiNameCh.length()
                : start - Character.charCount(Character.codePointBefore(text, start));
        text.delete(from, start);
    }
}
