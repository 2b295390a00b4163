package cn.ac.alvario.base;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.ac.alvario.R;
import cn.ac.alvario.business.TokenHolder;

/**
 * Base of the app's screens. Subclasses clear mNeedCheckToken after super.onCreate when they may
 * be shown without a login; the check runs in onResume, after the subclass's onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    protected boolean mNeedCheckToken = true;

    private Toolbar mToolbar;

    @Override
    protected void onResume() {
        super.onResume();
        if (mNeedCheckToken && TokenHolder.getInstance().checkIsLoginOrGo2Login()) {
            TokenHolder.getInstance().checkAndRestartSocketService();
        }
    }

    /**
     * Makes the layout's R.id.toolbar the action bar, when the layout has one.
     */
    protected void updateToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }
    }

    /**
     * The toolbar found by updateToolbar, or null.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }
}
