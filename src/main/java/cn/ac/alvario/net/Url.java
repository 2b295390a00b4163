/*
 * Holds the server address and shared request constants. SCHEME, HOST, PORT and the WebSocket
 * values are mutable statics, so the URL builders below read their current values on each call.
 */
package cn.ac.alvario.net;

public class Url {
    public static final String ZERO_DATE_TIME = "0001-01-01T00:00:00";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSS";
    public static final String DATE_TIME_FORMAT_ZERO = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String PARAM_CLIENT = "client";
    public static final String VALUE_CLIENT = "kefu-client";
    public static final String BEARER = "bearer";
    public static final String PARAM_PLATFORM = "platform";
    public static final String VALUE_PLATFORM = "android";

    public static String SCHEME = "https";
    public static String HOST = "service.example";
    public static int PORT = 9991;

    public static int WEB_SOCKET_PORT = 9993;
    public static String WS_SCHEME = "wss";

    public static String getBaseUrl(){
        return SCHEME + "://" +HOST + ":" + PORT;
    }

    public static String getSTSServer(){
        return Url.getBaseUrl() + "/api/aliyunOssSts";
    }
}
