/*
 * Android service that owns the one OkHttp WebSocket of the app. A start intent carrying a URL
 * resets the retry budget, opens the socket and puts the service in the foreground. Outgoing
 * commands get a sequence number, are serialised with Gson and may leave a callback stored under
 * that number. Each incoming text is parsed into a Cmd and goes either to the callback stored for
 * its seq, which is removed, or else to every handler registered for its cmdType. Listener events
 * from a socket other than the current one are ignored. Closing or failure tears the socket down,
 * fails pending callbacks and tells the state observers. Connectivity broadcasts drive reconnect
 * and disconnect, and _socketLock serialises connect, reconnect and disconnect.
 */
package cn.ac.alvario.net;

import static cn.ac.alvario.utils.LogUtils.LOGE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import cn.ac.alvario.R;
import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.cmd.Cmd;
import cn.ac.alvario.net.WebSocketManager.WebSocketMessageHandler;
import cn.ac.alvario.net.WebSocketManager.WebSocketStateObserver;
import cn.ac.alvario.utils.NetUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketService extends Service {
    public static final String INTENT_KEY_CONNECT_URL = "intent_key_connect_url";

    private static final int DEFAULT_TIME_OUT = 5;
    private static final int DEFAULT_READ_TIME_OUT = 10;
    private static final int DEFAULT_WRITE_TIME_OUT = 10;

    /**
     * Set by reconnect as soon as newWebSocket returns, before onOpen, and cleared by disconnect;
     * listener callbacks compare their socket against it.
     */
    private volatile WebSocket mWebSocket;
    private volatile String mCurrentUrl;
    private Gson mGson;
    private OkHttpClient okHttpClient;
    /**
     * Starts at 1 because a seq of 0 in a Cmd means "assign one" and a return of 0 means "not
     * sent".
     */
    private volatile AtomicLong mCurrSeq = new AtomicLong(1);
    /**
     * Java monitors are reentrant, so connect can call disconnect and reconnect while already
     * holding this lock.
     */
    private final Object _socketLock = new Object();



    @Override
    public void onCreate() {
        super.onCreate();
        LOGE("WebSocketService onCreate");
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
        okHttpClient = new OkHttpClient.Builder().addInterceptor(new HttpLogInterceptor(HttpHostManager.class.getSimpleName(), false))
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_WRITE_TIME_OUT, TimeUnit.SECONDS)
                .build();
        // Binding here means manager calls reach this instance as soon as it exists, even before a
        // URL arrives.
        WebSocketManager.getInstance().bindService(this);
        registerNetwork();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LOGE("WebSocketService onDestory");
        // The socket is shut down before the manager drops its reference; msgCallbackTerminal then
        // fails every callback still waiting and reports error 0 to the observers.
        disconnect();
        WebSocketManager.getInstance().unbindService();
        unregisterNetwork();
        msgCallbackTerminal();
        stopForeground(true);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                onNetworkChange();
            }
        }
    };

    private void registerNetwork() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(mNetworkReceiver, filter);
    }

    private void unregisterNetwork() {
        this.unregisterReceiver(mNetworkReceiver);
    }

    /**
     * Counts newWebSocket attempts since the last reset; onOpen, a start intent with a URL and
     * loss of network set it back to 0. isConnected becomes true only in onOpen.
     */
    private volatile int retryCount = 0;
    private volatile boolean isConnected = false;

    /**
     * A network gain only opens a socket if none exists; a network loss also restores the full
     * retry budget for the next gain.
     */
    private void onNetworkChange() {
        boolean connected = NetUtil.isConnected(this);
        if (connected) {
            reconnect();
        } else {
            disconnect();
            this.retryCount = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String url = intent.getStringExtra(INTENT_KEY_CONNECT_URL);
            if (!TextUtils.isEmpty(url)) {
                this.retryCount = 0;
                connect(url);
                startForeground(this);
            }
        }
        // START_REDELIVER_INTENT makes the system pass the last start intent again after killing
        // the service, so the URL is reconnected. An intent without a URL neither connects nor
        // starts the foreground.
        return START_REDELIVER_INTENT;
    }

    private void startForeground(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only on API 26 and later, where a notification must name one;
            // older versions use the builder without it.
            NotificationChannel channel = new NotificationChannel("channel_id_foreground", "通信服务", NotificationManager.IMPORTANCE_LOW);
            builder.setChannelId("channel_id_foreground");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(context.getString(R.string.app_name));
        // A failure to enter the foreground is printed and ignored, and the socket already opened
        // by connect stays open.
        try {
            startForeground(0x88, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void connect(String url) {
        // With "a" open, connect("a") returns at once; connect("b") closes the "a" socket, stores
        // "b" and opens a new socket through reconnect.
        synchronized (_socketLock) {
            //connect with same url do nothing
            if (mWebSocket != null) {
                if (TextUtils.equals(url, mCurrentUrl)) {
                    return;
                }
                disconnect();
            }
            mCurrentUrl = url;
            reconnect();
        }
    }

    /**
     * Below four attempts it opens a socket unless one exists, no URL is set or the state is
     * connected. Example: with retryCount 3 the call opens a fourth socket and sets it to 4; the
     * next call only asks TokenHolder to update the token.
     */
    public void reconnect() {
        synchronized (_socketLock) {
            if (this.retryCount < 4) {
                if (mWebSocket != null || TextUtils.isEmpty(mCurrentUrl) || isConnected) {
                    return;
                }
                Request request = new Request.Builder().url(mCurrentUrl).build();
                this.retryCount++;
                mWebSocket = okHttpClient.newWebSocket(request, socketListener);
                LOGE("===========new webSocket==" + mWebSocket.hashCode());
            } else {
                TokenHolder.getInstance().updateToken();
            }
        }

    }

    public void disconnect(){
        synchronized (_socketLock) {
            WebSocket ws = mWebSocket;
            // Cleared first so reconnect can create a new socket. A failure reported by the old
            // socket is then stale and does not reconnect.
            mWebSocket = null;
            isConnected = false;
            // Cancels every call queued or running on this client's dispatcher, not just the
            // socket's.
            okHttpClient.dispatcher().cancelAll();
            if (ws != null) {
                // 1000 is the normal-closure code of the WebSocket standard; cancel then drops the
                // socket at once instead of waiting for the server's answer.
                ws.close(SOCKET_CLOSE_CODE_NORMAL, null);
            }
            if (ws != null) {
                ws.cancel();
            }
        }
    }


    /**
     * Maps seq to a weakly held callback; every access synchronises on the map itself.
     */
    private final Map<Long, WeakReference<WS.DisposableMessageCallBack>> msgCallback = new ArrayMap<>();

    /**
     * Each live callback gets onError with its own seq, collected ones are skipped, each state
     * observer gets onError(0), and the map is then emptied so no callback is called twice.
     */
    private void msgCallbackTerminal() {
        synchronized (msgCallback) {
            for (Map.Entry<Long, WeakReference<WS.DisposableMessageCallBack>> entry : msgCallback.entrySet()) {
                Long id = entry.getKey();
                WeakReference<WS.DisposableMessageCallBack> ref = entry.getValue();
                WS.DisposableMessageCallBack callBack = ref.get();
                if (callBack == null) {
                    continue;
                }
                callBack.onError(id);
            }
            List<WebSocketStateObserver> observers = WebSocketManager.getInstance().getStateObservers();
            try {
                for (WebSocketStateObserver observer : observers) {
                    observer.onError(0);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            msgCallback.clear();
        }
    }

    /**
     * Holds seq values chosen by callers so the counter skips them. Example: a caller sends seq 5;
     * when the counter later yields 5, remove(5) is true, so the loop takes 6. The comparator
     * orders by numeric value, not by Long identity.
     */
    private Set<Long> seqUsed = Collections.synchronizedSet(new TreeSet<>((o1, o2) -> {
        if (o1 == o2) return 0;
        if (o1 == null) return -1;
        if (o2 == null) return 1;
        long l = o1 - o2;
        if (l < 0) return -1;
        if (l == 0) return 0;
        return 1;
    }));

    private static final int SOCKET_CLOSE_CODE_NORMAL = 1000;
    private static final int SOCKET_CLOSE_CODE_PAUSE = 1001;
    private static final int SOCKET_CLOSE_CODE_TERMINATE = 1002;
    private static final int SOCKET_CLOSE_CODE_ERROR = 1003;

    /**
     * stopSelf ends in onDestroy, which runs disconnect again and fails any pending callbacks.
     */
    public void close() {
        LOGE("close service");
        disconnect();
        stopSelf();
        stopForeground(true);
    }

    public long send(InputStream bytes) {
        return 0;
    }

    public long send(String txt) {
        return 0;
    }

    public long send(byte[] bytes) {
        return 0;
    }

    public long send(Cmd cmd, WS.DisposableMessageCallBack callBack) {
        // Opening a socket is asynchronous, so the command goes to a socket not yet open; OkHttp
        // queues it and send returns false only once the socket is closing or its queue is full.
        if (mWebSocket == null) {
            reconnect();
        }
        WebSocket socket = mWebSocket;
        if (socket == null) return 0;
        // Each reserved seq is removed when skipped, so it is skipped once only.
        if (cmd.seq == 0) {
            do {
                cmd.seq = mCurrSeq.getAndIncrement();
            } while (seqUsed.remove(cmd.seq));
        } else {
            seqUsed.add(cmd.seq);
        }
        String json = mGson.toJson(cmd);
        // Stored before sending so a reply read on OkHttp's thread right after the send still
        // finds its callback.
        if (callBack != null) {
            synchronized (msgCallback) {
                msgCallback.put(cmd.seq, new WeakReference<>(callBack));
            }
        }
        boolean result = socket.send(json);
        if (!result) {
            //remove seq
            synchronized (msgCallback) {
                msgCallback.remove(cmd.seq);
            }
        }
        LOGE(socket.hashCode() + "  on websocket send " + json);
        // Example: a command with seq 0 gets 7 from the counter; it returns 7 if OkHttp accepted
        // it, else 0 with the callback removed again.
        return result ? cmd.seq : 0;
    }

    /**
     * Removes only when the same callback object is stored under that seq, so a stale id cannot
     * drop another caller's callback.
     */
    public void cancelCallback(long seq, WS.DisposableMessageCallBack callBack) {
        synchronized (msgCallback) {
            WeakReference<WS.DisposableMessageCallBack> ref = msgCallback.get(seq);
            if (ref == null) return;
            WS.DisposableMessageCallBack registered = ref.get();
            if (registered == callBack) {
                msgCallback.remove(seq);
            }
        }
    }

    private WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket wb, Response response) {
            LOGE("===========websocket onOpen==::" + wb.hashCode());
            // Reset even for a stale socket, so any successful open restores the retry budget.
            retryCount = 0;
            if (mWebSocket != null && mWebSocket != wb) {
                LOGE("****this mWebSocket is not last webSocket");
                return;
            }
            // When disconnect ran before this open arrives, mWebSocket is null and this socket is
            // taken back as the current one.
            mWebSocket = wb;
            isConnected = true;
            List<WebSocketStateObserver> observers = WebSocketManager.getInstance().getStateObservers();
            try {
                for (WebSocketStateObserver observer : observers) {
                    observer.onOpen();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onMessage(WebSocket wb, String text) {
            LOGE(String.format("on websocket message \ncurrent thread %s\nmsg %s", Thread.currentThread().getName(), text));
            LOGE("onMessage from websocket::" + wb.hashCode() + " mWebSocket" + Objects.hashCode(mWebSocket));
            // When mWebSocket is null, messages are still delivered rather than dropped.
            if (mWebSocket != null && mWebSocket != wb) {
                LOGE("****this mWebSocket is not last webSocket **");
                return;
            }
            try {
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Cmd cmd = null;
                try {
                    cmd = mGson.fromJson(text, Cmd.class);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (cmd == null) return;

                WS.DisposableMessageCallBack callBack = null;
                synchronized (msgCallback) {
                    // Removal makes the callback one-shot: a later message with the same seq falls
                    // through to the cmdType handlers.
                    WeakReference<WS.DisposableMessageCallBack> ref = msgCallback.remove(cmd.seq);
                    if (ref != null) {
                        callBack = ref.get();
                    }
                }
                LOGE(String.format("on websocket message find disposable callback " + callBack));
                if (callBack == null) {
                    // Handlers get the raw JSON text with the seq, not the parsed Cmd; a throw
                    // from any handler is printed and ends delivery to the rest.
                    SparseArray<SoftReference<WebSocketMessageHandler>> handlers = WebSocketManager.getInstance().getHandlerByCmdType(cmd.cmdType);
                    if (handlers == null) {
                        return;
                    }
                    for (int i = 0, size = handlers.size(); i < size; i++) {
                        WebSocketMessageHandler handler = handlers.valueAt(i).get();
                        if (handler != null) {
                            handler.onMessage(cmd.seq, text);
                        }
                    }
                } else {
                    callBack.onMessage(cmd.seq, text);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket wb, ByteString bytes) {
            LOGE("on websocket message ByteString");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            LOGE("on websocket closing");
            if (mWebSocket != null && mWebSocket != webSocket) {
                LOGE("****this mWebSocket is not last webSocket");
                return;
            }
            // The closed socket is dropped (its close answered) before the observers hear of it,
            // so a reconnect from them or from a send opens a new one.
            disconnect();
            try {
                List<WebSocketStateObserver> observers = WebSocketManager.getInstance().getStateObservers();
                for (WebSocketStateObserver observer : observers) {
                    observer.onClose();
                }
                // Pending callbacks fail after the observers have heard onClose, and the observers
                // then also get onError(0).
                msgCallbackTerminal();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            LOGE("on websocket closed");
            if (mWebSocket != null && mWebSocket != webSocket) {
                LOGE("****this mWebSocket is not last webSocket");
                return;
            }
            // isConnected is cleared only here, in onFailure and in disconnect, and reconnect
            // refuses to run while it is true.
            isConnected = false;
        }

        @Override
        public void onFailure(WebSocket wb, Throwable t, @Nullable Response response) {
            // Unlike the other listener methods, a null current socket also counts as stale here.
            if (mWebSocket != wb) {
                LOGE("****this mWebSocket is not last webSocket");
                return;
            }
            t.printStackTrace();
            isConnected = false;
            try {
                msgCallbackTerminal();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            LOGE("on websocket failure");
            // After the socket is dropped, onNetworkChange opens a new one if the network is up,
            // using up one retry, or otherwise resets the retry budget.
            disconnect();
            onNetworkChange();
        }
    };


}
