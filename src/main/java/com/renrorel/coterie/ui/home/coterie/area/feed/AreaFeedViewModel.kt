/*
 * Exposes the repository's area LiveData as read-only and starts its fetches, passing each
 * returned Disposable and this ViewModel to RequestHelper.subscribe. The LiveData fields are the
 * same objects the repository posts into, so observers of the three getters see every result.
 */
package com.renrorel.coterie.ui.home.coterie.area.feed

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.api.response.AreaDetail
import com.renrorel.coterie.model.SpaceActivity
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper

class AreaFeedViewModel(areaFeedRepository: AreaFeedRepository) : BaseViewModel2() {
    private val repository: AreaFeedRepository
    private val activity: LiveData<SpaceActivity> = areaFeedRepository.getActivity()
    private val detail: LiveData<AreaDetail> = areaFeedRepository.getDetail()
    private val noPermission: LiveData<Boolean> = areaFeedRepository.getNoPermission()

    init {
        this.repository = areaFeedRepository
    }

    fun getDetail(): LiveData<AreaDetail> = detail

    fun getActivity(): LiveData<SpaceActivity> = activity

    fun getNoPermission(): LiveData<Boolean> = noPermission

    fun loadDetail(identifier: String, partitionId: String) {
        RequestHelper.subscribe(this.repository.fetchDetail(identifier, partitionId), this)
    }

    fun loadActivity(identifier: String, partitionId: String) {
        RequestHelper.subscribe(this.repository.fetchActivity(identifier, partitionId), this)
    }

    class AreaFeedViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored, so this factory always returns an AreaFeedViewModel with its
            // own new repository. The unchecked cast fails where the result is used if another
            // class was requested.
            return AreaFeedViewModel(AreaFeedRepository()) as T
        }
    }
}
