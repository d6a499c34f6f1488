/*
 * Declares the Retrofit endpoints for check-in activities: calendar records and counts, remarks,
 * activity creation and settings, check-in notes, subjects, ranking, rules and attachments. Each
 * method returns a cold RxJava Observable wrapping Response, so a request fires once per
 * subscription and non-2xx replies still arrive as items carrying their status. Most calls are
 * scoped by an identifier path segment, while the subject calls put activity_id in the path and
 * pass identifier as a query. The v3 delete calls have no path or query parameters, so all of
 * their input travels in a caller-built RequestBody.
 */
package com.renrorel.coterie.network.service

import com.google.gson.JsonObject
import com.renrorel.coterie.api.request.PunchCalendarInfoResponse
import com.renrorel.coterie.api.request.PunchCalendarResponse
import com.renrorel.coterie.api.request.PuncherCalendarUserResponse
import com.renrorel.coterie.api.response.RankListResponse
import com.renrorel.coterie.api.response.RuleDetail
import com.renrorel.coterie.api.response.SubjectNoteResponse
import com.renrorel.coterie.api.response.ThemeListResponse
import com.renrorel.coterie.model.AddPunchScoreRequestModel
import com.renrorel.coterie.model.AttachmentFile
import com.renrorel.coterie.model.ChangePunchScoreRequestModel
import com.renrorel.coterie.model.CreateSubjectRequestModel
import com.renrorel.coterie.model.FixSubjectRequestModel
import com.renrorel.coterie.model.PunchNoteRequestModel
import com.renrorel.coterie.model.PunchRequestModel
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.model.Subject
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.ui.base.BaseResponse
import com.renrorel.coterie.ui.editor.UploadPunchNoteObject
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface PunchApi {
    /**
     * Every query parameter comes from params, whose keys and values are appended as given, so the
     * caller chooses the names and formats.
     */
    @GET("v2/{identifier}/calendar/user_check_in_records")
    fun getUserCheckInRecords(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<PuncherCalendarUserResponse>>

    // 请求打卡日历打卡记录
    @GET("v2/{identifier}/calendar/check_in_records")
    fun getCheckInRecords(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<SubjectNoteResponse>>

    /**
     * Month records and the surplus count below both decode into PunchCalendarResponse, so callers
     * read the same type from either call.
     */
    @GET("v2/{identifier}/calendar/month_check_in_records")
    fun getMonthCheckInRecords(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<PunchCalendarResponse>>

    @GET("v2/{identifier}/calendar/surplus_check_in_count")
    fun getSurplusCheckInCount(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<PunchCalendarResponse>>

    @GET("v2/{identifier}/calendar/check_in_count")
    fun getCheckInCount(@Path("identifier") identifier: String, @QueryMap params: Map<String, String>): Observable<Response<PunchCalendarInfoResponse>>

    // 用户编辑打卡日历标记或者笔记
    @POST("v2/{identifier}/remarks")
    fun addRemark(@Path("identifier") identifier: String, @Body model: AddPunchScoreRequestModel): Observable<Response<RemarkModel>>

    /**
     * Unlike addRemark and updateRemark, this v3 call has no identifier or id in its path, so
     * everything it needs is in the params body, whose content type the caller sets.
     */
    @POST("v3/topic/remark/delRemark")
    fun deleteRemark(@Body params: RequestBody): Observable<Response<RemarkModel>>

    /**
     * Posting to an existing remark id sends a ChangePunchScoreRequestModel, while addRemark posts
     * an AddPunchScoreRequestModel to the collection path.
     */
    @POST("v2/{identifier}/remarks/{id}")
    fun updateRemark(@Path("identifier") identifier: String, @Path("id") id: String, @Body model: ChangePunchScoreRequestModel): Observable<Response<RemarkModel>>

    // 获取打卡活动详情
    @GET("v2/{identifier}/activities/{id}")
    fun getActivity(@Path("identifier") identifier: String, @Path("id") activityId: String, @QueryMap hashMap: HashMap<String, String>): Observable<Response<SpaceActivity>>

    /**
     * Looks up the activity under spaces/{identifier} without any activity id; a null partitionId
     * leaves partition_id out of the query, because Retrofit skips null query values.
     */
    @GET("v2/spaces/{identifier}/activity")
    fun getSpaceActivity(@Path("identifier") identifier: String, @Query("partition_id") partitionId: String?): Observable<Response<SpaceActivity>>


    /**
     * This and the next five setting calls each post a caller-built RequestBody to their own
     * sub-path of the same activity and return BaseResponse.
     */
    @POST("v2/{identifier}/activities/{id}/setting") //设置接口
    fun setSettings(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_notice") // 设置模版推送
    fun setNoticeSettings(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_note") // 设置打卡记录显示
    fun setNoteSettings(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_auto_topic") // 设置自动发表
    fun setAutoTopic(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_multi") // 设置提交多个打卡笔记
    fun setMultiSettings(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_fill") //设置接口
    fun setFillSettings(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>


    /**
     * This is the only v1 call here; its reply decodes into PunchRequestModel, the same type that
     * createActivity sends and getActivitySettings returns.
     */
    @POST("v1/{identifier}/activities/{id}/showInHome")
    fun showInHome(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<PunchRequestModel>>

    /**
     * Sends the whole PunchRequestModel as the body, serialized by the configured converter, and
     * returns the result as SpaceActivity.
     */
    @POST("v2/{identifier}/activities")
    fun createActivity(@Path("identifier") identifier: String, @Body body: PunchRequestModel): Observable<Response<SpaceActivity>>

    @GET("v2/{identifier}/activities/{id}/settings")
    fun getActivitySettings(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<PunchRequestModel>>

    /**
     * New notes post UploadPunchNoteObject to the collection path, while updateCheckInNote below
     * posts a PunchNoteRequestModel to the note's own id; both return a Topic.
     */
    @POST("v2/{identifier}/activities/{activity_id}/check_in_notes")
    fun uploadCheckInNote(@Path("identifier") identifier: String, @Path("activity_id") activityId: String, @Body body: UploadPunchNoteObject): Observable<Response<Topic>>

    @POST("v2/{identifier}/activities/{activity_id}/check_in_notes/{id}")
    fun updateCheckInNote(@Path("identifier") identifier: String, @Path("activity_id") activityId: String, @Path("id") id: String, @Body body: PunchNoteRequestModel): Observable<Response<Topic>>

    /**
     * With Response<Void> the body is never parsed, so callers can read only the status and
     * headers.
     */
    @POST("v3/topic/activity/delSubject")
    fun deleteSubject(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * activity_id and type are added before the entries of params; if params repeats either key,
     * both copies are sent, because Retrofit does not merge query names.
     */
    @GET("v2/{identifier}/scores/rank")
    fun getScoreRank(@Path("identifier") identifier: String, @Query("activity_id") activityId: String, @Query("type") type: String, @QueryMap params: Map<String, String>): Observable<Response<RankListResponse>>

    /**
     * There is no body parameter, so Retrofit sends the POST with an empty body; finishActivity
     * below does the same but returns a Topic.
     */
    @POST("v2/{identifier}/activities/{id}/restart")
    fun restartActivity(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/finish")
    fun finishActivity(@Path("identifier") identifier: String, @Path("id") id: String): Observable<Response<Topic>>

    /**
     * Here identifier is a query, not a path segment, and the query keys differ in style from call
     * to call: getSubjectSaveFlag sends subjectDate while getSubjectByDate sends subject_date.
     */
    @GET("v2/activities/{activity_id}/subjects")
    fun getSubjects(
            @Path("activity_id") activityId: String, @Query("identifier") identifier: String,
            @Query("subjectStatus") subjectStatus: String, @QueryMap params: Map<String, String>
    ): Observable<Response<ThemeListResponse>>

    @GET("v2/activities/{activity_id}/subjects/{id}")
    fun getSubjectDetail(@Path("activity_id") activityId: String, @Path("id") id: String, @QueryMap params: HashMap<String, String>): Observable<Response<Subject>>

    /**
     * Returns a raw Gson JsonObject instead of a model, so callers pick out fields by key.
     */
    @GET("v2/activities/{activity_id}/subjects/save_flag")
    fun getSubjectSaveFlag(@Path("activity_id") activityId: String, @Query("identifier") identifier: String, @Query("subjectDate") subjectDate: String): Observable<Response<JsonObject>>

    @POST("v2/activities/{activity_id}/subjects/{id}")
    fun updateSubject(@Path("activity_id") activityId: String, @Path("id") id: String, @Body body: FixSubjectRequestModel): Observable<Response<BaseResponse>>

    @GET("v2/activities/{activity_id}/subjects/detail_by_date")
    fun getSubjectByDate(@Path("activity_id") activityId: String, @Query("identifier") identifier: String, @Query("subject_date") subject_date: String): Observable<Response<Subject>>

    @POST("v2/activities/{activity_id}/subjects")
    fun createSubject(@Path("activity_id") activityId: String, @Body body: CreateSubjectRequestModel): Observable<Response<BaseResponse>>

    @POST("v2/{identifier}/activities/{id}/setting_daka_time")
    fun setDakaTime(@Path("identifier") identifier: String, @Path("id") id: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

    /**
     * 获取活动规则
     */
    @GET("v2/activity/rules")
    fun getActivityRules(@QueryMap params: Map<String, String>): Observable<Response<RuleDetail>>

    /**
     * The attachment is addressed by subject_id and insightId in the path, with any extra query
     * pairs taken from params.
     */
    @GET("v2/subjects/{subject_id}/attachments/{id}")
    fun getAttachment(@Path("subject_id") subject_id: String, @Path("id") insightId: String, @QueryMap params: Map<String, String>): Observable<Response<AttachmentFile>>


    /**
     * Posts to the same v3 delSubject path as deleteSubject, with the same body type and Void
     * response, so both methods issue an identical request.
     */
    @POST("v3/topic/activity/delSubject")
    fun deleteSubjectEndpoint(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * Unlike the two delSubject calls, this reply is decoded into BaseResponse.
     */
    @POST("v3/topic/activity/delPushCard")
    fun deletePushCard(@Body body: RequestBody): Observable<Response<BaseResponse>>

    /**
     * highlight and remove_highlight post no body to the note id and each return a Topic.
     */
    @POST("v2/{identifier}/check_in_notes/{id}/highlight")
    fun highlightCheckInNote(@Path("identifier") identifierc: String, @Path("id") insightId: String): Observable<Response<Topic>>

    @POST("v2/{identifier}/check_in_notes/{id}/remove_highlight")
    fun removeHighlight(@Path("identifier") identifier: String, @Path("id") insightId: String): Observable<Response<Topic>>

    /**
     * setting_expiry follows the other activity setting calls: a caller-built body and a
     * BaseResponse reply.
     */
    @POST("v2/{identifier}/activities/{id}/setting_expiry")
    fun setSettingExpiry(@Path("identifier") identifier: String, @Path("id") activityId: String, @Body body: RequestBody): Observable<Response<BaseResponse>>

}
