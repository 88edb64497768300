/*
 * Generic wrapper for response bodies whose payload sits under a top-level "data" key.
 */
package com.talnemex.tv5.cattani.api.dto

data class DataResponseDto<T>(
        val data: T
)
