/*
 * Stand-in for the cloud service (its HTTP API, websocket and object store): it cannot be had here.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stands in for the cloud service the app is a client of (its HTTP API, its websocket and the object
 * store the app uploads to), which cannot be had here. Loopback only; data from seed.json beside this
 * file, and from what clients send. Bare JSON models, errors by HTTP status.
 *
 * Start: {@code StubServer.main("API_PORT", "WS_PORT")} or {@link #start(int, int)}
 * (0 = a free port).
 */
public class StubServer {
    public static final String HOST = "127.0.0.1";
    /**
     * The object store's host name in what this server hands out. OSS SDK 2.9.5 sets no Host header for
     * an IP endpoint (ClientConfiguration.ipWithHeader, which the app leaves null: OkHttp then throws),
     * and Robolectric counts any name that resolves as an IP address: so a name that never resolves,
     * which the app's host (tests and AppLauncher, through Harness) routes here by a proxy selector.
     */
    public static final String OBJECT_HOST = "objects.alvario.test";
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    static final String ZERO_DATE = "0001-01-01T00:00:00";
    private static final String WRONG_PASSWORD = "账号或者密码不正确.";
    private static final String WRONG_CODE = "验证码输入有误";

    final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private StubSocket socket;
    boolean verbose;

    // seed and state; guarded by this
    private JsonObject tenant;
    private JsonObject oem;
    private final List<JsonObject> logins = new ArrayList<>();
    final Map<Long, JsonObject> wechatAccounts = new TreeMap<>();
    private final Map<Long, JsonObject> friends = new TreeMap<>();
    private final Map<Long, JsonObject> rooms = new TreeMap<>();
    private final List<JsonObject> groupings = new ArrayList<>();
    private final List<JsonObject> moments = new ArrayList<>();
    private final Map<Long, JsonObject> friendMessages = new TreeMap<>();
    private final Map<Long, JsonObject> roomMessages = new TreeMap<>();
    private final Set<Long> unfetched = new HashSet<>();
    private long nextId = 100000;
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private final Set<String> captchaRequired = new HashSet<>();
    private final Set<String> stsTokens = new HashSet<>();
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<Long, Boolean> kefuOnline = new HashMap<>();
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();

