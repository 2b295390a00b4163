package cn.ac.alvario.ui.auth;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.ui.TestActivity;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.ui.widget.CommomDialog;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.SPHelper;

import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;

public class LoginActivity extends BaseActivity {
    private Unbinder bind;
    int clickTimes = 0;
    @BindView(R.id.apet_user_name)
    EditText mEtUserName;
    @BindView(R.id.apet_pwd)
    EditText mEtPwd;
    @BindView(R.id.apet_verify_code)
    EditText mEtVerifyCode;
    @BindView(R.id.iv_verify_code)
    ImageView mIvVerifyCode;
    @BindView(R.id.ll_verify_container)
    LinearLayout mLlVerifyContainer;
    @BindView(R.id.btn_login)
    Button mBtnLogin;

    /**
     * Receives captcha results requested after a failed login. Success stores the session id for
     * the next doLogin and shows the image; an error passes an empty image, which leaves the
     * captcha area hidden.
     */
    TokenHolder.VerifyCodeCallback verifyCodeCallback = new TokenHolder.VerifyCodeCallback() {
        @Override
        public void onVerifyCodeGet(String base64img, String sessionId) {
            verifySessionId = sessionId;
            updateVerifyView(true, base64img);
        }

        @Override
        public void onVerifyCodeError(int errorCode, String msg) {
            updateVerifyView(true, "");
        }
    };

    /**
     * Session id of the current captcha; doLogin sends it only together with a typed code and
     * clears it when either of the two is empty.
     */
    private String verifySessionId;
    private TokenHolder.LoginActionListener loginListener = new TokenHolder.LoginActionListener() {
        @Override
        public void onLoginAction(int loginState, int errorCode) {
            // PROCESSING returns before the re-enable step below, so the inputs stay locked while
            // the request runs. SUCCESS also returns, because the activity is finishing. Errors
            // and unknown states fall through to the re-enable.
            switch (loginState) {
                case LOGIN_STATE_PROCESSING:
                    mBtnLogin.setEnabled(false);
                    mEtUserName.setEnabled(false);
                    mEtPwd.setEnabled(false);
                    return;
                case LOGIN_STATE_SUCCESS:
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                    return;
                case LOGIN_STATE_ERROR:
                    LogUtils.LOGE("log state error code " + errorCode);
                    // A wrong password and a wrong code are handled the same way: the stale image
                    // is hidden and a fresh captcha is requested, so the next attempt can carry
                    // one.
                    switch (errorCode) {
                        case LOGIN_ERROR_CODE.INVALID_PASSWORD:
                            updateVerifyView(true, "");
                            TokenHolder.getInstance().requestVerifyCode(verifyCodeCallback);
                            break;
                        case LOGIN_ERROR_CODE.INVALID_VERIFY_CODE:
                            updateVerifyView(true, "");
                            TokenHolder.getInstance().requestVerifyCode(verifyCodeCallback);
                            break;
                    }
                    break;
                default:
            }
            // Posted through a view so the re-enable runs on the UI thread, whatever thread
            // reported the state.
            mLlVerifyContainer.post(() -> {
                mBtnLogin.setEnabled(true);
                mEtUserName.setEnabled(true);
                mEtPwd.setEnabled(true);
            });

        }
    };


    public static void colorStatusBar(Window window, Activity activity) {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mNeedCheckToken = false;
        bind = ButterKnife.bind(this);
        // The captcha area starts hidden and appears only once a login error has triggered a
        // captcha request.
        updateVerifyView(false, null);
        RxPermissions rxPermissions = new RxPermissions(this);
        if (!rxPermissions.isGranted(Manifest.permission.INTERNET)) {
            rxPermissions.request(Manifest.permission.INTERNET).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                }
            });
        }

        // A missing extra counts as an ordinary user login, so no kick-out dialog appears.
        int reason = getIntent().getIntExtra(TokenHolder.LOGIN_REASON, TokenHolder.LOGIN_REASON_USER_LOGIN);
        if (reason == TokenHolder.LOGIN_REASON_KICK_OUT) {
            String lastKickTime = Calendar.getInstance().getTime().toLocaleString();

            // Each kick-out appends the current local time as a new line to the stored kick_time
            // history. For example, a stored value X becomes X, then a newline, then the new time.
            String oldKickTime = SPHelper.getString("kick_time") + "\n";
            SPHelper.putString("kick_time", oldKickTime + lastKickTime);
            CommomDialog dialog = new CommomDialog(this, R.style.dialog, getString(R.string.kicked_out_content),
                    new CommomDialog.OnCloseListener() {
                        @Override
                        public void onClick(Dialog dialog, boolean confirm) {
                            dialog.dismiss();

                        }
                    });
            dialog.setTitle(getString(R.string.kicked_out_tip)).setNegativeButton(getString(R.string.sure)).show();
        }


        // The first five taps only count up to 5; the sixth tap resets the counter and opens
        // TestActivity.
        findViewById(R.id.tv_ac_copyright).setOnClickListener(v -> {
            if (clickTimes < 5) {
                clickTimes++;
            } else {
                clickTimes = 0;
                TestActivity.startTestActivity(LoginActivity.this);
            }
        });

    }


    @OnClick(R.id.btn_login)
    void doLogin() {
        LogUtils.LOGD("LLLLLLLLLLLLLLLLL");
        // The code and the session id travel as a pair. If either is empty, both are sent as null:
        // code "" with session "abc" sends neither, and the stored session is dropped.
        String verifyCode = mEtVerifyCode.getText().toString();
        if (TextUtils.isEmpty(verifyCode) || TextUtils.isEmpty(verifySessionId)) {
            verifyCode = null;
            verifySessionId = null;
        }

        TokenHolder.getInstance().tryLogin(mEtUserName.getText().toString(), mEtPwd.getText().toString(), verifyCode, verifySessionId, loginListener);
    }

    /**
     * Visibility changes are posted to the container, so this method may be called from any
     * thread; the image itself is decoded off the UI thread.
     */
    final void updateVerifyView(boolean show, String base64Img) {

        mLlVerifyContainer.post(() -> mLlVerifyContainer.setVisibility(show ? View.VISIBLE : View.INVISIBLE));
        // An empty or null image posts a second task that hides the container again. Posts run in
        // order, so a show request with no image still ends hidden.
        if (TextUtils.isEmpty(base64Img)) {
            mLlVerifyContainer.post(() -> mLlVerifyContainer.setVisibility(View.INVISIBLE));
            return;
        }
        if (!TextUtils.isEmpty(base64Img)) {
            Schedulers.io().scheduleDirect(() -> {
                try {
                    // Uses the segment after the first comma, as with a data URI whose prefix
                    // comes before the payload. Input without a comma throws here and is caught
                    // below, so the view keeps its previous state.
                    byte[] bytes = Base64.decode(base64Img.split(",")[1], Base64.DEFAULT);
                    Bitmap bp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    mLlVerifyContainer.post(() -> {
                        LogUtils.LOGE("show verify code ");
                        mIvVerifyCode.setImageBitmap(bp);
                        mLlVerifyContainer.setVisibility(View.VISIBLE);
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onDestroy() {
        // When the user leaves without being logged in, finishAffinity also finishes the
        // activities beneath this one in the task that share its affinity.
        super.onDestroy();
        bind.unbind();
        if(!TokenHolder.getInstance().isLogined()){
            this.finishAffinity();
        }
    }
}
