/*
 * Fetches the events that are current for the given ids. The ids are sent comma-joined, along with
 * ConfigManager's current timestamp formatted as a date string. Each DTO is converted to an Event,
 * and on success the list is cached in CastsPreloadCache under "items".
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.kotlin.extensions.utils.bundleOf
import com.talnemex.libcommonutils.time.DateFormatHelper
import com.talnemex.tv5.cattani.ConfigManager
import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.utils.CastsHelper
import com.talnemex.tv5.data.Event
import com.talnemex.tv5.loaders.CastsPreloadCache

import rx.Single

object GetCurrentEventsInteractor {
    fun interact(ids: Collection<String>): Single<List<Event>> {
        return Api.epgApi.currentEvents(
                ids.joinToString(","),
                DateFormatHelper.formatDateString(ConfigManager.getCurrentTimestamp())
        ).map { it.data.map { CastsHelper.createEventFromDto(it) } }
                .doOnSuccess { CastsPreloadCache.getInstance().cacheData(bundleOf("items" to it)) }
    }
}
