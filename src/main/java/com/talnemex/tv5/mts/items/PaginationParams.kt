/*
 * Holds limit and offset paging values, which default to 20 and 0, and works out the next page
 * from a pagination DTO.
 */
package com.talnemex.tv5.mts.items

import com.talnemex.tv5.cattani.api.dto.core.PaginationDto

data class PaginationParams(
    val limit: Int = 20,
    val offset: Int = 0
) {
    companion object {
        fun getNextParams(params: PaginationDto?): PaginationParams? =
            if (params != null && params.offset + params.count < params.total) {
                PaginationParams(params.limit, params.offset + params.count)
            } else {
                null
            }
    }
}
