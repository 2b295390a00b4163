/*
 * Stand-in for the emoticon keyboard library (sj.keyboard), which no package registry serves: one
 * set of emoticon pages, with the picture its toolbar item shows. Its emoticons are MchatEmojiBean
 * (inserted into the text, with a delete key) or EmoticonEntity (big pictures, sent as images).
 */
package sj.keyboard.data;

import android.graphics.Bitmap;

import java.util.List;

public class PageSetEntity {
    public final Bitmap icon;
    public final List<?> emoticons;
    public final boolean bigImage;

    public PageSetEntity(Bitmap icon, List<?> emoticons, boolean bigImage) {
        this.icon = icon;
        this.emoticons = emoticons;
        this.bigImage = bigImage;
    }
}
