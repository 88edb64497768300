/*
 * Fetches a segment's metadata and builds a SegmentMetadata from the response's filters, each
 * converted with Filter.fromDto.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.mts.items.Filter
import com.talnemex.tv5.mts.items.SegmentMetadata
import rx.Single

object GetSegmentMetadataInteractor {
    fun interact(segmentId: String): Single<SegmentMetadata> {
        return Api.contentApi.segmentMetadata(segmentId)
                .map { response -> SegmentMetadata(response.data.map { Filter.fromDto(it) }) }
    }
}
