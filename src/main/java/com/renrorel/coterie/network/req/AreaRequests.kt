/*
 * Forwards area list, activity and detail requests to one API interface that is built once from
 * the app's base URL. Each method passes its arguments unchanged to a single service call. It
 * returns the RxJava Observable of a Retrofit Response, so the caller subscribes and checks the
 * status and the body itself.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.api.response.AreaListResponse
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.PartitionService as AreaApi
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response

object AreaRequests {
    /**
     * Built when the object is first used, so the base URL is read only once.
     */
    private var areaApi: AreaApi =
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl())
                .create(AreaApi::class.java)


    /**
     * 获取分区列表
     */
    fun getAreaList(identifier: String, page: String): Observable<Response<AreaListResponse>> =
            areaApi.getAreaList(identifier, page)

    /**
     * 获取分区动态
     */

    fun getAreaActivities(
        identifier: String,
        partitionId: String
    ): Observable<Response<SpaceActivity>> =
            areaApi.getSpaceActivity(identifier, partitionId)

    /**
     *get detail of a specific partition
     */
    fun getAreaDetail(identifier: String, partitionId: String): Observable<Response<AreaDetail>> =
            areaApi.enterArea(identifier, partitionId)


}
