/*
 * Keeps an in-memory cache of the WeChat accounts behind the signed-in cloud account, with their
 * friends, chat rooms, chat room members, groupings and alive status, and tells registered
 * observers when these change. On login, or at construction if already logged in, it loads
 * groupings, pages through all friends and loads chat rooms through the loaders. Each reply is
 * observed on one worker thread and then triggers an account info fetch for every account it
 * touched. Pushed socket messages about friend and chat room changes update the caches piece by
 * piece. Opening the socket signs in and starts a ten-second status poll; close or error stops the
 * poll, and logout drops pending requests and clears every cache.
 */
package cn.ac.alvario.business;

import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;

import cn.ac.alvario.model.CompactCloudInfo;
import cn.ac.alvario.model.WeChatRoomModel;
import cn.ac.alvario.model.WechatFriendInfoModel;
import cn.ac.alvario.model.WechatGroupingModel;
import cn.ac.alvario.model.WechatUserInfoModel;
import cn.ac.alvario.model.cmd.CmdChatroomInfoChanged;
import cn.ac.alvario.model.cmd.CmdFriendInfoChanged;
import cn.ac.alvario.model.cmd.CmdRequestWechatAccountsAliveStatus;
import cn.ac.alvario.model.cmd.CmdRequestWechatAccountsAliveStatusResp;
import cn.ac.alvario.model.cmd.CmdSignIn;
import cn.ac.alvario.net.WS;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.net.api.CloudUserLoader;
import cn.ac.alvario.net.api.WechatUserLoader;
import cn.ac.alvario.utils.DefaultGson;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.ObservableContainer;
import cn.ac.alvario.utils.SoftObservableContainer;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okio.ByteString;

/**
 * 云用户管理
 */

public class CloudUserManager implements TokenHolder.LoginStateCallback {

    /**
     * Grouping types passed to the grouping loader; refreshGroupingInfo asks for both and joins
     * the two lists.
     */
    public static final int GROUPING_TYPE_FRIEND = 1;
    public static final int GROUPING_TYPE_CHAT_ROOM = 2;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes it exactly once; building it starts the worker thread, registers callbacks and may
     * begin loading.
     */
    private static class SingletonHolder {
        private static final CloudUserManager INSTANCE = new CloudUserManager();
    }

    public static CloudUserManager getInstance() {
        return CloudUserManager.SingletonHolder.INSTANCE;
    }

    /**
     * Account info keyed by WeChat account id, written only by updateWechatAccountInfoById; its
     * keys are the ids each status poll asks about.
     */
    private volatile LongSparseArray<WechatUserInfoModel> wechatUsers = new LongSparseArray<>();
    /**
     * Friends per WeChat account id, then per friend id; creating a missing inner array is done
     * while holding this map's lock.
     */
    private final ArrayMap<Long, LongSparseArray<WechatFriendInfoModel>> wechatFriendById = new ArrayMap<>();
    /**
     * Chat rooms per WeChat account id, then per room id, with the inner array created under this
     * map's lock in the same way as the friends.
     */
    private final ArrayMap<Long, LongSparseArray<WeChatRoomModel>> chatRoomById = new ArrayMap<>();
    //<wechatId,member>
    private final ArrayMap<String, WechatFriendInfoModel> chatRoomMemberByWechatId = new ArrayMap<>();
    /**
     * Replaced whole, never changed in place; readers get a copy from getWechatGrouping.
     */
    private volatile List<WechatGroupingModel> mGrouping = new ArrayList<>();
    /**
     * Last reported alive status per account id; a value is written only when it differs from the
     * stored one.
     */
    private volatile LongSparseArray<Boolean> wechatUserStatus = new LongSparseArray<>();

    private final CloudUserLoader mCloudUserLoader;
    private final WechatUserLoader mWechatLoader;
    /**
     * Loader replies and the status poll are observed on this thread, so writes made from those
     * replies run one at a time.
     */
    private final HandlerThread mWorkThread;
    private final Scheduler workScheduler;
    /**
     * The loader requests underway; logout drops them, so no reply refills the caches afterwards.
     */
    private final CompositeDisposable mRequests = new CompositeDisposable();

