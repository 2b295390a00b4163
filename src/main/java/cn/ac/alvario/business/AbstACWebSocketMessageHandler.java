package cn.ac.alvario.business;

import androidx.annotation.NonNull;

import cn.ac.alvario.model.cmd.Cmd;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.utils.LogUtils;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A websocket handler for one Cmd type. The cmdType it registers under is the simple name of T,
 * read from the generic superclass, so a subclass must name T directly, e.g.
 * {@code new AbstACWebSocketMessageHandler<CmdNotify>() {...}}. Messages are parsed into T with
 * getGson() and handed to onMessage(T) on the socket's thread.
 */
public abstract class AbstACWebSocketMessageHandler<T extends Cmd> implements WebSocketManager.WebSocketMessageHandler {
    private final Class<T> clazz;

    @SuppressWarnings("unchecked")
    protected AbstACWebSocketMessageHandler() {
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            throw new IllegalStateException("Generic type must be declared");
        }
        Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
        if (!(arg instanceof Class)) {
            throw new ClassCastException("Generic type must be subclass of Cmd");
        }
        clazz = (Class<T>) arg;
    }

    @Override
    public String getCmdType() {
        return clazz.getSimpleName();
    }

    @Override
    public void onMessage(long seq, String json) {
        T cmd;
        try {
            cmd = getGson().fromJson(json, clazz);
        } catch (Exception e) {
            LogUtils.LOGE("", "could not parse " + clazz.getSimpleName() + " seq " + seq, e);
            return;
        }
        if (cmd == null) {
            return;
        }
        onMessage(cmd);
    }

    @NonNull
    protected abstract Gson getGson();

    protected abstract void onMessage(T cmd);
}
