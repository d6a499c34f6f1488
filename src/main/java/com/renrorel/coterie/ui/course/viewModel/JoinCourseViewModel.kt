package com.renrorel.coterie.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel

class JoinCourseViewModel : BaseViewModel() {

    private val repo = CourseRepository()

    val joinSuccess = MutableLiveData<Boolean>()

    fun joinCourseFree(identifier: String, courseId: String) {
        addDisposable(repo.courseFreeJoinIn(identifier, courseId)
            .a({

            }, {

            }) {
                // joinSuccess is only ever set to true in this class, so observers never see false
                // from it.
                joinSuccess.postValue(true)
            })
    }

    fun fetchPayInfo(identifier: String, courseId: String, success: (CourseAliPayResponse) -> Unit) {
        addDisposable(repo.getCoursePayInfo(identifier, courseId).a({
            success(it)
        }, {

        }))
    }
}
