/*
 * Declares the Retrofit endpoints for courses, lessons, ratings, lesson comments and playback
 * progress. All but one are POSTs. Their body is either a caller-built RequestBody, sent
 * unchanged, or a typed LessonCommentBody serialized by the converter. The remaining endpoint is a
 * GET with query parameters. Each returns an Observable of Response, so HTTP error statuses come
 * back as responses to inspect rather than as stream errors.
 */
package com.renrorel.coterie.network.service

import com.renrorel.coterie.ui.base.ListResponse
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.model.CourseScoreResponse
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.course.model.LessonCommentBody
import com.renrorel.coterie.ui.course.model.LessonCommentListResponse
import com.renrorel.coterie.ui.course.model.LessonDetailResponse
import com.renrorel.coterie.ui.course.model.LessonVideoResponse
import com.renrorel.coterie.ui.course.model.MemberRatingResponse
import com.renrorel.coterie.ui.course.model.RatingInfo
import com.renrorel.coterie.ui.course.viewModel.CourseAliPayResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface CourseApi {

    /**
     * getCourseInfo and selectLessonList post to different paths but both parse the reply as
     * CourseDetailResponse.
     */
    @POST("v4/course/getCourseInfo")
    fun getCourseInfo(@Body params: RequestBody): Observable<Response<CourseDetailResponse>>

    @POST("v4/course/selectLessonList")
    fun selectLessonList(@Body params: RequestBody): Observable<Response<CourseDetailResponse>>

    @POST("v4/course/free/joinCourse")
    fun joinFreeCourse(@Body params: RequestBody): Observable<Response<Void>>

    @POST("v4/course/thirdParty/buyCourse")
    fun buyCourse(@Body params: RequestBody): Observable<Response<CourseAliPayResponse>>

    /**
     * Returns CourseDetailResponse items wrapped in ListResponse, the same reply type as
     * getMyCourseList.
     */
    @POST("v4/course/getAPPCourseList")
    fun getAppCourseList(@Body params: RequestBody): Observable<Response<ListResponse<CourseDetailResponse>>>

    @POST("v4/course/getMyCourseList")
    fun getMyCourseList(@Body params: RequestBody): Observable<Response<ListResponse<CourseDetailResponse>>>

    @POST("v4/course/lessonDetail")
    fun getLessonDetail(@Body params: RequestBody): Observable<Response<LessonDetailResponse>>

    @POST("v4/course/getOwnRatingInfo")
    fun getOwnRatingInfo(@Body params: RequestBody): Observable<Response<RatingInfo>>
    @POST("v4/course/getCourseRatingCommentList")
    fun getCourseRatingCommentList(@Body params: RequestBody): Observable<Response<ListResponse<MemberRatingResponse>>>

    @POST("v4/course/coursePlay")
    fun getCoursePlay(@Body params: RequestBody): Observable<Response<LessonVideoResponse>>

    @POST("v4/course/getCommentList")
    fun getCommentList(@Body params: RequestBody): Observable<Response<LessonCommentListResponse>>

    /**
     * Replies to a comment come back as the same LessonCommentListResponse used by getCommentList.
     */
    @POST("v4/course/getReplyCommentPage")
    fun getReplyCommentPage(@Body body: RequestBody): Observable<Response<LessonCommentListResponse>>

    @POST("v4/course/getSingleComment")
    fun getSingleComment(@Body body: RequestBody): Observable<Response<LessonComment>>

    @POST("v4/course/delRating")
    fun deleteRating(@Body params: RequestBody): Observable<Response<Void>>

    @POST("v4/course/delLessonsComment")
    fun deleteLessonComment(@Body params: RequestBody): Observable<Response<Void>>

    /**
     * Unlike deleteRating, the reply is parsed into a ListResponse wrapper with a Void type
     * argument rather than as a bare Void.
     */
    @POST("v4/course/rating")
    fun submitRating(@Body params: RequestBody): Observable<Response<ListResponse<Void>>>

    /**
     * addComment and replyComment send the same LessonCommentBody type through the converter and
     * both return the resulting LessonComment.
     */
    @POST("v4/course/addComment")
    fun addComment(@Body body: LessonCommentBody): Observable<Response<LessonComment>>

    @POST("v4/course/replyComment")
    fun replyComment(@Body body: LessonCommentBody): Observable<Response<LessonComment>>

    @POST("v4/course/recordProgress")
    fun recordProgress(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * The Kotlin parameter named params is sent as the courseId query value, and identifier is
     * sent alongside it.
     */
    @GET("v4/course/getCourseRatingScore")
    fun getCourseRatingScore(@Query("identifier") identifier: String, @Query("courseId") params: String): Observable<Response<CourseScoreResponse>>
}
