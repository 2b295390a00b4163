/*
 * Keeps one process-wide Retrofit client for the API server. initRetrofit writes the scheme, host
 * and ports into Url's static fields and builds the client once. create hands out API
 * implementations; if nothing is built yet, it first tries to build from TokenHolder's OEM info
 * and returns null when there is none, a null that BaseLoader later retries.
 */
package cn.ac.alvario.net;

import cn.ac.alvario.business.TokenHolder;
import cn.ac.alvario.model.OemInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpHostManager {
    private boolean isInited = false;
    private Retrofit mRetrofit;
    private static final int DEFAULT_TIME_OUT = 5;
    private static final int DEFAULT_READ_TIME_OUT = 10;

    private HttpHostManager() {}

    /**
     * Builds the retrofit instance once, from the server scheme, host and ports.
     */
    public synchronized void initRetrofit(Boolean sslOff, String oemData, String apiPort, String wsPort) {
        // Later calls are ignored, even with different arguments.
        if (isInited) {
            return;
        }

        Url.SCHEME = sslOff?"http":"https";
        Url.WS_SCHEME = sslOff?"ws":"wss";
        Url.HOST = oemData;
        // A non-numeric port makes Integer.valueOf throw NumberFormatException after the scheme
        // and host are already written; isInited stays false, so a later call can try again. A
        // null sslOff throws on unboxing.
        Url.PORT = Integer.valueOf(apiPort);
        Url.WEB_SOCKET_PORT = Integer.valueOf(wsPort);

        HttpCommonInterceptor.Builder commonInterceptor = new HttpCommonInterceptor.Builder()//添加公共参数拦截器

                .addHeaderParams(Url.PARAM_PLATFORM, Url.VALUE_PLATFORM)
                .addHeaderParams(Url.PARAM_CLIENT, Url.VALUE_CLIENT);

        // Connects time out after 5 seconds and reads after 10.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new HttpLogInterceptor(HttpHostManager.class.getSimpleName(), false)) //日志拦截器
                .connectTimeout(DEFAULT_TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(commonInterceptor.build())
                .build();

        // Date fields in every response are parsed with DateDeserializer.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
        mRetrofit = new Retrofit
                .Builder()
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(new HttpUrl.Builder()
                        .scheme(Url.SCHEME)
                        .host(Url.HOST)
                        .port(Url.PORT)
                        .build())
                .build();
        isInited = true;
    }

    public static HttpHostManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public <T> T create(Class<T> service) {
        if (mRetrofit==null){
            OemInfo oem = TokenHolder.getInstance().checkOem();
            if (oem != null) {
                HttpHostManager.getInstance().initRetrofit(oem.sslOff, oem.oemData, oem.apiPort, oem.wsPort);
            }
        }
        if (mRetrofit==null){
            return null;
        }
        return mRetrofit.create(service);
    }

    /**
     * The instance is created on the first getInstance call, and the JVM's class initialisation
     * guards that creation against concurrent first calls.
     */
    private static class SingletonHolder {
        private static final HttpHostManager INSTANCE = new HttpHostManager();
    }
}
