/*
 * Exposes connection changes as an Rx stream. One subject, registered once with the connection
 * manager, relays every status change, and each subscriber gets the current status first.
 */
package com.talnemex.tv5.cattani.utils

import com.talnemex.libcommonutils.managers.ConnectionManager

import rx.Observable
import rx.subjects.PublishSubject

object ConnectionUtil {

    private val subject = PublishSubject.create<Int>().apply {
        ConnectionManager.getInstance().addCallback(object : ConnectionManager.ConnectionStatusChangedCallback {
            override fun onConnectionStatusChanged(status: Int) {
                onNext(status)
            }
        })
    }

    // Statuses 1 and 2 are treated as connected, everything else as no connection
    private fun getConnection(status: Int): Connection = when (status) {
        1, 2 -> Connection.CONNECTED
        else -> Connection.NONE
    }

    fun observeConnection(): Observable<Connection> {
        // Statuses are mapped before deduplication, so a change from 1 to 2 emits nothing. Under
        // backpressure only the newest value is kept.
        return ConnectionManager.getInstance().let { connectionManager ->
            subject
                    .startWith(connectionManager.status)
                    .map { getConnection(it) }
                    .distinctUntilChanged()
                    .onBackpressureLatest()
        }
    }

    enum class Connection {
        CONNECTED, NONE
    }

}
