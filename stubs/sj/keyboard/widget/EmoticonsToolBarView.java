/*
 * Stand-in for the emoticon keyboard library's toolbar under the emoticon pages
 * (sj.keyboard.widget.EmoticonsToolBarView), which no package registry serves: one item per page
 * set (tapping it shows that set), plus items the app adds, fixed at either end or after the sets.
 */
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import sj.keyboard.data.PageSetEntity;

public class EmoticonsToolBarView extends LinearLayout {

    public interface OnToolBarItemClickListener {
        void onToolBarItemClick(PageSetEntity pageSetEntity);
    }

    private final LinearLayout items;
    private final int itemSize;
    private OnToolBarItemClickListener itemClickListener;

    public EmoticonsToolBarView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        itemSize = (int) (44 * context.getResources().getDisplayMetrics().density);
        items = new LinearLayout(context);
        items.setOrientation(HORIZONTAL);
        addView(items, new LayoutParams(0, itemSize, 1));
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private ImageView newItem() {
        ImageView item = new ImageView(getContext());
        int pad = itemSize / 5;
        item.setPadding(pad, pad, pad, pad);
        item.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return item;
    }

    /** The item of one page set; tapping it shows that set. */
    public void addPageSetItem(PageSetEntity pageSetEntity, Bitmap icon) {
        ImageView item = newItem();
        item.setImageBitmap(icon);
        item.setTag(pageSetEntity);
        item.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onToolBarItemClick(pageSetEntity);
            }
        });
        items.addView(item, new LayoutParams(itemSize, itemSize));
    }

    /** An item fixed at the right end (isRight) or the left end (the app gives no page set for it). */
    public void addFixedToolItemView(boolean isRight, int resId, PageSetEntity pageSetEntity, View.OnClickListener onClickListener) {
        ImageView item = newItem();
        item.setImageResource(resId);
        item.setOnClickListener(onClickListener);
        addView(item, isRight ? getChildCount() : 0, new LayoutParams(itemSize, itemSize));
    }

    /** An item after the page sets' items. */
    public void addToolItemView(int resId, View.OnClickListener onClickListener) {
        ImageView item = newItem();
        item.setImageResource(resId);
        item.setOnClickListener(onClickListener);
        items.addView(item, new LayoutParams(itemSize, itemSize));
    }
}
