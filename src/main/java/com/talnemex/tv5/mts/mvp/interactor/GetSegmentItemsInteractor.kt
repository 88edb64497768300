/*
 * Loads one page of a segment's items and decorates each item with its labels, watermark and icons
 * from LabelsManager options. The result is an ItemsChunk holding the items, the next-page
 * parameters and the total count.
 */
package com.talnemex.tv5.mts.mvp.interactor

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.api.dto.ReferenceDto
import com.talnemex.tv5.cattani.api.dto.core.MetaDto
import com.talnemex.tv5.mts.items.PaginationParams
import com.talnemex.tv5.mts.items.SegmentItem
import com.talnemex.tv5.mts.mvp.interactor.incremental.ItemsChunk
import com.talnemex.tv5.mts.mvp.state.FilterState
import com.talnemex.tv5.mts.utils.LabelsManager
import moe.banana.jsonapi2.ListResponse
import rx.Single

object GetSegmentItemsInteractor {
    /**
     * A sort filter is sent under the key "sort" and any other filter under filter[id], with its
     * values comma-joined. For example, id "genre" with values "x" and "y" gives
     * filter[genre]=x,y. For a repeated key, associate keeps only the last entry.
     */
    private fun requestItems(segmentId: String, limit: Int, offset: Int, filterSelection: FilterState? = null)
            : Single<ListResponse<ReferenceDto, MetaDto>> {
        // One query parameter per filter; filters without selected values are dropped
        val params = filterSelection?.selection
                ?.associate { "${if (it.filter.isSort) "sort" else "filter[${it.id}]"}" to it.selectedValues.joinToString(",") { it.value } }
                ?.filter { it.value.isNotEmpty() }
        // params is null when there is no filter selection and empty when no filter has a selected
        // value. Both cases use the unfiltered endpoint.
        if (params != null && params.isNotEmpty()) {
            return Api.contentApi.segmentItemsFiltered(segmentId, limit, offset, params)
        } else {
            return Api.contentApi.segmentItems(segmentId, limit, offset)
        }
    }

    fun interact(segmentId: String, limit: Int, offset: Int, filterSelection: FilterState?): Single<ItemsChunk<SegmentItem>> {
        // If either the items request or the labels request fails, the combined Single fails.
        return Single.zip(
                requestItems(segmentId, limit, offset, filterSelection),
                LabelsManager.get()
        ) { response, options ->
            (response.data?.map {
                // Null response data yields an empty item list.
                SegmentItem.fromDto(it, options.findLabels(it.labels), options.findWatermark(it.labels), options.findIcons(it.labels)) }
                    ?: emptyList<SegmentItem>())
                .let{
                    // Missing pagination metadata gives a total of 0.
                    ItemsChunk(it, PaginationParams.getNextParams(response.meta.pagination), response.meta.pagination?.total ?: 0)
                }
        }
    }
}
