/*
 * Work that takes params and gives one result or an error, as an Rx Single.
 */
package com.talnemex.mvp.interactors

import rx.Single

interface SingleInteractor<Result, Params> {
    fun interact(params: Params): Single<Result>
}
