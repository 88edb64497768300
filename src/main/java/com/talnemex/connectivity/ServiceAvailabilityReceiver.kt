/*
 * Keeps a service-available flag that a local SERVICE_UNAVAILABLE_ACTION broadcast turns false
 * until ConnectionManager next reports an online status. The receiver registers itself on the
 * local broadcast manager on first use of the object, and the flag starts true.
 * observeServiceAvailable drops repeated equal values.
 */
package com.talnemex.connectivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.talnemex.kotlin.extensions.rx.subscribeBy
import com.talnemex.utils.TvLocalBroadcastManager
import rx.Observable
import rx.subjects.BehaviorSubject

object ServiceAvailabilityReceiver : BroadcastReceiver() {

    internal val serviceAvailableSubject: BehaviorSubject<Boolean> = BehaviorSubject.create(true)

    init {
        val intentFilter = IntentFilter(ConnectionManager.SERVICE_UNAVAILABLE_ACTION)
        TvLocalBroadcastManager.getInstance().registerReceiver(this, intentFilter)
    }

    fun observeServiceAvailable(): Observable<Boolean> = serviceAvailableSubject.distinctUntilChanged()

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ConnectionManager.SERVICE_UNAVAILABLE_ACTION -> {
                // Broadcasts that arrive while the flag is already false are ignored, so at most
                // one waitUntilOnline subscription is pending at a time.
                if (serviceAvailableSubject.value == true) {
                    serviceAvailableSubject.onNext(false)
                    // Service is considered available again once the app is online
                    ConnectionManager
                        .waitUntilOnline()
                        .subscribeBy { serviceAvailableSubject.onNext(true) }
                }
            }
            else -> {
            }
        }

    }

}
