package cn.ac.alvario.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.NewMessageBean;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.db.WechatMessageDao;
import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.ui.AddFriendActivity;
import cn.ac.alvario.ui.message.MessageFragment;
import cn.ac.alvario.ui.mine.MeFragment;
import cn.ac.alvario.ui.pages.FindFragment;
import cn.ac.alvario.ui.user.ContactFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Main screen: the four tabs (sessions, contacts, find, me) shown one at a time, the drawer of the
 * team's chat accounts and the unread badge on the sessions tab.
 */
public class MainActivity extends BaseActivity implements WechatUserDrawerHolder.UserSelectCallback,
        ChatManager.NewMessageCallback {

    private final MainPageFragment[] mPages = new MainPageFragment[4];
    private final View[] mTabs = new View[4];
    private int mCurrentTab = -1;
    private WechatUserDrawerHolder mDrawerHolder;
    private TextView mTvBadge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        updateToolbar();
        mTvBadge = findViewById(R.id.tv_message_badge);
        mDrawerHolder = new WechatUserDrawerHolder(this, getToolbar(), findViewById(R.id.drawer_layout));

        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < mPages.length; i++) {
            Fragment f = fm.findFragmentByTag("main_page_" + i);
            mPages[i] = f != null ? (MainPageFragment) f : newPage(i);
        }

        int[] tabIds = {R.id.tv_tab_session, R.id.tv_tab_contact, R.id.tv_tab_find, R.id.tv_tab_me};
        for (int i = 0; i < tabIds.length; i++) {
            final int index = i;
            mTabs[i] = findViewById(tabIds[i]);
            mTabs[i].setOnClickListener(v -> selectTab(index));
        }
        selectTab(0);

        mDrawerHolder.onCreate();
        ChatManager.getInstance().registerNewMessageCallback(this);
    }

    private static MainPageFragment newPage(int index) {
        switch (index) {
            case 0:
                return new MessageFragment();
            case 1:
                return new ContactFragment();
            case 2:
                return new FindFragment();
            default:
                return new MeFragment();
        }
    }

    /**
     * Shows one tab and hides the others; the toolbar takes the tab's title and visibility. A tab
     * is added when first shown.
     */
    void selectTab(int index) {
        if (index == mCurrentTab) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < mPages.length; i++) {
            MainPageFragment page = mPages[i];
            if (i == index) {
                if (page.isAdded()) {
                    ft.show(page);
                } else {
                    ft.add(R.id.fl_main_container, page, "main_page_" + i);
                }
            } else if (page.isAdded()) {
                ft.hide(page);
            }
            mTabs[i].setSelected(i == index);
        }
        ft.commitNow();
        mCurrentTab = index;
        MainPageFragment page = mPages[index];
        // The window title is what the support action bar shows in the toolbar.
        setTitle(page.getTitle());
        getToolbar().setVisibility(page.isToolbarVisible() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUserSelected(long wechatUserID) {
        TokenHolder.getInstance().setCurSelectWechatId(wechatUserID);
        for (MainPageFragment page : mPages) {
            if (page.getView() != null) {
                page.onWechatUserChange(wechatUserID);
            }
        }
        updateMessageNumBadge();
    }

    /**
     * Counts the unread messages off the main thread and shows the number on the sessions tab.
     */
    public void updateMessageNumBadge() {
        Schedulers.io().scheduleDirect(() -> {
            int count = 0;
            WechatMessageDao dao = ChatManager.getInstance().messageDao();
            if (dao != null) {
                for (ChatLogRecord record : dao.getAllUnreadRecord()) {
                    count += record.unReadCount;
                }
            }
            final int num = count;
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                mTvBadge.setText(String.valueOf(num));
                mTvBadge.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
            });
        });
    }

    @Override
    public void onNewMessage(NewMessageBean... messages) {
        updateMessageNumBadge();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_friend) {
            Intent intent = new Intent(this, AddFriendActivity.class);
            intent.putExtra("curSelWechatUid", mDrawerHolder.getCurrentSelectedWechatUserId());
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mDrawerHolder.onResume();
        updateMessageNumBadge();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mDrawerHolder.onPause();
    }

    @Override
    protected void onDestroy() {
        ChatManager.getInstance().unregisterNewMessageCallback(this);
        mDrawerHolder.onDestroy();
        super.onDestroy();
    }
}
