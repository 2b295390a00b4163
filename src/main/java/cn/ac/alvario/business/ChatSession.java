/*
 * Holds the context of one chat, friend or chatroom, for one account: a worker thread of its own,
 * one listener, and a soft-reference cache of recently seen messages. Each database operation is
 * sent to the friend or the chatroom DAO calls, chosen by the session type. Sending goes through
 * WS with sendCallback. The reply is cached, then stored on the worker thread in place of the row
 * kept under the request seq, and reported to the listener and to ChatManager. ChatManager feeds
 * incoming messages and status changes in through the package-private post methods, and recycle
 * ends the session.
 */
package cn.ac.alvario.business;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.LongSparseArray;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import cn.ac.alvario.db.WechatMessageDao;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.model.cmd.CmdSendMessage;
import cn.ac.alvario.model.cmd.CmdSendMessageResp;
import cn.ac.alvario.net.WS;
import cn.ac.alvario.ui.chat.request.MessageRequest;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/**
 * 消息会话，该类用于完成两件事 1、 提供创建某个聊天室的消息上下文， 2、 提供针对不同会话类型的数据库消息操作接口
 */
public class ChatSession {

    /**
     * Page size that getMessageByTime passes to the DAO, so each history query returns at most 20
     * messages.
     */
    public static final int MESSAGE_SEGMENT_SIZE = 20;

