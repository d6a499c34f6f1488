/*
 * Wraps the course backend for lesson, course, comment and rating screens. Most methods build a
 * JSON body with LogUtils.buildJson, call one CourseApi endpoint, pass the result through
 * RequestHelper.applySchedulers and liftHandleResult, and return the Observable for the caller to
 * subscribe. addComment and addReply work differently: they decide whether an attached image must
 * be uploaded first and chain that upload with the post through sendComment. They also subscribe
 * themselves and report the outcome through submitState and an EventBus event. CourseApi comes
 * from the Kodein container of the application instance, and each repository creates its own
 * FileUploadRepository.
 */
package com.renrorel.coterie.ui.course.viewModel

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as getString
import com.renrorel.coterie.extension.trimSpaces
import com.renrorel.coterie.model.Att
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.model.Meta
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.service.CourseApi
import com.renrorel.coterie.ui.base.ListResponse
import com.renrorel.coterie.ui.course.model.AddCommendSuccessEvent
import com.renrorel.coterie.ui.course.model.AddReplySuccessEvent
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.model.CourseScoreResponse
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.course.model.LessonCommentBody
import com.renrorel.coterie.ui.course.model.LessonCommentListResponse
import com.renrorel.coterie.ui.course.model.LessonDetailResponse
import com.renrorel.coterie.ui.course.model.LessonVideoResponse
import com.renrorel.coterie.ui.course.model.MemberRatingResponse
import com.renrorel.coterie.ui.course.model.RatingInfo
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.FileUploadRepository
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.utils.ToastUtils

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

import retrofit2.Response

class CourseRepository : KodeinAware {

