/*
 * Shows a static screen whose toolbar carries a back arrow and a fixed title. onCreate inflates
 * the layout, binds the annotated views and then runs onInit to set up the toolbar.
 */
package cn.ac.alvario.ui.mine;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;

public class UpdateLogActivity extends BaseActivity {

    @BindView(R.id.toolbar_subtitle)
    TextView toolbarSubtitle;
    @BindView(R.id.iv_left_bar)
    ImageView ivLeftBar;
    @BindView(R.id.tv_toolbar_name)
    TextView tvToolbarName;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Binding must come before onInit, because onInit dereferences ivLeftBar, which stays null
     * until ButterKnife.bind fills it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_log);
        ButterKnife.bind(this);
        onInit();
    }

    protected void onInit() {
        ivLeftBar.setVisibility(View.VISIBLE);
        ivLeftBar.setImageResource(R.drawable.icon_left_arrow);
        ivLeftBar.setOnClickListener(v -> this.finish());
        tvToolbarName.setText("更新日志");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Finishes directly, the same as tapping the left arrow.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
