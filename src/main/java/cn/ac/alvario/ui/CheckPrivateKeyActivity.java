/*
 * Verifies a server key read from a QR code, then moves on to login or the main screen. The scan
 * button checks the camera permission and opens CaptureActivity for a result. onActivityResult
 * parses the scanned JSON into a host, ports and an SSL flag, configures HttpHostManager, and
 * queries an OEM endpoint through a Retrofit client built here. The reply drives a dialog;
 * confirming it stores the OEM info, together with the scanned connection fields, in TokenHolder
 * before toHome picks the next screen. The pending request is held in disposable and disposed in
 * onDestroy.
 */
package cn.ac.alvario.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.OemInfo;
import cn.ac.alvario.net.HttpHostManager;
import cn.ac.alvario.net.Url;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.ui.widget.CommomDialog;
import cn.ac.alvario.utils.LogUtils;

import com.google.gson.Gson;
import com.yzq.zxinglibrary.android.CaptureActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CheckPrivateKeyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the scan result. MY_PERMISSIONS_REQUEST_CALL_CAMERA shares the value 1,
     * which does not clash because permission results and activity results arrive through
     * different callbacks.
     */
    private static final int REQUEST_SCAN_CODE = 1;

    /**
     * Connection fields filled from the scanned JSON; they stay here until the confirm button of
     * the result dialog copies them into the OemInfo.
     */
    String host = "";
    String apiPort = "";
    String wsPost = "";
    Boolean sslOff = false;

    /**
     * 请求CAMERA权限码
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_CAMERA = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNeedCheckToken = false;
        setContentView(R.layout.activity_check_private_key);

        updateToolbar();
        initToolbar();
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setTitle("验证秘钥");
            // Replaces the navigation listener set in initToolbar, so navigation clicks go to
            // onClick.
            toolbar.setNavigationOnClickListener(this);
        }

        findViewById(R.id.btn_start_scan).setOnClickListener(this);
    }

    private void toHome() {
        // With no access token, login is requested after a 3 second delay on the main thread and
        // this screen finishes. With a token, it is refreshed and MainActivity starts at once.
        if (TextUtils.isEmpty(TokenHolder.getInstance().getAccessToken())) {
            //延后3秒后跳转到登录界面
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                LogUtils.LOGE("get to login in ");
                TokenHolder.getInstance().requestLogin(CheckPrivateKeyActivity.this, REQUEST_SCAN_CODE);
                finish();
            }, 3, TimeUnit.SECONDS);

        } else {
            LogUtils.LOGE("get to main ");
            TokenHolder.getInstance().updateToken();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    //开始提交请求权限
    private void checkPermission() {
        // Below API 23 there are no runtime permissions, so the scanner opens directly.
        if (Build.VERSION.SDK_INT >= 23) {
            // True when the user has denied the camera before. In that case the custom dialog
            // offers the settings screen or closes the activity.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                LogUtils.LOGD("权限未申请");
                //调用自定义弹出框
                showMyPermissionDailog();
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CALL_CAMERA);
                } else {
                    LogUtils.LOGD("权限已申请");
                    //已经拥有该权限的代码
                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_SCAN_CODE);
                }
            }
        }else {
            //已经拥有该权限的代码
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_SCAN_CODE);
        }
    }

    //自定义弹出框
    private void showMyPermissionDailog() {
        // Confirm opens the settings page; cancel finishes the activity.
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, this.getString(R.string.camera_permission_tip), (dialog1, confirm) -> {
            dialog1.dismiss();

            if (confirm) {
                toSetting();
            } else {
                finish();
            }
        });

        dialog.setTitle(this.getString(R.string.kicked_out_tip)).setPositiveButton(this.getString(R.string.sure)).setNegativeButton(this.getString(R.string.cancel));
        // The dialog cannot be dismissed with back or an outside tap, so one of its two buttons
        // must be chosen.
        dialog.setCancelable(false);
        dialog.show();

    }

    //跳转到应用管理设置页面
    private void toSetting() {
        Intent intent = new Intent();
        // Opens the system list of all applications, where the user has to find this app to grant
        // the camera.
        intent.setAction(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_CAMERA: {
                // 如果请求被取消，那么结果数组就是空的。
                int permissionCheck = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA);
                // The current permission state is read instead of grantResults, so a cancelled
                // request with empty arrays simply does nothing.
                if (permissionCheck == PermissionChecker.PERMISSION_GRANTED) {//判断是否有相机权限
                    LogUtils.LOGD("权限已分配");
                    //你已经得到权限，执行下一步
                    Intent intent = new Intent(this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_SCAN_CODE);

                }
                break;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    private void onNavigateClick(View view) {
        onBackPressed();
    }

    @Override

    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void initToolbar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        ab.setTitle("");
        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(this::onNavigateClick);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans stop here; on RESULT_OK, data is assumed to be non-null.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SCAN_CODE) {
            //处理扫描结果
            String qrResult = data.getStringExtra("codedContent");
            LogUtils.LOGI("", qrResult);

            try {
                JSONObject jsonObject = new JSONObject(qrResult);
                host = jsonObject.optString("host");
                apiPort = jsonObject.optString("apiPort");
                wsPost = jsonObject.optString("wsPort");
                sslOff = jsonObject.optBoolean("sslOff");
                HttpHostManager.getInstance().initRetrofit(sslOff, host, apiPort, wsPost);
                String baseUrl = (sslOff?"http":"https")+"://" + host + ":" + apiPort + "/";
                String oemUrl = Url.SCHEME + "://" + host + "/";
                // The OEM lookup URL is built from Url.SCHEME and the host alone, with no port. It
                // is URL-encoded as UTF-8 before becoming the url query parameter.
                String endCodeUrl = URLEncoder.encode(oemUrl, "UTF-8");
                startRequest(baseUrl, endCodeUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    Disposable disposable = null;

    /**
     * Retrofit service for the OEM lookup, resolved against the base URL passed to createRetrofit.
     */
    public interface Api {
        @GET("api/TenantOemPro/getOem")
        Observable<OemInfo> getOem(@Query("url") String url);


    }

    private void startRequest(String baseUrl, String oemUrl) {
        LogUtils.LOGE(baseUrl + "   " + oemUrl);

        Api api = createRetrofit(baseUrl).create(Api.class);
        // Network work runs on the IO scheduler and callbacks run on the main thread, where the
        // dialog is shown.
        api.getOem(oemUrl).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<OemInfo>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroy can cancel a request that is still in flight.
                disposable = d;
            }

            @Override
            public void onNext(OemInfo oemInfo) {
                LogUtils.LOGE("oemInfo:" + oemInfo.toString());
                if (oemInfo != null) {
                    showOemResult(true, oemInfo);
                }else {
                    showOemResult(false,null);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any network or parse failure shows the failure dialog.
                LogUtils.LOGE("", "start err", e);
                showOemResult(false,null);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void showOemResult(boolean success, OemInfo oemInfo) {
        String content =  this.getString(R.string.scant_tip_to_login);
        // The failure text replaces the prompt; on success the product name is appended to the
        // string resource.
        if (oemInfo == null) {
            content = "二维码验证失败";
        }else {
            content +=  oemInfo.productName;
        }
        CommomDialog dialog = new CommomDialog(this, R.style.dialog, content, (dialog1, confirm) -> {
            dialog1.dismiss();

            if (confirm) {
                // Copies the scanned connection fields into the OemInfo and stores it as JSON in
                // TokenHolder before navigating on.
                Gson gson = new Gson();
                oemInfo.oemData = host;
                oemInfo.apiPort = apiPort;
                oemInfo.wsPort = wsPost;
                oemInfo.sslOff = sslOff;
                TokenHolder.getInstance().setOem(gson.toJson(oemInfo));
                toHome();
            } else {
                finish();
            }
        });

        if (success) {
            dialog.setNegativeButton("返回").setPositiveButton("确定登录").setTitle("秘钥验证成功").setTitleIcon(R.mipmap.icon_success).show();

        } else {
            // The failure dialog gets only a negative button, and that choice finishes the
            // activity.
            dialog.setNegativeButton("退出").setTitle("秘钥验证失败").setTitleIcon(R.mipmap.icon_fail).show();
        }

    }

    private static Retrofit createRetrofit(String baseUrl) {
        // A dedicated client with a 9 second connect timeout and a 10 second read timeout, built
        // separately from the one HttpHostManager sets up.
        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient().newBuilder();
        okHttpClientBuilder.readTimeout(10, TimeUnit.SECONDS);
        okHttpClientBuilder.connectTimeout(9, TimeUnit.SECONDS);

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    @Override
    protected void onDestroy() {
        // Disposing keeps a pending OEM reply from opening a dialog on a destroyed activity.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start_scan) {
            checkPermission();

        }
    }
}