    /** Starts the server on loopback; a port of 0 takes a free one. */
    public static StubServer start(int apiPort, int wsPort) throws IOException {
        StubServer s = new StubServer();
        s.loadSeed();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), apiPort), 50);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub-http")));
        s.http.start();
        s.socket = new StubSocket(s, new InetSocketAddress(InetAddress.getByName(HOST), wsPort));
        s.socket.startAndWait();
        return s;
    }

    public static void main(String[] args) throws Exception {
        int api = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int ws = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StubServer s = start(api, ws);
        s.verbose = true;
        System.out.println("Stand-in server: http://" + HOST + ":" + s.apiPort() + "  ws://" + HOST + ":" + s.wsPort());
        System.out.println("Key-check QR content:");
        System.out.println(s.qrContent());
        System.out.println("Logins: kefu01 / kefu01pass, kefu02 / kefu02pass. Push events: POST /control/push with a cmd JSON.");
        Thread.currentThread().join();
    }

    /** Where the OSS SDK 2.9.5 puts objects: it PUTs to http://OBJECT_HOST:PORT/KEY and hands out http://OBJECT_HOST/KEY. */
    public String objectEndpoint() {
        return "http://" + OBJECT_HOST + ":" + apiPort();
    }

    public int apiPort() {
        return http.getAddress().getPort();
    }

    public int wsPort() {
        return socket.getPort();
    }

    /** The JSON to put in the key-check QR content. */
    public String qrContent() {
        JsonObject o = new JsonObject();
        o.addProperty("host", HOST);
        o.addProperty("apiPort", apiPort());
        o.addProperty("wsPort", wsPort());
        o.addProperty("sslOff", true);
        return o.toString();
    }

    public void stop() {
        http.stop(0);
        try {
            socket.stop(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- public API for runs and tests

    /**
     * Pushes a cmd (JSON with cmdType) to every open client; returns how many got it. A CmdNewMessage
     * whose message has no id is stored first (id, times, tenant filled in) and stays unfetched
     * until a CmdNewMessageResp names it.
     */
    public int push(String cmdJson) {
        JsonObject cmd = new JsonParser().parse(cmdJson).getAsJsonObject();
        if (!cmd.has("seq")) cmd.addProperty("seq", 0);
        if ("CmdNewMessage".equals(str(cmd, "cmdType"))) {
            synchronized (this) {
                for (String field : new String[]{"friendMessage", "chatroomMessage"}) {
                    if (cmd.has(field) && cmd.get(field).isJsonObject()) {
                        JsonObject m = cmd.getAsJsonObject(field);
                        if (num(m, "id") == 0) storeIncoming(m, field.equals("chatroomMessage"));
                    }
                }
            }
        }
        return socket.pushAll(cmd.toString());
    }

    /** Stores and pushes a chat partner's text (roomId 0 = from friendId) as CmdNewMessage; returns the message id. */
    public long pushNewMessage(long wechatAccountId, long friendId, long roomId, int msgType, String content) {
        JsonObject m = new JsonObject();
        m.addProperty("wechatAccountId", wechatAccountId);
        m.addProperty("wechatFriendId", roomId == 0 ? friendId : 0);
        m.addProperty("wechatChatroomId", roomId);
        m.addProperty("msgType", msgType);
        m.addProperty("content", content);
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmdType", "CmdNewMessage");
        cmd.addProperty("seq", 0);
        synchronized (this) {
            storeIncoming(m, roomId != 0);
        }
        cmd.add(roomId != 0 ? "chatroomMessage" : "friendMessage", m);
        socket.pushAll(cmd.toString());
        return num(m, "id");
    }

    /** While held, the device's delivery reports (CmdSendMessageResult) wait; releasing sends those held. */
    public void holdDeliveryReports(boolean hold) {
        socket.holdDeliveryReports(hold);
    }

    /**
     * What clients sent, by kind: feedback, pushRegist, friendRequest, allot, signIn, fetchMoment,
     * signout.
     */
    public synchronized List<JsonObject> received(String kind) {
        List<JsonObject> l = received.get(kind);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** The text shown in the captcha of that session (what a person reads off the image). */
    public synchronized String captchaText(String sessionId) {
        return captchas.get(sessionId);
    }

    /** Whether a stored message is still unfetched (not yet acknowledged by CmdNewMessageResp). */
    public synchronized boolean isUnfetched(long messageId) {
        return unfetched.contains(messageId);
    }

    /** A stored friend or room message by id (a copy), or null. */
    public synchronized JsonObject message(long id) {
        JsonObject m = friendMessages.containsKey(id) ? friendMessages.get(id) : roomMessages.get(id);
        return m == null ? null : m.deepCopy();
    }

    /** A friend's current record (a copy), or null. */
    public synchronized JsonObject friend(long id) {
        JsonObject f = friends.get(id);
        return f == null ? null : f.deepCopy();
    }

    /** The kefu online status a login last switched to (null = never switched). */
    public synchronized Boolean kefuOnline(long accountId) {
        return kefuOnline.get(accountId);
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("stubserver/seed.json not on the class path");
            JsonObject seed = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            tenant = seed.getAsJsonObject("tenant");
            oem = seed.getAsJsonObject("oem");
            for (JsonElement e : seed.getAsJsonArray("logins")) logins.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("wechatAccounts")) wechatAccounts.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("friends")) friends.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("chatrooms")) rooms.put(num(e.getAsJsonObject(), "id"), e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("groupings")) groupings.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("moments")) moments.add(e.getAsJsonObject());
            for (JsonElement e : seed.getAsJsonArray("friendMessages")) seedMessage(e.getAsJsonObject(), friendMessages);
            for (JsonElement e : seed.getAsJsonArray("chatroomMessages")) seedMessage(e.getAsJsonObject(), roomMessages);
        }
        // the images the seeded moments show live in the object store
        for (JsonObject m : moments) {
            for (JsonElement u : m.getAsJsonObject("momentEntity").getAsJsonArray("urls")) {
                String key = objectKey(URI.create(u.getAsString()).getRawPath());
                if (key.endsWith(".png")) objects.put(key, Captcha.solidPng(key.hashCode()));
            }
        }
    }

    private void seedMessage(JsonObject m, Map<Long, JsonObject> into) {
        long id = num(m, "id");
        fillMessage(m);
        into.put(id, m);
        unfetched.add(id);
        nextId = Math.max(nextId, id + 1);
    }

    /** Completes a message with the fields the service keeps on every message. */
    private void fillMessage(JsonObject m) {
        JsonObject account = wechatAccounts.get(num(m, "wechatAccountId"));
        m.addProperty("accountId", account == null ? 0 : num(account, "accountId"));
        m.addProperty("tenantId", num(tenant, "id"));
        if (!m.has("createTime")) m.addProperty("createTime", date(System.currentTimeMillis()));
        if (!m.has("wechatTime")) m.addProperty("wechatTime", System.currentTimeMillis());
        if (!m.has("msgSvrId")) m.addProperty("msgSvrId", String.valueOf(6120000000000000000L + num(m, "id")));
        if (!m.has("deleteTime")) m.addProperty("deleteTime", ZERO_DATE);
        for (String f : new String[]{"wechatFriendId", "wechatChatroomId", "msgSubType", "origin", "sendStatus", "synergyAccountId", "msgId"}) {
            if (!m.has(f)) m.addProperty(f, 0);
        }
        for (String f : new String[]{"isSend", "isDeleted", "recalled"}) {
            if (!m.has(f)) m.addProperty(f, false);
        }
    }

    private void storeIncoming(JsonObject m, boolean room) {
        long id = nextId++;
        m.addProperty("id", id);
        m.addProperty("isSend", false);
        fillMessage(m);
        (room ? roomMessages : friendMessages).put(id, m);
        unfetched.add(id);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String rawPath = rawPath(ex.getRequestURI());
            String path = rawPath.toLowerCase(Locale.ROOT);
            if (verbose) System.out.println(method + " " + rawPath);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/") || path.equals("/token") || path.startsWith("/control/")) {
                route(ex, method, path, q);
            } else if (method.equals("PUT")) {
                putObject(ex, rawPath);
            } else if (method.equals("GET")) {
                getObject(ex, rawPath);
            } else {
                send(ex, 404, "");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws IOException {
        // calls without a token
        switch (method + " " + path) {
            case "GET /api/tenantoempro/getoem":
                getOem(ex, q);
                return;
            case "POST /token":
                token(ex, form(body(ex)));
                return;
            case "GET /api/account/getverifycode":
                verifyCode(ex);
                return;
            case "POST /control/push":
                JsonObject r = new JsonObject();
                r.addProperty("sent", push(new String(body(ex), StandardCharsets.UTF_8)));
                send(ex, 200, r.toString());
                return;
            default:
                break;
        }
        JsonObject login = authorised(ex);
        if (login == null) {
            send(ex, 401, "{\"message\":\"Authorization has been denied for this request.\"}");
            return;
        }
        long me = num(login.getAsJsonObject("account"), "id");
        switch (method + " " + path) {
            case "GET /api/account/self": {
                JsonObject o = new JsonObject();
                o.add("account", login.getAsJsonObject("account").deepCopy());
                o.add("privilegeFrags", login.get("privilegeFrags").deepCopy());
                o.add("tenant", tenant.deepCopy());
                send(ex, 200, o.toString());
                return;
            }
            case "GET /api/account/signout":
                synchronized (this) {
                    accessTokens.remove(bearer(ex));
                }
                record("signout", login.getAsJsonObject("account"));
                send(ex, 200, "");
                return;
            case "GET /api/aliyunosssts":
                send(ex, 200, sts().toString());
                return;
            case "GET /api/wechataccount": {
                JsonObject a = ownedAccount(me, lng(q, "id"));
                if (a == null) send(ex, 404, "");
                else send(ex, 200, accountModel(a).toString());
                return;
            }
            case "GET /api/wechatchatroom/list": {
                JsonArray out = new JsonArray();
                synchronized (this) {
                    for (JsonObject r : rooms.values()) {
                        if (num(r, "accountId") == me && !bool(r, "isDeleted")) out.add(r.deepCopy());
                    }
                }
                send(ex, 200, out.toString());
                return;
            }
            case "GET /api/wechatfriend/list": {
                long prevId = lng(q, "previd");
                long count = q.containsKey("count") ? lng(q, "count") : 100;
                JsonArray out = new JsonArray();
                synchronized (this) {
                    for (JsonObject f : friends.values()) {
                        if (out.size() >= count) break;
                        if (num(f, "id") > prevId && num(f, "accountId") == me && !bool(f, "isDeleted")) out.add(f.deepCopy());
                    }
                }
                send(ex, 200, out.toString());
                return;
            }
            case "GET /api/wechatgroup/list": {
                long type = lng(q, "grouptype");
                JsonArray out = new JsonArray();
                synchronized (this) {
                    for (JsonObject g : groupings) {
                        if (num(g, "groupType") == type && num(g, "departmentId") == num(login, "departmentId")) out.add(g.deepCopy());
                    }
                }
                send(ex, 200, out.toString());
                return;
            }
            case "GET /api/wechatfriend/getbywechataccountidandwechatfriendid": {
                JsonObject f;
                synchronized (this) {
                    f = friends.get(lng(q, "wechatfriendid"));
                    f = f != null && num(f, "wechatAccountId") == lng(q, "wechataccountid") ? f.deepCopy() : null;
                }
                if (f == null) send(ex, 404, "");
                else send(ex, 200, f.toString());
                return;
            }
            case "GET /api/friendmessage/listunfetchedmessages":
                send(ex, 200, unfetchedOf(me, friendMessages).toString());
                return;
            case "GET /api/chatroommessage/listunfetchedmessages":
                send(ex, 200, unfetchedOf(me, roomMessages).toString());
                return;
            case "POST /api/wechatchatroom/chatroomoperate":
                chatroomOperate(ex, me, jsonBody(ex));
                return;
            case "POST /api/feedback/createfeedback": {
                JsonObject fb = jsonBody(ex);
                fb.addProperty("accountId", me);
                record("feedback", fb);
                send(ex, 200, "");
                return;
            }
            case "GET /api/wechataccount/fetchmoment":
                // the service answers this one with a string holding the JSON list
                send(ex, 200, gson.toJson(moments(me, lng(q, "wechataccountid"), 0, lng(q, "createtimesec"),
                        (int) lng(q, "count"), q.get("prevsnsid")).toString()));
                return;
            case "POST /api/pushinfo/regist": {
                JsonObject p = jsonBody(ex);
                p.addProperty("accountId", me);
                record("pushRegist", p);
                send(ex, 200, "");
                return;
            }
            case "GET /api/account/mydepartmentaccountsfortransfer":
                send(ex, 200, transferAccounts(login).toString());
                return;
            case "PUT /api/wechatfriend/allot":
                allot(ex, me, q, false);
                return;
            case "PUT /api/wechatchatroom/allot":
                allot(ex, me, q, true);
                return;
            default:
                send(ex, 404, "");
        }
    }

    private void getOem(HttpExchange ex, Map<String, String> q) throws IOException {
        String url = q.get("url");
        // The app encodes the url itself and Retrofit encodes it again.
        while (url != null && url.contains("%")) url = urlDecode(url);
        if (url == null || !normaliseUrl(url).equals(normaliseUrl(str(oem, "url")))) {
            send(ex, 404, "");
            return;
        }
        JsonObject o = oem.deepCopy();
        o.remove("url");
        o.addProperty("oemData", HOST);
        o.addProperty("apiPort", String.valueOf(apiPort()));
        o.addProperty("wsPort", String.valueOf(wsPort()));
        o.addProperty("sslOff", true);
        o.addProperty("endPoint", objectEndpoint());
        send(ex, 200, o.toString());
    }

    private static String normaliseUrl(String url) {
        String u = url.trim().toLowerCase(Locale.ROOT).replaceFirst("^[a-z]+://", "");
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String grant = form.get("grant_type");
        JsonObject login = null;
        if ("password".equals(grant)) {
            String user = form.get("username");
            String code = ex.getRequestHeaders().getFirst("verifyCode");
            String session = ex.getRequestHeaders().getFirst("verifySessionId");
            synchronized (this) {
                if (user != null && captchaRequired.contains(user.toLowerCase(Locale.ROOT))) {
                    String expected = session == null ? null : captchas.remove(session);
                    if (expected == null || code == null || !expected.equalsIgnoreCase(code.trim())) {
                        send(ex, 400, error(WRONG_CODE, WRONG_CODE));
                        return;
                    }
                }
                for (JsonObject l : logins) {
                    if (str(l, "userName").equalsIgnoreCase(String.valueOf(user)) && str(l, "password").equals(form.get("password"))) {
                        login = l;
                    }
                }
                if (login == null) {
                    if (user != null) captchaRequired.add(user.toLowerCase(Locale.ROOT));
                    send(ex, 400, error(WRONG_PASSWORD, WRONG_PASSWORD));
                    return;
                }
                captchaRequired.remove(user.toLowerCase(Locale.ROOT));
            }
        } else {
            send(ex, 400, error("unsupported_grant_type", "grant_type 不支持"));
            return;
        }
        long id = num(login.getAsJsonObject("account"), "id");
        JsonObject o = new JsonObject();
        synchronized (this) {
            String access = randomHex(24);
            accessTokens.put(access, id);
            o.addProperty("access_token", access);
            o.addProperty("token_type", "bearer");
            // Expiry is announced but not enforced. An entry leaves accessTokens only at signout
            // or when the server stops, so the token keeps working past these 86399 seconds, where
            // an OAuth bearer token is expected to lapse.
            o.addProperty("expires_in", 86399);
            // the app keeps it, but never refreshes: no refresh grant is served
            o.addProperty("refresh_token", randomHex(24));
        }
        send(ex, 200, o.toString());
    }

    private String error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o.toString();
    }

    private void verifyCode(HttpExchange ex) throws IOException {
        String session = randomHex(16);
        String text = Captcha.randomText(random);
        synchronized (this) {
            captchas.put(session, text);
        }
        JsonObject o = new JsonObject();
        o.addProperty("verifyCodeImage", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(Captcha.png(text, random)));
        o.addProperty("verifySessionId", session);
        send(ex, 200, o.toString());
    }

    private synchronized JsonObject sts() {
        JsonObject o = new JsonObject();
        String token = randomHex(32);
        stsTokens.add(token);
        o.addProperty("accessKeyId", "STS." + randomHex(8));
        o.addProperty("accessKeySecret", randomHex(16));
        o.addProperty("bucket", str(oem, "bucketName"));
        o.addProperty("endpoint", objectEndpoint());
        o.addProperty("ossType", "aliyun");
        o.addProperty("stsToken", token);
        // The one-hour period is only reported. stsTokens never drops a token, so the credentials
        // stay valid for as long as the server runs, whereas Alibaba Cloud STS credentials stop
        // working once their period ends.
        o.addProperty("validPeriodMs", 3600 * 1000L);
        return o;
    }

    private synchronized JsonObject ownedAccount(long me, long wechatAccountId) {
        JsonObject a = wechatAccounts.get(wechatAccountId);
        return a != null && num(a, "accountId") == me ? a : null;
    }

    private JsonObject accountModel(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.remove("accountId");
        o.remove("alive");
        return o;
    }

    private synchronized JsonArray unfetchedOf(long me, Map<Long, JsonObject> from) {
        JsonArray out = new JsonArray();
        for (JsonObject m : from.values()) {
            if (unfetched.contains(num(m, "id")) && num(m, "accountId") == me) out.add(m.deepCopy());
        }
        return out;
    }

    /** Moments of an account (friendId 0: its own) newest first, older than createTimeSec / after prevSnsId when given. */
    synchronized JsonArray moments(long me, long wechatAccountId, long friendId, long createTimeSec, int count, String prevSnsId) {
        List<JsonObject> list = new ArrayList<>();
        if (ownedAccount(me, wechatAccountId) == null) return new JsonArray();
        for (JsonObject m : moments) {
            if (num(m, "wechatAccountId") == wechatAccountId && num(m, "wechatFriendId") == friendId) list.add(m);
        }
        list.sort((a, b) -> Long.compare(num(b, "createTime"), num(a, "createTime")));
        JsonArray out = new JsonArray();
        boolean afterPrev = prevSnsId == null || prevSnsId.isEmpty();
        for (JsonObject m : list) {
            if (!afterPrev) {
                afterPrev = str(m, "snsId").equals(prevSnsId);
                continue;
            }
            if (createTimeSec > 0 && num(m, "createTime") >= createTimeSec) continue;
            if (count > 0 && out.size() >= count) break;
            JsonObject o = m.deepCopy();
            o.remove("wechatAccountId");
            o.remove("wechatFriendId");
            o.getAsJsonObject("momentEntity").addProperty("snsId", str(m, "snsId"));
            o.getAsJsonObject("momentEntity").addProperty("createTime", num(m, "createTime"));
            out.add(o);
        }
        return out;
    }

    private synchronized JsonArray transferAccounts(JsonObject login) {
        JsonArray out = new JsonArray();
        for (JsonObject l : logins) {
            if (l == login || num(l, "departmentId") != num(login, "departmentId")) continue;
            JsonObject a = l.getAsJsonObject("account");
            JsonObject o = new JsonObject();
            o.addProperty("id", num(a, "id"));
            o.addProperty("alive", socket.isOnline(num(a, "id")));
            o.addProperty("avatar", str(a, "avatar"));
            o.addProperty("memo", str(a, "memo"));
            o.addProperty("nickname", str(a, "nickname"));
            o.addProperty("realName", str(a, "realName"));
            o.addProperty("userName", str(a, "userName"));
            o.addProperty("departmentId", num(l, "departmentId"));
            out.add(o);
        }
        return out;
    }

    private void allot(HttpExchange ex, long me, Map<String, String> q, boolean room) throws IOException {
        long id = lng(q, room ? "wechatchatroomid" : "wechatfriendid");
        long to = lng(q, "toaccountid");
        JsonObject target;
        long wechatAccountId;
        synchronized (this) {
            target = (room ? rooms : friends).get(id);
            JsonObject toLogin = loginById(to);
            if (target == null || num(target, "accountId") != me || toLogin == null) {
                send(ex, 400, error("allot_failed", "无法转移"));
                return;
            }
            // the chat account goes with the contact only as far as this contact is concerned
            target.addProperty("accountId", to);
            wechatAccountId = num(target, "wechatAccountId");
        }
        JsonObject r = new JsonObject();
        r.addProperty("type", room ? "chatroom" : "friend");
        r.addProperty("id", id);
        r.addProperty("fromAccountId", me);
        r.addProperty("toAccountId", to);
        r.addProperty("notifyReceiver", Boolean.parseBoolean(q.get("notifyreceiver")));
        r.addProperty("comment", q.get("comment"));
        record("allot", r);
        send(ex, 200, "true");
        JsonObject changed = new JsonObject();
        changed.addProperty("cmdType", room ? "CmdChatroomInfoChanged" : "CmdFriendInfoChanged");
        changed.addProperty("seq", 0);
        changed.addProperty("wechatAccountId", wechatAccountId);
        changed.addProperty(room ? "wechatChatroomId" : "wechatFriendId", id);
        changed.addProperty("changeType", 3);
        socket.sendTo(me, changed.toString());
        changed.addProperty("changeType", 1);
        socket.sendTo(to, changed.toString());
    }

    private void chatroomOperate(HttpExchange ex, long me, JsonObject p) throws IOException {
        long wechatAccountId = num(p, "wechatAccountId");
        if (ownedAccount(me, wechatAccountId) == null) {
            send(ex, 400, error("operate_failed", "无权操作"));
            return;
        }
        if (num(p, "chatroomOperateType") == 7) {
            JsonObject room = new JsonObject();
            synchronized (this) {
                long id = nextId++;
                String name = "";
                try {
                    name = str(new JsonParser().parse(str(p, "extra")).getAsJsonObject(), "chatroomName");
                } catch (RuntimeException ignored) {
                    // no name given
                }
                room.addProperty("id", id);
                room.addProperty("wechatAccountId", wechatAccountId);
                room.addProperty("accountId", me);
                room.addProperty("tenantId", num(tenant, "id"));
                room.addProperty("groupId", 0);
                room.addProperty("chatroomId", (18000000000L + id) + "@chatroom");
                room.addProperty("chatroomOwner", str(wechatAccounts.get(wechatAccountId), "wechatId"));
                room.addProperty("nickname", name);
                room.addProperty("quanPin", name);
                room.addProperty("isDeleted", false);
                room.addProperty("createTime", date(System.currentTimeMillis()));
                JsonArray members = new JsonArray();
                if (p.has("wechatFriendIds")) {
                    for (JsonElement e : p.getAsJsonArray("wechatFriendIds")) {
                        JsonObject f = friends.get(e.getAsLong());
                        if (f == null) continue;
                        JsonObject mem = new JsonObject();
                        for (String k : new String[]{"id", "wechatId", "nickname", "avatar", "quanPin"}) mem.add(k, f.get(k));
                        members.add(mem);
                    }
                }
                room.add("members", members);
                rooms.put(id, room);
            }
            JsonObject changed = new JsonObject();
            changed.addProperty("cmdType", "CmdChatroomInfoChanged");
            changed.addProperty("seq", 0);
            changed.addProperty("wechatAccountId", wechatAccountId);
            changed.addProperty("wechatChatroomId", num(room, "id"));
            changed.addProperty("changeType", 1);
            socket.sendTo(me, changed.toString());
        }
        send(ex, 200, "");
    }

    // ---------------------------------------------------------------- object store

    private void putObject(HttpExchange ex, String rawPath) throws IOException {
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        boolean ok;
        synchronized (this) {
            // Only the security token is checked here. Real OSS also verifies the request's
            // Authorization signature against the STS key pair, but no signature is read here, so
            // any accessKeyId or secret passes as long as the token was handed out by sts().
            ok = token != null && stsTokens.contains(token);
        }
        if (!ok) {
            sendXml(ex, 403, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
                    + "<Message>The security token you provided is invalid.</Message></Error>");
            return;
        }
        byte[] data = body(ex);
        String key = objectKey(rawPath);
        synchronized (this) {
            objects.put(key, data);
        }
        Headers h = ex.getResponseHeaders();
        h.add("ETag", "\"" + md5Hex(data).toUpperCase(Locale.ROOT) + "\"");
        h.add("x-oss-request-id", randomHex(12));
        h.add("Date", httpDate());
        ex.sendResponseHeaders(200, -1);
    }

    private void getObject(HttpExchange ex, String rawPath) throws IOException {
        byte[] data;
        synchronized (this) {
            data = objects.get(objectKey(rawPath));
        }
        if (data == null) {
            sendXml(ex, 404, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code></Error>");
            return;
        }
        // OSS answers a GET with the Content-Type given at upload, adds ETag and Last-Modified
        // headers, and honours Range requests. Here the type comes from the key's extension alone,
        // no ETag or Last-Modified is sent, and the whole object always goes out with status 200.
        ex.getResponseHeaders().add("Content-Type", contentType(rawPath));
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** The object key in a request path: leading slashes and a path-style bucket name dropped, %XX decoded. */
    private String objectKey(String rawPath) {
        String p = rawPath;
        while (p.startsWith("/")) p = p.substring(1);
        String bucket = str(oem, "bucketName");
        if (!bucket.isEmpty() && p.startsWith(bucket + "/")) p = p.substring(bucket.length() + 1);
        return percentDecode(p);
    }

    private static String contentType(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".wav")) return "audio/wav";
        if (p.endsWith(".mp3")) return "audio/mpeg";
        if (p.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- websocket side (called by StubSocket)

    synchronized JsonObject loginByToken(String token) {
        Long id = token == null ? null : accessTokens.get(token);
        return id == null ? null : loginById(id);
    }

    private JsonObject loginById(long id) {
        for (JsonObject l : logins) {
            if (num(l.getAsJsonObject("account"), "id") == id) return l;
        }
        return null;
    }

    synchronized Map<Long, Boolean> aliveStatus(long me, JsonArray ids) {
        Map<Long, Boolean> out = new TreeMap<>();
        if (ids == null) return out;
        for (JsonElement e : ids) {
            JsonObject a = ownedAccount(me, e.getAsLong());
            if (a != null) out.put(e.getAsLong(), bool(a, "alive"));
        }
        return out;
    }

    /** Stores a message the client sends from one of its chat accounts; null when it may not. */
    synchronized JsonObject storeSent(long me, JsonObject cmd) {
        long wechatAccountId = num(cmd, "wechatAccountId");
        if (ownedAccount(me, wechatAccountId) == null) return null;
        long roomId = num(cmd, "wechatChatroomId"), friendId = num(cmd, "wechatFriendId");
        JsonObject target = roomId != 0 ? rooms.get(roomId) : friends.get(friendId);
        if (target == null || num(target, "wechatAccountId") != wechatAccountId) return null;
        JsonObject m = new JsonObject();
        long id = nextId++;
        m.addProperty("id", id);
        m.addProperty("wechatAccountId", wechatAccountId);
        m.addProperty("wechatFriendId", roomId != 0 ? 0 : friendId);
        m.addProperty("wechatChatroomId", roomId);
        m.addProperty("msgType", num(cmd, "msgType"));
        m.addProperty("msgSubType", num(cmd, "msgSubType"));
        m.addProperty("content", str(cmd, "content"));
        m.addProperty("isSend", true);
        m.addProperty("sendStatus", 1);
        fillMessage(m);
        (roomId != 0 ? roomMessages : friendMessages).put(id, m);
        return m;
    }

    /** The device delivered the message: status 0 (sent) and the chat's own time. */
    synchronized JsonObject markSent(long id) {
        JsonObject m = friendMessages.containsKey(id) ? friendMessages.get(id) : roomMessages.get(id);
        m.addProperty("sendStatus", 0);
        m.addProperty("wechatTime", System.currentTimeMillis());
        return m.deepCopy();
    }

    synchronized void markFetched(long me, long id) {
        JsonObject m = friendMessages.containsKey(id) ? friendMessages.get(id) : roomMessages.get(id);
        if (m != null && num(m, "accountId") == me) unfetched.remove(id);
    }

    synchronized void setKefuOnline(long me, boolean online) {
        kefuOnline.put(me, online);
    }

    synchronized void record(String kind, JsonObject what) {
        received.computeIfAbsent(kind, k -> new ArrayList<>()).add(what.deepCopy());
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject authorised(HttpExchange ex) {
        return loginByToken(bearer(ex));
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("authorization");
        if (h == null) return null;
        h = h.trim();
        return h.regionMatches(true, 0, "bearer ", 0, 7) ? h.substring(7).trim() : null;
    }

    private static String rawPath(URI uri) {
        // "//a/b" parses as authority "a": the OSS SDK puts such a path for an IP endpoint
        if (uri.getScheme() == null && uri.getRawAuthority() != null) {
            return "//" + uri.getRawAuthority() + (uri.getRawPath() == null ? "" : uri.getRawPath());
        }
        return uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            q.put(urlDecode(k).toLowerCase(Locale.ROOT), urlDecode(v));
        }
        return q;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> f = new HashMap<>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            f.put(urlDecode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : urlDecode(kv.substring(i + 1)));
        }
        return f;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        String s = new String(body(ex), StandardCharsets.UTF_8);
        JsonElement e = s.trim().isEmpty() ? null : new JsonParser().parse(s);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        if (b.length > 0) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        }
    }

    private void sendXml(HttpExchange ex, int status, String xml) throws IOException {
        byte[] b = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        ex.getResponseHeaders().add("x-oss-request-id", randomHex(12));
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private synchronized String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static String httpDate() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** The service's time format: UTC, six fraction digits (whole seconds here, read alike either way). */
    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms)) + ".000000";
    }

    static long num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static long lng(Map<String, String> q, String k) {
        try {
            return Long.parseLong(q.get(k));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