    /**
     * The thread is started before getLooper, which returns null for a thread that is not alive,
     * and the scheduler is built on that looper.
     */
    private CloudUserManager() {
        mWorkThread = new HandlerThread("cloud_user_worker");
        mWorkThread.start();
        workScheduler = AndroidSchedulers.from(mWorkThread.getLooper());
        workScheduler.start();

        mCloudUserLoader = new CloudUserLoader();
        mWechatLoader = new WechatUserLoader();

        // The callback is registered first, then the current state is checked, so a session that
        // is already logged in loads at once instead of waiting for a login callback.
        TokenHolder.getInstance().registerLoginStateCallback(this);
        boolean logined = TokenHolder.getInstance().checkIsLoginOrGo2Login();
        if (logined) {
            onLogin();
        }
        LogUtils.LOGE("check is login " + logined);
        WebSocketManager.getInstance().registerStateObserver(stateObserver);
        addWechatFriendHandler();
        addWechatRoomHandler();
    }

    /**
     * Unregisters the friend and chat room message handlers that the constructor added.
     */
    public void release() {
        removeWechatFriendHandler();
        removeWechatRoomHandler();
    }

    private void addWechatFriendHandler() {
        WebSocketManager.getInstance().registerHandler(friendHandler);
    }

    private void removeWechatFriendHandler() {
        WebSocketManager.getInstance().unregisterHandler(friendHandler);
    }

    private void addWechatRoomHandler() {
        WebSocketManager.getInstance().registerHandler(chatRoomHandler);
    }

    private void removeWechatRoomHandler() {
        WebSocketManager.getInstance().unregisterHandler(chatRoomHandler);
    }

    /**
     * Ties the status poll to the socket: it starts only after a sign-in is sent on open and is
     * stopped on close or error.
     */
    private WebSocketManager.WebSocketStateObserver stateObserver = new WebSocketManager.WebSocketStateObserver() {
        @Override
        public void onOpen() {
            LogUtils.LOGE("===========CloudUserManager state onOpen==");
            CompactCloudInfo cloudInfo = TokenHolder.getInstance().getCloudUserInfo();
            // Without cloud account info there is nothing to sign in with, so the session is
            // logged out and the poll is not started.
            if (cloudInfo == null) {
                TokenHolder.getInstance().logout();
                return;
            } else {
                CmdSignIn signIn = new CmdSignIn();
                signIn.accessToken = TokenHolder.getInstance().getAccessToken();
                signIn.accountId = cloudInfo.id;
                signIn.client = "kefu-client";
                WS.send(signIn);
            }
            scheduleUserStatus();
        }

        @Override
        public void onClose() {
            LogUtils.LOGE("WebSocketStateObserver on close");
            // The socket is reconnected only while the login check passes; the poll stops either
            // way and restarts on the next open.
            if (TokenHolder.getInstance().checkIsLoginOrGo2Login()) {
                WebSocketManager.getInstance().reconnect();
            }
            stopUserStatus();
        }

        @Override
        public void onError(int code) {
            LogUtils.LOGE("web socket on error ; code " + code);
            stopUserStatus();
        }
    };

