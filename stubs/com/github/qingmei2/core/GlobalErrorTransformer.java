/*
 * Stand-in for RxWeaver's GlobalErrorTransformer (com.github.qingmei2.core), which no registry
 * serves. Written from the app's callers (BaseLoader.handleGlobalError and the Completable
 * loaders): a transformer that maps each item, maps each error, retries as a RetryConfig made from
 * the error says, and hands every error that gets through to a consumer.
 */
package com.github.qingmei2.core;

import com.github.qingmei2.retry.RetryConfig;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.CompletableTransformer;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.reactivestreams.Publisher;

public class GlobalErrorTransformer<T> implements ObservableTransformer<T, T>, CompletableTransformer {
    private final Function1<T, Observable<T>> globalOnNextInterceptor;
    private final Function1<Throwable, Observable<T>> globalOnErrorResume;
    private final Function1<Throwable, RetryConfig> retryConfigProvider;
    private final Function1<Throwable, Unit> globalDoOnErrorConsumer;

    public GlobalErrorTransformer(Function1<T, Observable<T>> globalOnNextInterceptor,
                                  Function1<Throwable, Observable<T>> globalOnErrorResume,
                                  Function1<Throwable, RetryConfig> retryConfigProvider,
                                  Function1<Throwable, Unit> globalDoOnErrorConsumer) {
        this.globalOnNextInterceptor = globalOnNextInterceptor;
        this.globalOnErrorResume = globalOnErrorResume;
        this.retryConfigProvider = retryConfigProvider;
        this.globalDoOnErrorConsumer = globalDoOnErrorConsumer;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream
                .flatMap(t -> globalOnNextInterceptor.invoke(t))
                .onErrorResumeNext((Throwable e) -> globalOnErrorResume.invoke(e))
                .retryWhen(errors -> retry(errors.toFlowable(io.reactivex.BackpressureStrategy.BUFFER)).toObservable())
                .doOnError(e -> globalDoOnErrorConsumer.invoke(e));
    }

    @Override
    public CompletableSource apply(Completable upstream) {
        return upstream
                .onErrorResumeNext(e -> globalOnErrorResume.invoke(e).ignoreElements())
                .retryWhen(this::retry)
                .doOnError(e -> globalDoOnErrorConsumer.invoke(e));
    }

    /**
     * Counts the retries of one subscription. While the count is below the config's maximum the
     * config's condition decides: true re-subscribes after the delay, false passes the error on.
     */
    private Flowable<Object> retry(Flowable<Throwable> errors) {
        AtomicInteger count = new AtomicInteger();
        return errors.flatMap((Throwable error) -> {
            RetryConfig config = retryConfigProvider.invoke(error);
            if (config == null || count.getAndIncrement() >= config.getMaxRetries()) {
                return Flowable.error(error);
            }
            return config.getCondition().invoke()
                    .toFlowable()
                    .flatMap((Boolean again) -> again
                            ? Flowable.timer(config.getDelay(), TimeUnit.MILLISECONDS)
                            : Flowable.<Long>error(error));
        });
    }
}
