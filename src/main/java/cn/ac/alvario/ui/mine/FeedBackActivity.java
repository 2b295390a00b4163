/*
 * Collects free-text feedback and sends it to the server under the current access token. onCreate
 * binds the views, then initView sets up the toolbar with a submit button that starts disabled.
 * initData then attaches a watcher that enables or disables that button and updates a character
 * counter as the trimmed text changes. A tap on submit builds a FeedModel and calls
 * FeedbackLoader.feedback. On completion the user gets a toast and the screen closes, and on error
 * a toast appears and the screen stays open.
 */
package cn.ac.alvario.ui.mine;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.FeedModel;
import cn.ac.alvario.net.api.FeedbackLoader;
import cn.ac.alvario.utils.ToastUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class FeedBackActivity extends BaseActivity {

    @BindView(R.id.toolbar_subtitle)
    TextView toolbarSubtitle;
    @BindView(R.id.iv_left_bar)
    ImageView ivLeftBar;
    @BindView(R.id.iv_right_bar)
    ImageView ivRightBar;
    @BindView(R.id.tv_toolbar_name)
    TextView tvToolbarName;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.et_feed_back_content)
    EditText etFeedBackContent;
    @BindView(R.id.tv_feed_back_content)
    TextView tvFeedBackContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        ButterKnife.bind(this);
        initView();
        initData();
    }

    /**
     * Only attaches the text watcher, so it has to run after initView has set the button's initial
     * state.
     */
    private void initData() {
        etFeedBackContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing spaces are ignored both for enabling the button and for the
                // count, so "  hi " counts as 2.
                String trim = s.toString().trim();
                // Blank input, including whitespace only, turns the button off, gives it the pale
                // colour and resets the counter to "0/200".
                if (TextUtils.isEmpty(trim)) {
                    toolbarSubtitle.setEnabled(false);
                    toolbarSubtitle.setTextColor(getResources().getColor(R.color.c_BAEED3));
                    toolbarSubtitle.setBackgroundResource(R.drawable.shape_commit);
                    tvFeedBackContent.setText("0/200");
                } else {
                    toolbarSubtitle.setEnabled(true);
                    toolbarSubtitle.setTextColor(getResources().getColor(R.color.white));
                    toolbarSubtitle.setBackgroundResource(R.drawable.selector_main_color_07c160);
                    // The counter never goes past 200. At a length of 200 or more it shows
                    // "200/200", and the toast repeats on each further edit.
                    if (trim.length() >= 200) {
                        ToastUtil.showToast("反馈内容最多200字");
                        tvFeedBackContent.setText("200/200");
                    } else {
                        // Example: trimmed text "hello" gives "5/200".
                        tvFeedBackContent.setText(trim.length() + "/200");
                    }
                }
            }
        });
    }

    private void initView() {
        ivLeftBar.setVisibility(View.VISIBLE);
        ivLeftBar.setImageResource(R.drawable.icon_left_arrow);
        ivLeftBar.setOnClickListener(v -> FeedBackActivity.this.finish());
        tvToolbarName.setText("问题反馈");
        toolbarSubtitle.setVisibility(View.VISIBLE);
        toolbarSubtitle.setText("提交");
        // The field starts empty and the watcher runs only on changes, so the button has to be
        // disabled here to match.
        toolbarSubtitle.setEnabled(false);
        toolbarSubtitle.setOnClickListener(v -> {
            String trim = etFeedBackContent.getText().toString().trim();
            // The text is checked again at tap time and the same trimmed value is sent, so
            // surrounding spaces never reach the server.
            if (!TextUtils.isEmpty(trim)) {
                FeedModel feedModel = new FeedModel();
                feedModel.content = trim;
                new FeedbackLoader().feedback(TokenHolder.getInstance().getAccessToken(), feedModel)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            // Runs when the request completes; the screen closes only on success,
                            // so a failed submit keeps the typed text for a retry.
                            ToastUtil.showToast("提交成功");
                            FeedBackActivity.this.finish();
                        }, (throwable) -> {
                            ToastUtil.showToast("提交失败");
                        });
            } else {
                ToastUtil.showToast("请输入您要反馈的内容");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
