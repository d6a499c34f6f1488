package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.api.response.AreaListResponse
import com.renrorel.coterie.model.SpaceActivity
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * per_page falls back to "25" only for Kotlin callers. Java callers must pass it, since interface
 * default arguments are not visible to them. getSpaceActivity puts identifier in the path, while
 * the partition calls send it as a query parameter.
 */
interface PartitionService {

    /**
     * 获取分区列表
     * @param identifier 空间 ID
     * @param page 页码
     * @param perPage 每页条数
     */
    @GET("v3/prec/partition/partition_list_client")
    fun getAreaList(
            @Query("identifier") identifier: String,
            @Query("page") page: String,
            @Query("per_page") perPage: String = "25"
    ): Observable<Response<AreaListResponse>>

    /**
     * 进入分区
     * @param identifier 空间 ID
     * @param partitionId 分区 ID
     */
    @GET("v3/prec/partition/enter")
    fun enterArea(
            @Query("identifier") identifier: String,
            @Query("partition_id") partitionId: String
    ): Observable<Response<AreaDetail>>

    /**
     * 空间动态
     * @param identifier 空间 ID
     * @param partitionId 分区 ID
     */
    @GET("v2/spaces/{identifier}/activity")
    fun getSpaceActivity(
            @Path("identifier") identifier: String,
            @Query("partition_id") partitionId: String
    ): Observable<Response<SpaceActivity>>
}
