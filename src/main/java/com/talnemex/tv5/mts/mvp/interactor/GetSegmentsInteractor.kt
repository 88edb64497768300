/*
 * Fetches one page of segments for a page id from the content API and wraps them in an ItemsChunk
 * for incremental loading.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.mts.items.PaginationParams
import com.talnemex.tv5.mts.items.Segment
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsChunk
import rx.Single

object GetSegmentsInteractor {
  /**
   * Null response data yields an empty item list, and missing pagination gives a total of 0; the
   * next-page parameters come from PaginationParams.getNextParams.
   */
  fun interact(pageId: String, limit: Int = 20, offset: Int = 0): Single<ItemsChunk<Segment>> =
    Api.contentApi
      .segments(pageId, limit, offset)
      .map { response ->
        ItemsChunk(
          items = response.data?.map { dto -> Segment.fromDto(dto) } ?: emptyList(),
          nextChunkParams = PaginationParams.getNextParams(response.meta.pagination),
          possibleTotalCount = response.meta.pagination?.total ?: 0,
        )
      }
}
