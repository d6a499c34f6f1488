/*
 * Starts course enrollment requests through CourseRepository and registers each subscription with
 * addDisposable. A free join reports its outcome through joinSuccess, while payment info goes back
 * to the caller through a callback.
 */
package com.renrorel.coterie.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel

class JoinCourseViewModel : BaseViewModel() {

    private val repo = CourseRepository()

    val joinSuccess = MutableLiveData<Boolean>()

    fun joinCourseFree(identifier: String, courseId: String) {
        // Emitted values are ignored, so the outcome depends only on whether the stream completes
        // or errors.
        addDisposable(repo.joinFreeCourse(identifier, courseId)
            .subscribe({

            }, {
                joinSuccess.postValue(false)
            }) {
                // joinSuccess is set to true on completion and to false on error.
                joinSuccess.postValue(true)
            })
    }

    fun fetchPayInfo(identifier: String, courseId: String, success: (CourseAliPayResponse) -> Unit) {
        addDisposable(repo.getCoursePayInfo(identifier, courseId).subscribe({
            success(it)
        }, {

        }))
    }
}
