/*
 * Loads pages of a course list from CourseRepository into the courses LiveData and appends later
 * pages to what is already loaded. loadFinished is posted after every request: true on success,
 * false on error.
 */
package com.renrorel.coterie.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel
import com.renrorel.coterie.ui.base.ListResponse
import com.renrorel.coterie.ui.course.model.CourseDetailResponse

class MyCourseViewModel : BaseViewModel() {

    private val repo = CourseRepository()

    val courses = MutableLiveData<ListResponse<CourseDetailResponse>>()

    val loadFinished = MutableLiveData<Boolean>()

    fun loadCourses(identifier: String, page: Int) {
        addDisposable(repo.getMyCourseList(identifier, page).subscribe({
            // Page 1, or any page while nothing is loaded yet, replaces the list. With 10 items
            // loaded, a 10-item page 2 posts 20 items, with the old ones first. Pages must
            // therefore arrive in order.
            if (page != 1 && courses.value != null) {
                // Keep the already loaded items in front of the newly loaded page
                it.data.addAll(0, courses.value?.data ?: arrayListOf())
                courses.postValue(it)
            } else {
                courses.postValue(it)
            }

            // This is posted even when the new page is empty, so it means that this request
            // finished, not that more data exists.
            loadFinished.postValue(true)

        }, {
            loadFinished.postValue(false)
        }))
    }
}
