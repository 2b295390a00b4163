/*
 * Builds a reusable list row from the common_item layout: an optional icon on each side, plus up
 * to two text lines on the left and two on the right. The row is configured from ItemLayout XML
 * attributes or from the public setters. The XML constructor reads every attribute into fields and
 * inflates the layout. onFinishInflate then looks up the child views and replays those fields
 * through the same setters callers use later, so the setters only work once those views have been
 * found. The setters that change layout cast the children's layout params, so they depend on the
 * parent view types in common_item.
 */
package cn.ac.alvario.ui.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.ac.alvario.R;

/**
 * Description: 通用Item布局
 */
public class ItemLayout extends RelativeLayout {
    private ImageView mImgLeftIcon;
    private ImageView mImgRightIcon;
    private TextView mTxtLeftTop;
    private TextView mTxtRightTop;
    private TextView mTxtLeftButtom;
    private TextView mTxtRightButtom;
    private RelativeLayout mLytRoot;
    private LinearLayout mLytName;
    private LinearLayout mLytValue;
    /**
     * Kept for setLytBg, which resolves a drawable or colour from resources after construction.
     */
    private Context mContext;

    /**
     * Attribute values are cached here because the child views do not exist until onFinishInflate.
     * For icons, colours, sizes and margins, 0 means the attribute was not given, and each
     * matching setter skips 0.
     */
    private int mLeftIcon;
    private int mRightIcon;
    private String mLeftTxtTop;
    private String mRightTxtTop;
    private String mLeftTxtButtom;
    private String mRightTxtButtom;
    private int mLeftColorTop;
    private int mRightColorTop;
    private int mLeftColorButtom;
    private int mRightColorButtom;
    private int mImgLeftIconWidth;
    private int mImgLeftIconHeight;
    private float mLeftSizeTop;
    private float mRightSizeTop;
    private float mLeftSizeButtom;
    private float mRightSizeButtom;
    private int mLeftMarginTop;
    private int mRightMarginTop;
    private int mTxtMarginLeft;
    private int mTxtMarginRight;
    /**
     * Root padding and height default to -1 rather than 0, because 0 is a real padding or height;
     * the root setters treat only -1 as unset.
     */
    private int mRootPadding;
    private int mRootPadLeft;
    private int mRootPadRight;
    private int mRootPadTop;
    private int mRootPadBottom;
    private int mRootHeight;
    /**
     * Background type for setLytBg. It defaults to 0, so a row without root_bg still gets the
     * case-0 click drawable.
     */
    private int mRootBg;

    /**
     * Delay passed to ToHeavyOnClickListener by the one-argument setRightBtnOnclickListener.
     */
    private final static int BTN_LIMIT_TIME = 500;


    /**
     * For creation in code: no inflater calls onFinishInflate then, so it is called here.
     */
    public ItemLayout(Context context) {
        this(context, null);
        onFinishInflate();
    }

    public ItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Every attribute must be read before the recycle call, and each path below recycles the
        // TypedArray exactly once.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ItemLayout);

        // 索引对应 R.styleable.ItemLayout 中的属性位置
        mLeftTxtTop = ta.getString(R.styleable.ItemLayout_left_txt_top);
        mRightTxtTop = ta.getString(R.styleable.ItemLayout_right_txt_top);
        mLeftTxtButtom = ta.getString(R.styleable.ItemLayout_left_txt_buttom);
        mRightTxtButtom = ta.getString(R.styleable.ItemLayout_right_txt_buttom);

        mLeftIcon = ta.getResourceId(R.styleable.ItemLayout_left_icon, 0);
        mRightIcon = ta.getResourceId(R.styleable.ItemLayout_right_icon, 0);

        mLeftColorTop = ta.getColor(R.styleable.ItemLayout_left_txt_color_top, 0);
        mRightColorTop = ta.getColor(R.styleable.ItemLayout_right_txt_color_top, 0);
        mLeftColorButtom = ta.getColor(R.styleable.ItemLayout_left_txt_color_buttom, 0);
        mRightColorButtom = ta.getColor(R.styleable.ItemLayout_right_txt_color_buttom, 0);

        mRootPadding = ta.getDimensionPixelSize(R.styleable.ItemLayout_root_padding, -1);
        mRootPadLeft = ta.getDimensionPixelSize(R.styleable.ItemLayout_root_pad_left, -1);
        mRootPadRight = ta.getDimensionPixelSize(R.styleable.ItemLayout_root_pad_right, -1);
        mRootPadTop = ta.getDimensionPixelSize(R.styleable.ItemLayout_root_pad_top, -1);
        mRootPadBottom = ta.getDimensionPixelSize(R.styleable.ItemLayout_root_pad_bottom, -1);
        mRootHeight = ta.getDimensionPixelSize(R.styleable.ItemLayout_root_height, -1);
        mRootBg = ta.getColor(R.styleable.ItemLayout_root_bg, 0);

