package com.renrorel.coterie.ui.course.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrorel.coterie.ui.base.ListResponse
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import com.renrorel.coterie.ui.course.model.CourseScoreResponse
import com.renrorel.coterie.ui.course.model.MemberRatingResponse
import com.renrorel.coterie.ui.course.model.RatingInfo
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

/** A course with its total score and members' ratings (CourseDetailFragment), and rating it (CourseCommentFragment). */
class CourseDetailViewModel : ViewModel() {

    private val repo = CourseRepository()
    private val disposables = CompositeDisposable()
    private val courseDetail = MutableLiveData<CourseDetailInfo>()
    private val scoreList = MutableLiveData<ListResponse<MemberRatingResponse>>()
    private val appraiseList = MutableLiveData<ListResponse<MemberRatingResponse>>()

    fun courseDetail(): LiveData<CourseDetailInfo> = courseDetail
    fun scoreList(): LiveData<ListResponse<MemberRatingResponse>> = scoreList
    fun appraiseList(): LiveData<ListResponse<MemberRatingResponse>> = appraiseList

    /** The course and its total score together, then the first page of ratings. */
    fun loadCourseDetail(identifier: String, courseId: String) {
        disposables.add(Observable.zip(repo.getCourseDetail(identifier, courseId), repo.getCourseScore(identifier, courseId),
            BiFunction<CourseDetailResponse, CourseScoreResponse, CourseDetailInfo> { course, score -> CourseDetailInfo(course, score) })
            .subscribe({ info ->
                disposables.add(repo.getMemberRatings(identifier, courseId, "").subscribe({
                    info.scoreList = it
                    courseDetail.postValue(info)
                    scoreList.postValue(it)
                }, { courseDetail.postValue(info) }))
            }, {}))
    }

    /** The next page of ratings after [lastId]. */
    fun loadMoreAppraise(identifier: String, courseId: String, lastId: String) {
        disposables.add(repo.getMemberRatings(identifier, courseId, lastId).subscribe({ appraiseList.postValue(it) }, { appraiseList.postValue(ListResponse()) }))
    }

    fun deleteAppraise(memberRatingId: String, success: () -> Unit) {
        disposables.add(repo.deleteCourseRating(memberRatingId).subscribe({}, {}, { success() }))
    }

    fun courseRating(identifier: String, courseId: String, score: Int, comment: String) =
        repo.rateCourse(identifier, courseId, score, comment)

    fun courseRatingInfo(identifier: String, courseId: String): Observable<RatingInfo> =
        repo.getCourseRatingInfo(identifier, courseId)

    override fun onCleared() {
        disposables.clear()
    }
}

/** What the course screen shows: the course, its total score and the first ratings. */
class CourseDetailInfo(val courseDetailResponse: CourseDetailResponse, val couseScoreResponse: CourseScoreResponse) {
    /** Empty until the first page of ratings arrives (it stays empty when that request fails). */
    var scoreList: ListResponse<MemberRatingResponse> = ListResponse()
}
