/*
 * Gathers space, member, payment, reward and permission calls behind one singleton that delegates
 * to a service interface built from the app's base URL. Most methods forward their arguments
 * unchanged. signIn, checkPermission, checkPermissions and dismissCoteries first wrap their
 * arguments into a JSON or model body. Each method returns an RxJava Observable, most of them of a
 * Retrofit Response, so callers can read status codes alongside the body.
 */
package com.renrorel.coterie.network.req

import com.google.gson.JsonObject
import com.renrorel.coterie.api.request.CheckPermissionBody
import com.renrorel.coterie.api.request.CheckPermissionsBody
import com.renrorel.coterie.api.request.CoterieId
import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.api.request.UpdatePermissionBody
import com.renrorel.coterie.api.response.GetWxPayInfoResponse
import com.renrorel.coterie.api.response.MyLevelResponse
import com.renrorel.coterie.api.response.PermissionResponse
import com.renrorel.coterie.api.response.PermissionsResponse
import com.renrorel.coterie.model.JoinFeeSpace
import com.renrorel.coterie.model.RenewalModel
import com.renrorel.coterie.model.SignInModel
import com.renrorel.coterie.model.po.RewardRecord
import com.renrorel.coterie.network.RetrofitFactory
import com.renrorel.coterie.network.service.CoterieApi
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response

object CoterieRequests {

    /** The callers that reach these requests as a singleton instance. */
    val instance: CoterieRequests get() = this

    private val mockCoterieApi: CoterieApi =
        RetrofitFactory.createClient("https://mock.api.example/mock/195/api/")
                .create(CoterieApi::class.java)

    /**
     * Created on the object's first access, and every method below sends through this instance.
     */
    private var coterieApi: CoterieApi =
        RetrofitFactory.createClient(AppEnvironment.agreementUrls.baseUrl()).create(CoterieApi::class.java)

    /**
     * Sends only the identifier, through the service's renewSpace call; the Void type means
     * callers get a status but no decoded body.
     */
    fun removeMember(identifier: String): Observable<Response<Void>> {
        return coterieApi.renewSpace(identifier = identifier)
    }

    fun getSpaceInfo(identifier: String): Observable<Response<Void>> {
        return coterieApi.terminateSpace(identifier = identifier)
    }

    fun getSpaceMembers(identifier: String): Observable<Response<Void>> {
        return coterieApi.confirmDeadlineAlert(identifier = identifier)
    }

    fun getMemberLevel(identifier: String, member_id: String): Observable<Response<MyLevelResponse>> {
        return coterieApi.getMyLevel(identifier = identifier, memberId = member_id)
    }

    fun signIn(identifier: String, memberId: String): Observable<Response<SignInModel>> {
        // For identifier s1 and member m7 this builds {"identifier":"s1","member_id":"m7"}; the
        // member key is member_id, not memberId.
        val json = JsonObject()
        json.addProperty("identifier", identifier)
        json.addProperty("member_id", memberId)
        // The media type comes from AppEnvironment here, while createLabel in LabelRequests parses
        // its own.
        val body =
                RequestBody.create(AppEnvironment.agreementUrls.jsonMediaType(), json.toString())
        return coterieApi.signIn(body)
    }

    fun fetchRawResponse(id: String): Observable<ResponseBody> {
        // Returns the raw OkHttp ResponseBody with no Response wrapper, so callers read the bytes
        // themselves and see no status code or headers.
        return coterieApi.getWxAppQrcode(id = id)
    }

    fun renewSpace(renewalModel: RenewalModel): Observable<Response<BaseResponse>> {
        return coterieApi.renewalUp(params = renewalModel)
    }

    fun getWxPayInfo(joinFeeSpace: JoinFeeSpace): Observable<Response<GetWxPayInfoResponse>> {
        return coterieApi.feeJoinSpace(params = joinFeeSpace)
    }

    fun getRewardRecords(
        identifier: String,
        page: Int,
        perPage: Int
    ): Observable<Response<RewardRecord>> {
        return coterieApi.getRewardDetail(identifier = identifier, page = page, perPage = perPage)
    }

    /**
     * memberId defaults to null, so a caller may check a permission without naming a member; all
     * three values go into one CheckPermissionBody.
     */
    fun checkPermission(
        identifier: String,
        memberId: String? = null,
        permission: String
    ): Observable<Response<GetPermissionByNameResponse>> {
        val body = CheckPermissionBody(identifier, memberId, permission)
        return coterieApi.checkPermission(body)
    }

    /**
     * Works like checkPermission but sends a whole array of permission names in one request.
     */
    fun checkPermissions(
        identifier: String,
        memberId: String? = null,
        permissions: Array<String>
    ): Observable<Response<PermissionResponse>> {
        val body = CheckPermissionsBody(identifier, memberId, permissions)
        return coterieApi.checkPermissions(body)
    }

    fun getPermissionsByRole(
        identifier: String,
        roleCode: String,
        scope: String?
    ): Observable<Response<PermissionsResponse>> {
        // scope may be null and is passed through as given.
        return coterieApi.getGroupPermissions(identifier, roleCode, scope)
    }

    fun updatePermissions(body: UpdatePermissionBody): Observable<Response<Void>> {
        return coterieApi.updatePermission(body)
    }

    fun dismissCoteries(coterieIds: ArrayList<String>): Observable<Response<Void>> {
        // The id list is wrapped in a CoterieId body and sent through reorderSpaces.
        val body = CoterieId(coterieIds)
        return coterieApi.reorderSpaces(body)
    }

}
