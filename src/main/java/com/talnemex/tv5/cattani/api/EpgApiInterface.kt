/*
 * Retrofit declarations for the v3 EPG endpoints that return programs and events. Callers reach
 * them through Api.epgApi, so requests go to the currently configured EPG host. Dates and channel
 * ids are passed as plain strings, with their format left to the caller.
 */
package com.talnemex.tv5.cattani.api

import com.talnemex.tv5.cattani.api.dto.EventDto
import com.talnemex.tv5.cattani.api.dto.ProgramDto
import com.talnemex.tv5.cattani.api.dto.core.MetaDto
import moe.banana.jsonapi2.ItemResponse
import moe.banana.jsonapi2.ListResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import rx.Single

interface EpgApiInterface {

    /**
     * Lists events of one program between startDate and stopDate.
     */
    @GET("/v3/programs/{id}/events")
    fun eventsForProgram(
            @Path("id") id: String,
            @Query("start_date") startDate: String,
            @Query("stop_date") stopDate: String
    ): Single<ListResponse<EventDto, MetaDto>>

    /**
     * Asks for the events on the given channels at one date.
     */
    @GET("/v3/events/current")
    fun currentEvents(
            @Query("channels") channelIds: String,
            @Query("date") date: String
    ): Single<ListResponse<EventDto, MetaDto>>

    @GET("/v3/programs/{id}")
    fun program(@Path("id") id: String): Single<ItemResponse<ProgramDto, MetaDto>>

    @GET("/v3/events")
    fun events(
            @Query("channels") channelIds: String,
            @Query("start_date") startDate: String,
            @Query("stop_date") stopDate: String
    ): Single<ListResponse<EventDto, MetaDto>>
}
