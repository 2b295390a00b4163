package cn.ac.alvario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.OemInfo;
import cn.ac.alvario.model.cmd.Cmd;
import cn.ac.alvario.net.WebSocketManager;
import cn.ac.alvario.net.WebSocketService;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

/**
 * The shared test helper: one stand-in server per JVM, the app pointed at it, login, bounded idling.
 * Run against a server started by hand instead with -Dstubserver.ports=API_PORT,WS_PORT.
 */
public final class Harness {
    /** The first seeded login (owns both chat accounts) and the second (same department). */
    public static final String USER = "kefu01", PASSWORD = "kefu01pass", USER2 = "kefu02", PASSWORD2 = "kefu02pass";

    private static StubServer server;
    private static int apiPort, wsPort;
    private static ServiceController<WebSocketService> socketService;
    private static volatile boolean socketOpen;
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();
    // TokenHolder keeps login listeners weakly
    private static TokenHolder.LoginActionListener loginListener;
    // held strongly: WebSocketManager keeps observers softly
    private static final WebSocketManager.WebSocketStateObserver SOCKET_STATE = new WebSocketManager.WebSocketStateObserver() {
        @Override public void onOpen() { socketOpen = true; }
        @Override public void onError(int code) { socketOpen = false; }
        @Override public void onClose() { socketOpen = false; }
    };

    private Harness() {}

    /** The in-process server (started on free loopback ports on first use); null when -Dstubserver.ports names an outside one. */
    public static synchronized StubServer server() {
        ports();
        return server;
    }

    /** {apiPort, wsPort} of the server in use, starting the in-process one if needed. */
    public static synchronized int[] ports() {
        if (apiPort == 0) {
            String outside = System.getProperty("stubserver.ports", "");
            if (!outside.isEmpty()) {
                String[] p = outside.split(",");
                apiPort = Integer.parseInt(p[0].trim());
                wsPort = Integer.parseInt(p[1].trim());
            } else {
                try {
                    server = StubServer.start(0, 0);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                apiPort = server.apiPort();
                wsPort = server.wsPort();
            }
            routeObjectStore();
            // native graphics fill their JNI class table on the first file decode, unguarded against the threads of image rows racing to it
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile("src/main/res/drawable-xxhdpi/ic_logo.png", bounds);
        }
        return new int[]{apiPort, wsPort};
    }

    /** Stores the OEM record the server gives for this host, with host/ports/sslOff, as the key check's confirm does. */
    public static void storeOem() {
        int[] p = ports();
        try {
            String oemUrl = URLEncoder.encode("http://" + StubServer.HOST + "/", "UTF-8");
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServer.HOST + ":" + p[0]
                    + "/api/TenantOemPro/getOem?url=" + oemUrl).openConnection(Proxy.NO_PROXY);
            OemInfo oem;
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                oem = new Gson().fromJson(s.next(), OemInfo.class);
            }
            oem.oemData = StubServer.HOST;
            oem.apiPort = String.valueOf(p[0]);
            oem.wsPort = String.valueOf(p[1]);
            oem.sslOff = true;
            TokenHolder.getInstance().setOem(new Gson().toJson(oem));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls TokenHolder.tryLogin and waits (20 s) for its end; returns {state, errCode} of the last report (state 2 = success). */
    public static int[] tryLogin(String user, String password, String code, String sessionId) {
        final int[] last = {0, 0};
        loginListener = (state, err) -> { last[0] = state; last[1] = err; };
        TokenHolder.getInstance().tryLogin(user, password, code, sessionId, loginListener);
        idleUntil(() -> last[0] == TokenHolder.LoginActionListener.LOGIN_STATE_SUCCESS
                || last[0] == TokenHolder.LoginActionListener.LOGIN_STATE_ERROR, 20000);
        return last.clone();
    }

    /** storeOem, then logs USER in; returns once state 2 came, the db exists and the websocket is open. */
    public static void login() {
        login(USER, PASSWORD);
    }

    /** storeOem, then logs the given user in (unless a session is up); fails unless state 2, the db and the open websocket come within 30 s. */
    public static void login(String user, String password) {
        if (TokenHolder.getInstance().isLogined() && socketOpen) {
            return;
        }
        if (TokenHolder.getInstance().checkOem() == null) {
            storeOem();
        }
        int[] r = tryLogin(user, password, null, null);
        if (r[0] != TokenHolder.LoginActionListener.LOGIN_STATE_SUCCESS) {
            throw new AssertionError("login ended in state " + r[0] + " code " + r[1]);
        }
        if (!awaitSession(30000)) {
            throw new AssertionError("no session after login: logged in " + TokenHolder.getInstance().isLogined()
                    + ", db " + TokenHolder.getInstance().getDB() + ", socket open " + socketOpen);
        }
    }

    /** Waits until TokenHolder is logged in with its db and the websocket is open. */
    public static boolean awaitSession(long timeoutMs) {
        return idleUntil(() -> TokenHolder.getInstance().isLogined()
                && TokenHolder.getInstance().getDB() != null && socketOpen, timeoutMs);
    }

    /** True while the app's websocket is open (as WebSocketService reported). */
    public static boolean isSocketOpen() {
        return socketOpen;
    }

    /** Idles the main looper and sleeps (runs started services too) until cond holds or timeoutMs passes; returns cond. */
    public static boolean idleUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return cond.getAsBoolean();
            }
        }
    }

    /** Idles the main looper once and starts the services the app asked for (the websocket service). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Runs work on a plain thread and returns its result (Room refuses the main thread). */
    public static <T> T background(Callable<T> work) {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task, "harness-background").start();
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates, starts and resumes the activity (intent may be null), kept for closeAll. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(c);
        return c;
    }

    /** Pauses, stops and destroys what open opened (for @After: a test's screens do not take the next one's messages). */
    public static void closeAll() {
        for (ActivityController<? extends Activity> c : OPENED) {
            c.pause().stop().destroy();
        }
        OPENED.clear();
        idle();
    }

    /** As background(Callable), for work with no result. */
    public static void background(Runnable work) {
        background(() -> {
            work.run();
            return null;
        });
    }

    /** Sends a Cmd (as the app's own JSON) to every connected client of the in-process server; returns how many got it. */
    public static int push(Cmd cmd) {
        return server().push(new Gson().toJson(cmd));
    }

    /** Robolectric only records startService: create/start WebSocketService as a device would (kept strongly referenced). */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        List<Intent> others = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null || !WebSocketService.class.getName().equals(cn.getClassName())) {
                others.add(intent);
                continue;
            }
            if (socketService == null) {
                WebSocketManager.getInstance().registerStateObserver(SOCKET_STATE);
                socketService = Robolectric.buildService(WebSocketService.class, intent).create();
            }
            socketService.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Object URLs (OSS SDK uploads to http://OBJECT_HOST:PORT/KEY, hands out http://OBJECT_HOST/KEY) go,
     * through a proxy selector, to the server's object store; all else as before.
     */
    private static void routeObjectStore() {
        final ProxySelector previous = ProxySelector.getDefault();
        final int port = apiPort;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("http".equalsIgnoreCase(uri.getScheme()) && StubServer.OBJECT_HOST.equalsIgnoreCase(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(StubServer.HOST, port)));
                }
                return previous != null ? previous.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                if (previous != null) previous.connectFailed(uri, sa, ioe);
            }
        });
    }
}
