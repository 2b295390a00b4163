/*
 * Stand-in for the emoticon keyboard library's constants (com.xhsemoticonskeyboard.common.Constants),
 * which no package registry serves: the action types of an emoticon click.
 */
package com.xhsemoticonskeyboard.common;

public class Constants {
    /** An emoji or the delete key: the text is edited. */
    public static final int EMOTICON_CLICK_TEXT = 1;
    /** A big picture emoticon: it is sent as an image. */
    public static final int EMOTICON_CLICK_BIGIMAGE = 2;
}
