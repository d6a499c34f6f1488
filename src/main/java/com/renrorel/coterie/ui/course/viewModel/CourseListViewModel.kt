/*
 * Loads a space's courses through CourseRepository and hands each page or each failure to a
 * LiveData field that the screen observes.
 */
package com.renrorel.coterie.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renrorel.coterie.ui.base.ListResponse
import com.renrorel.coterie.ui.course.model.CourseDetailResponse
import io.reactivex.disposables.CompositeDisposable

/** The courses of a space, page by page; a failed load posts its error to [loadError]. */
class CourseListViewModel : ViewModel() {

    private val repo = CourseRepository()
    private val disposables = CompositeDisposable()

    val courseList = MutableLiveData<ListResponse<CourseDetailResponse>>()
    val loadError = MutableLiveData<Throwable?>()

    /**
     * Each call adds its own subscription, and each page replaces courseList's value rather than
     * adding to it, so the observer has to gather pages itself.
     */
    fun loadCourses(identifier: String, page: Int) {
        disposables.add(repo.getCourseList(identifier, page).subscribe({ courseList.postValue(it) },
            { loadError.postValue(it) }))
    }

    /**
     * Clearing disposes any request still running, so nothing is posted once the view model is
     * gone.
     */
    override fun onCleared() {
        disposables.clear()
    }
}
