/*
 * Stand-in for RxWeaver's RetryConfig (com.github.qingmei2.retry), which no registry serves.
 * Written from the app's callers (BaseLoader): how many times and after what delay a failed stream
 * is re-subscribed, and a condition asked before each retry.
 */
package com.github.qingmei2.retry;

import io.reactivex.Single;

import kotlin.jvm.functions.Function0;

public class RetryConfig {
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final int DEFAULT_DELAY_MS = 1000;

    private final int maxRetries;
    private final int delay;
    private final Function0<Single<Boolean>> condition;

    /**
     * No retry: the condition answers false.
     */
    public RetryConfig() {
        this(DEFAULT_MAX_RETRIES, DEFAULT_DELAY_MS, () -> Single.just(false));
    }

    /**
     * @param maxRetries how many retries at most
     * @param delay      milliseconds before a retry
     * @param condition  asked before each retry; true retries, false passes the error on
     */
    public RetryConfig(int maxRetries, int delay, Function0<Single<Boolean>> condition) {
        this.maxRetries = maxRetries;
        this.delay = delay;
        this.condition = condition;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getDelay() {
        return delay;
    }

    public Function0<Single<Boolean>> getCondition() {
        return condition;
    }
}
