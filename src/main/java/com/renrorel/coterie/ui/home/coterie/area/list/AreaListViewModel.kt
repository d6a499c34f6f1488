/*
 * Hands the repository's LiveData to the view as read-only LiveData and forwards load requests, so
 * observers never reach the mutable holders. The nested factory builds each instance with a fresh
 * AreaListRepository, so every ViewModel owns its own loading state.
 */
package com.renrorel.coterie.ui.home.coterie.area.list

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.utils.PageResult

class AreaListViewModel(areaListRepository: AreaListRepository) : ViewModel() {

    private val repository = areaListRepository
    private val areaListLiveData: LiveData<PageResult<Partition>> = repository.getAreaList()
    private val totalLiveData: LiveData<Int> = repository.getTotal()

    fun getAreaList(): LiveData<PageResult<Partition>> = areaListLiveData

    fun getTotal(): LiveData<Int> = totalLiveData

    fun loadAreas(identifier: String, page: Int) {
        repository.loadAreas(identifier, page)
    }


    class AreaListViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested class is not checked; this unchecked cast always returns an
            // AreaListViewModel.
            return AreaListViewModel(AreaListRepository()) as T
        }

    }


}
