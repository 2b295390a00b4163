/*
 * Handles a push-notification click passed in by the Umeng notify-click base activity. It reads
 * the "body" extra, starts SplashActivity at once on the main thread, and 500 ms later starts
 * MainActivity in a new task and finishes itself. Before that second launch, it parses the body as
 * JSON into a UMessage and copies the message's extras onto the MainActivity intent.
 */
package cn.ac.alvario.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import cn.ac.alvario.ui.main.MainActivity;

import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MipushActivity extends UmengNotifyClickActivity {
	private static final String TAG = "MipushActivity";
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bound to the main looper, so both runnables posted in onMessage run on the UI thread.
		mHandler = new Handler(getMainLooper());
	}

	@Override
	public void onMessage(Intent intent) {
		super.onMessage(intent);
		String body = intent.getStringExtra("body");
		Log.i(TAG, body);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MipushActivity.this, SplashActivity.class);
				startActivity(intent);
			}
		});
		// Runs 500 ms after the splash launch was posted; if the body is not valid JSON,
		// MainActivity still starts, only without the message extras.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(MipushActivity.this, MainActivity.class);
				try {
					JSONObject jsonObject = new JSONObject(body);
					UMessage msg = new UMessage(jsonObject);
					addMessageToIntent(intent, msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				finish();
			}
		}, 500);
	}

	/**
	 * Copies each extra whose key is non-null as a string extra; a null intent, message or extra
	 * map leaves the intent as it was.
	 */
	private Intent addMessageToIntent(Intent intent, UMessage msg) {
		if (intent != null && msg != null && msg.extra != null) {
			for (Map.Entry<String, String> entry : msg.extra.entrySet()) {
				final String key = entry.getKey(), val = entry.getValue();
				if (key != null) {
					intent.putExtra(key, val);
				}
			}
		}
		return intent;
	}
}
