/*
 * Loads labels, watermarks and icons from the content API through RxSingleCache and keeps them as
 * maps keyed by id, so callers call get() and then resolve id lists with the LabelsOptions find
 * methods. With the cache's default settings, a failed load is retried on the next get().
 */
package com.talnemex.tv5.mts.utils

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.mts.items.ContentIcon
import com.talnemex.tv5.mts.items.Label
import com.talnemex.tv5.mts.items.Watermark

object LabelsManager {

    private val cache = RxSingleCache(create = {
        Api.contentApi.labels().map { response ->
            val byKind = response.data.groupBy { it.kind }
            LabelsOptions(
                labels = byKind["label"].orEmpty().map { it.id to Label.fromDto(it) }.toMap(),
                watermarks = byKind["watermark"].orEmpty().map { it.id to Watermark.fromDto(it) }.toMap(),
                icons = byKind["icon"].orEmpty().map { it.id to ContentIcon.fromDto(it) }.toMap()
            )
        }
    })

    fun get() = cache.get()

    data class LabelsOptions(private val labels: Map<String, Label>, private val watermarks: Map<String, Watermark>, private val icons: Map<String, ContentIcon>) {
        // Ids with no matching entry are skipped, and a null id list gives an empty list.
        fun findIcons(idIn: List<String>?) = idIn?.mapNotNull(icons::get).orEmpty()
        fun findLabels(idIn: List<String>?) = idIn?.mapNotNull(labels::get).orEmpty()
        fun findWatermark(idIn: List<String>?) = idIn?.mapNotNull(watermarks::get).orEmpty()
    }
}
