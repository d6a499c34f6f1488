/*
 * Exposes the repository's admins LiveData as read-only and forwards load requests to it. The
 * factory ignores the requested class and always builds an AreaManagerViewModel with a new
 * AreaManagerRepository, so each ViewModel holds its own admin state.
 */
package com.renrorel.coterie.ui.home.coterie.area.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.PageResult

class AreaManagerViewModel(private val repository: AreaManagerRepository) : ViewModel() {


    private val adminsLiveData = repository.getAdmins()

    fun getAdmins(): LiveData<PageResult<UserInfo>> = adminsLiveData

    fun loadAdmins(identifier: String, partId: String, page: Int) {
        repository.loadAdmins(identifier, partId, page)
    }


    class AreaManagerViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AreaManagerViewModel(AreaManagerRepository()) as T
        }
    }
}
