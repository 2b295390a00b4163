/*
 * Maps any Throwable raised in an RxJava stream to a CloudServiceException, logs the message, and
 * hands the result to doNext. Subclasses override doNext to react to the error.
 */
package cn.ac.alvario.exception;

import android.net.ParseException;

import cn.ac.alvario.utils.LogUtils;

import com.google.gson.JsonParseException;

import io.reactivex.functions.Consumer;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import org.json.JSONException;

import retrofit2.HttpException;

public class ErrorAction implements Consumer<Throwable> {
    @Override
    public void accept(Throwable throwable) {
        String msg;
        // Some exceptions carry no message, so toString, which at least names the class, is used
        // for the log and the fallback exception.
        if (throwable.getMessage() == null) {
            msg = throwable.toString();
        } else {
            msg = throwable.getMessage();
        }
        CloudServiceException e = null;
        // An existing CloudServiceException passes through unchanged. Each known network or parse
        // failure becomes a fixed code, for example a SocketTimeoutException becomes 45401, and
        // anything else keeps its text.
        if (throwable instanceof CloudServiceException) {
            e = (CloudServiceException) throwable;
        } else if (throwable instanceof SocketTimeoutException) {
            e = new CloudServiceException(45401);
        } else if (throwable instanceof HttpException) {
            e = new CloudServiceException(45404);
        } else if (throwable instanceof ConnectException) {
            e = new CloudServiceException(45402);
        } else if (throwable instanceof JsonParseException
                || throwable instanceof ParseException || throwable instanceof JSONException) {
            e = new CloudServiceException(45405);
        } else if (throwable instanceof UnknownHostException
                || throwable instanceof NoRouteToHostException
                || throwable instanceof UnknownServiceException) {
            e = new CloudServiceException(45403);
        } else {
            e = new CloudServiceException(msg);
        }
        LogUtils.LOGW("throwable.getMessage() = " + msg);
        doNext(e);
    }

    /**
     * Empty hook, called once per error after logging.
     */
    public void doNext(CloudServiceException e){

    }
}
