/*
 * Stand-in for the emoticon keyboard library (sj.keyboard), which no package registry serves: the
 * emoticon page sets a keyboard shows, and who hears the clicks on their emoticons.
 */
package sj.keyboard.adapter;

import java.util.ArrayList;
import java.util.List;

import sj.keyboard.data.PageSetEntity;
import sj.keyboard.interfaces.EmoticonClickListener;

public class PageSetAdapter {
    private final List<PageSetEntity> pageSets = new ArrayList<>();
    private final EmoticonClickListener listener;

    public PageSetAdapter(EmoticonClickListener listener) {
        this.listener = listener;
    }

    public void add(PageSetEntity pageSet) {
        pageSets.add(pageSet);
    }

    public List<PageSetEntity> getPageSets() {
        return pageSets;
    }

    public EmoticonClickListener getListener() {
        return listener;
    }
}
