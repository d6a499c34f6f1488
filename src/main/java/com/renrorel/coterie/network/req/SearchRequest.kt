/*
 * Exposes the search endpoints of one service built on first use of the object. Most methods
 * forward their arguments unchanged. searchCoterieWithFilters instead assembles a string map of
 * request fields. searchLabels chains getLabels through RequestHelper.transformer(), so callers
 * get a LabelResponse rather than a Response.
 */
package com.renrorel.coterie.network.req

import com.renrorel.coterie.api.response.AllUserResponse
import com.renrorel.coterie.api.response.CoterieSearchResponse
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.api.response.SpaceListResponse
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.SearchApi
import com.renrorel.coterie.ui.home.coterie.search.CoterieSearchActivity
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import retrofit2.Response

object SearchRequest {

    private val searchApi: SearchApi = RetrofitFactory
        .createClient(
            AppEnvironment.baseUrl()
        ).create(SearchApi::class.java)

    /**
     * 圈子检索列表
     */
    fun searchSpaces(
        key: String,
        page: String
    ): Observable<Response<SpaceListResponse>> {
        return searchApi.searchSpaces(key, page)
    }

    /**
     *  圈子内话题检索列表
     */
    fun searchCoteries(
        identifier: String, value: String, extra: String?
    ): Observable<Response<CoterieSearchResponse>> {
        // The third argument is fixed at "25", so callers cannot change it; extra may be null and
        // is forwarded as is.
        return searchApi.searchCoterie(identifier, value, "25", extra)
    }

    /**
     *  从筛选页圈子内话题检索列表
     */
    fun searchCoterieWithFilters(
        identifier: String,
        keyWord: String,
        page: Int,
        type: String,
        labelId: String?,
        partitionId: String?
    ): Observable<Response<CoterieSearchResponse>> {
        // Only value, page and per_page are always present, with per_page fixed at "10"; the
        // optional fields are added only when they apply. Example: page 2, a non-pinned type,
        // labelId "7" and a null partitionId give value, page="2", per_page="10" and label_id="7".
        val requestBody = hashMapOf<String, String>().apply {
            put("value", keyWord)
            put("page", page.toString())
            put("per_page", "10")
            // The pinned flag is sent as the string "true" only when type equals
            // CoterieSearchActivity.pinnedLabelType; otherwise the key is left out rather than
            // sent as false.
            if (type == CoterieSearchActivity.pinnedLabelType) {
                put(
                    "only_pinned_labels",
                    true.toString()
                )
            }
            labelId?.let { put("label_id", it) }
            partitionId?.let { put("partition_id", it) }
        }
        return searchApi.searchTopics(identifier, requestBody)
    }

    /**
     * 圈子内成员检索
     */
    fun searchAllUsers(
        identifier: String, page: String, per_page: String, value: String, extra: String?
    ): Observable<Response<AllUserResponse>> {
        return searchApi.searchMembers(identifier, page, per_page, value, extra)
    }

    /**
     * 获取标签数据
     */
    fun getLabels(
        identifier: String,
        page: String,
        per_page: String,
        value: String,
        include_ids: String? = null
    ): Observable<Response<LabelResponse>> {
        return searchApi.searchLabel(identifier, page, per_page, value)
    }

    /** The labels matching [value], unwrapped from the response. */
    fun searchLabels(identifier: String, page: String, per_page: String, value: String): Observable<LabelResponse> =
        getLabels(identifier, page, per_page, value).compose(RequestHelper.transformer())
}
