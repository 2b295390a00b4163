/*
 * Stand-in for the emoji library's emoji entry (com.sj.emoji.MchatEmojiBean), which no package
 * registry serves. An emoji is its Chinese name in brackets, e.g. "[微笑]", as it is written in a
 * message's text, and the picture shown for it (a class-path image next to this class).
 */
package com.sj.emoji;

public class MchatEmojiBean {
    public String emojiNameCh;
    public String icon;

    public MchatEmojiBean(String emojiNameCh, String icon) {
        this.emojiNameCh = emojiNameCh;
        this.icon = icon;
    }
}
