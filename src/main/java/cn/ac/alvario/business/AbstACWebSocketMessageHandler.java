package cn.ac.alvario.business;

import androidx.annotation.NonNull;

import cn.ac.alvario.model.cmd.Cmd;
import cn.ac.alvario.net.WebSocketManager;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;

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
        clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    @Override
    public String getCmdType() {
        return clazz.getSimpleName();
    }

    @Override
    public void onMessage(long seq, String json) {
        onMessage(getGson().fromJson(json, clazz));
    }

    @NonNull
    protected abstract Gson getGson();

    protected abstract void onMessage(T cmd);
}
