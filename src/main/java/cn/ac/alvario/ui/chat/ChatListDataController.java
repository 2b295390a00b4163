/*
 * Holds the messages of one chat session for a RecyclerView adapter and keeps them in step with
 * the session. Each message sits in msgMap by id, which is touched on a dedicated chat-worker
 * thread, and in msgList in display order, newest first, which the main thread extends before
 * notifying the adapter. Session callbacks, paging and sends read from the session on the worker
 * and post list changes to the main thread. postMessageAdd and loadMoreData then block the calling
 * thread until that change has run, so later steps see it. The expected order is attachAdapter,
 * updateSession, refreshAllData, and recycle last.
 */
package cn.ac.alvario.ui.chat;

import android.annotation.SuppressLint;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.LongSparseArray;

import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import cn.ac.alvario.business.ChatSession;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.CompactCloudInfo;
import cn.ac.alvario.ui.chat.request.MessageRequest;
import cn.ac.alvario.utils.LogUtils;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主要功能
 * 1 为Adpater提供数据
 * 2 根据不同的chatSession 采集数据
 * 3 处理发送的消息
 */
public class ChatListDataController implements ChatSessionHolder, ChatSession.SessionCallback {
    private final Scheduler worker;
    private final Object _refresh_lock = new Object();
    /**
     * Lookup by id for updates and send responses. It can hold messages that are no longer in
     * msgList, such as older pages that refreshAllData has replaced.
     */
    private LongSparseArray<ChatMessage> msgMap = new LongSparseArray<>();
    /**
     * Display order: index 0 is the newest message, and older pages are appended at the end.
     */
    private ArrayList<ChatMessage> msgList = new ArrayList<>();
    /**
     * hasMore stops paging once the session has no older page; isLoadingMore allows only one page
     * request in flight at a time.
     */
    private AtomicBoolean hasMore = new AtomicBoolean(true);
    private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    private ChatSession mSession;
    private RecyclerView.Adapter mAdapter;
    /**
     * Held while a sent message is handed to the session and while a send response is scheduled. A
     * response that arrives during mSession.sendMessage is therefore queued only after that call
     * returns.
     */
    private final Object _send_msg_lock = new Object();

    ChatListDataController() {
        // Each controller starts its own looper thread; recycle quits it.
        HandlerThread thread = new HandlerThread("chat-worker");
        thread.start();
        worker = AndroidSchedulers.from(thread.getLooper());
    }


    /**
     * Only one adapter may be attached at a time; a second attach throws until the first adapter
     * is detached by passing the same instance.
     */
    synchronized void attachAdapter(RecyclerView.Adapter adapter) {
        if (mAdapter != null) throw new IllegalStateException("this controller has been attach by another adapter ");
        else
            this.mAdapter = adapter;
    }


    synchronized void detachAdapter(RecyclerView.Adapter adapter) {
        if (mAdapter != adapter) throw new IllegalArgumentException("error adapter to detached adapter ");
        else
            this.mAdapter = null;
    }


    private int compareChatMessage(ChatMessage msg1, ChatMessage msg2) {
        if (msg1 == null) return 1;
        if (msg2 == null) return -1;
        return (int) (msg2.wechatTime - msg1.wechatTime);
    }

