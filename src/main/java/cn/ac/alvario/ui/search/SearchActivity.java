/*
 * Searches the friends and chat rooms of the currently selected account. onCreate merges both
 * lists into one, hands it to a SearchListDataController and shows it through a
 * SearchContactListAdapter. Each text change in the SearchView asks the controller to filter
 * again, and the adapter is refreshed when the result lands on the main thread. onDestroy unbinds
 * the views and stops the controller's worker thread.
 */
package cn.ac.alvario.ui.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import cn.ac.alvario.R;
import cn.ac.alvario.base.BaseActivity;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatContactModel;
import cn.ac.alvario.model.WechatFriendInfoModel;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends BaseActivity implements SearchView.OnQueryTextListener
{
    @BindView(R.id.lv_contact)
    RecyclerView mRvContact;
    SearchListDataController mController;
    SearchView mSearchView;
    private ArrayList<WechatContactModel> mFriendAndRoomModel = new ArrayList<>();
    private long currentWechatAccountId;
    private Unbinder bind;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        bind = ButterKnife.bind(this);
        mSearchView = findViewById(R.id.search_params);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("查找");
        mSearchView.setOnQueryTextListener(this);


        currentWechatAccountId = TokenHolder.getInstance().getCurSelectWechatId();
        List<WechatFriendInfoModel> curWechatAllFriendModel = CloudUserManager.getInstance().getWechatContactByWechatAccountId(currentWechatAccountId);
        List<WeChatRoomModel> allChatRoomByWechatId = CloudUserManager.getInstance().getAllChatRoomByWechatId(currentWechatAccountId);
        // The merge order fixes the unfiltered display order: all friends, then all rooms, each in
        // the order CloudUserManager returned them.
        for (WechatFriendInfoModel wechatContactModel : curWechatAllFriendModel)
        {
            mFriendAndRoomModel.add(wechatContactModel);
        }
        for (WeChatRoomModel weChatRoomModel : allChatRoomByWechatId)
        {
            mFriendAndRoomModel.add(weChatRoomModel);
        }
        mController = new SearchListDataController(mFriendAndRoomModel);
        mRvContact.setLayoutManager(new LinearLayoutManager(this));
        mRvContact.setAdapter(new SearchContactListAdapter(mController));
    }


    @Override
    protected void onDestroy()
    {
        bind.unbind();
        // release quits the controller's looper thread; without it, every search screen that was
        // opened would leave a thread running.
        mController.release();
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // Returning false leaves submit to the SearchView's default handling, since filtering
        // already happens on each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s)
    {
        // After trimming, "  Tom " filters like "tom" once the controller lowercases it, and blank
        // input restores the full list. Every text returns true, which marks the change as
        // handled.
        mController.refreshAllData(s.trim());
        if (TextUtils.isEmpty(s))
        {
            return true;
        }
        return true;
    }
}