        mImgLeftIconWidth = ta.getDimensionPixelSize(R.styleable.ItemLayout_left_icon_width, 0);
        mImgLeftIconHeight = ta.getDimensionPixelSize(R.styleable.ItemLayout_left_icon_height, 0);
        mLeftMarginTop = ta.getDimensionPixelSize(R.styleable.ItemLayout_left_margin_top, 0);
        mTxtMarginLeft = ta.getDimensionPixelSize(R.styleable.ItemLayout_txt_margin_left, 0);
        mRightMarginTop = ta.getDimensionPixelSize(R.styleable.ItemLayout_right_margin_top, 0);
        mTxtMarginRight = ta.getDimensionPixelSize(R.styleable.ItemLayout_txt_margin_right, 0);
        context.getResources().getDimension(R.dimen.activity_horizontal_margin);


        // getDimension already converts sp or dp to pixels, which is why the size setters apply
        // these values with COMPLEX_UNIT_PX.
        mLeftSizeTop = ta.getDimension(R.styleable.ItemLayout_left_size_top, 0);
        mLeftSizeButtom = ta.getDimension(R.styleable.ItemLayout_left_size_buttom, 0);
        mRightSizeTop = ta.getDimension(R.styleable.ItemLayout_right_size_top, 0);
        mRightSizeButtom = ta.getDimension(R.styleable.ItemLayout_right_size_buttom, 0);

