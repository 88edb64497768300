/*
 * Loads events for several ids in one request, sent as a comma-joined string, between the given
 * dates, and returns them converted and sorted by start timestamp.
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.utils.CastsHelper
import com.talnemex.tv5.data.Event

import rx.Single

object GetEventsInteractor {
    @JvmStatic
    fun interact(ids: Collection<String>, startDate: String, stopDate: String): Single<List<Event>> =
            Api.epgApi.events(ids.joinToString(","), startDate, stopDate)
                    .map { it.data.map { CastsHelper.createEventFromDto(it) }.sortedBy { it.startTimestamp }.toMutableList() }
}
