/*
 * Work that takes params and emits a stream of results, as an Rx Observable.
 */
package com.talnemex.mvp.interactors

import rx.Observable

interface ObservableInteractor<Result, Params> {
    fun interact(params: Params): Observable<Result>
}
