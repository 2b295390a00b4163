/*
 * Shows a web page inside a WebView, taking its address from the "url" intent extra.
 * startToCommonH5Activity puts that extra and starts the screen. onCreate inflates the layout and
 * binds the views through ButterKnife, then onInit sets up the WebView and loads the page. Once
 * the page has loaded, its title replaces the toolbar text, and load errors show a toast. The
 * WebView is paused and resumed along with the activity, and both the left arrow and the back key
 * close the screen.
 */
package cn.ac.alvario.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;

public class CommonH5Activity extends BaseActivity {

    @BindView(R.id.wv_picture_detail)
    WebView wvPictureDetail;
    @BindView(R.id.toolbar_subtitle)
    TextView toolbarSubtitle;
    @BindView(R.id.iv_left_bar)
    ImageView ivLeftBar;
    @BindView(R.id.tv_toolbar_name)
    TextView tvToolbarName;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Address read from the "url" extra in onInit; when it is null or empty, nothing is loaded and
     * the WebView stays blank.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview);
        ButterKnife.bind(this);
        onInit();
    }

    /**
     * Must run after ButterKnife.bind, because every view field it touches is filled in by the
     * binding.
     */
    protected void onInit() {
        ivLeftBar.setVisibility(View.VISIBLE);
        ivLeftBar.setImageResource(R.drawable.icon_left_arrow);
        ivLeftBar.setOnClickListener(v -> finish());
        wvPictureDetail.setWebChromeClient(new MyWebChromeClient());
        WebSettings settings = wvPictureDetail.getSettings();
        //不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //不显示缩放按钮
        settings.setDisplayZoomControls(false);

        settings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        settings.setLoadWithOverviewMode(true);

        //打开JavaScript 支持
        settings.setJavaScriptEnabled(true);
        // Replaces any earlier WebViewClient, so the callbacks below are the only page hooks this
        // screen installs.
        wvPictureDetail.setWebViewClient(new WebViewClient() {
            //加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                //获取h5中的title
                String title = view.getTitle();
                // Pages with no title keep whatever text the toolbar already shows.
                if (!TextUtils.isEmpty(title)) {
                    tvToolbarName.setText(title);
                }
            }

            //找到链接地址
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The default result is false, so the WebView follows links itself instead of
                // handing them to another app.
                return super.shouldOverrideUrlLoading(view, url);
            }

            //加载错误
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Runs for each error the WebView reports, so one failed page can show the toast
                // more than once.
                Toast.makeText(CommonH5Activity.this, "网络连接失败 ,请连接网络。", Toast.LENGTH_SHORT).show();
            }

            //开始加载网页
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        Intent intent = getIntent();
        //页面跳转传过来的intent对象
        url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        wvPictureDetail.loadUrl(url);
    }

    @Override
    protected void onPause() {
        // Runs on every pause, e.g. when another activity comes to the front. The page keeps its
        // state; onResume lets it run again.
        wvPictureDetail.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the page run again after the pause in onPause.
        wvPictureDetail.onResume();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Closes the screen directly, so back never steps through the WebView's page history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Other screens open a page through this helper, and it keeps the extra key the same as the
     * one onInit reads.
     */
    public static void startToCommonH5Activity(Activity activity, String url) {
        Intent intent = new Intent(activity, CommonH5Activity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
