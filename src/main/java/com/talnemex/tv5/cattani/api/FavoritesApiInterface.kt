/*
 * Retrofit calls to reorder and delete user favorites. The reorder call uses a v1 path and the
 * delete call a v2 path.
 */
package com.talnemex.tv5.cattani.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.PUT
import retrofit2.http.Path
import rx.Single

interface FavoritesApiInterface {

    /**
     * Response typed as Any, so callers get no typed result.
     */
    @PUT("/v1/user/favorites/positions")
    fun changeOrder(
            @Body items: ChangeOrderBody
    ):Single<Any>

    @DELETE("/v2/user/favorites/{id}")
    fun delete(@Path("id") id: String): Single<Any>
}
