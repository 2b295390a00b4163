package cn.ac.alvario.net;

import cn.ac.alvario.utils.LogUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 日志拦截器: logs each request and its response code through LogUtils; bodies are not read.
 * No caller asks for the response body (showResponse), so it is not logged.
 */
public class HttpLogInterceptor implements Interceptor {
    private final String tag;

    public HttpLogInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // the query may carry a token; only the path is logged
        LogUtils.LOGI(tag, "--> " + request.method() + " " + request.url().encodedPath());
        Response response = chain.proceed(request);
        LogUtils.LOGI(tag, "<-- " + response.code() + " " + request.url().encodedPath());
        return response;
    }
}
