/*
 * Declares Retrofit GET searches over spaces and, under an identifier path, over coterie content,
 * members, topics and labels. Each call passes the search text as the value query parameter,
 * except searchTopics, which takes every parameter from a caller map. Results arrive as cold
 * Observables of Response, so the status and error body stay readable.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CoterieSearchResponse
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface SearchApi {
    // 搜索圈子列表
    @GET("v2/search/spaces")
    fun searchSpaces(@Query("value") value: String, @Query("page") page: String): Observable<Response<SpaceListResponse>>

    /**
     * A null partitionId leaves partition_id out of the URL, since Retrofit skips null query
     * values.
     */
    @GET("v2/{identifier}/search")
    fun searchCoterie(
            @Path("identifier") identifier: String,
            @Query("value") value: String,
            @Query("labels_count") labels_count: String,
            @Query("partition_id") partitionId: String?
    ): Observable<Response<CoterieSearchResponse>>

    // 搜索成员
    @GET("v2/{identifier}/members/search")
    fun searchMembers(@Path("identifier") identifier: String, @Query("page") page: String, @Query("per_page") per_page: String, @Query("value") value: String, @Query("tid") tid: String?): Observable<Response<AllUserResponse>>

    // 搜索topic 下方列表
    @GET("v2/{identifier}/topics/search")
    fun searchTopics(@Path("identifier") identifier: String, @QueryMap params: HashMap<String, String>): Observable<Response<CoterieSearchResponse>>

    /**
     * partitionId defaults to null, so Kotlin callers that omit it send no partition_id parameter.
     */
    @GET("v2/{identifier}/labels/search")
    fun searchLabel(@Path("identifier") identifier: String, @Query("page") page: String, @Query("per_page") per_page: String, @Query("value") value: String, @Query("partition_id") partitionId: String? = null): Observable<Response<LabelResponse>>
}
