/*
 * Exposes favorites reordering and deletion as Completables over the favorites API.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.api.ChangeOrderBody
import com.talnemex.utils.Log
import rx.Completable
import rx.Observable
import rx.Single

object FavoritesRepository {
    fun changeOrder(items: List<Pair<String, String>>): Completable {
        // Each pair is sent as a two-element list, so ("a","b") becomes ["a","b"].
        return Api.favoritesApi.changeOrder(ChangeOrderBody(items.map { listOf(it.first, it.second) }))
                .toCompletable()
    }

    fun remove(ids: List<String>): Completable {
        // A failed delete is logged and replaced by a dummy value, so the result still completes
        // when some ids fail. An empty list completes at once.
        return Observable.from(ids)
                .flatMap { id ->
                    Api.favoritesApi.delete(id)
                            .onErrorResumeNext {
                                Log.e(this, it)
                                Single.just(Any())
                            }
                            .toObservable()
                }.toCompletable()
    }
}
