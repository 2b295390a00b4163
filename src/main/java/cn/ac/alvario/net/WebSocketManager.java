/*
 * Process-wide singleton that links app code to WebSocketService. connect only starts the service
 * with a URL in an intent; the service registers itself here through bindService in its onCreate
 * and is held weakly, so each control or send method does nothing (sends return 0) while no
 * service is bound. Message handlers are grouped by their command type, and the service looks them
 * up with getHandlerByCmdType for any incoming message that has no pending per-sequence callback.
 * State observers sit in one container that the service reads when a socket opens, fails or
 * closes.
 */
package cn.ac.alvario.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import cn.ac.alvario.model.cmd.Cmd;
import cn.ac.alvario.utils.LogUtils;
import cn.ac.alvario.utils.SoftObservableContainer;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.List;

public class WebSocketManager {
    public interface WebSocketStateObserver {
        void onOpen();

        void onError(int code);

        void onClose();
    }

    /**
     * registerHandler and unregisterHandler both look up by getCmdType, so it must return the same
     * non-empty value on both calls or the handler cannot be removed.
     */
    public interface WebSocketMessageHandler {
        String getCmdType();

        void onMessage(long seq, String msg);
    }


    private static final int DEFAULT_TIME_OUT = 5; //5秒
    private static final int DEFAULT_READ_TIME_OUT = 10; //10秒


    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialisation
     * makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static final WebSocketManager INSTANCE = new WebSocketManager();
    }

    public static WebSocketManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private WebSocketManager() {

    }

    /**
     * Null until bindService runs and again after unbindService; the weak reference does not keep
     * the service from being collected, which isBinded also reflects.
     */
    private WeakReference<WebSocketService> mService;
    private SoftObservableContainer<WebSocketStateObserver> stateObserver = new SoftObservableContainer<>();
    /**
     * Keyed by command type; a container is created on the first registration of its type and is
     * not removed here, even when it empties.
     */
    private ArrayMap<String, SoftObservableContainer<WebSocketMessageHandler>> handlers = new ArrayMap<>();


    public void registerHandler(WebSocketMessageHandler handler) {
        String cmdType = handler.getCmdType();
        if (TextUtils.isEmpty(cmdType)) {
            throw new IllegalArgumentException(String.format("%s cmdType could not be null, " +
                    "method getCmdType() must not return a null or empty String", handler.getClass().getName()));
        }

        SoftObservableContainer<WebSocketMessageHandler> observable = handlers.get(cmdType);
        if (observable == null) {
            observable = new SoftObservableContainer<>();
            handlers.put(cmdType, observable);
        }
        observable.registerObserver(handler);
    }

    public void unregisterHandler(WebSocketMessageHandler handler) {
        String cmdType = handler.getCmdType();
        if (TextUtils.isEmpty(cmdType)) {
            throw new IllegalArgumentException(String.format("%s cmdType could not be null, " +
                    "method getCmdType() must not return a null or empty String", handler.getClass().getName()));
        }

        SoftObservableContainer<WebSocketMessageHandler> observable = handlers.get(cmdType);
        if (observable == null) {
            // Only a type that never had a registered handler reaches this throw; an empty
            // container from earlier registrations passes through to unregisterObserver.
            throw new IllegalStateException("Handler " + handler + " was not registered.");
        }
        observable.unregisterObserver(handler);
    }

    /*package scope*/
    SparseArray<SoftReference<WebSocketMessageHandler>> getHandlerByCmdType(String cmdType) {
        // Null means no handler was ever registered for the type; the service then drops the
        // message, and otherwise it skips entries whose soft reference was cleared.
        SoftObservableContainer<WebSocketMessageHandler> observable = handlers.get(cmdType);
        if (observable == null) {
            return null;
        }
        return observable.getObserversDirect();
    }

    public void registerStateObserver(WebSocketStateObserver observer) {
        stateObserver.registerObserver(observer);
    }

    public void unregisterStateObserver(WebSocketStateObserver observer) {
        stateObserver.unregisterObserver(observer);
    }


    /*package scope*/
    List<WebSocketStateObserver> getStateObservers(){
        return stateObserver.getObservers();
    }

    /**
     * The connect happens in the service's onStartCommand, which ignores a URL equal to the one
     * its live socket already uses.
     */
    public synchronized void connect(Context ctx,String url){
        Intent intent = new Intent(ctx, WebSocketService.class);
        intent.putExtra(WebSocketService.INTENT_KEY_CONNECT_URL, url);
        ctx.startService(intent);
    }

    private WebSocketService getService() {
        if (mService == null) {
            return null;
        }
        return mService.get();
    }

    public boolean isBinded(){
        return getService() != null;
    }

    public synchronized void disconnect(){
        WebSocketService service = getService();
        if (service == null) return;
        service.disconnect();
    }

    public synchronized void reconnect(){
        WebSocketService service = getService();
        if (service == null) return;
        service.reconnect();
    }

    /**
     * Unlike disconnect, this also stops the service, so a later connect must start it again.
     */
    public synchronized void reset(){
        WebSocketService service = getService();
        if (service == null) return;
        service.close();
    }

    /*package scope*/
    long send(String data) {
        // Zero is also the service's failure result, so callers cannot tell "no service" from
        // "send refused".
        WebSocketService service = getService();
        if (service == null) return 0;
        return service.send(data);
    }

    /*package scope*/
    long send(byte[] data) {
        WebSocketService service = getService();
        if (service == null) return 0;
        return service.send(data);
    }

    /*package scope*/
    long send(InputStream file, WS.DisposableMessageCallBack callBack) {
        WebSocketService service = getService();
        if (service == null) return 0;
        return service.send(file);
    }

    /*package scope*/
    long send(Cmd cmd, WS.DisposableMessageCallBack callBack) {
        // Returns the sequence number the service assigned to the command, or 0 when nothing was
        // sent.
        WebSocketService service = getService();
        if (service == null){
            LogUtils.LOGE("WebSocketService is null  "+cmd);
            return 0;
        }
        return service.send(cmd,callBack);
    }

    /*package scope*/
    void cancelCallback(long id, WS.DisposableMessageCallBack callBack) {
        WebSocketService service = getService();
        if (service == null) {
            // With no service, the caller's callback (if any) is failed with id 0 instead of being removed.
            if (callBack != null) callBack.onError(0L);
            return;
        }
        service.cancelCallback(id, callBack);
    }

    /*package scope*/
    void bindService(WebSocketService service) {
        if (service == null) {
            throw new NullPointerException("WebSocketService could not be null");
        }
        mService = new WeakReference<>(service);
    }

    /*package scope*/
    void unbindService() {
        mService = null;
    }
}
