/*
 * Shows the conversation list of the chat account that is currently selected, as one page of the
 * main screen. The adapter is created in onCreate and reloaded through onUserChange when the view
 * is built, on every start, and after each friend, grouping or chat room event. The observer is
 * registered in onCreateView and removed in onDestroyView, so events only arrive while the list
 * view exists. The adapter's recycle runs in onDestroy.
 */
package cn.ac.alvario.ui.message;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.ui.main.MainActivity;
import cn.ac.alvario.ui.main.MainPageFragment;
import cn.ac.alvario.utils.LogUtils;

public class MessageFragment extends MainPageFragment implements CloudUserManager.WechatFriendObserver {

    private RecyclerView mMessageList;
    private MessageListAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MessageListAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_frag_message, container, false);
        mMessageList = view.findViewById(R.id.xrv_list);
        mMessageList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mMessageList.addItemDecoration(divider);
        mMessageList.setAdapter(mAdapter);
        // The first load uses whichever account is selected when the view is built.
        onWechatUserChange(getCurrentWechatUserId());
        CloudUserManager.getInstance().registerWechatFriendObservers(this);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back from a chat, which marked it read: reload the unread counts.
        onWechatUserChange(getCurrentWechatUserId());
    }

    @Override
    public void onDestroyView() {
        CloudUserManager.getInstance().unregisterWechatFriendObservers(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.recycle();
    }

    /**
     * mAdapter is only set in onCreate, so calls that arrive earlier do nothing.
     */
    @Override
    public void onWechatUserChange(long userId) {
        LogUtils.LOGE("MessageFragment.onWechatUserChange " + userId);
        if (mAdapter != null) {
            mAdapter.onUserChange(userId);
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.session);
    }

    @Override
    public void onWechatFriendAdd(long wechatId, long id) {
        refreshView();
    }

    @Override
    public void onWechatFriendRemove(long wechatId, long id) {
        refreshView();
    }

    @Override
    public void onWechatFriendListChange(long wechatId) {
        refreshView();
    }

    @Override
    public void onWechatGroupingChange() {
        refreshView();
    }

    @Override
    public void onChatRoomAdd(long wechatId, long id) {
        refreshView();
    }

    @Override
    public void onChatRoomRemove(long wechatId, long id) {
        refreshView();
    }

    @Override
    public void onChatRoomListChange(long id) {
        refreshView();
    }

    /**
     * Each event schedules its own reload 500 ms later on the list view, so a burst of three
     * events causes three reloads. After reloading, it refreshes the message badge and assumes the
     * host activity is MainActivity.
     */
    private void refreshView() {
        mMessageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.onUserChange(getCurrentWechatUserId());
                }
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).updateMessageNumBadge();
                }
            }
        }, 500);
    }

    @Override
    protected boolean isToolbarVisible() {
        return true;
    }
}
