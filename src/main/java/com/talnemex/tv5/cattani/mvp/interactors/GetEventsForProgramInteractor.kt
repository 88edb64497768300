/*
 * Loads one program's events between the given start and stop date strings, converts each DTO to
 * an Event and returns them sorted by start timestamp, earliest first.
 */
package com.talnemex.tv5.cattani.mvp.interactors

import com.talnemex.tv5.cattani.api.Api
import com.talnemex.tv5.cattani.utils.CastsHelper
import com.talnemex.tv5.data.Event

import rx.Single

object GetEventsForProgramInteractor {
    fun interact(id: String, startDate: String, stopDate: String): Single<List<Event>> {
        return Api.epgApi.eventsForProgram(id, startDate, stopDate)
                .map { it.data.map { CastsHelper.createEventFromDto(it) }.sortedBy { it.startTimestamp }.toMutableList() }
    }
}
