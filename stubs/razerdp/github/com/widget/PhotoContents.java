// Stand-in for the moments library's image grid (razerdp friend-circle widgets), written from its
// callers: lays the adapter's tiles out in rows of three (one image alone keeps its aspect ratio),
// reports taps with the tile and its index, and gives each tile's on-screen rect.
package razerdp.github.com.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import razerdp.github.com.ui.util.UIHelper;
import razerdp.github.com.widget.adapter.PhotoContentsBaseAdapter;

public class PhotoContents extends ViewGroup {

    public interface OnItemClickListener {
        void onItemClick(ImageView itemView, int position);
    }

    private static final int COLUMNS = 3;

    private PhotoContentsBaseAdapter mAdapter;
    private OnItemClickListener mOnItemClickListener;
    private float singleAspectRatio = 1f;
    private final int spacing = UIHelper.dipToPx(4);

    public PhotoContents(Context context) {
        this(context, null);
    }

    public PhotoContents(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnItemClickListener getmOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setmOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setSingleAspectRatio(float ratio) {
        if (ratio > 0 && ratio != singleAspectRatio) {
            singleAspectRatio = ratio;
            requestLayout();
        }
    }

    public void setAdapter(PhotoContentsBaseAdapter adapter) {
        mAdapter = adapter;
        adapter.setDataObserver(this::fillViews);
        fillViews();
    }

    /** Tiles are reused as convertViews; extra ones are dropped. */
    private void fillViews() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        for (int i = 0; i < count; i++) {
            ImageView old = i < getChildCount() ? (ImageView) getChildAt(i) : null;
            ImageView view = mAdapter.onCreateView(old, this, i);
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(view, i, generateDefaultLayoutParams());
            }
            final int position = i;
            view.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick((ImageView) v, position);
                }
            });
        }
        for (int i = 0; i < count; i++) {
            mAdapter.onBindData(i, (ImageView) getChildAt(i));
        }
        requestLayout();
    }

    /** The on-screen rect of each tile, in tile order. */
    public List<Rect> getContentViewsDrawableRects() {
        List<Rect> rects = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            Rect rect = new Rect();
            getChildAt(i).getGlobalVisibleRect(rect);
            rects.add(rect);
        }
        return rects;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int cellWidth(int width) {
        return (width - spacing * (COLUMNS - 1)) / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int height = 0;
        if (count == 1) {
            int w = cellWidth(width) * 2;
            int h = (int) (w / singleAspectRatio);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            height = h;
        } else if (count > 1) {
            int cell = cellWidth(width);
            int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(spec, spec);
            }
            int rows = (count + COLUMNS - 1) / COLUMNS;
            height = rows * cell + (rows - 1) * spacing;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = (i % COLUMNS) * (w + spacing);
            int top = (i / COLUMNS) * (h + spacing);
            child.layout(left, top, left + w, top + h);
        }
    }
}
