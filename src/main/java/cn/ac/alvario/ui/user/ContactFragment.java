/*
 * Shows the contact list for the currently chosen account in an expandable list, and watches
 * incoming messages to refresh chat rooms. onCreate builds the adapter and a background
 * HandlerThread with a scheduler bound to it. onCreateView wraps the adapter for expansion,
 * registers for new-message callbacks and loads the current user. onStart and onWechatUserChange
 * reload for the current id. onNewMessage moves work onto the background thread and triggers a
 * chat-room list refresh for qualifying messages. Teardown is split: the callback is dropped with
 * the view, while the thread and adapter are released in onDestroy.
 */
package cn.ac.alvario.ui.user;

import android.os.Bundle;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.R;
import cn.ac.alvario.business.ChatManager;
import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.CloudUserManager;
import cn.ac.alvario.business.NewMessageBean;
import cn.ac.alvario.model.MessageType;
import cn.ac.alvario.ui.main.MainPageFragment;
import cn.ac.alvario.utils.LogUtils;

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ContactFragment extends MainPageFragment implements ChatManager.NewMessageCallback {

    private ContactListAdapter mAdapter;
    private RecyclerView mContactList;

    /**
     * Bound to the looper of thread, so scheduled tasks run one after another on that thread, off
     * the main thread.
     */
    private Scheduler worker;
    private HandlerThread thread;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ContactListAdapter();

        // Created in onCreate rather than per view, so one worker thread lives through view
        // recreation until onDestroy.
        thread = new HandlerThread("contact_fragment_worker");
        thread.start();
        worker = AndroidSchedulers.from(thread.getLooper());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.layout_frag_contact, container, false);
        mContactList = rootView.findViewById(R.id.rv_list);
        mContactList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        RecyclerViewExpandableItemManager  itemManager = new RecyclerViewExpandableItemManager (null);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getContext(), RecyclerView.VERTICAL);
        mContactList.addItemDecoration(dividerItemDecoration);
        mContactList.setAdapter(itemManager.createWrappedAdapter(mAdapter));
        itemManager.attachRecyclerView(mContactList);

        // Paired with the unregister in onDestroyView, so messages are handled only while a view
        // exists.
        ChatManager.getInstance().registerNewMessageCallback(this);
        onWechatUserChange(getCurrentWechatUserId());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdapter.refreshCurrentUser(getCurrentWechatUserId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContactList = null;
        ChatManager.getInstance().unregisterNewMessageCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scheduler is shut down before the thread's looper is quit.
        worker.shutdown();
        thread.quitSafely();
        mAdapter.release();
        // Clearing the adapter turns any later onWechatUserChange call into a no-op through its
        // null check.
        mAdapter = null;
    }

    @Override
    public void onWechatUserChange(long currentUserId) {
        LogUtils.LOGE("ContactFragment.onWechatUserChange " + currentUserId);
        if (mAdapter != null) {
            mAdapter.refreshCurrentUser(currentUserId);
        }
    }

    @Override
    protected boolean isToolbarVisible() {
        return true;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.contact);
    }

    @Override
    public void onNewMessage(NewMessageBean... messages) {
        // The current account id is read when the task runs on the worker thread, not when the
        // callback arrives.
        worker.scheduleDirect(() -> {
            if (messages == null)
                return;
            for(NewMessageBean message : messages) {
                if (message == null) {
                    continue;
                }
                if (message.wechatAccountId != ContactFragment.this.getCurrentWechatUserId()) {
                    continue;
                }
                // Type 0 needs no action here, type 1 may refresh chat rooms, and any other value
                // is skipped.
                switch (message.chatType) {
                    case ChatSession.CHAT_TYPE_FRIEND:
                        break;
                    case ChatSession.CHAT_TYPE_CHAT_ROOM:
                        // message type 90000 in a group chat triggers a chat-room list refresh
                        if (ChatManager.getInstance().getMessageById(ChatSession.CHAT_TYPE_CHAT_ROOM, message.messageId).msgType == MessageType.MESSAGE_TYPE_JX_SYS_TEXT) {
                            CloudUserManager.getInstance().refreshChatRoomList();
                        }
                        break;
                    default:
                        continue;
                }
            }

        });
    }
}
