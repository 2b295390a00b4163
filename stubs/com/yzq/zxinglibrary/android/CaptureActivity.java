/*
 * Stand-in for the zxing capture screen (com.yzq.zxinglibrary). The camera is a device that is not
 * rebuilt here: the screen takes the scanned text typed in and returns it to the caller as the
 * extra "codedContent" with RESULT_OK.
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class CaptureActivity extends AppCompatActivity {

    /** Id of the text field, for whoever types into it. */
    public static final int ID_INPUT = 0x7e000001;
    /** Id of the button that returns the text. */
    public static final int ID_DONE = 0x7e000002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setId(ID_INPUT);
        input.setHint("scanned text");
        Button done = new Button(this);
        done.setId(ID_DONE);
        done.setText("OK");
        done.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("codedContent", input.getText().toString());
            setResult(Activity.RESULT_OK, data);
            finish();
        });
        root.addView(input);
        root.addView(done);
        setContentView(root);
    }
}
