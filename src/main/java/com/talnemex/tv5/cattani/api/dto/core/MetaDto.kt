/*
 * Response metadata wrapper whose only payload is optional pagination, null by default.
 */
package com.talnemex.tv5.cattani.api.dto.core

class MetaDto(val pagination: PaginationDto? = null)
