/*
 * A dialog showing a message text, with a title, a title icon and two buttons that are each
 * optional. The chained setters only store values; onCreate reads them once and shows each
 * optional view only when its value is set. A click on either button reports to the
 * OnCloseListener whether it was the confirm button.
 */
package cn.ac.alvario.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ac.alvario.R;

/**
 * Message dialog with an optional title, title icon and up to two buttons. The setters return the
 * dialog and take effect when it is shown; a button or icon never set stays hidden.
 */
public class CommomDialog extends Dialog implements View.OnClickListener {

    private final String content;
    private final OnCloseListener listener;
    private String title;
    private String positiveName;
    private String negativeName;
    /**
     * Zero means no icon, since onCreate shows the icon only for a non-zero resource id.
     */
    private int titleIcon;

    public CommomDialog(Context context, int themeResId, String content, OnCloseListener listener) {
        super(context, themeResId);
        this.content = content;
        this.listener = listener;
    }

    public CommomDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public CommomDialog setPositiveButton(String name) {
        this.positiveName = name;
        return this;
    }

    public CommomDialog setNegativeButton(String name) {
        this.negativeName = name;
        return this;
    }

    public CommomDialog setTitleIcon(int resId) {
        this.titleIcon = resId;
        return this;
    }

    /**
     * Dialog calls onCreate once, when the dialog is first created or shown, so setters called
     * after that no longer change the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_commom);
        ImageView icon = findViewById(R.id.iv_dialog_icon);
        TextView tvTitle = findViewById(R.id.tv_dialog_title);
        TextView tvContent = findViewById(R.id.tv_dialog_content);
        TextView tvSubmit = findViewById(R.id.tv_dialog_submit);
        TextView tvCancel = findViewById(R.id.tv_dialog_cancel);

        tvContent.setText(content);
        if (titleIcon != 0) {
            icon.setImageResource(titleIcon);
            icon.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
        // An empty or null name leaves the button hidden and without a click listener, so that
        // button can never reach onClick.
        if (!TextUtils.isEmpty(positiveName)) {
            tvSubmit.setText(positiveName);
            tvSubmit.setVisibility(View.VISIBLE);
            tvSubmit.setOnClickListener(this);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            tvCancel.setText(negativeName);
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // confirm is true only for the submit view, so the cancel button gives false. Nothing here
        // dismisses the dialog, so the listener must close it. The listener is called without a
        // null check.
        listener.onClick(this, v.getId() == R.id.tv_dialog_submit);
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
