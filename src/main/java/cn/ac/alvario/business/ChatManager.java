package cn.ac.alvario.business;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import cn.ac.alvario.db.UserDatabase;
import cn.ac.alvario.db.WechatMessageDao;
import cn.ac.alvario.model.AccountsForTransfer;
import cn.ac.alvario.model.ChatLogRecord;
import cn.ac.alvario.model.ChatMessage;
import cn.ac.alvario.model.ChatroomChatMessage;
import cn.ac.alvario.model.FriendChatMessage;
import cn.ac.alvario.model.cmd.CmdNewMessage;
import cn.ac.alvario.model.cmd.CmdNewMessageResp;
import cn.ac.alvario.model.cmd.CmdSendMessageResult;
import cn.ac.alvario.net.WS;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.net.api.AccountsForTransferLoader;
import cn.ac.alvario.net.api.ChatLoader;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ObservableContainer;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 消息管理: the chat sessions of open chats, the message table of the logged-in user, the new
 * message and send-result handlers of the websocket, and the unfetched messages at login.
 * All database work runs on one worker thread, in arrival order.
 */
public class ChatManager implements TokenHolder.LoginStateCallback, CloudUserManager.WechatUserObserver {

    private static class SingletonHolder {
        private static final ChatManager INSTANCE = new ChatManager();
    }

    public static ChatManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public interface NewMessageCallback {
        void onNewMessage(NewMessageBean... messages);
    }

    /**
     * Gets the accounts a chat can be transferred to, on the main thread; null on failure.
     */
    public interface AccForTransListCallback {
        void onResult(List<AccountsForTransfer> list);
    }

    /**
     * Gets the transfer result on the main thread; errMsg is set when ok is false.
     */
    public interface AllotCallback {
        void onResult(boolean ok, String errMsg);
    }

    private final Handler mWorker;

    /**
     * Open sessions; a session leaves through sessionRecycle.
     */
    private final List<ChatSession> mSessions = new ArrayList<>();
    private final ObservableContainer<NewMessageCallback> mNewMessageCallbacks = new ObservableContainer<>();
    /**
     * Acknowledgements that found no socket; sent when it opens.
     */
    private final LinkedList<CmdNewMessageResp> mPendingAcks = new LinkedList<>();
    /**
     * Per chat account, its conversations (the last message of each chat), newest first.
     */
    private final LongSparseArray<ArrayList<ChatMessage>> mWorkMsgLists = new LongSparseArray<>();

    private AccountsForTransferLoader mTransferLoader;
    private ChatLoader mChatLoader;

    private ChatManager() {
        HandlerThread workThread = new HandlerThread("chat_manager_worker");
        workThread.start();
        mWorker = new Handler(workThread.getLooper());
        // WebSocketManager holds handlers and observers softly; these fields keep them alive.
        WebSocketManager.getInstance().registerHandler(newMessageHandler);
        WebSocketManager.getInstance().registerHandler(sendResultHandler);
        WebSocketManager.getInstance().registerStateObserver(stateObserver);
        CloudUserManager.getInstance().registerWechatUserObserver(this);
        TokenHolder.getInstance().registerLoginStateCallback(this);
        if (TokenHolder.getInstance().isLogined()) {
            onLogin();
        }
    }

    /**
     * The message table of the logged-in user; null while logged out.
     */
    public WechatMessageDao messageDao() {
        UserDatabase db = TokenHolder.getInstance().getDB();
        if (db == null) {
            return null;
        }
        return db.messageDao();
    }

    /**
     * A new session for each call. Opening a chat marks it read.
     */
    public ChatSession createChatSession(long wechatAccountId, long chatId, @ChatSession.ChatType int type) {
        ChatSession session = new ChatSession(this, wechatAccountId, chatId, type);
        synchronized (mSessions) {
            mSessions.add(session);
        }
        mWorker.post(() -> {
            WechatMessageDao dao = messageDao();
            if (dao != null) {
                dao.setMessageReaded(wechatAccountId, chatId, type);
            }
        });
        return session;
    }

    void sessionRecycle(ChatSession session) {
        synchronized (mSessions) {
            mSessions.remove(session);
        }
    }

    private List<ChatSession> findSessions(long wechatAccountId, long chatId, int type) {
        List<ChatSession> found = new ArrayList<>();
        synchronized (mSessions) {
            for (ChatSession session : mSessions) {
                if (session.getWechatAccountId() == wechatAccountId && session.getChatId() == chatId
                        && session.getChatType() == type) {
                    found.add(session);
                }
            }
        }
        return found;
    }

    public void registerNewMessageCallback(NewMessageCallback callback) {
        mNewMessageCallbacks.registerObserver(callback);
    }

    public void unregisterNewMessageCallback(NewMessageCallback callback) {
        mNewMessageCallbacks.unregisterObserver(callback);
    }

