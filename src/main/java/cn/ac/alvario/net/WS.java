/*
 * Static shortcuts over the WebSocketManager singleton. Each send overload forwards its payload
 * and returns the manager's call id, and cancel hands an id and a callback back to the manager.
 * Command sends may carry a DisposableMessageCallBack whose methods receive that id; the text,
 * byte-array and stream sends take no callback.
 */
package cn.ac.alvario.net;

import cn.ac.alvario.model.cmd.Cmd;

import java.io.InputStream;

import okio.ByteString;

public class WS {
    public interface DisposableMessageCallBack {
        void onError(long callId);

        void onMessage(long callId, String message);

        void onMessage(long callId, ByteString bytes);
    }

    public static long send(String cmd){
        return WebSocketManager.getInstance().send(cmd);
    }

    public static long send(byte[] cmd) {
        return WebSocketManager.getInstance().send(cmd);
    }

    public static long send(InputStream stream) {
        return WebSocketManager.getInstance().send(stream, null);
    }

    public static long send(Cmd cmd){
        return send(cmd, null);
    }

    public static long send(Cmd cmd, DisposableMessageCallBack disposableMessageCallBack){
        return WebSocketManager.getInstance().send(cmd, disposableMessageCallBack);
    }

    public static void cancel(long callId, WS.DisposableMessageCallBack disposableMessageCallBack){
        WebSocketManager.getInstance().cancelCallback(callId, disposableMessageCallBack);
    }
}
