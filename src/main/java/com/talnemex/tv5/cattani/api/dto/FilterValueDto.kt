package com.talnemex.tv5.cattani.api.dto

/**
 * One choice of a filter: the label shown and the value sent back, e.g. "Drama" and "drama". It
 * is read as a plain nested object of the filter's "values"; the defaults keep both non-null when
 * the payload omits them.
 */
class FilterValueDto(
    val name: String = "",
    val value: String = ""
)
