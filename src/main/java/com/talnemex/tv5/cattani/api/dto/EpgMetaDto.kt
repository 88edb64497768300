/*
 * Holds the epg_id value from JSON, which is null when the key is absent.
 */
package com.talnemex.tv5.cattani.api.dto

import com.squareup.moshi.Json

data class EpgMetaDto(@field:Json(name = "epg_id") val epgId: String?)
