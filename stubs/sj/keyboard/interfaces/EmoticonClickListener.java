/*
 * Stand-in for the emoticon keyboard library's click callback
 * (sj.keyboard.interfaces.EmoticonClickListener), which no package registry serves. o is the
 * clicked emoticon (null for the delete key), actionType one of the Constants.EMOTICON_CLICK_*.
 */
package sj.keyboard.interfaces;

public interface EmoticonClickListener {
    void onEmoticonClick(Object o, int actionType, boolean isDelBtn);
}
