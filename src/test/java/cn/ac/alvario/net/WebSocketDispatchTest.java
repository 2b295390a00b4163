package cn.ac.alvario.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import cn.ac.alvario.Harness;
import cn.ac.alvario.business.AbstACWebSocketMessageHandler;
import cn.ac.alvario.model.cmd.CmdNotify;
import cn.ac.alvario.model.cmd.CmdSendFriendRequestResult;
import cn.ac.alvario.utils.DefaultGson;

import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A frame from the server reaches, through WebSocketService and WebSocketManager, the handler
 * registered for its cmdType, parsed by AbstACWebSocketMessageHandler; others do not get it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketDispatchTest {
    private final List<CmdNotify> notifies = new CopyOnWriteArrayList<>();
    private final List<CmdSendFriendRequestResult> others = new CopyOnWriteArrayList<>();

    // WebSocketManager keeps handlers softly: the test holds them
    private final AbstACWebSocketMessageHandler<CmdNotify> notifyHandler = new AbstACWebSocketMessageHandler<CmdNotify>() {
        @NonNull
        @Override
        protected Gson getGson() {
            return DefaultGson.getGson();
        }

        @Override
        protected void onMessage(CmdNotify cmd) {
            notifies.add(cmd);
        }
    };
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
        assertEquals("CmdNotify", notifyHandler.getCmdType());
        WebSocketManager.getInstance().registerHandler(notifyHandler);
        WebSocketManager.getInstance().registerHandler(otherHandler);
        Harness.login();

        CmdNotify cmd = new CmdNotify();
        cmd.notify = "server maintenance";
        cmd.seq = 987654;
        assertEquals(1, Harness.push(cmd));

        assertTrue("no CmdNotify reached its handler", Harness.idleUntil(() -> !notifies.isEmpty(), 10000));
        assertEquals("server maintenance", notifies.get(0).notify);
        assertEquals(987654, notifies.get(0).seq);
        assertTrue(others.isEmpty());
    }
}
