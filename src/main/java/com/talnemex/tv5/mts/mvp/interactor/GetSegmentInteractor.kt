/*
 * Fetches one segment by id and converts the response data into a Segment.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.mts.items.Segment
import rx.Single

object GetSegmentInteractor {
    fun interact(segmentId: String): Single<Segment> {
        return Api.contentApi.segment(segmentId)
                .map { Segment.fromDto(it.data) }
    }
}
