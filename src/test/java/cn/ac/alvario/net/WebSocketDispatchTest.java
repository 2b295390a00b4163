/*
 * Checks websocket routing: a CmdNotify pushed by the server reaches only the handler whose cmd
 * type matches, parsed with the app's Gson, and a cmd sent after the server closed the socket with
 * code 1000 still gets a reply. The lists are copy-on-write so they can be read while other
 * threads add to them.
 */
package cn.ac.alvario.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import cn.ac.alvario.Harness;
import cn.ac.alvario.business.AbstACWebSocketMessageHandler;
import cn.ac.alvario.model.cmd.CmdNotify;
import cn.ac.alvario.model.cmd.CmdRequestWechatAccountsAliveStatus;
import cn.ac.alvario.model.cmd.CmdSendFriendRequestResult;
import cn.ac.alvario.utils.DefaultGson;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okio.ByteString;

import org.java_websocket.WebSocket;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * A frame from the server reaches, through WebSocketService and WebSocketManager, the handler
 * registered for its cmdType, parsed by AbstACWebSocketMessageHandler; others do not get it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketDispatchTest {
    /**
     * Every CmdNotify delivered to notifyHandler.
     */
    private final List<CmdNotify> notifies = new CopyOnWriteArrayList<>();
    /**
     * Any CmdSendFriendRequestResult delivered; it must stay empty, as a CmdNotify must not reach
     * this handler.
     */
    private final List<CmdSendFriendRequestResult> others = new CopyOnWriteArrayList<>();

    // WebSocketManager keeps handlers softly: the test holds them
    private final AbstACWebSocketMessageHandler<CmdNotify> notifyHandler = new AbstACWebSocketMessageHandler<CmdNotify>() {
        @NonNull
        @Override
        protected Gson getGson() {
            // The app's own Gson, so the cmd is parsed as the app parses it.
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdNotify cmd) {
            notifies.add(cmd);
        }
    };
    /**
     * Registered only to show that a handler of another cmd type is not called.
     */
    private final AbstACWebSocketMessageHandler<CmdSendFriendRequestResult> otherHandler = new AbstACWebSocketMessageHandler<CmdSendFriendRequestResult>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdSendFriendRequestResult cmd) {
            others.add(cmd);
        }
    };

    @Test
    public void messageReachesHandlerOfItsCmdType() {
        // The handler's cmd type must be "CmdNotify" for the pushed CmdNotify to be routed to it.
        assertEquals("CmdNotify", notifyHandler.getCmdType());
        WebSocketManager.getInstance().registerHandler(notifyHandler);
        WebSocketManager.getInstance().registerHandler(otherHandler);
        Harness.login();

        CmdNotify cmd = new CmdNotify();
        cmd.notify = "server maintenance";
        cmd.seq = 987654;
        // Exactly one client is connected: the app's socket.
        assertEquals(1, Harness.push(cmd));

        assertTrue("no CmdNotify reached its handler", Harness.idleUntil(() -> !notifies.isEmpty(), 10000));
        assertEquals("server maintenance", notifies.get(0).notify);
        assertEquals(987654, notifies.get(0).seq);
        // The other cmd type's handler got nothing.
        assertTrue(others.isEmpty());
    }

    @Test
    public void cmdSentAfterTheServerClosedTheSocketNormallyGetsItsReply() throws Exception {
        Harness.login();
        // onError(0) comes once the closed socket's pending callbacks were failed
        AtomicInteger ended = new AtomicInteger();
        List<String> replies = new CopyOnWriteArrayList<>();
        // Counts onError calls; any count above zero marks the end of the closed socket.
        WebSocketManager.WebSocketStateObserver observer = new WebSocketManager.WebSocketStateObserver() {
            @Override public void onOpen() {}
            @Override public void onError(int code) { ended.incrementAndGet(); }
            @Override public void onClose() {}
        };
        // Records the reply text, or "error" when the call failed, so the assertion below shows
        // which came.
        WS.DisposableMessageCallBack callBack = new WS.DisposableMessageCallBack() {
            @Override public void onError(long callId) { replies.add("error"); }
            @Override public void onMessage(long callId, String message) { replies.add(message); }
            @Override public void onMessage(long callId, ByteString bytes) {}
        };
        WebSocketManager.getInstance().registerStateObserver(observer);
        // 1000 is the websocket code for a normal closure.
        closeServerSockets(1000, "normal");
        assertTrue(Harness.idleUntil(() -> ended.get() > 0, 10000));

        // A nonzero call id shows the send was accepted; the reply must then arrive within 10 s,
        // so the app needs a working socket again after the normal close.
        assertTrue(WS.send(new CmdRequestWechatAccountsAliveStatus(201), callBack) != 0);
        assertTrue("no reply", Harness.idleUntil(() -> !replies.isEmpty(), 10000));
        assertTrue(replies.get(0), replies.get(0).contains("CmdRequestWechatAccountsAliveStatusResp"));
        // Removed so later tests do not count on this observer.
        WebSocketManager.getInstance().unregisterStateObserver(observer);
    }

    /** Closes, from the in-process server's side, every open websocket with the given code. */
    private static void closeServerSockets(int code, String reason) throws Exception {
        // StubServer keeps its WebSocketServer in a private field named socket; reflection reaches
        // it to list the open connections.
        Field f = StubServer.class.getDeclaredField("socket");
        f.setAccessible(true);
        for (WebSocket conn : ((WebSocketServer) f.get(Harness.server())).getConnections()) {
            conn.close(code, reason);
        }
    }
}
