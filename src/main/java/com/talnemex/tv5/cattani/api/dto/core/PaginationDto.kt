/*
 * Paging fields of a response; each defaults to zero when not passed to the constructor.
 */
package com.talnemex.tv5.cattani.api.dto.core

class PaginationDto(
    val limit: Int = 0,
    val offset: Int = 0,
    val total: Int = 0,
    val count: Int = 0
)
