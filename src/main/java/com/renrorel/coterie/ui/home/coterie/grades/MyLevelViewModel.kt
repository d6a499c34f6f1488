/*
 * Loads one member's level through CoterieRequests and posts the response into levelLiveData,
 * which observers read through getLevelLiveData.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.api.response.MyLevelResponse
import com.renrorel.coterie.network.req.CoterieRequests
import com.renrorel.coterie.network.schedule
import com.renrorel.coterie.network.withLoading

class MyLevelViewModel : ViewModel() {

    private val levelLiveData: MutableLiveData<MyLevelResponse> = MutableLiveData()

    fun getLevelLiveData() = levelLiveData

    /**
     * The expression body returns what subscribe returns, so a caller can keep it to cancel the
     * request. A failed request leaves levelLiveData unchanged.
     */
    fun loadMyLevel(identifier: String, memberId: String) =
            CoterieRequests.getMemberLevel(identifier, memberId).schedule()
                    .compose(withLoading(identifier))
                    .subscribe({ r ->
                        levelLiveData.postValue(r)
                    }, {})

    /**
     * Ignores modelClass and always returns a new MyLevelViewModel through an unchecked cast.
     */
    class MyLevelViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MyLevelViewModel() as T
        }
    }
}
