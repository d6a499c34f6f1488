/*
 * Gives lesson screens course, lesson, comment and video data from a CourseRepository. Query
 * methods return the repository's Observable as is, so the caller subscribes and owns that
 * subscription. Comment and reply posting return a Disposable that the repository has already
 * created. deleteLessonComment and updateLessonProgress subscribe here instead.
 */
package com.renrorel.coterie.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.model.LessonComment
import com.renrorel.coterie.ui.course.model.LessonCommentListResponse
import com.renrorel.coterie.ui.course.model.LessonDetailResponse
import com.renrorel.coterie.ui.course.model.LessonVideoResponse
import com.renrorel.coterie.ui.editor.main.FileData
import com.renrorel.coterie.network.BaseViewModel2 as DisposableViewModel
import com.renrorel.coterie.network.addTo
import io.reactivex.disposables.Disposable
import io.reactivex.Observable as r

class LessonViewModel : DisposableViewModel() {

    private val repo = CourseRepository()

    /**
     * This is the repository's own submitState instance, so anything the repository posts there
     * reaches observers of this property.
     */
    val operationSuccess: MutableLiveData<Boolean> = repo.submitState

    fun getCourseDetail(courseId: String): r<CourseDetailResponse> {
        return repo.getCourseDetailSimple(courseId)
    }

    fun getLessonComments(lessonId: String, latestId: String? = null): r<LessonCommentListResponse> {
        return repo.getLessonComments(lessonId, latestId)
    }

    fun getCommentReplies(identifier: String, commentId: String, latestId: String?): r<LessonCommentListResponse> {
        return repo.getLessonReplies(identifier, commentId, latestId)
    }

    fun getLessonDetail(identifier: String, lessonId: String): r<LessonDetailResponse> {
        return repo.getLessonDetail(identifier, lessonId)
    }

    /**
     * The caller gets back only the subscription handle, because the repository has already
     * subscribed.
     */
    fun postLessonComment(identifier: String, lessonId: String, comment: String, fileData: FileData?): Disposable {
        return repo.addComment(identifier, lessonId, comment, fileData)
    }

    /**
     * block runs only on completion, and emitted items and errors are dropped. The subscription is
     * attached to this view model through addTo, so the caller gets no handle.
     */
    fun deleteLessonComment(identifier: String, commentId: String, block: () -> Unit) {
        repo.deleteComment(identifier, commentId).subscribe({

        }, {

        }) {
            block()
        }.addTo(this)
    }

    fun replyToComment(identifier: String, lessonId: String, parentComment: String, comment: String, replyTo: String?, fileData: FileData?): Disposable {
        return repo.addReply(identifier, lessonId, parentComment, comment, replyTo, fileData)
    }

    fun getLessonVideo(identifier: String, courseId: String, videoId: String, lessonId: String): r<LessonVideoResponse> {
        return repo.getCoursePlay(identifier, courseId, videoId, lessonId)
    }

    /**
     * Both the result and any error are discarded. The returned Disposable is the caller's to keep
     * or dispose.
     */
    fun updateLessonProgress(identifier: String, lessonId: String, status: Int): Disposable {
        return repo.recordProgress(identifier, lessonId, status).subscribe({}, {})
    }

    fun getComment(identifier: String, commentId: String): r<LessonComment> {
        return repo.getLessonComment(identifier, commentId)
    }
}