    public static final int CHAT_TYPE_FRIEND = 0;
    public static final int CHAT_TYPE_CHAT_ROOM = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CHAT_TYPE_FRIEND, CHAT_TYPE_CHAT_ROOM})
    public @interface ChatType {
    }

    private final long mWechatAccountId;
    private final long mChatId;
    /**
     * Each session starts its own looper thread in the constructor. Every post in this class runs
     * on it in order, so posted listener callbacks arrive on this thread and not on the caller's
     * thread.
     */
    private HandlerThread dataWorkerThread;
    final Handler mWorker;

    final int mType;

    final ChatManager mManager;
    /**
     * The single listener; a new registration replaces the previous one. It is read into a local
     * before use because recycle or unregister may clear it from another thread in the meantime.
     */
    SessionCallback mCallback;

    ChatSession(ChatManager manager, long wechatAccountId, long chatId, @ChatType int chatType) {
        mManager = manager;
        mWechatAccountId = wechatAccountId;
        mChatId = chatId;
        mType = chatType;
        // The chat id in the thread name tells the worker threads of different sessions apart.
        dataWorkerThread = new HandlerThread("chat-session-worker-" + chatId);
        dataWorkerThread.start();
        mWorker = new Handler(dataWorkerThread.getLooper());
    }

    public @ChatType int getChatType() {
        return mType;
    }


    public String getSessionKey() {
        return createSessionsKey(mWechatAccountId, mChatId, mType);
    }

    public long getWechatAccountId() {
        return mWechatAccountId;
    }

    public long getChatId() {
        return mChatId;
    }

    @SuppressLint("DefaultLocale")
    public static String createSessionsKey(long wechatAccountId, long chatId, @ChatType int chatType) {
        // The type sits between the two ids, so account 12, chatroom type 1 and chat 345 give
        // "12|1|345", and a friend and a chatroom with the same id get different keys.
        String key = String.format("%d|%d|%d", wechatAccountId, chatType, chatId);
        LogUtils.LOGE("createSessionsKey " + key);
        return key;
    }

    public void registerMessageCallback(SessionCallback callback) {
        if (callback == null) {
            throw new NullPointerException("SessionCallback could not be null");
        }
        mCallback = callback;
    }

    public void unregisterMessageCallback(SessionCallback callback) {
        // Clears the listener only when the same instance is passed, so a late unregister from an
        // old listener does not drop a newer one.
        if (mCallback == callback) {
            mCallback = null;
        }
    }

    public interface SessionCallback {

        /**
         * 新的消息被添加，但是未更新数据之前回调
         */
        void onMessageAdd(long messageId);

        /**
         * 消息状态被更新后回调
         */
        void onMessageUpdate(long messageId);

        /**
         * 发送消息后获得回调
         *
         * @param seq            网络请求的序列号
         * @param newCreateMsgId 服务端返回的新消息 ID
         */
        void onMessageSendResponse(long seq, long newCreateMsgId);
    }

    /**
     * Converts each message into the chatroom DB entity, keeping the order; an empty argument
     * yields an empty list.
     */
    public static List<ChatroomChatMessage> parseAllChatroomMsg(ChatMessage... messages) {
        List<ChatroomChatMessage> dbList = new ArrayList<>();
        for (ChatMessage message : messages) {
            ChatroomChatMessage chatroomChatMessage = ChatroomChatMessage.getFromChatMessage(message);
            dbList.add(chatroomChatMessage);
        }
        return dbList;
    }

    public static List<FriendChatMessage> parseAllFriendMsg(ChatMessage... messages) {
        List<FriendChatMessage> dbList = new ArrayList<>();
        for (ChatMessage message : messages) {
            FriendChatMessage friendChatMessage = FriendChatMessage.getFromChatMessage(message);
            dbList.add(friendChatMessage);
        }
        return dbList;
    }

    /**
     * Builds one notification bean per message, index for index, from the account id, message type
     * and message id.
     */
    public static NewMessageBean[] parseAllMessageBean(ChatMessage... messages) {
        NewMessageBean[] beans = new NewMessageBean[messages.length];

        for (int i = 0; i < messages.length; i++) {
            ChatMessage message = messages[i];
            NewMessageBean bean = new NewMessageBean(message.wechatAccountId, message.getType(), message.id);
            beans[i] = bean;
        }
        return beans;
    }

    /**
     * Runs on the calling thread. It inserts every message into the table for the session type,
     * then tells ChatManager about them. Nothing happens when no DAO is available, and the
     * notification only follows a completed insert.
     */
    public void putMessage(ChatMessage... messages) {
        WechatMessageDao dao = mManager.messageDao();
        if (dao == null) {
            return;
        }
        switch (mType) {
            case CHAT_TYPE_FRIEND:
                dao.insertAllFriend(parseAllFriendMsg(messages));
                break;
            case CHAT_TYPE_CHAT_ROOM:
                dao.insertAllChatRoom(parseAllChatroomMsg(messages));
                break;
            default:
                throw new IllegalArgumentException("ChatSession must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
        mManager.notifyNewMessage(parseAllMessageBean(messages));
    }

    /**
     * Passes this session's type to ChatManager so that it picks the friend or the chatroom table.
     */
    public void updateSendStatus2Db(long msgId, int newStatus, long wechatTime) {
        mManager.updateSendState2DB(getChatType(), msgId, newStatus, wechatTime);
    }

    /**
     * Deletes the row with message.id from the table of this session's type, and does nothing when
     * no DAO is available.
     */
    public void deleteSendCache(ChatMessage message) {
        WechatMessageDao dao = mManager.messageDao();
        if (dao == null) {
            return;
        }
        switch (mType) {
            case CHAT_TYPE_FRIEND:
                dao.deleteFriendById(message.id);
                break;
            case CHAT_TYPE_CHAT_ROOM:
                dao.deleteChatRoomById(message.id);
                break;
            default:
                throw new IllegalArgumentException("ChatSession must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
    }

    public long createTempMessageId(long seq, ChatMessage message) {
        // Negates the sum, so the result is negative for positive inputs whose sum does not
        // overflow. For example, seq 5, content hash 100 and account 7 give -112.
        return (seq + message.content.hashCode() + message.wechatAccountId) * -1;
    }

    public void removeMessageById(long messageId) {

    }

    /**
     * Builds a send command with changeType 1 addressed to either a friend or a chatroom, setting
     * the other id to 0, and hands it to WS with sendCallback. The returned long is whatever
     * WS.send returns, and the reply arrives later in sendCallback.
     */
    public long sendMessage(long seq, int msgType, String content) {
        CmdSendMessage cmdSendMessage = new CmdSendMessage();
        cmdSendMessage.seq = seq;
        cmdSendMessage.changeType = 1;
        cmdSendMessage.wechatAccountId = mWechatAccountId;
        cmdSendMessage.msgType = msgType;
        cmdSendMessage.content = content;

        switch (mType) {
            case CHAT_TYPE_FRIEND:
                cmdSendMessage.wechatChatroomId = 0;
                cmdSendMessage.wechatFriendId = mChatId;
                break;
            case CHAT_TYPE_CHAT_ROOM:
                cmdSendMessage.wechatChatroomId = mChatId;
                cmdSendMessage.wechatFriendId = 0;
                break;
            default:
                throw new IllegalArgumentException("ChatSession must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
        return WS.send(cmdSendMessage, sendCallback);
    }

    /**
     * Handles replies to sendMessage. A non-empty text reply is parsed as CmdSendMessageResp, and
     * the friend or chatroom message matching the session type is taken. A reply whose message
     * type differs from the session type throws.
     */
    private WS.DisposableMessageCallBack sendCallback = new WS.DisposableMessageCallBack() {
        @Override
        public void onMessage(long seq, String data) {
            LogUtils.LOGE("onMessage response " + seq);
            if (TextUtils.isEmpty(data)) {
                return;
            }
            CmdSendMessageResp resp = DefaultGson.getGson().fromJson(data, CmdSendMessageResp.class);
            if (resp == null) {
                return;
            }
            final ChatMessage message;
            if (mType == CHAT_TYPE_CHAT_ROOM) {
                message = resp.chatroomMessage;
            } else {
                message = resp.friendMessage;
            }
            if (message == null) return;
            if (message.getType() != mType) {
                throw new IllegalStateException("received message type could not match current session type ");
            }

            // The message is cached before the DB work is queued, so getMessageById can return it
            // before the insert has run.
            synchronized (tempCaches) {
                tempCaches.put(message.id, new SoftReference<>(message));
            }
            // Inserts the server's message first, then deletes the row whose id equals the request
            // seq, so the entry kept under seq is replaced. The listener gets both seq and the new
            // id so it can swap them as well.
            mWorker.post(() -> {
                WechatMessageDao dao = mManager.messageDao();
                if (dao == null) {
                    return;
                }
                switch (mType) {
                    case CHAT_TYPE_FRIEND:
                        FriendChatMessage friendChatMessage = FriendChatMessage.getFromChatMessage(message);
                        dao.insertFriend(friendChatMessage);
                        dao.deleteFriendById(seq);
                        break;
                    case CHAT_TYPE_CHAT_ROOM:
                        ChatroomChatMessage roomChatMessage = ChatroomChatMessage.getFromChatMessage(message);

                        dao.insertChatRoom(roomChatMessage);
                        dao.deleteChatRoomById(seq);
                        break;
                    default:
                        throw new IllegalArgumentException("ChatSession type must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
                }

                SessionCallback callback = mCallback;
                if (callback != null) {
                    LogUtils.LOGE("onMessage mCallback call response " + seq);
                    callback.onMessageSendResponse(seq, message.id);
                }

                // ChatManager is told only after the database has been updated.
                NewMessageBean bean = new NewMessageBean(message.wechatAccountId, message.getType(), message.id);
                mManager.notifyNewMessage(bean);
            });
        }

        @Override
        public void onMessage(long seq, ByteString data) {

        }

        @Override
        public void onError(long seq) {
            LogUtils.LOGE("ChatSession DisposableMessageCallBack.onErro():" + seq);
            // The message kept under the request seq is marked failed (2), as a failed request is.
            mWorker.post(() -> {
                // getMessageById checks the cache first and falls back to the DB; a message found
                // in neither place is left unchanged.
                ChatMessage message = getMessageById(seq);
                if (message != null) {
                    updateSendStatus2Db(seq, MessageRequest.MSG_SEND_STATUS_FAILURE, message.wechatTime);
                }
            });
        }
    };

    /**
     * Cache hits are one-shot: the entry is removed as it is returned, so a second lookup for the
     * same id goes to the DB. A cleared soft reference also falls through to the DB, and with no
     * DAO the result is null.
     */
    public ChatMessage getMessageById(long messageId) {
        synchronized (tempCaches) {
            SoftReference<ChatMessage> reference = tempCaches.get(messageId);
            if (reference != null) {
                ChatMessage chatMessage = reference.get();
                if (chatMessage != null) {
                    tempCaches.remove(messageId);
                    return chatMessage;
                }
            }
        }

        WechatMessageDao dao = mManager.messageDao();
        if (dao == null) {
            return null;
        }
        switch (getChatType()) {
            case CHAT_TYPE_FRIEND:
                return dao.getFriendMsgByMessageId(messageId);
            case CHAT_TYPE_CHAT_ROOM:
                return dao.getChatroomMsgByMessageId(messageId);
            default:
                throw new IllegalArgumentException("ChatSession chat type must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
    }

    @NonNull
    public List<ChatMessage> getMessageByTime(long startTime) {
        WechatMessageDao dao = mManager.messageDao();
        if (dao == null) {
            return new ArrayList<>();
        }
        switch (mType) {
            case CHAT_TYPE_FRIEND:
                return dao.getChatMessageByFriendId(mWechatAccountId, mChatId, startTime, MESSAGE_SEGMENT_SIZE);
            case CHAT_TYPE_CHAT_ROOM:
                return dao.getChatMessageByChatroomId(mWechatAccountId, mChatId, startTime, MESSAGE_SEGMENT_SIZE);
            default:
                throw new IllegalArgumentException("ChatSession chat type must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
    }

    /**
     * Returns false and does nothing when the type differs from this session's type. Otherwise, on
     * the worker thread, it updates the time and status of a cached copy in place, if one is still
     * held, and tells the listener. A true result only means the update was queued.
     */
    boolean postMessageStateUpdate(int type, long messageId, long wechatTime, int status) {
        LogUtils.LOGE("ChatSession postMessageStateUpdate " + messageId);
        if (type != mType) {
            return false;
        }
        mWorker.post(() -> {
            synchronized (tempCaches) {
                SoftReference<ChatMessage> reference = tempCaches.get(messageId);
                if (reference != null) {
                    ChatMessage chatMessage = reference.get();
                    if (chatMessage != null) {
                        chatMessage.wechatTime = wechatTime;
                        chatMessage.sendStatus = status;
                    }
                }
            }
            SessionCallback callback = mCallback;
            if (callback != null) {
                callback.onMessageUpdate(messageId);
            }
        });
        return true;
    }

    @SuppressLint("DefaultLocale")
    void postNewMessageReceive(@NonNull ChatMessage message) {
        LogUtils.LOGE(String.format("ChatSession postNewMessageReceive %d | callback %s", message.id, mCallback));
        mWorker.post(() -> {
            synchronized (tempCaches) {
                tempCaches.put(message.id, new SoftReference<>(message));
            }
            SessionCallback callback = mCallback;
            if (callback != null) {
                callback.onMessageAdd(message.id);
            }
        });
    }

    /**
     * Maps message id to a soft reference and is guarded by locking on the array itself, since the
     * worker thread, socket callbacks and callers all touch it. The garbage collector may clear
     * entries under memory pressure.
     */
    LongSparseArray<SoftReference<ChatMessage>> tempCaches = new LongSparseArray<>();

    /**
     * Posting quit lets tasks already queued run before the looper stops; tasks posted later do
     * not run. The callback is cleared first, so those remaining tasks notify no one, and the
     * session should not be used afterwards.
     */
    public synchronized void recycle() {
        mCallback = null;
        mWorker.post(() -> mWorker.getLooper().quit());
        synchronized (tempCaches) {
            tempCaches.clear();
        }
        mManager.sessionRecycle(this);
        dataWorkerThread = null;
    }
}