    /**
     * Tells every callback, on the calling thread, and refreshes the conversation lists of the
     * accounts concerned.
     */
    public void notifyNewMessage(NewMessageBean... messages) {
        if (messages.length == 0) {
            return;
        }
        for (NewMessageCallback callback : mNewMessageCallbacks.getObservers()) {
            callback.onNewMessage(messages);
        }
        for (NewMessageBean bean : messages) {
            postRefreshWorkMsgList(bean.wechatAccountId);
        }
    }

    /**
     * Stores the send state of a message and passes it to the open sessions of its chat.
     */
    public void updateSendState2DB(int chatType, long msgId, int status, long wechatTime) {
        WechatMessageDao dao = messageDao();
        if (dao == null) {
            return;
        }
        ChatMessage message;
        switch (chatType) {
            case ChatSession.CHAT_TYPE_FRIEND:
                dao.updateFriendMsgSendStateById(msgId, status, wechatTime);
                message = dao.getFriendMsgByMessageId(msgId);
                break;
            case ChatSession.CHAT_TYPE_CHAT_ROOM:
                dao.updateChatroomMsgSendStateById(msgId, status, wechatTime);
                message = dao.getChatroomMsgByMessageId(msgId);
                break;
            default:
                throw new IllegalArgumentException("chat type must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
        if (message == null) {
            return;
        }
        long chatId = chatType == ChatSession.CHAT_TYPE_FRIEND ? message.wechatFriendId : message.wechatChatroomId;
        for (ChatSession session : findSessions(message.wechatAccountId, chatId, chatType)) {
            session.postMessageStateUpdate(chatType, msgId, wechatTime, status);
        }
    }

    /**
     * From the database; null when it is not there or while logged out.
     */
    public ChatMessage getMessageById(int chatType, long id) {
        WechatMessageDao dao = messageDao();
        if (dao == null) {
            return null;
        }
        switch (chatType) {
            case ChatSession.CHAT_TYPE_FRIEND:
                return dao.getFriendMsgByMessageId(id);
            case ChatSession.CHAT_TYPE_CHAT_ROOM:
                return dao.getChatroomMsgByMessageId(id);
            default:
                throw new IllegalArgumentException("chat type must only be one of CHAT_TYPE_FRIEND or CHAT_TYPE_CHAT_ROOM");
        }
    }

    /**
     * The conversations of the selected chat account, newest first, from a cache the worker keeps
     * fresh, so this may be called on the main thread.
     */
    public ArrayList<ChatMessage> getWorkMsgList() {
        long accountId = TokenHolder.getInstance().getCurSelectWechatId();
        synchronized (mWorkMsgLists) {
            ArrayList<ChatMessage> list = mWorkMsgLists.get(accountId);
            if (list == null) {
                postRefreshWorkMsgList(accountId);
                return new ArrayList<>();
            }
            return new ArrayList<>(list);
        }
    }

    private void postRefreshWorkMsgList(long wechatAccountId) {
        mWorker.post(() -> refreshWorkMsgList(wechatAccountId));
    }

    private void refreshWorkMsgList(long wechatAccountId) {
        WechatMessageDao dao = messageDao();
        if (dao == null || wechatAccountId <= 0) {
            return;
        }
        ArrayList<ChatMessage> list = new ArrayList<>();
        list.addAll(dao.getShowFriendMessageByUser(wechatAccountId));
        list.addAll(dao.getShowChatroomMessageByUser(wechatAccountId));
        Collections.sort(list, (o1, o2) -> Long.compare(o2.wechatTime, o1.wechatTime));
        synchronized (mWorkMsgLists) {
            mWorkMsgLists.put(wechatAccountId, list);
        }
    }

    @Override
    public void onWechatUserStateChange(long wechatAccountId) {
        boolean cached;
        synchronized (mWorkMsgLists) {
            cached = mWorkMsgLists.get(wechatAccountId) != null;
        }
        if (!cached) {
            postRefreshWorkMsgList(wechatAccountId);
        }
    }

    private AccountsForTransferLoader getTransferLoader() {
        if (mTransferLoader == null) {
            mTransferLoader = new AccountsForTransferLoader();
        }
        return mTransferLoader;
    }

    public void getAccForTransList(AccForTransListCallback cb) {
        getTransferLoader().getAccountsForTransfer(TokenHolder.getInstance().getAccessToken())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cb::onResult, throwable -> {
                    LogUtils.LOGE("get accounts for transfer error " + throwable);
                    cb.onResult(null);
                });
    }

    /**
     * Transfers a friend (isFriend) or a chat room to another service account.
     */
    public void allot(long chatId, long toAccountId, boolean notifyReceiver, String comment, boolean isFriend,
                      AllotCallback cb) {
        getTransferLoader().allot(TokenHolder.getInstance().getAccessToken(), chatId, toAccountId, notifyReceiver,
                comment, isFriend)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> cb.onResult(true, null), throwable -> {
                    LogUtils.LOGE("allot error " + throwable);
                    String msg = throwable.getMessage();
                    cb.onResult(false, msg == null ? "转接失败" : msg);
                });
    }

