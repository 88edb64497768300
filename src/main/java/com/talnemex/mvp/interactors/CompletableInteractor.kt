/*
 * Work that takes params and reports only completion or failure, as an Rx Completable.
 */
package com.talnemex.mvp.interactors

import rx.Completable

interface CompletableInteractor<Params> {
    fun interact(params: Params): Completable
}
