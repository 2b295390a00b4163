/*
 * Draws dividers between RecyclerView items in a vertical or horizontal linear list. Each
 * constructor chooses the divider source: the theme's listDivider drawable, a given drawable
 * resource whose intrinsic height sets the thickness, or a solid Paint colour with a given
 * thickness. The colour constructor also keeps the theme drawable. getItemOffsets reserves
 * mDividerHeight pixels after every item, and onDraw paints into that gap for each child currently
 * attached.
 */
package cn.ac.alvario.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView分割线
 */

public class RecycleViewDivider extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    /**
     * Every constructor first sets this from the theme; the drawable constructor then replaces it.
     */
    private Drawable mDivider;        // 以图片作为分割线

    private int mOrientation;        // 方向

    /**
     * Created only by the colour constructor and null otherwise, which the draw loops check.
     */
    private Paint mPaint;            // 以画笔绘制分割线

    // 分割线的高（或宽）
    private int mDividerHeight = 2; // 默认分割线高度为2px

    // 分割线Margin
    private int leftMargin = 0;

    private int rightMargin = 0;

    private int topMargin = 0;

    private int bottomMargin = 0;

    public RecycleViewDivider(Context context, int orientation) {
        // Any value other than the two LinearLayoutManager orientation constants is rejected
        // before any state is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        mOrientation = orientation;

        // Reads android:listDivider from the context's theme; index 0 matches the single entry in
        // ATTRS.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * 图片
     *
     * @param drawableId  分割线图片
     */
    public RecycleViewDivider(Context context, int orientation, int drawableId) {
        this(context, orientation);
        mDivider = ContextCompat.getDrawable(context, drawableId);
        // The thickness comes from the drawable's own height, and it is also used as the strip
        // width in a horizontal list.
        mDividerHeight = mDivider.getIntrinsicHeight();
    }

    /**
     * 颜色
     *
     * @param dividerHeight 分割线高度
     * @param dividerColor  分割线颜色
     */
    public RecycleViewDivider(Context context, int orientation, int dividerHeight, int dividerColor) {

        this(context, orientation);
        mDividerHeight = dividerHeight;

        // When both this paint and the theme drawable exist, the draw loops draw the drawable
        // first and then this rectangle over it.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setMargin(int topMargin, int leftMargin, int rightMargin, int bottomMargin) {
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.bottomMargin = bottomMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item, the last one included, gets space mDividerHeight wide at its bottom in a
        // vertical list and at its right in a horizontal one, where onDraw draws the divider.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, mDividerHeight);
        } else {
            outRect.set(0, 0, mDividerHeight, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        // VERTICAL draws a bar under each child, and HORIZONTAL draws a strip to the right of
        // each.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        // Dividers span the parent's inner width between its paddings, not the width of each
        // child.
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For example, a child bottom of 200 with a bottom margin of 0 and thickness 2 gives a
            // bar from 200 to 202, which is the gap getItemOffsets reserved.
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + mDividerHeight;
            if (mDivider != null) {
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
            if (mPaint != null) {
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childSize = parent.getChildCount();
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Mirrors drawHorizontal: a strip mDividerHeight wide sits just right of each child's
            // right margin and spans the parent's inner height.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + mDividerHeight;
            if (mDivider != null) {
                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
            if (mPaint != null) {
                c.drawRect(left, top, right, bottom, mPaint);
            }
        }
    }
}