    public void refreshAllData() {
        // Long.MAX_VALUE serves as the time cursor for the newest page; loadMoreData passes the
        // oldest shown time in the same argument.
        worker.scheduleDirect(() -> {
            if (mSession == null) return;
            List<ChatMessage> messages = mSession.getMessageByTime(Long.MAX_VALUE);
            LogUtils.LOGE("ChatListDataController refreshAllData get message count " + messages.size());
            // An empty map means a fresh session, so paging is allowed again.
            if (msgMap.size() == 0) {
                hasMore.set(true);
            }
            for (ChatMessage msg : messages) {
                msgMap.put(msg.id, msg);
            }
            // The list is replaced, not merged, so older pages loaded before are no longer shown,
            // although they stay in msgMap.
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                msgList.clear();
                msgList.addAll(messages);
                mAdapter.notifyDataSetChanged();
            });
        });
    }

    @Override
    public void updateSession(ChatSession newSession) {
        // The old session is recycled before the switch, and the new one reports adds, updates and
        // send responses back here. Nothing is loaded until refreshAllData runs.
        if (mSession != null) mSession.recycle();
        this.mSession = newSession;
        mSession.registerMessageCallback(this);
        if(msgList != null)
            msgList.clear();
        if(msgMap != null)
            msgMap.clear();
    }


    @SuppressLint("DefaultLocale")
    public void loadMoreData() {
        // Returns at once while a page is loading or after the last page. The flag is set before
        // scheduling, so a repeated bind of the last row does not queue a second load.
        if (!hasMore.get()) return;
        if (isLoadingMore.get()) return;
        isLoadingMore.set(true);
        worker.scheduleDirect(() -> {
            //此处直接用List size ，暂时不去做数据变化了之后的处理
            int index = msgList.size() - 1;
            // With at most one message in the list there is no older page: a full refresh runs
            // instead of paging, and the load ends here.
            if (index <= 0) {
                hasMore.set(false);
                isLoadingMore.set(false);
                refreshAllData();
                return;
            }
            // The oldest shown message is the cursor for the next page.
            ChatMessage lastMessage = msgList.get(index);
            List<ChatMessage> messages = mSession.getMessageByTime(lastMessage.wechatTime);
            Iterator<ChatMessage> itr = messages.iterator();
            // Removes the page's leading entries up to and including the cursor message, because
            // those are already shown. For ids [5, 7, 9] with cursor 7, both 5 and 7 go and 9
            // stays. If the cursor id is absent, the whole page is dropped.
            while (itr.hasNext()) {
                ChatMessage current = itr.next();
                LogUtils.LOGE(String.format("load more iterator get , last id %d | current id %d", lastMessage.id, current.id));

                itr.remove();
                if (lastMessage.id == current.id) {
                    break;
                }

            }
            // Paging ends when fewer than 20 new messages remain and a query from a time one less
            // also returns fewer than 20.
            if (messages.size() < 20 && mSession.getMessageByTime(lastMessage.wechatTime - 1).size() < 20)
                hasMore.set(false);

            for (ChatMessage msg : messages) {
                msgMap.put(msg.id, msg);
            }
            // The worker holds the lock while posting and releases it only inside wait. The main
            // thread's notify therefore cannot fire before the wait starts and be lost.
            synchronized (_refresh_lock) {
                AndroidSchedulers.mainThread().scheduleDirect(() -> {
                    msgList.addAll(messages);
                    synchronized (_refresh_lock) {
                        _refresh_lock.notify();
                    }
                    mAdapter.notifyDataSetChanged();
                });
                try {
                    _refresh_lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Cleared only after the main thread has appended the page, so the next load reads the
            // updated list size.
            isLoadingMore.set(false);

        });
    }


    /**
     * position indexes msgList, newest first; an out-of-range position throws.
     */
    public ChatMessage getItemByPosition(int position) {
        return msgList.get(position);
    }

    public ChatMessage getMessageById(long id) {
        return msgMap.get(id);
    }


    public int getItemCount() {
        return msgList == null ? 0 : msgList.size();
    }

    @Override
    public ChatSession getCurrentSession() {
        return mSession;
    }

    @Override
    @WorkerThread
    public synchronized void sendMessage(MessageRequest request) {
        // Without a session or a logged-in cloud account, the request is dropped with no message
        // added.
        if (mSession == null) return;
        CompactCloudInfo cloudUserInfo = TokenHolder.getInstance().getCloudUserInfo();
        if (cloudUserInfo == null) {
            return;
        }
        ChatMessage chatMsg = new ChatMessage();
        chatMsg.wechatTime = System.currentTimeMillis();
        chatMsg.isSend = true;
        chatMsg.sendStatus = MessageRequest.MSG_SEND_STATUS_SENDING;
        chatMsg.wechatAccountId = mSession.getWechatAccountId();
        chatMsg.accountId = cloudUserInfo.id;
        // getCacheId gives a local id that keys the message until onMessageSendResponse re-keys it
        // with the session's id.
        chatMsg.id = chatMsg.getCacheId();
        // Friend chats fill wechatFriendId and chat rooms fill wechatChatroomId; any other type
        // throws before the request starts.
        switch (mSession.getChatType()) {
            case ChatSession.CHAT_TYPE_FRIEND:
                chatMsg.wechatFriendId = mSession.getChatId();
                break;
            case ChatSession.CHAT_TYPE_CHAT_ROOM:
                chatMsg.wechatChatroomId = mSession.getChatId();
                break;
            default:
                throw new IllegalStateException(" message type must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM ");
        }
        request.startSendAction(chatMsg, (isOk, response) -> onSendMessageRequest(isOk, response));
        // The message is written to the session and shown at the top with sending status;
        // postMessageAdd blocks until the list holds it.
        this.postMessageAdd(chatMsg, true);
    }


    private void onSendMessageRequest(boolean isOk, ChatMessage response) {
        // A failed request copies the returned content and status onto the instance already shown,
        // when that is a different object, then refreshes the list. The status is persisted in
        // every failure case.
        if (!isOk) {
            ChatMessage old = msgMap.get(response.id);
            if (old != null) {
                if (response != old) {
                    old.content = response.content;
                    old.sendStatus = response.sendStatus;
                }
                AndroidSchedulers.mainThread().scheduleDirect(() -> mAdapter.notifyDataSetChanged());
            }
            mSession.updateSendStatus2Db(response.id, response.sendStatus, response.wechatTime);
        } else {
            synchronized (_send_msg_lock) {
                LogUtils.LOGE("ChatListDataController sendMessage type " + response.getType() + " content " + response.content);
                // A successful request is handed to the session. A result of 0 marks the message
                // failed, persists that status and refreshes the list.
                if (mSession.sendMessage(response.id, response.msgType, response.content) == 0) {
                    response.sendStatus = MessageRequest.MSG_SEND_STATUS_FAILURE;
                    mSession.updateSendStatus2Db(response.id, response.sendStatus, response.wechatTime);
                    AndroidSchedulers.mainThread().scheduleDirect(() -> mAdapter.notifyDataSetChanged());
                }
            }
        }
    }


    @WorkerThread
    private void postMessageAdd(ChatMessage msg, boolean updateToDb) {
        LogUtils.LOGE("ChatListDataController postMessageAdd \n" + msg.toString());
        msgMap.put(msg.id, msg);
        if (updateToDb) {
            mSession.putMessage(msg);
        }
        synchronized (_refresh_lock) {
            AndroidSchedulers.mainThread().scheduleDirect(() -> {
                // New messages go to index 0, the top of the newest-first list.
                msgList.add(0, msg);
                synchronized (_refresh_lock) {
                    _refresh_lock.notify();
                }
                mAdapter.notifyDataSetChanged();
            });
            try {
                _refresh_lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shuts the worker down and quits its looper once the tasks queued before have run, so the
     * controller cannot load again afterwards.
     */
    @Override
    public void recycle() {
        msgMap.clear();
        msgList.clear();
        // Requires that a session was set through updateSession.
        mSession.recycle();
        worker.shutdown();
        worker.scheduleDirect(() -> Looper.myLooper().quit());
    }

    @Override
    public void onMessageUpdate(long id) {
        LogUtils.LOGE("ChatListDataController onMessageUpdate " + id);
        worker.scheduleDirect(() -> {
            // Only messages already known are refreshed. copyFrom updates the shown instance in
            // place, so the list needs no edit. A missing or mismatched session record is ignored.
            ChatMessage old = msgMap.get(id);
            LogUtils.LOGE("ChatListDataController onMessageUpdate get message from msgMap \n" + old);
            if (old == null) return;
            ChatMessage newMessage = mSession.getMessageById(id);
            LogUtils.LOGE("ChatListDataController onMessageUpdate get message from session \n" + newMessage);
            if (newMessage == null || newMessage.id != old.id) return;
            old.copyFrom(newMessage);
            LogUtils.LOGE("ChatListDataController onMessageUpdate get message copy message ");
            AndroidSchedulers.mainThread().scheduleDirect(() -> mAdapter.notifyDataSetChanged());
            LogUtils.LOGE("ChatListDataController onMessageUpdate get message notify data set change ");
        });
    }

    @Override
    public void onMessageAdd(long id) {
        LogUtils.LOGE("ChatListDataController onMessageAdd " + id);
        worker.scheduleDirect(() -> {
            // Messages arriving from the session are already stored there, so they are added
            // without writing them back.
            ChatMessage newMessage = mSession.getMessageById(id);
            postMessageAdd(newMessage, false);
        });
    }

    @Override
    public void onMessageSendResponse(long oldId, long newId) {
        LogUtils.LOGE("ChatListDataController onMessageSendResponse " + oldId + " message id " + newId);
        synchronized (_send_msg_lock) {
            worker.scheduleDirect(() -> {
                ChatMessage newMessage = mSession.getMessageById(newId);
                // oldId is the local cache id from sendMessage. The entry is removed under that
                // id, filled from the session's record, and put back under the id it carries after
                // copyFrom. With no local entry, the message is added as new.
                ChatMessage oldMessage = msgMap.get(oldId);
                LogUtils.LOGE("find old message " + oldMessage);
                if (oldMessage != null) {
                    msgMap.remove(oldMessage.id);
                    oldMessage.copyFrom(newMessage);
                    msgMap.put(oldMessage.id, oldMessage);
                    LogUtils.LOGE("update new message " + oldMessage);
                    AndroidSchedulers.mainThread().scheduleDirect(() -> mAdapter.notifyDataSetChanged());
                } else {
                    this.postMessageAdd(newMessage, false);
                }
            });
        }
    }

    public int getChatType(){
        // Throws when no session is set; isShowNickName goes through this check as well.
        if(mSession == null)
            throw new NullPointerException("ChatListDataController error , has no session ");
        return mSession.getChatType();
    }

    public boolean isShowNickName(){
        // Only chat rooms show nick names; friend chats do not.
        return getChatType() == ChatSession.CHAT_TYPE_CHAT_ROOM;
    }
}
