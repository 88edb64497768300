package com.talnemex.tv5.cattani.api.dto

/**
 * A genre of a programme, read as a plain nested object like PersonDto. The default keeps the
 * name non-null when the payload omits it.
 */
class GenreDto(
    val name: String = ""
)
