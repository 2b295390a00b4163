/*
 * Displays the stored "kick_time" preference, or the text "暂无" when it is empty or missing.
 * startTestActivity opens this screen from whatever activity is passed in.
 */
package cn.ac.alvario.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.ac.alvario.R;
import cn.ac.alvario.utils.SPHelper;

public class TestActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test2);

		String kickTime = SPHelper.getString("kick_time");
		TextView tv = findViewById(R.id.kick_time);
		tv.setText(TextUtils.isEmpty(kickTime) ? "暂无" : kickTime);
	}

	public static void startTestActivity(Activity hostActivity) {
		hostActivity.startActivity(new Intent(hostActivity, TestActivity.class));
	}
}