    /**
     * Stores the received messages, counts them unread where no session shows their chat,
     * acknowledges them, hands them to the open sessions and tells the callbacks. Worker thread.
     */
    private void receiveMessages(List<? extends ChatMessage> messages) {
        WechatMessageDao dao = messageDao();
        if (dao == null) {
            return;
        }
        List<NewMessageBean> beans = new ArrayList<>();
        for (ChatMessage message : messages) {
            int type = message.getType();
            long chatId;
            CmdNewMessageResp ack = new CmdNewMessageResp();
            if (type == ChatSession.CHAT_TYPE_CHAT_ROOM) {
                chatId = message.wechatChatroomId;
                dao.insertChatRoom(ChatroomChatMessage.getFromChatMessage(message));
                ack.chatroomMessageId = message.id;
            } else {
                chatId = message.wechatFriendId;
                dao.insertFriend(FriendChatMessage.getFromChatMessage(message));
                ack.friendMessageId = message.id;
            }
            List<ChatSession> sessions = findSessions(message.wechatAccountId, chatId, type);
            if (sessions.isEmpty() && !message.isSend) {
                ChatLogRecord record = new ChatLogRecord(message.wechatAccountId, chatId, type, false);
                record.unReadCount = dao.getUnReadCount(message.wechatAccountId, chatId, type) + 1;
                dao.updateRecordShow(record);
            }
            sendAck(ack);
            for (ChatSession session : sessions) {
                session.postNewMessageReceive(message);
            }
            beans.add(new NewMessageBean(message.wechatAccountId, type, message.id));
        }
        notifyNewMessage(beans.toArray(new NewMessageBean[0]));
    }

    private void sendAck(CmdNewMessageResp ack) {
        if (WS.send(ack) == 0) {
            synchronized (mPendingAcks) {
                mPendingAcks.add(ack);
            }
        }
    }

    private void flushPendingAcks() {
        List<CmdNewMessageResp> acks;
        synchronized (mPendingAcks) {
            acks = new ArrayList<>(mPendingAcks);
            mPendingAcks.clear();
        }
        for (CmdNewMessageResp ack : acks) {
            sendAck(ack);
        }
    }

    private final AbstACWebSocketMessageHandler<CmdNewMessage> newMessageHandler = new AbstACWebSocketMessageHandler<CmdNewMessage>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdNewMessage cmd) {
            ChatMessage message = cmd.chatroomMessage != null ? cmd.chatroomMessage : cmd.friendMessage;
            if (message == null) {
                return;
            }
            mWorker.post(() -> receiveMessages(Collections.singletonList(message)));
        }
    };

    private final AbstACWebSocketMessageHandler<CmdSendMessageResult> sendResultHandler = new AbstACWebSocketMessageHandler<CmdSendMessageResult>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdSendMessageResult result) {
            mWorker.post(() -> {
                if (result.chatroomMessageId != 0) {
                    updateSendState2DB(ChatSession.CHAT_TYPE_CHAT_ROOM, result.chatroomMessageId, result.sendStatus, result.wechatTime);
                } else if (result.friendMessageId != 0) {
                    updateSendState2DB(ChatSession.CHAT_TYPE_FRIEND, result.friendMessageId, result.sendStatus, result.wechatTime);
                }
            });
        }
    };

    private final WebSocketManager.WebSocketStateObserver stateObserver = new WebSocketManager.WebSocketStateObserver() {
        @Override
        public void onOpen() {
            mWorker.post(ChatManager.this::flushPendingAcks);
        }

        @Override
        public void onError(int code) {
        }

        @Override
        public void onClose() {
        }
    };

    /**
     * Fetches the messages that arrived while this client was away; they go the way of a
     * CmdNewMessage.
     */
    @Override
    public void onLogin() {
        if (mChatLoader == null) {
            mChatLoader = new ChatLoader();
        }
        String token = TokenHolder.getInstance().getAccessToken();
        mChatLoader.getUnfetchedFriendMessage(token)
                .subscribe(list -> mWorker.post(() -> receiveMessages(list)),
                        throwable -> LogUtils.LOGE("get unfetched friend messages error " + throwable));
        mChatLoader.getUnfetchedChatRoomMessage(token)
                .subscribe(list -> mWorker.post(() -> receiveMessages(list)),
                        throwable -> LogUtils.LOGE("get unfetched chatroom messages error " + throwable));
    }

    @Override
    public void onLogout() {
        mWorker.removeCallbacksAndMessages(null);
        synchronized (mPendingAcks) {
            mPendingAcks.clear();
        }
        synchronized (mWorkMsgLists) {
            mWorkMsgLists.clear();
        }
    }
}
