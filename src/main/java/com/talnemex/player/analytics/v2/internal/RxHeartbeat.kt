/*
 * Runs a repeating timer that calls onBeat with a beat index counting up from 0; ticks come from
 * the computation scheduler and are handled on the IO scheduler. start begins a new run and does
 * nothing while one is active. stop ends the run and calls onStop, while stopSilently ends it
 * without that callback.
 */
package com.talnemex.player.analytics.v2.internal

import com.talnemex.kotlin.extensions.rx.subscribeBy
import java.util.concurrent.TimeUnit
import kotlin.math.max
import rx.Observable
import rx.Subscription
import rx.schedulers.Schedulers

class RxHeartbeat(
    private val initialDelay: Long = 0,
    interval: Long,
    minAllowedInterval: Long,
    private val units: TimeUnit,
    private val onBeat: (Int) -> Any,
    private val onStart: () -> Any = {},
    private val onStop: () -> Any = {}
) {
    // Clamps the period from below: interval 500 with minAllowedInterval 1000 gives a period of
    // 1000 in the given units.
    private val invokeInterval = max(interval, minAllowedInterval)

    private var subscription: Subscription? = null
    private var count = 0

    fun start() {
        // A live subscription means a run is already active, so a second start is a no-op.
        if (subscription?.isUnsubscribed == false) return
        subscription?.apply {
            unsubscribe()
            onStop()
        }
        // Reset so each run numbers its beats from 0.
        count = 0
        subscription = Observable
            .interval(initialDelay, invokeInterval, units)
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.io())
            .onBackpressureLatest()
            .subscribeBy(onError = { onStop() }, onNext = { onBeat(count++) })
        onStart()
    }

    fun stop() {
        subscription?.apply {
            unsubscribe()
            onStop()
        }
    }

    fun stopSilently() {
        subscription?.unsubscribe()
    }
}