    /**
     * Dependencies are resolved from the container closest to MyApp.instance. The api delegate
     * below is looked up lazily on first use, not when the repository is constructed.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val api: CourseApi by instance()

    private val fileUploadRepository: FileUploadRepository = FileUploadRepository()

    /**
     * Holds the outcome of the latest addComment or addReply: true once the server accepted it,
     * false after any upload or post error. It starts empty, so observers see nothing until the
     * first submission finishes.
     */
    val submitState: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Pages through a lesson's comments by cursor. lastCommentId is the id of the last comment
     * already shown, and a null value is written into meta as JSON null by Gson. pageSize defaults
     * to 10.
     */
    fun getLessonComments(lessonId: String, lastCommentId: String?, pageSize: Int = 10): Observable<LessonCommentListResponse> {
        return RequestHelper.applySchedulers(
            api.getCommentList(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("lessonId", lessonId)
                    it.add("meta", JsonObject().apply {
                        addProperty("lastId", lastCommentId)
                        addProperty("pageSize", pageSize)
                    })
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    fun getLessonDetail(identifier: String, lessonId: String): Observable<LessonDetailResponse> {
        return RequestHelper.applySchedulers(
            api.getLessonDetail(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("identifier", identifier)
                    it.addProperty("lessonId", lessonId)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * Requests playback data for one lesson video. All four ids are sent as string properties of
     * the body.
     */
    fun getCoursePlay(
        identifier: String,
        courseId: String,
        videoId: String,
        lessonId: String
    )
            : Observable<LessonVideoResponse> {
        return RequestHelper.applySchedulers(
            api.getCoursePlay(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("identifier", identifier)
                    it.addProperty("courseId", courseId)
                    it.addProperty("videoId", videoId)
                    it.addProperty("lessonId", lessonId)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * The selectLessonList endpoint is queried with courseId alone, and its reply is typed as
     * CourseDetailResponse.
     */
    fun getCourseDetailSimple(courseId: String): Observable<CourseDetailResponse> {
        return RequestHelper.applySchedulers(
            api.selectLessonList(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("courseId", courseId)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * joinFreeCourse, addComment, addReply, getCourseList, deleteCourseRating and rateCourse pass
     * dealErrorWithSelf = true to liftHandleResult. The other calls use its default.
     */
    fun joinFreeCourse(identifier: String,courseId: String): Observable<Void> {
        return RequestHelper.applySchedulers(
            api.joinFreeCourse(
                LogUtils.buildJson(JsonObject()){
                    it.addProperty("identifier",identifier)
                    it.addProperty("courseId",courseId)
                }
            ))
            .lift(RequestHelper.liftHandleResult(dealErrorWithSelf = true))
    }

    fun getCoursePayInfo(identifier: String, courseId: String): Observable<CourseAliPayResponse> {
        return RequestHelper.applySchedulers(
            api.buyCourse(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("identifier", identifier)
                    it.addProperty("courseId", courseId)
                    // buyType is the fixed number 2 for every request built here. Only the two ids
                    // vary.
                    it.addProperty("buyType", 2)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    fun getCourseDetail(identifier: String, courseId: String)
            : Observable<CourseDetailResponse> {
        return RequestHelper.applySchedulers(
            api.getCourseInfo(
                LogUtils.buildJson(JsonObject()){
                    it.addProperty("courseId",courseId)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    fun deleteComment(identifier: String, commentId: String): Observable<Void> {
        return RequestHelper.applySchedulers(
            api.deleteLessonComment(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("identifier", identifier)
                    it.addProperty("commentId", commentId)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * Posts a top-level lesson comment and subscribes on the spot. It returns the Disposable so
     * the caller can cancel a pending upload or post. The comment text is trimmed with trimSpaces
     * before it goes into the body.
     */
    fun addComment(identifier: String,lessonId: String,comment: String, file: FileData?)
            : Disposable {
        val data = LessonCommentBody(
            identifier,
            lessonId,
            comment.trimSpaces()
        )
        val fileUrl = file?.fileUrl
        val needUpload = !(fileUrl != null && fileUrl.startsWith(
            prefix = "http",
            ignoreCase = false
        ))
        // Wrapping the flag in Observable.just means sendComment, and with it any upload, runs
        // only when the subscribe call below starts the chain.
        val observableResult = Observable.just(needUpload)
            .flatMap { needUpload ->
                sendComment(
                    file,
                    needUpload,identifier,
                    data
                )
            }
        // On success the user gets a toast, AddCommendSuccessEvent carries the server's comment to
        // listeners, and submitState becomes true. Any error, including a failed upload, only sets
        // submitState to false.
        return RequestHelper.applySchedulers(observableResult)
            .lift(RequestHelper.liftHandleResult(dealErrorWithSelf = true))
            .subscribe({
                val comment = it
                ToastUtils.show(getString(R.string.reply_succeed))
                EventBus.getDefault().post(AddCommendSuccessEvent(comment))
                // LiveData.setValue must run on the main thread, so this relies on the observing
                // thread chosen by applySchedulers.
                submitState.value = true
            }, {
                submitState.value = false
            })
    }

    // 添加回复
    fun addReply(identifier: String, lessonId: String, parentComment: String, comment: String,
                 replyToUserId: String?, file: FileData?): Disposable {
        // Unlike addComment, the body also carries the parent comment id and the possibly null id
        // of the user being answered.
        val data = LessonCommentBody(
            identifier,
            lessonId,
            comment.trimSpaces(),
            parentComment,
            replyToUserId)

        val fileUrl = file?.fileUrl
        val needUpload = !(fileUrl != null &&fileUrl.startsWith(
            prefix = "http",
            ignoreCase = false ))

        // isReply comes from parentComment.isNotEmpty(). An empty parentComment sends the body to
        // the addComment endpoint, yet success still posts AddReplySuccessEvent.
        val observableResult = Observable.just(needUpload)
            .flatMap { needUpload ->
                sendComment(
                    file,
                    needUpload,
                    identifier,
                    data,
                    parentComment.isNotEmpty()
                )
            }
        return RequestHelper.applySchedulers(observableResult)
            .lift(RequestHelper.liftHandleResult(dealErrorWithSelf = true))
            .subscribe({
                val comment = it
                ToastUtils.show(getString(R.string.reply_succeed))
                EventBus.getDefault().post(AddReplySuccessEvent(comment))
                submitState.value = true
            }, {
                submitState.value = false
            })
    }

    /**
     * Chooses one of three paths. A local file is uploaded, then attached and posted. A file that
     * already has a remote URL is attached and posted directly. With no file, only the text is
     * posted. In every path isReply picks replyComment over addComment, and the attachment map
     * holds a single image under key "0".
     */
    private fun sendComment(
        file: FileData?,
        needUpload: Boolean,
        identifier: String,
        data: LessonCommentBody,
        isReply: Boolean = false
    ): Observable<Response<LessonComment>> {
        if (file != null ) {
            val observableResult: Observable<Response<LessonComment>>
            if (needUpload) {
                Log.d("TAG", "uploadCommentImg: needUpload:$needUpload $data }")
                // The upload result decides what happens next: the comment is posted only if the
                // returned FileData has an http URL.
                observableResult = fileUploadRepository.upload(identifier, file)
                    .flatMap { fileData ->
                        if (fileData.fileUrl != null &&
                            fileData.fileUrl?.startsWith(
                                prefix = "http",
                                ignoreCase = false
                            ) == true) {
                            // This renames the caller's original file, not the uploaded fileData.
                            // The uploaded fileData, which has the remote URL, is the one wrapped
                            // as the attachment.
                            file.fileName = file.title
                            val item = AttachmentImage(0, fileData)
                            val att = Att()
                            att.images = mutableMapOf(Pair("0", item))
                            data.setAttachment(att)
                            if (!isReply) api.addComment(data) else api.replyComment(
                                data
                            )
                        } else {
                            // An upload that returns a null or non-http URL fails the chain with
                            // the localized upload-error text. No comment is posted, and the
                            // subscriber in addComment or addReply sets submitState to false.
                            Observable.error(Throwable(getString(R.string.comment_upload_error)))
                        }
                    }
            } else {
                // The file already points to a remote URL, so it is attached as it is and no
                // second upload happens.
                file.fileName = file.title
                val img = AttachmentImage(0, file)
                val att = Att()
                att.images = mutableMapOf(Pair("0", img))
                data.setAttachment(att)
                observableResult = if (!isReply) api.addComment(data) else api.replyComment(data)
            }
            return observableResult
        }

        // When there is no file, needUpload is ignored and the text-only body is sent.
        val observableResult = if (!isReply) api.addComment(data) else api.replyComment(
            data
        )
        return observableResult

    }

    /**
     * Lists member ratings of a course by cursor. Meta is serialized through the shared
     * AppConfig.gson, so its other fields keep whatever defaults Meta declares.
     */
    fun getMemberRatings(identifier: String, courseId: String, lastId: String): Observable<ListResponse<MemberRatingResponse>> {
        return RequestHelper.applySchedulers(api.getCourseRatingCommentList(LogUtils.buildJson(JsonObject()) {
            it.addProperty("courseId", courseId)
            it.addProperty("identifier", identifier)
            it.add("meta", AppConfig.gson.toJsonTree(Meta(lastId = lastId)))
        }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * Uses page numbers rather than a cursor: startPage is the caller's page and pageSize is fixed
     * at 25.
     */
    fun getCourseList(identifier: String, page: Int)
            : Observable<ListResponse<CourseDetailResponse>> {
        return RequestHelper.applySchedulers(
            api.getAppCourseList(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("startPage", page)
                    it.addProperty("identifier", identifier)
                    it.addProperty("pageSize", 25)
                }))
            .lift(RequestHelper.liftHandleResult(dealErrorWithSelf = true))
    }

    /**
     * Same paging as getCourseList, but for the user's own courses, with the same fixed page size
     * of 25.
     */
    fun getMyCourseList(identifier: String,page: Int)
            : Observable<ListResponse<CourseDetailResponse>> {
        return RequestHelper.applySchedulers(
            api.getMyCourseList(
                LogUtils.buildJson(JsonObject()
                ) {
                    it.addProperty("startPage", page)
                    it.addProperty("pageSize", 25)
                    it.addProperty("identifier",identifier)
                }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * The two ids are passed to the endpoint as separate arguments, not in a JSON body.
     */
    fun getCourseScore(identifier: String, courseId: String): Observable<CourseScoreResponse> {
        return RequestHelper.applySchedulers(api.getCourseRatingScore(identifier, courseId))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * Deletes a rating by its own id alone; no identifier or course id is sent.
     */
    fun deleteCourseRating(memberRatingId: String): Observable<Void> {
        return RequestHelper.applySchedulers(api.deleteRating(LogUtils.buildJson(JsonObject()) {
            it.addProperty("memberRatingId", memberRatingId)
        }))
            .lift(RequestHelper.liftHandleResult(dealErrorWithSelf = true))
    }

    /**
     * score and comment are sent exactly as given. The comment is not put through trimSpaces,
     * unlike lesson comments.
     */
    fun rateCourse(identifier: String, courseId: String, score: Int, comment: String): Observable<ListResponse<Void>> {
        return RequestHelper.applySchedulers(api.submitRating(LogUtils.buildJson(JsonObject()) {
            it.addProperty("identifier", identifier)
            it.addProperty("courseId", courseId)
            it.addProperty("score", score)
            it.addProperty("comment", comment)
        }))
            .lift(RequestHelper.liftHandleResult(dealErrorWithSelf = true))
    }

    /**
     * Fetches the current member's own rating for the course, keyed by identifier and courseId.
     */
    fun getCourseRatingInfo(identifier: String, courseId: String): Observable<RatingInfo> {
        return RequestHelper.applySchedulers(api.getOwnRatingInfo(LogUtils.buildJson(JsonObject()){
            it.addProperty("identifier",identifier)
            it.addProperty("courseId",courseId)
        }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * Reports viewing progress for a lesson. timestamp goes into the body as a JSON number,
     * unchanged.
     */
    fun recordProgress(identifier: String, lessonId: String, timestamp: Int): Observable<Void> {
        return RequestHelper.applySchedulers(api.recordProgress(
            LogUtils.buildJson(JsonObject()) {
                it.addProperty("identifier", identifier)
                it.addProperty("lessonId", lessonId)
                it.addProperty("timestamp", timestamp)
            })).lift(RequestHelper.liftHandleResult())
    }

    /**
     * Pages the replies under one comment, with the same meta cursor shape as getLessonComments. A
     * null lastId is written as JSON null, and pageSize defaults to 10.
     */
    fun getLessonReplies(identifier: String,commentId: String,lastId:String?,pageSize:Int = 10): Observable<LessonCommentListResponse> {
        return RequestHelper.applySchedulers(api.getReplyCommentPage(LogUtils.buildJson(JsonObject()){
            it.addProperty("identifier",identifier)
            it.addProperty("commentId",commentId)
            it.add("meta",JsonObject().apply {
                addProperty("lastId",lastId)
                addProperty("pageSize",pageSize)
            })
        }))
            .lift(RequestHelper.liftHandleResult())
    }

    /**
     * Reloads a single comment by its id, for example to refresh one entry without paging the
     * whole list again.
     */
    fun getLessonComment(identifier: String, commentId: String):Observable<LessonComment>{
        return RequestHelper.applySchedulers(api.getSingleComment(
            LogUtils.buildJson(JsonObject()){
                it.addProperty("identifier",identifier)
                it.addProperty("commentId",commentId)
            }
        )).lift(RequestHelper.liftHandleResult())
    }


}
