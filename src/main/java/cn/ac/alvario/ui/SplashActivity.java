/*
 * Decides where the app goes at launch. onCreate turns off the base-class token check, calls
 * checkOem, then makes the window full-screen and keeps the screen on. checkOem asks TokenHolder
 * for OEM info. With OEM info it configures Retrofit in HttpHostManager with the SSL switch, host
 * data and API and socket ports, then routes home; without it, it opens CheckPrivateKeyActivity.
 * Going home means a login request after 3 seconds when no access token is stored, or a token
 * update and MainActivity when one is.
 */
package cn.ac.alvario.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.OemInfo;
import cn.ac.alvario.net.HttpHostManager;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.utils.LogUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class SplashActivity extends BaseActivity {

	private static final String TAG      = "SplashActivity";
	/**
	 * Minimum splash time in milliseconds, measured from timeStamp in processAppPrepare.
	 */
	private static final int    WEL_DELAY = 2000;

	private        long          timeStamp;
	private        FrameLayout   mWelcomPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		LogUtils.LOGE("splash onCreate");
		//not check token
		mNeedCheckToken = false;
		// Routing is settled here, before the window flags and timeStamp below are set.
		checkOem();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hideSystemUI();
		// elapsedRealtime is monotonic, so the delay computed from it is not affected by
		// wall-clock changes.
		timeStamp = SystemClock.elapsedRealtime();
	}

	private void initAppData() {

	}

	/**
	 * Sleeps on a worker thread for whatever is left of WEL_DELAY, then runs checkOem; 600 ms
	 * already elapsed gives a 1400 ms sleep, and 2500 ms gives no sleep at all.
	 */
	private void processAppPrepare() {
		new Thread(() -> {
			long duration = SystemClock.elapsedRealtime() - timeStamp;
			long delay = WEL_DELAY - duration;
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			checkOem();
		}).start();
	}

	private void checkOem() {
		OemInfo info = TokenHolder.getInstance().checkOem();
		if (info != null) {
			// Retrofit is set up from the OEM info before any home or login screen opens, so their
			// requests use these host and port settings.
			HttpHostManager.getInstance().initRetrofit(info.sslOff, info.oemData, info.apiPort, info.wsPort);
			toHome();
		} else {
			toCheckPrivateKey();
		}
	}

	private void toCheckPrivateKey() {
		startActivity(new Intent(getApplicationContext(), CheckPrivateKeyActivity.class));
		finish();
	}

	private void start2HomeAnim() {
	}

	private void toHome() {
		// An empty or null token leads to login: after 3 seconds on the main thread this activity
		// is handed to requestLogin and then finished.
		if (TextUtils.isEmpty(TokenHolder.getInstance().getAccessToken())) {
			AndroidSchedulers.mainThread().scheduleDirect(() -> {
				LogUtils.LOGE("get to login in ");
				TokenHolder.getInstance().requestLogin(this, TokenHolder.LOGIN_REASON_USER_LOGIN);
				finish();
			}, 3L, TimeUnit.SECONDS);
		} else {
			LogUtils.LOGE("get to main ");
			// The token update is started before MainActivity is launched.
			TokenHolder.getInstance().updateTokenFirst();
			startActivity(new Intent(getApplicationContext(), MainActivity.class));
			start2HomeAnim();
			finish();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * On KitKat and later, the window may lay out beyond the screen bounds; the decor flags then
	 * hide both bars and lay content out under them.
	 */
	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		getWindow().getDecorView().setSystemUiVisibility(
				// Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						// Hide the nav bar and status bar
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
