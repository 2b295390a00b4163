/*
 * Connects LoginActivity's annotated fields to views in its layout, and connects its login button
 * to doLogin; unbind undoes both. The constructor looks up each view by id under the given root
 * and assigns it to the target. unbind nulls those fields and removes the click listener, so it
 * must run exactly once per binding.
 */
package cn.ac.alvario.ui.auth;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ac.alvario.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View loginButtonView;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Without an explicit root, the window's decor view is searched, so setContentView must
    // already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the root or the view has another type, and the
    // message names the field.
    target.mEtUserName = Utils.findRequiredViewAsType(source, R.id.apet_user_name, "field 'mEtUserName'", EditText.class);
    target.mEtPwd = Utils.findRequiredViewAsType(source, R.id.apet_pwd, "field 'mEtPwd'", EditText.class);
    target.mEtVerifyCode = Utils.findRequiredViewAsType(source, R.id.apet_verify_code, "field 'mEtVerifyCode'", EditText.class);
    target.mIvVerifyCode = Utils.findRequiredViewAsType(source, R.id.iv_verify_code, "field 'mIvVerifyCode'", ImageView.class);
    target.mLlVerifyContainer = Utils.findRequiredViewAsType(source, R.id.ll_verify_container, "field 'mLlVerifyContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'mBtnLogin' and method 'doLogin'");
    target.mBtnLogin = Utils.castView(view, R.id.btn_login, "field 'mBtnLogin'", Button.class);
    loginButtonView = view;
    // The debouncing listener drops a click that follows another before the next frame, so a
    // double tap calls doLogin once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.doLogin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtUserName = null;
    target.mEtPwd = null;
    target.mEtVerifyCode = null;
    target.mIvVerifyCode = null;
    target.mLlVerifyContainer = null;
    target.mBtnLogin = null;

    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
  }
}
