/*
 * Emits true when the connection is NONE and false otherwise, passing on a value only when it
 * changes.
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.tv5.cattani.utils.ConnectionUtil

import rx.Observable

object ObserveOfflineStateInteractor {
    fun interact(): Observable<Boolean> {
        return ConnectionUtil.observeConnection()
                .map { it == ConnectionUtil.Connection.NONE }
                .distinctUntilChanged()
    }
}
