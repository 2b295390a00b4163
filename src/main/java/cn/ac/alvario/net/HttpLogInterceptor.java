package cn.ac.alvario.net;

import cn.ac.alvario.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 日志拦截器: logs each request and its response through LogUtils. The response body is logged
 * only when showResponse is set, from a peeked copy, so the caller still reads the whole body.
 */
public class HttpLogInterceptor implements Interceptor {
    private static final long MAX_PEEK = 64 * 1024;
    private final String tag;
    private final boolean showResponse;

    public HttpLogInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // the query may carry a token; only the path is logged
        LogUtils.LOGI(tag, "--> " + request.method() + " " + request.url().encodedPath());
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            LogUtils.LOGE(tag, "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        LogUtils.LOGI(tag, "<-- " + response.code() + " " + request.url().encodedPath() + " (" + tookMs + "ms)");
        if (showResponse && response.body() != null) {
            LogUtils.LOGI(tag, response.peekBody(MAX_PEEK).string());
        }
        return response;
    }
}