    /**
     * Decodes friend change pushes with the shared Gson and hands each one to updateFriendInfo.
     */
    private AbstACWebSocketMessageHandler<CmdFriendInfoChanged> friendHandler = new AbstACWebSocketMessageHandler<CmdFriendInfoChanged>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdFriendInfoChanged bean) {
            LogUtils.LOGD("CloudUserManager AbstACWebSocketMessageHandler.onMessage()");
            updateFriendInfo(bean);
        }
    };

    /**
     * Decodes chat room change pushes; a CHANGE_TYPE_TO_OTHER change drops one room, any other
     * change reloads the whole room list.
     */
    private AbstACWebSocketMessageHandler<CmdChatroomInfoChanged> chatRoomHandler = new AbstACWebSocketMessageHandler<CmdChatroomInfoChanged>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdChatroomInfoChanged value) {
            LogUtils.LOGE("ChatManager onMessage CmdChatroomInfoChanged ");
            long wechatAccountId = value.wechatAccountId;
            long chatroomId = value.wechatChatroomId;
            //删除
            if (value.changeType == CmdChatroomInfoChanged.CHANGE_TYPE_TO_OTHER) {
                LongSparseArray<WeChatRoomModel> chatRoomArray = chatRoomById.get(wechatAccountId);

                // Only when the account already has rooms cached is the room removed and the full
                // list reloaded.
                synchronized (chatRoomById) {
                    if (chatRoomArray != null) {
                        chatRoomArray.remove(chatroomId);
                        refreshChatRoomList();
                    }
                }
                // Observers hear of the removal only for an account whose info is cached, whether
                // or not the room itself was found.
                WechatUserInfoModel userInfo = wechatUsers.get(wechatAccountId);
                if (userInfo != null) {
                    notifyChatRoomRemove(wechatAccountId, chatroomId);
                }
            } else {
                refreshChatRoomList();
            }
        }
    };


    /**
     * One object serves as the periodic Runnable, as the reply callback, and as the lock that
     * guards statusDisposable.
     */
    private final StatusScheduler statusCheck = new StatusScheduler();

    /**
     * Handle of the running poll, or null when none is scheduled; read and written only while
     * holding statusCheck.
     */
    private Disposable statusDisposable;

    /**
     * The request object is reused on every run; seqs holds the sequence numbers of sent requests,
     * oldest first.
     */
    private class StatusScheduler implements Runnable, WS.DisposableMessageCallBack {
        CmdRequestWechatAccountsAliveStatus status = new CmdRequestWechatAccountsAliveStatus();
        LinkedList<Long> seqs;

        private StatusScheduler() {
            this.status.wechatAccountIds = new ArrayList<>();
            this.seqs = new LinkedList<>();
        }

        @Override
        public void run() {
            LogUtils.LOGI("", "StatusScheduler timer");
            // With no account cached yet there is nothing to ask; updateWechatAccountInfoById
            // calls run directly whenever a new account arrives, so the first check need not wait
            // for the next tick.
            int size = wechatUsers.size();
            if (size == 0) {
                return;
            }
            // The id list is emptied and refilled from every cached account on each run, because
            // the same request object is sent every time.
            status.wechatAccountIds.clear();
            for (int i = 0; i < size; ++i) {
                status.wechatAccountIds
                        .add(wechatUsers.keyAt(i));

            }
            // A returned sequence of 0 is not queued, so no reply is matched against it.
            long seq = WS.send(status, this);
            if (seq == 0) {
                return;
            }
            seqs.addLast(seq);
        }

        /**
         * Matches a reply against the queue: pending 3, 4, 5 and reply 4 drops 3, stops at 4 and
         * applies the reply, leaving 5. A reply 2 against pending 3 removes 3 and returns without
         * applying. With an empty queue the reply is applied as is.
         */
        @Override
        public void onMessage(long seq, String jsonData) {
            while (seqs.size() > 0) {
                Long pendingSeq = seqs.pollFirst();
                if (pendingSeq < seq) {
                    continue;
                } else if (pendingSeq == seq) {
                    break;
                }
                // 已经有更新一些的请求在处理该请求，body 过时
                return;
            }
            // Only a reply that matched, or arrived with nothing pending, reaches the parse and
            // the status update.
            CmdRequestWechatAccountsAliveStatusResp resp = DefaultGson.getGson().fromJson(
                    jsonData, CmdRequestWechatAccountsAliveStatusResp.class);
            updateWechatUserStatus(resp);
        }

        /**
         * Binary replies and errors are ignored; a request that fails stays queued until a reply
         * with a larger sequence clears it.
         */
        @Override
        public void onMessage(long seq, ByteString byteString) {

        }

        @Override
        public void onError(long seq) {

        }
    }

    /**
     * Disposing and nulling under the lock lets the next scheduleUserStatus start a fresh poll.
     */
    private void stopUserStatus() {
        synchronized (statusCheck) {
            if (statusDisposable != null) {
                statusDisposable.dispose();
                statusDisposable = null;
            }
        }
    }

    /**
     * Three cases: no handle schedules a poll; a handle already disposed is forgotten and a poll
     * scheduled; a live handle returns at once, so repeated opens never stack polls. The first run
     * has zero delay, later runs follow every 10 seconds on the worker thread.
     */
    private void scheduleUserStatus() {
        synchronized (statusCheck) {
            if (statusDisposable == null) {
                ;
            } else if (statusDisposable.isDisposed()) {
                statusDisposable = null;
            } else {
                LogUtils.LOGE("start scheduler status check::" + statusDisposable);
                return;
            }

            statusDisposable = workScheduler.schedulePeriodicallyDirect(statusCheck, 0, 10, TimeUnit.SECONDS);
            LogUtils.LOGE("start scheduler status check");
        }
    }

    public void registerWechatUserObserver(WechatUserObserver observer) {
        wechatObservers.registerObserver(observer);
    }

    public void unregisterWechatUserObserver(WechatUserObserver observer) {
        wechatObservers.unregisterObserver(observer);
    }

    private ObservableContainer<WechatUserObserver> wechatObservers = new ObservableContainer<>();

    public void registerWechatFriendObservers(WechatFriendObserver observer) {
        wechatFriendObservers.registerObserver(observer);
    }

    public void unregisterWechatFriendObservers(WechatFriendObserver observer) {
        wechatFriendObservers.unregisterObserver(observer);
    }


    private SoftObservableContainer<WechatFriendObserver> wechatFriendObservers = new SoftObservableContainer<>();

    /**
     * Each notify method walks the list from getObservers and calls every observer on the calling
     * thread.
     */
    private void notifyWechatUserUpdate(long wechatAccountId) {
        LogUtils.LOGE("CloudUserManager log user update " + wechatAccountId);
        List<WechatUserObserver> observers = wechatObservers.getObservers();
        for (WechatUserObserver observer : observers) {
            observer.onWechatUserStateChange(wechatAccountId);
        }
    }

    private void notifyChatRoomAdd(long wechatAccountId, long chatRoomId) {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onChatRoomAdd(wechatAccountId, chatRoomId);
        }
    }

    private void notifyChatRoomRemove(long wechatAccountId, long chatRoomId) {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onChatRoomRemove(wechatAccountId, chatRoomId);
        }
    }

    /**
     * Fired once for each account with cached rooms after every full room list reload.
     */
    private void notifyChatRoomListChange(long wechatAccountId) {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onChatRoomListChange(wechatAccountId);
        }
    }

    private void notifyWechatGroupingChange() {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onWechatGroupingChange();
        }
    }

    private void notifyWechatFriendAdd(long wechatAccountId, long wechatFriendId) {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onWechatFriendAdd(wechatAccountId, wechatFriendId);
        }
    }

    private void notifyWechatFriendRemove(long wechatAccountId, long wechatFriendId) {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onWechatFriendRemove(wechatAccountId, wechatFriendId);
        }
    }

    /**
     * Fired once for each account with cached friends after the last friend page arrives.
     */
    private void notifyWechatFriendListChange(long wechatAccountId) {
        List<WechatFriendObserver> observers = wechatFriendObservers.getObservers();
        for (WechatFriendObserver observer : observers) {
            observer.onWechatFriendListChange(wechatAccountId);
        }
    }



    /**
     * Each login reloads groupings, friends and chat rooms from scratch.
     */
    @Override
    public void onLogin() {
        refreshWechatAccount();
    }

    @Override
    public void onLogout() {
        // The socket is disconnected and the requests underway dropped before the caches are
        // cleared.
        WebSocketManager.getInstance().disconnect();
        // clear disposes every pending request yet keeps the composite usable, so requests added
        // after a later login are not disposed at once as they would be after dispose.
        mRequests.clear();
        wechatUsers.clear();
        wechatFriendById.clear();
        chatRoomById.clear();
        chatRoomMemberByWechatId.clear();
        // Replaced rather than cleared, since readers copy the list that the field points to.
        mGrouping = new ArrayList<>();
        wechatUserStatus.clear();
    }

    /**
     * Walks the ids from the top down, so users come out in descending id order: ids 5 and 9 give
     * the user for 9, then the user for 5.
     */
    public List<WechatUserInfoModel> getAllWechatUser() {
        final int len = wechatUsers.size();
        ArrayList<WechatUserInfoModel> users = new ArrayList<>(len);
        for (int i = len; i > 0; --i) {
            users.add(wechatUsers.valueAt(i - 1));
        }
        return users;
    }

    public WechatUserInfoModel getWechatUserById(long wechatAccountId) {
        return wechatUsers.get(wechatAccountId);
    }

    /**
     * An account with no stored status, or with a null stored status, reads as not alive.
     */
    public boolean getWechatUserStatusById(long wechatAccountId) {
        Boolean value = wechatUserStatus.get(wechatAccountId);
        return value == null ? false : value;
    }

    /**
     * Both grouping requests are zipped, so the cache changes only when both succeed, with chat
     * room groupings placed before friend groupings; on an error it is only logged and the old
     * groupings stay.
     */
    private void refreshGroupingInfo() {
        mRequests.add(Observable.zip(mWechatLoader.getWechatGrouping(
                TokenHolder.getInstance().getAccessToken(),
                GROUPING_TYPE_CHAT_ROOM
                ), mWechatLoader.getWechatGrouping(
                TokenHolder.getInstance().getAccessToken(),
                GROUPING_TYPE_FRIEND
                ), new BiFunction<List<WechatGroupingModel>, List<WechatGroupingModel>, List<WechatGroupingModel>>() {
            @Override
            public List<WechatGroupingModel> apply(List<WechatGroupingModel> chatRoomGroupings, List<WechatGroupingModel> friendGroupings) throws Exception {
                List<WechatGroupingModel> result = new ArrayList<>();
                result.addAll(chatRoomGroupings);
                result.addAll(friendGroupings);
                return result;
            }
        }).observeOn(workScheduler).subscribe(new Consumer<List<WechatGroupingModel>>() {
            @Override
            public void accept(List<WechatGroupingModel> wechatGroupingModels) throws Exception {
                updateWechatGrouping(wechatGroupingModels);
            }
        }, throwable -> LogUtils.LOGE("get wechat grouping error " + throwable)));
    }

    /**
     * A fresh copy is swapped in before observers are told, so none of them sees the caller's
     * list.
     */
    private void updateWechatGrouping(List<WechatGroupingModel> group) {
        mGrouping = new ArrayList<>(group);
        notifyWechatGroupingChange();
    }

    /**
     * The three loads run independently; friend paging starts at id 0 with pages of 2000.
     */
    private void refreshWechatAccount() {
        LogUtils.LOGE("refreshWechatAccount");
        refreshGroupingInfo();
        refreshWechatFriendList(0, 2000);
        refreshChatRoomList();
    }

    /**
     * Merges the reply into the cache: rooms are put by id, so rooms missing from the reply are
     * not removed. Members are indexed by wechatId across every room, a later room replacing an
     * earlier entry with the same wechatId. Then account info is fetched and a list change sent
     * for each account with rooms.
     */
    public void refreshChatRoomList() {
        mRequests.add(mWechatLoader.getWechatChatRoomList(TokenHolder.getInstance().getAccessToken()
        ).observeOn(workScheduler).subscribe(new Consumer<List<WeChatRoomModel>>() {
            @Override
            public void accept(List<WeChatRoomModel> weChatRoomModels) throws Exception {
                for (WeChatRoomModel model : weChatRoomModels) {
                    LongSparseArray<WeChatRoomModel> chatRoomArray = chatRoomById.get(model.wechatAccountId);
                    synchronized (chatRoomById) {
                        if (chatRoomArray == null) {
                            chatRoomArray = new LongSparseArray<>();
                            chatRoomById.put(model.wechatAccountId, chatRoomArray);
                        }
                    }
                    chatRoomArray.put(model.id, model);
                    if (model.members == null) {
                        continue;
                    }
                    for (WechatFriendInfoModel info : model.members) {
                        chatRoomMemberByWechatId.put(info.wechatId, info);
                    }
                }
                // The key set is a live view of the map; it is copied into a list for the account
                // fetch.
                Set<Long> wechatAccountIds = chatRoomById.keySet();
                updateWechatAccountInfo(new ArrayList<>(wechatAccountIds));
                for (Long w : wechatAccountIds) {
                    notifyChatRoomListChange(w);
                }
            }
        }, throwable -> LogUtils.LOGE("get wechat chat rooms error " + throwable)));
    }

    /**
     * Pages through friends: last holds the id of the final item in a page, and a full page asks
     * for the next one from that id. With size 2000, a full page ending at id 8123 requests (8123,
     * 2000); a page of 150 ends paging. When the total is an exact multiple of 2000, one extra
     * request returns an empty page, which stops paging since 0 is not 2000.
     */
    private void refreshWechatFriendList(final long lastFriendId, final int size) {
        mRequests.add(mWechatLoader.getAllWechatFriend(
                TokenHolder.getInstance().getAccessToken(),
                lastFriendId,
                size
        ).observeOn(workScheduler).subscribe(new Consumer<List<WechatFriendInfoModel>>() {
            @Override
            public void accept(List<WechatFriendInfoModel> wechatFriendInfoModels) throws Exception {
                long last = 0;
                for (WechatFriendInfoModel model : wechatFriendInfoModels) {
                    LongSparseArray<WechatFriendInfoModel> array = wechatFriendById.get(model.wechatAccountId);
                    synchronized (wechatFriendById) {
                        if (array == null) {
                            array = new LongSparseArray<>();
                            wechatFriendById.put(model.wechatAccountId, array);
                        }
                    }
                    array.put(model.id, model);
                    last = model.id;
                }
                if (wechatFriendInfoModels.size() == size) {
                    refreshWechatFriendList(last, size);
                } else {
                    // Account info and list change notices come only after the final page, once
                    // for each account that has friends.
                    Set<Long> wechatAccountIds = wechatFriendById.keySet();
                    updateWechatAccountInfo(new ArrayList<>(wechatAccountIds));
                    for (Long w : wechatAccountIds) {
                        notifyWechatFriendListChange(w);
                    }
                }
            }
        }, throwable -> LogUtils.LOGE("get wechat friends error " + throwable)));
    }


    /**
     * A CHANGE_TYPE_TO_OTHER change removes the friend at once and refetches the account info. Any
     * other change fetches the friend from the server, first fetching the account if it is not
     * cached, and puts the reply under its own model id.
     */
    private void updateFriendInfo(CmdFriendInfoChanged bean) {
        long wechatAccountId = bean.wechatAccountId;
        long wechatFriendId = bean.wechatFriendId;
        //删除
        if (bean.changeType == CmdFriendInfoChanged.CHANGE_TYPE_TO_OTHER) {
            LongSparseArray<WechatFriendInfoModel> friendArray = wechatFriendById.get(wechatAccountId);

            synchronized (wechatFriendById) {
                if (friendArray != null) {
                    friendArray.remove(wechatFriendId);
                    updateWechatAccountInfo(wechatAccountId);
                }
            }
            // The removal is announced only for an account whose info is cached.
            WechatUserInfoModel userInfo = wechatUsers.get(wechatAccountId);
            if (userInfo != null) {
                notifyWechatFriendRemove(wechatAccountId, wechatFriendId);
            }
        }
        //添加或更新
        else {
            WechatUserInfoModel userInfo = wechatUsers.get(wechatAccountId);
            if (userInfo == null) {
                updateWechatAccountInfoById(wechatAccountId);
            }
            mRequests.add(mWechatLoader.getWechatFriendById(
                    TokenHolder.getInstance().getAccessToken(),
                    wechatAccountId,
                    wechatFriendId
            ).observeOn(workScheduler).subscribe(new Consumer<WechatFriendInfoModel>() {
                @Override
                public void accept(WechatFriendInfoModel model) throws Exception {
                    LongSparseArray<WechatFriendInfoModel> friendArray = wechatFriendById.get(wechatAccountId);
                    synchronized (wechatFriendById) {
                        if (friendArray == null) {
                            friendArray = new LongSparseArray<>();
                            wechatFriendById.put(wechatAccountId, friendArray);
                            updateWechatAccountInfo(wechatAccountId);
                        }
                    }
                    friendArray.put(model.id, model);
                    // The add is announced with the friend id from the push, and only if the
                    // account info is cached by the time the friend reply is handled.
                    WechatUserInfoModel userInfo = wechatUsers.get(wechatAccountId);
                    if (userInfo != null) {
                        notifyWechatFriendAdd(wechatAccountId, wechatFriendId);
                    }
                }
            }, throwable -> LogUtils.LOGE("get wechat friend error " + throwable)));
        }
    }

    /**
     * Each id gets its own account info request.
     */
    private void updateWechatAccountInfo(List<Long> list) {
        for (Long l : list) {
            updateWechatAccountInfoById(l);
        }
    }

    /**
     * Varargs form for single ids; each id again gets its own request.
     */
    private void updateWechatAccountInfo(long... ids) {
        for (long l : ids) {
            updateWechatAccountInfoById(l);
        }
    }

    /**
     * For each id in the reply, an unchanged value is skipped; otherwise it is stored and
     * observers are told. Stored true with reply true does nothing; no stored value with reply
     * false stores false and notifies.
     */
    private void updateWechatUserStatus(CmdRequestWechatAccountsAliveStatusResp status) {
        if (status == null || status.wechatAccountsAliveStatus == null) {
            return;
        }
        Set<Long> wechatAccountIds = status.wechatAccountsAliveStatus.keySet();
        for (Long wechatAccountId : wechatAccountIds) {
            Boolean lastStatus = wechatUserStatus.get(wechatAccountId);
            Boolean currentStatus = status.wechatAccountsAliveStatus.get(wechatAccountId);
            if (lastStatus != null && currentStatus != null && lastStatus.booleanValue() == currentStatus.booleanValue()) {
                continue;
            } else {
                wechatUserStatus.put(wechatAccountId, currentStatus);
                notifyWechatUserUpdate(wechatAccountId);
            }
        }
    }

    /**
     * Compares the cached and new info by their toString text; equal text changes nothing. A new
     * or changed account is stored, a status request is sent at once through a direct run call,
     * and observers are told.
     */
    private void updateWechatAccountInfoById(final long wechatAccountId) {
        mRequests.add(mCloudUserLoader.getWechatUserInfo(
                TokenHolder.getInstance().getAccessToken(),
                wechatAccountId
        ).observeOn(workScheduler).subscribe(new Consumer<WechatUserInfoModel>() {
            @Override
            public void accept(WechatUserInfoModel wechatUserInfoModel) throws Exception {
                LogUtils.LOGE("updateWechatAccountInfoById() " + wechatUserInfoModel.id);
                WechatUserInfoModel lastVal = wechatUsers.get(wechatUserInfoModel.id);
                if (lastVal != null && TextUtils.equals(lastVal.toString(), wechatUserInfoModel.toString())) {
                    return;
                }
                wechatUsers.put(wechatUserInfoModel.id, wechatUserInfoModel);
                LogUtils.LOGE("updateWechatAccountInfoById wechat user update " + wechatUserInfoModel.id);
                statusCheck.run();
                notifyWechatUserUpdate(wechatUserInfoModel.id);
            }
        }, throwable -> LogUtils.LOGE("get wechat account error " + throwable)));
    }

    /**
     * Returns a copy, so callers may change it freely.
     */
    @NonNull
    public List<WechatGroupingModel> getWechatGrouping() {
        return new ArrayList<>(mGrouping);
    }

    /**
     * Returns a new list in ascending friend id order, or an empty list when the account has no
     * friends cached.
     */
    public List<WechatFriendInfoModel> getWechatContactByWechatAccountId(long wechatAccountId) {
        LongSparseArray<WechatFriendInfoModel> friendSparseArray = wechatFriendById.get(wechatAccountId);
        if (friendSparseArray == null || friendSparseArray.size() == 0) {
            return new ArrayList<>();
        }

        int size = friendSparseArray.size();
        List<WechatFriendInfoModel> result = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            WechatFriendInfoModel model = friendSparseArray.valueAt(i);
            result.add(model);
        }
        return result;
    }

    /**
     * Looks the argument up as a friend id key in every account's array and returns the first hit
     * in map order, or null.
     */
    public WechatFriendInfoModel getWechatFriendByFriendId(long friendWechatId) {
        for (LongSparseArray<WechatFriendInfoModel> friends : wechatFriendById.values()) {
            if (friends == null) {
                continue;
            }
            WechatFriendInfoModel wechatFriendInfoModel = friends.get(friendWechatId);
            if (wechatFriendInfoModel != null) {
                return wechatFriendInfoModel;
            }
        }
        return null;
    }

    /**
     * Null when either the account or the friend is not cached.
     */
    public WechatFriendInfoModel getWechatFriendById(long wechatAccountId, long wechatFriendId) {
        LongSparseArray<WechatFriendInfoModel> friendSparseArray = wechatFriendById.get(wechatAccountId);
        if (friendSparseArray == null) {
            return null;
        } else {
            return friendSparseArray.get(wechatFriendId);
        }
    }

    /**
     * Returns a new list in ascending room id order, or an empty list when the account has no
     * rooms cached.
     */
    public List<WeChatRoomModel> getAllChatRoomByWechatId(long wechatAccountId) {
        LongSparseArray<WeChatRoomModel> chatRoomSparseArray = chatRoomById.get(wechatAccountId);
        if (chatRoomSparseArray == null || chatRoomSparseArray.size() == 0) {
            return new ArrayList<>();
        }
        int size = chatRoomSparseArray.size();
        List<WeChatRoomModel> result = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            WeChatRoomModel model = chatRoomSparseArray.valueAt(i);
            result.add(model);
        }
        return result;
    }

    public WeChatRoomModel getChatRoomById(long wechatAccountId, long chatRoomId) {
        LongSparseArray<WeChatRoomModel> chatRoomSparseArray = chatRoomById.get(wechatAccountId);
        if (chatRoomSparseArray == null) {
            return null;
        } else {
            return chatRoomSparseArray.get(chatRoomId);
        }
    }

    /**
     * Searches every account's rooms and returns the first room with this id in map order, or
     * null.
     */
    public WeChatRoomModel getChatRoomById(long chatRoomId) {
        for (LongSparseArray<WeChatRoomModel> rooms : chatRoomById.values()) {
            if (rooms == null) {
                continue;
            }
            WeChatRoomModel weChatRoomModel = rooms.get(chatRoomId);
            if (weChatRoomModel != null) {
                return weChatRoomModel;
            }
        }
        return null;
    }

    /**
     * The index is filled only by refreshChatRoomList and spans every account and room.
     */
    public WechatFriendInfoModel getChatRoomMemberByWechatId(String wechatId) {
        return chatRoomMemberByWechatId.get(wechatId);
    }

    /**
     * Scans each account's friends from the highest id down and returns the first whose wechatId
     * text equals the argument, or null.
     */
    public WechatFriendInfoModel getWechatFriendByWechatId(String wechatId) {
        for (LongSparseArray<WechatFriendInfoModel> friends : wechatFriendById.values()) {
            if (friends == null) {
                continue;
            }
            int len = friends.size();
            for (int i = len; i > 0; --i) {
                WechatFriendInfoModel info = friends.valueAt(i - 1);
                if (TextUtils.equals(info.wechatId, wechatId)) {
                    return info;
                }
            }
        }
        return null;
    }

    public void requestAddFriend(String wechatId) {

    }

    /**
     * Called both when an account's info is replaced and when its alive status changes.
     */
    public interface WechatUserObserver {
        void onWechatUserStateChange(long wechatAccountId);
    }

    /**
     * Gets full list reloads per account, single friend adds and removals, chat room removals and
     * grouping changes.
     */
    public interface WechatFriendObserver {
        void onWechatFriendAdd(long wechatAccountId, long wechatFriendId);

        void onWechatFriendRemove(long wechatAccountId, long wechatFriendId);

        void onChatRoomAdd(long wechatAccountId, long chatRoomId);

        void onChatRoomRemove(long wechatAccountId, long chatRoomId);

        void onChatRoomListChange(long wechatAccountId);

        void onWechatFriendListChange(long wechatAccountId);

        void onWechatGroupingChange();
    }
}
