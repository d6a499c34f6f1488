/*
 * Declares the Retrofit endpoints for labels inside a topic or space named by a path segment:
 * paged label lists, pinned labels, their members and owners, renaming, reordering, unpinning and
 * bulk updates. Two API generations sit side by side, v2 paths keyed by identifier alone and v3
 * topic paths. One v3 action exists in both a typed and a raw RequestBody form. Every method
 * returns a cold Observable of Response, so the request runs on subscription and HTTP error
 * statuses come back as values to inspect.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.api.request.AreaAddPinnedLabel
import com.renrorel.coterie.api.request.AreaLabelSet
import com.renrorel.coterie.api.request.AreaOwnerPinnedLabel
import com.renrorel.coterie.api.request.AreaPinnedLabelMembers
import com.renrorel.coterie.api.request.AreaRecordPinnedLabel
import com.renrorel.coterie.api.request.AreaRenamePinnedLabel
import com.renrorel.coterie.api.response.LabelResponse
import com.renrorel.coterie.api.response.RoleMemberResponse
import com.renrorel.coterie.model.BooleanBody
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.UnpinTopLabelBody
import com.renrorel.coterie.ui.base.BaseResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface LabelApi {

    /**
     * page and per_page are sent as strings, so callers format the numbers themselves; for example
     * page "2" with per_page "20" becomes ?page=2&per_page=20.
     */
    @GET("v2/{identifier}/labels")
    open fun fetchLabels(@Path("identifier") identifier: String,
                         @Query("page") page: String,
                         @Query("per_page") per_page: String
    ): Observable<Response<LabelResponse>>

    /**
     * Each map entry becomes its own query parameter, so callers can pass filters this interface
     * does not name.
     */
    @GET("v2/{identifier}/pinned_labels")
    fun fetchPinnedLabelsByQuery(
            @Path("identifier") identifier: String,
            @QueryMap map: Map<String, String>
    ): Observable<Response<LabelResponse>>

    /**
     * Retrofit omits a query parameter whose value is null, so passing null for main sends no
     * partition_id at all rather than an empty one.
     */
    @GET("v3/topic/{identifier}/pinned_labels")
    fun fetchPinnedLabels(
            @Path("identifier") identifier: String,
            @Query("partition_id") main: String?
    ): Observable<Response<LabelResponse>>

    @GET("v2/{identifier}/pinned_labels/{label_id}/members")
    fun fetchLabelRoleMembers(
            @Path("identifier") identifier: String,
            @Path("label_id") label_id: String
    ): Observable<Response<RoleMemberResponse>>


    /**
     * Posts to the same set_owner path as the next method; this form serializes a typed
     * AreaOwnerPinnedLabel and parses a Label, while the next sends a raw body and parses a
     * BaseResponse.
     */
    @POST("v3/topic/{identifier}/pinned_labels/{id}/set_owner")
    fun setPinnedLabelOwner(@Path("identifier") identifier: String, @Path("id") id: String, @Body setOwner: AreaOwnerPinnedLabel): Observable<Response<Label>>

    @POST("v3/topic/{identifier}/pinned_labels/{id}/set_owner")
    fun setPinnedLabelOwnerResult(@Path("identifier") identifier: String, @Path("id") id: String, @Body setOwner: RequestBody): Observable<Response<BaseResponse>>

    @POST("v3/topic/{identifier}/pinned_labels/{id}/rename")
    fun renamePinnedLabel(@Path("identifier") identifier: String, @Path("id") id: String, @Body rename: AreaRenamePinnedLabel): Observable<Response<Void>>

    @POST("v3/topic/{identifier}/pinned_labels")
    fun addPinnedLabel(@Path("identifier") identifier: String, @Body label: AreaAddPinnedLabel): Observable<Response<Label>>

    @POST("v3/topic/{identifier}/labels")
    fun saveTopicLabels(@Path("identifier") identifier: String, @Body body: RequestBody): Observable<Response<Label>>

    /**
     * The reorder body carries the new ordering; Response<Void> discards any body, so success is
     * judged from the status code alone.
     */
    @POST("v3/topic/{identifier}/pinned_labels/reorder")
    open fun reorderPinnedLabels(@Path("identifier") identifier: String, @Body reorder: AreaRecordPinnedLabel): Observable<Response<Void>>

    /**
     * Sends no body; the label is chosen only by the two path segments.
     */
    @POST("v3/topic/{identifier}/pinned_labels/{id}/unpin")
    open fun unpinLabel(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<UnpinTopLabelBody>>

    /**
     * Not scoped by a topic path, so the partition and labels travel entirely in the AreaLabelSet
     * body.
     */
    @POST("v3/prec/partition/switch/label_set")
    open fun setPartitionLabel(
            @Body request: AreaLabelSet
    ): Observable<Response<BooleanBody>>

    @GET("v3/topic/{identifier}/pinned_labels/{id}/members")
    open fun fetchPinnedLabelMembers(
            @Path("identifier") topicIdentifier: String,
            @Path("id") labelIdentifier: String
    ): Observable<Response<AreaPinnedLabelMembers>>

    @POST("v3/topics/updateLabels")
    fun updateLabels(
            @Body request: RequestBody
    ): Observable<Response<BaseResponse>>
}
