/*
 * Retrofit declarations for the content service's v2 endpoints for pages, labels, search, content,
 * segments and watch progress. Each call returns an rx Single. Most responses are JSON:API
 * documents parsed into ListResponse or ItemResponse with MetaDto, and watch progress instead
 * comes back as a DataResponseDto. Paths begin with "/", so Retrofit resolves them against the
 * root of the base URL's host and drops any path the base URL carries. List endpoints for segments
 * are paged through limit and offset.
 */
package com.talnemex.tv5.cattani.api

import com.talnemex.tv5.cattani.api.dto.ContentDto
import com.talnemex.tv5.cattani.api.dto.DataResponseDto
import com.talnemex.tv5.cattani.api.dto.FilterDto
import com.talnemex.tv5.cattani.api.dto.LabelDto
import com.talnemex.tv5.cattani.api.dto.PageDto
import com.talnemex.tv5.cattani.api.dto.ReferenceDto
import com.talnemex.tv5.cattani.api.dto.SegmentDto
import com.talnemex.tv5.cattani.api.dto.WatchProgressDto
import com.talnemex.tv5.cattani.api.dto.core.MetaDto
import moe.banana.jsonapi2.ItemResponse
import moe.banana.jsonapi2.ListResponse
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import rx.Single

interface ContentApiInterface {

    @GET("/v2/pages")
    fun pages(): Single<ListResponse<PageDto, MetaDto>>

    @GET("/v2/labels")
    fun labels(): Single<ListResponse<LabelDto, MetaDto>>

    /**
     * Retrofit sends each element of requestedTypes as a repeated content_type_in parameter and
     * leaves the parameter out when the list is null.
     */
    @GET("/v2/search")
    fun search(
            @Query("q") query: String,
            @Query("content_type_in") requestedTypes: List<String>?
    ): Single<ListResponse<ReferenceDto, MetaDto>>

    @GET("/v2/content/{content_id}")
    fun content(
            @Path("content_id") contentId: String
    ): Single<ItemResponse<ContentDto, MetaDto>>

    @GET("/v2/segments/{id}")
    fun segment(@Path("id") id: String): Single<ItemResponse<SegmentDto, MetaDto>>

    /**
     * Reads a page of segment items, for example limit 20 and offset 40 asks for items 41 to 60.
     */
    @GET("/v2/segments/{id}/items")
    fun segmentItems(
            @Path("id") segmentId: String,
            @Query("limit") limit: Int,
            @Query("offset") offset: Int
    ): Single<ListResponse<ReferenceDto, MetaDto>>

    /**
     * Same endpoint as segmentItems, with each map entry added as its own query parameter.
     */
    @GET("/v2/segments/{id}/items")
    fun segmentItemsFiltered(
            @Path("id") segmentId: String,
            @Query("limit") limit: Int,
            @Query("offset") offset: Int,
            @QueryMap filters: Map<String, String>?
    ): Single<ListResponse<ReferenceDto, MetaDto>>

    @GET("/v2/segments/{id}/metadata")
    fun segmentMetadata(@Path("id") segmentId: String): Single<ListResponse<FilterDto, MetaDto>>

    @GET("/v2/pages/{id}/segments")
    fun segments(
            @Path("id") id: String,
            @Query("limit") limit: Int,
            @Query("offset") offset: Int
    ): Single<ListResponse<SegmentDto, MetaDto>>

    /**
     * Form-encoded POST in which all requested ids go in the single content_ids field.
     */
    @FormUrlEncoded
    @POST("/v2/user/watch_progress")
    fun watchProgress(
            @Field("content_ids") contentIds: String
    ): Single<DataResponseDto<Map<String, WatchProgressDto>>>
}
