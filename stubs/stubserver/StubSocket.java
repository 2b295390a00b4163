/*
 * Part of the stand-in for the cloud service (see StubServer): it cannot be had here.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stands in for the cloud service's websocket (part of {@link StubServer}): clients connect with
 * {@code /?client=kefu-client&accountId=ID&accessToken=TOKEN}, text frames are cmds
 * {@code {"cmdType": <Cmd class simple name>, "seq": ...}}; replies echo the seq, events the
 * service starts itself carry seq 0.
 */
class StubSocket extends WebSocketServer {
    private final StubServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    private final ScheduledExecutorService later = Executors.newSingleThreadScheduledExecutor(r -> StubServer.daemon(r, "stub-ws-later"));
    private volatile Exception startError;
    private final List<Runnable> heldReports = new ArrayList<>();
    private boolean holdReports; // guarded by heldReports

    /** Who is on a connection: the login's account id and the token it came with. */
    private static final class Session {
        final long accountId;
        final String token;

        Session(long accountId, String token) {
            this.accountId = accountId;
            this.token = token;
        }
    }

    StubSocket(StubServer server, InetSocketAddress address) {
        super(address);
        this.server = server;
        setReuseAddr(true);
    }

    void startAndWait() throws java.io.IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) throw new java.io.IOException("websocket did not start");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (startError != null) throw new java.io.IOException(startError);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> q = new java.util.HashMap<>();
        String query = URI.create(handshake.getResourceDescriptor()).getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i).toLowerCase(java.util.Locale.ROOT), kv.substring(i + 1));
            }
        }
        String token = q.get("accesstoken");
        JsonObject login = server.loginByToken(token);
        long accountId;
        try {
            accountId = Long.parseLong(q.get("accountid"));
        } catch (RuntimeException e) {
            accountId = -1;
        }
        if (login == null || StubServer.num(login.getAsJsonObject("account"), "id") != accountId) {
            conn.send(notify("Auth failed"));
            conn.close(1008, "auth failed");
            return;
        }
        if (server.verbose) System.out.println("ws open: account " + accountId);
        conn.setAttachment(new Session(accountId, token));
        kickOthers(conn, accountId, token);
    }

    /** A login signing in with a newer token pushes its older connections out. */
    private void kickOthers(WebSocket conn, long accountId, String token) {
        for (WebSocket other : new ArrayList<>(getConnections())) {
            Session s = other.getAttachment();
            if (other != conn && s != null && s.accountId == accountId && !s.token.equals(token) && other.isOpen()) {
                other.send(notify("Kicked out"));
                other.close(1000, "kicked out");
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Session s = conn.getAttachment();
        if (s == null) return;
        if (server.verbose) System.out.println("ws <- " + text.replaceAll("(\"accessToken\":\")[^\"]*", "$1***"));
        JsonObject cmd;
        try {
            cmd = new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        long seq = StubServer.num(cmd, "seq");
        String type = StubServer.str(cmd, "cmdType");
        // what tests read back: the cmd and who sent it
        JsonObject rec = cmd.deepCopy();
        rec.addProperty("accountId", s.accountId);
        switch (type) {
            case "CmdSignIn":
                server.record("signIn", rec);
                if (server.loginByToken(StubServer.str(cmd, "accessToken")) == null
                        || StubServer.num(cmd, "accountId") != s.accountId) {
                    conn.send(notify("Auth failed"));
                }
                break;
            case "CmdRequestWechatAccountsAliveStatus": {
                JsonObject r = reply("CmdRequestWechatAccountsAliveStatusResp", seq);
                JsonObject status = new JsonObject();
                JsonElement ids = cmd.get("wechatAccountIds");
                for (Map.Entry<Long, Boolean> e : server.aliveStatus(s.accountId,
                        ids != null && ids.isJsonArray() ? ids.getAsJsonArray() : null).entrySet()) {
                    status.addProperty(String.valueOf(e.getKey()), e.getValue());
                }
                r.add("wechatAccountsAliveStatus", status);
                conn.send(r.toString());
                break;
            }
            case "CmdSendMessage": {
                JsonObject m = server.storeSent(s.accountId, cmd);
                if (m == null) break;
                boolean room = StubServer.num(m, "wechatChatroomId") != 0;
                JsonObject r = reply("CmdSendMessageResp", seq);
                r.add(room ? "chatroomMessage" : "friendMessage", m);
                conn.send(r.toString());
                long id = StubServer.num(m, "id");
                Runnable report = () -> {
                    JsonObject sent = server.markSent(id);
                    JsonObject result = reply("CmdSendMessageResult", 0);
                    result.addProperty(room ? "chatroomMessageId" : "friendMessageId", id);
                    result.addProperty("sendStatus", StubServer.num(sent, "sendStatus"));
                    result.addProperty("wechatTime", StubServer.num(sent, "wechatTime"));
                    if (conn.isOpen()) conn.send(result.toString());
                };
                // the device reports delivery a moment later (or when released, while held)
                synchronized (heldReports) {
                    if (holdReports) heldReports.add(report);
                    else later.schedule(report, 300, TimeUnit.MILLISECONDS);
                }
                break;
            }
            case "CmdNewMessageResp":
                server.markFetched(s.accountId, StubServer.num(cmd, "friendMessageId"));
                server.markFetched(s.accountId, StubServer.num(cmd, "chatroomMessageId"));
                break;
            case "CmdSwitchKefuStatus": {
                boolean online = StubServer.bool(cmd, "online");
                server.setKefuOnline(s.accountId, online);
                JsonObject r = reply("CmdSwitchKefuStatus", seq);
                r.addProperty("online", online);
                conn.send(r.toString());
                break;
            }
            case "CmdSendFriendRequest":
                server.record("friendRequest", rec);
                conn.send(reply("CmdSendFriendRequestResult", seq).toString());
                break;
            case "CmdFetchMoment": {
                server.record("fetchMoment", rec);
                long wechatAccountId = StubServer.num(cmd, "wechatAccountId");
                long friendId = StubServer.num(cmd, "wechatFriendId");
                JsonObject r = reply("CmdFetchMomentResult", seq);
                r.addProperty("wechatFriendId", friendId);
                r.addProperty("wechatAccountId", wechatAccountId);
                r.add("result", server.moments(s.accountId, wechatAccountId, friendId,
                        StubServer.num(cmd, "createTimeSec"), (int) StubServer.num(cmd, "count"), StubServer.str(cmd, "prevSnsId")));
                conn.send(r.toString());
                break;
            }
            case "CmdDownloadMomentImages": {
                JsonObject r = reply("CmdDownloadMomentImagesResult", seq);
                r.addProperty("wechatAccountId", StubServer.num(cmd, "wechatAccountId"));
                r.addProperty("snsId", StubServer.str(cmd, "snsId"));
                r.add("urls", cmd.has("urls") ? cmd.get("urls") : new JsonArray());
                conn.send(r.toString());
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        if (server.verbose) System.out.println("ws close " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    /** Sends to every open, signed-in connection; returns how many. */
    int pushAll(String json) {
        int n = 0;
        for (WebSocket c : new ArrayList<>(getConnections())) {
            if (c.isOpen() && c.getAttachment() != null) {
                c.send(json);
                n++;
            }
        }
        return n;
    }

    /** Sends to the connections of one login. */
    void sendTo(long accountId, String json) {
        for (WebSocket c : new ArrayList<>(getConnections())) {
            Session s = c.getAttachment();
            if (c.isOpen() && s != null && s.accountId == accountId) c.send(json);
        }
    }

    /** While held, delivery reports wait; releasing sends the held ones at once. */
    void holdDeliveryReports(boolean hold) {
        synchronized (heldReports) {
            holdReports = hold;
            if (!hold) {
                for (Runnable r : heldReports) later.execute(r);
                heldReports.clear();
            }
        }
    }

    boolean isOnline(long accountId) {
        for (WebSocket c : new ArrayList<>(getConnections())) {
            Session s = c.getAttachment();
            if (c.isOpen() && s != null && s.accountId == accountId) return true;
        }
        return false;
    }

    private static JsonObject reply(String type, long seq) {
        JsonObject r = new JsonObject();
        r.addProperty("cmdType", type);
        r.addProperty("seq", seq);
        return r;
    }

    private static String notify(String what) {
        JsonObject n = reply("CmdNotify", 0);
        n.addProperty("notify", what);
        return n.toString();
    }
}
