package com.talnemex.tv5.mts.utils

import rx.Observable
import rx.Single

/**
 * Single value cache with optional auto reset
 */
class RxSingleCache<T>(
        val resetAfterError: Boolean = true,
        val resetByTimeoutMs: Long? = null,
        val create: () -> Single<T>
) {
    private var cache: Single<T>? = null
    private var createdAt = 0L
    private var cachedValue: T? = null

    fun get(): Single<T> {
        resetByTimeoutMs?.let {
            // The timeout counts from when the Single was created, not from the last success.
            // createdAt starts at 0, so the first call with a timeout also resets.
            if (createdAt + it < System.currentTimeMillis()) {
                reset()
            }
        }
        return cache ?: lazy {
                // There is no way to reset Single after error,
                // so for errors we need to recreate single object
                create().toObservable().cache().toSingle().doOnError {
                    if (resetAfterError) {
                        reset()
                    }
                }.also {
                    cache = it
                    createdAt = System.currentTimeMillis()
                }
            }
            .value
            .doOnSuccess {
                // cachedValue is set only once a subscriber has received the success.
                cachedValue = it
            }
    }

    fun getAsObservable(startWithIfNotCached: T): Observable<T> {
        // A known value that has not timed out is returned alone, without a refresh. Otherwise the
        // placeholder is emitted first, then the loaded value.
        resetByTimeoutMs?.let {
            if (createdAt + it < System.currentTimeMillis()) {
                reset()
            }
        }
        return (cachedValue?.let { Observable.just(it) }
                ?: get().toObservable().startWith(startWithIfNotCached))
    }

    fun reset() {
        cache = null
        cachedValue = null
    }
}