        // In the layout editor the layout is still inflated so the preview has content, but
        // onFinishInflate skips the view lookups and the attribute setters there.
        if (isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.common_item, this);
            ta.recycle();
            return;
        }

        // Inflating with this as the root makes common_item's views children of this
        // RelativeLayout, where onFinishInflate finds them by id.
        LayoutInflater.from(context).inflate(R.layout.common_item, this);

        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        // These lookups must come before the setters below, since every one of those setters
        // dereferences these fields.
        mImgLeftIcon = findViewById(R.id.img_left_icon);
        mImgRightIcon = findViewById(R.id.img_right_icon);
        mTxtLeftTop = findViewById(R.id.txt_left_top);
        mTxtRightTop = findViewById(R.id.txt_right_top);
        mTxtLeftButtom = findViewById(R.id.txt_left_buttom);
        mTxtRightButtom = findViewById(R.id.txt_right_buttom);
        mLytRoot = findViewById(R.id.lyt_root);
        mLytName = findViewById(R.id.lyt_name);
        mLytValue = findViewById(R.id.lyt_value);

        setLeftResource(mLeftIcon);
        setRightResource(mRightIcon);
        setLeftIconWidthAndHeight(mImgLeftIconWidth, mImgLeftIconHeight);
        setLeftTxtTop(mLeftTxtTop);
        setRightTxtTop(mRightTxtTop);
        setLeftTxtButtom(mLeftTxtButtom);
        setRightTxtButtom(mRightTxtButtom);
        setLeftColorTop(mLeftColorTop);
        setRightColorTop(mRightColorTop);
        setLeftColorButtom(mLeftColorButtom);
        setRightColorButtom(mRightColorButtom);
        setLeftMarginTop(mLeftMarginTop);
        setRightMarginTop(mRightMarginTop);
        setMarginLeft(mTxtMarginLeft);
        setMarginRight(mTxtMarginRight);
        setLeftSizeTop(mLeftSizeTop);
        setLeftSizeButtom(mLeftSizeButtom);
        setRightSizeTop(mRightSizeTop);
        setRightSizeButtom(mRightSizeButtom);
        // Order matters, because each later padding call overrides the earlier ones. For example,
        // root_padding=16px with root_pad_left=8px and no other side gives (8,0,0,0):
        // setLytPadLeft zeroes the other sides, and the custom call is skipped unless all four
        // sides are given.
        setLytPadding(mRootPadding);
        setLytPadLeft(mRootPadLeft);
        setLytPaddingCustomize(mRootPadLeft, mRootPadTop, mRootPadRight, mRootPadBottom);
        setLytHeight(mRootHeight);
        setLytBg(mRootBg);
    }

    /**
     * 设置左边图片资源
     */
    public void setLeftResource(int leftResource) {
        // Resource id 0, which is the attribute default, hides the icon instead of loading an
        // image.
        if (leftResource != 0) {
            mImgLeftIcon.setImageResource(leftResource);
            mImgLeftIcon.setVisibility(VISIBLE);
        } else {
            mImgLeftIcon.setVisibility(GONE);
        }
    }

    /**
     * 设置右边图片资源
     */
    public void setRightResource(int rightResource) {
        if (rightResource != 0) {
            mImgRightIcon.setImageResource(rightResource);
            mImgRightIcon.setVisibility(VISIBLE);
        } else {
            mImgRightIcon.setVisibility(GONE);
        }
    }

    /**
     * 左侧上部文本
     */
    public void setLeftTxtTop(String leftTxtTop) {
        // Null or empty text hides the view but leaves its previous text in place, so
        // getLeftTxtTop can still return the old text.
        if (TextUtils.isEmpty(leftTxtTop)) {
            mTxtLeftTop.setVisibility(GONE);
        } else {
            mTxtLeftTop.setText(leftTxtTop);
            mTxtLeftTop.setVisibility(VISIBLE);
        }
    }

    /**
     * 右侧上部文本
     */
    public void setRightTxtTop(String rightTxtTop) {
        if (TextUtils.isEmpty(rightTxtTop)) {
            mTxtRightTop.setVisibility(GONE);
        } else {
            mTxtRightTop.setText(rightTxtTop);
            mTxtRightTop.setVisibility(VISIBLE);
        }
    }

    /**
     * 左侧下部文本
     */
    public void setLeftTxtButtom(String leftTxtButtom) {
        if (TextUtils.isEmpty(leftTxtButtom)) {
            mTxtLeftButtom.setVisibility(GONE);
        } else {
            mTxtLeftButtom.setText(leftTxtButtom);
            mTxtLeftButtom.setVisibility(VISIBLE);
        }
    }

    /**
     * 右侧下部文本
     */
    public void setRightTxtButtom(String rightTxtButtom) {
        if (TextUtils.isEmpty(rightTxtButtom)) {
            mTxtRightButtom.setVisibility(GONE);
        } else {
            mTxtRightButtom.setText(rightTxtButtom);
            mTxtRightButtom.setVisibility(VISIBLE);
        }
    }

    /**
     * 左侧上部文本颜色
     */
    public void setLeftColorTop(int color) {
        // A colour of 0, the attribute default, is skipped and the view keeps its current colour;
        // this means 0x00000000 cannot be set through this setter.
        if (color != 0) {
            mTxtLeftTop.setTextColor(color);
        }
    }

    /**
     * 右侧上部文本颜色
     */
    public void setRightColorTop(int color) {
        if (color != 0) {
            mTxtRightTop.setTextColor(color);
        }
    }

    /**
     * 左侧下部文本颜色
     */
    public void setLeftColorButtom(int color) {
        if (color != 0) {
            mTxtLeftButtom.setTextColor(color);
        }
    }

    /**
     * 右侧下部文本颜色
     */
    public void setRightColorButtom(int color) {
        if (color != 0) {
            mTxtRightButtom.setTextColor(color);
        }
    }

    /**
     * 设置左边图片的大小
     */
    private void setLeftIconWidthAndHeight(int width, int height) {
        // Only a zero height skips this. With a height set and width 0, the icon's width becomes
        // 0. The cast requires the icon's parent in common_item to be a RelativeLayout.
        if (height == 0) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mImgLeftIcon.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mImgLeftIcon.setLayoutParams(layoutParams);
    }

    /**
     * 设置文本的左margin
     */
    public void setMarginLeft(int marginLeft) {
        if (marginLeft == 0) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mLytName.getLayoutParams();
        // setMargins replaces all four margins, so any top, right or bottom margin on lyt_name is
        // reset to 0.
        layoutParams.setMargins(marginLeft, 0, 0, 0);
        mLytName.setLayoutParams(layoutParams);
    }

    /**
     * 设置文本的右margin
     */
    public void setMarginRight(int marginRight) {
        if (marginRight == 0) {
            return;
        }
        // Unlike lyt_name, lyt_value has LinearLayout params, so its parent in common_item must be
        // a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLytValue.getLayoutParams();
        layoutParams.setMargins(0, 0, marginRight, 0);
        mLytValue.setLayoutParams(layoutParams);
    }

    /**
     * 设置左侧上部文本的上部的margin
     */
    public void setLeftMarginTop(int marginTop) {
        if (marginTop == 0) {
            return;
        }
        // Replaces every margin of the text with a top margin alone; its left, right and bottom
        // margins become 0.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTxtLeftTop.getLayoutParams();
        layoutParams.setMargins(0, marginTop, 0, 0);
        mTxtLeftTop.setLayoutParams(layoutParams);
    }

    /**
     * 设置右侧上部文本的上部的margin
     */
    public void setRightMarginTop(int marginTop) {
        if (marginTop == 0) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mTxtRightTop.getLayoutParams();
        layoutParams.setMargins(0, marginTop, 0, 0);
        mTxtRightTop.setLayoutParams(layoutParams);
    }

    /**
     * 设置左侧上标文本大小
     */
    public void setLeftSizeTop(float size) {
        // The size is in pixels, as produced by getDimension; 0 keeps the size from the layout.
        if (size != 0) {
            mTxtLeftTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * 设置右侧上标文本大小
     */
    public void setRightSizeTop(float size) {
        if (size != 0) {
            mTxtRightTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * 设置左侧下标文本大小
     */
    public void setLeftSizeButtom(float size) {
        if (size != 0) {
            mTxtLeftButtom.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * 设置右侧下标文本大小
     */
    public void setRightSizeButtom(float size) {
        if (size != 0) {
            mTxtRightButtom.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * 设置根布局的统一padding
     *
     * @param padding 统一padding
     */
    public void setLytPadding(int padding) {
        // All four sides get the same value; -1 means unset and leaves the padding alone.
        if (padding != -1) {
            mLytRoot.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * 设置根布局自定义的padding
     */
    private void setLytPaddingCustomize(int left, int top, int right, int bottom) {
        // Applied only when all four sides were given; if any side is missing, the padding from
        // the earlier calls stays.
        if (left == -1 || top == -1 || right == -1 || bottom == -1) {
            return;
        }
        mLytRoot.setPadding(left, top, right, bottom);
    }

    /**
     * 设置根布局左padding
     *
     * @param padLeft 左padding
     */
    public void setLytPadLeft(int padLeft) {
        if (padLeft != -1) {
            // Sets only the left side and writes 0 to the other three, which replaces any uniform
            // padding applied before.
            mLytRoot.setPadding(padLeft, 0, 0, 0);
        }
    }

    /**
     * 设置根布局的高度
     *
     * @param height 高度
     */
    public void setLytHeight(int height) {
        if (height != -1) {
            // Writes into the root's existing layout params object, so the root must already have
            // layout params from inflation.
            mLytRoot.getLayoutParams().height = height;
        }
    }

    /**
     * 设置根布局的背景
     * <p>
     * 0:主界面item的背景点击效果
     * 1:灰色(c_e6e6e6)
     * 2:黄色
     */
    public void setLytBg(int bgType) {
        // Any type other than 0, 1 or 2 leaves the background unchanged.
        switch (bgType) {
            case 0:
                mLytRoot.setBackground(ContextCompat.getDrawable(mContext, R.drawable.home_page_relative_click_drawable));
                break;
            case 1:
                mLytRoot.setBackgroundColor(ContextCompat.getColor(mContext, R.color.c_e6e6e6));
                break;
            case 2:
                mLytRoot.setBackgroundColor(ContextCompat.getColor(mContext, R.color.c_fdcc0e));
                break;
        }
    }

    /**
     * 获取左侧上部文本
     */
    public String getLeftTxtTop() {
        // Returns the TextView's text even while the view is hidden, so the result may be earlier
        // text or empty.
        return mTxtLeftTop.getText().toString();
    }

    /**
     * 获取左侧下部文本
     */
    public String getLeftTxtButtom() {
        return mTxtLeftButtom.getText().toString();
    }

    public String getRightTxtTop() {
        return mTxtRightTop.getText().toString();
    }

    public String getRightTxtButtom() {
        return mTxtRightButtom.getText().toString();
    }

    /**
     * Direct view access for callers who need more than the setters offer. This is null before
     * onFinishInflate runs, and in edit mode.
     */
    public TextView getLeftTop() {
        return mTxtLeftTop;
    }

    public TextView getLeftButtom() {
        return mTxtLeftButtom;
    }

    public TextView getRightTop() {
        return mTxtRightTop;
    }

    public TextView getRightButtom() {
        return mTxtRightButtom;
    }

    public ImageView getRightIcon() {
        return mImgRightIcon;
    }

    public void setRightBtnOnclickListener(View.OnClickListener listener) {
        // Uses BTN_LIMIT_TIME as the delay.
        setRightBtnOnclickListener(listener, BTN_LIMIT_TIME);
    }

    public void setRightBtnOnclickListener(View.OnClickListener listener, long delay) {
        // Only the right icon receives the listener, wrapped in ToHeavyOnClickListener with the
        // given delay; the rest of the row gets no click handler here.
        mImgRightIcon.setOnClickListener(new ToHeavyOnClickListener(listener, delay));
    }
}
