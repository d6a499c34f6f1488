/*
 * A view model that passes member loads on to GradesRepository and exposes its LiveData under the
 * read-only LiveData type.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.PageResult

class GradesViewModel(private val repository: GradesRepository) : ViewModel() {

    private val members: LiveData<PageResult<UserInfo>> = repository.getMembersLiveData()
    private val me: LiveData<UserInfo> = repository.getMeLiveData()

    fun loadMembers(identifier: String, page: Int, filter: String?) =
            repository.loadMembers(identifier, page, filter)

    fun getMembers() = members

    fun getMe() = me

    /**
     * Ignores modelClass and always builds a GradesViewModel. Each view model it creates gets its
     * own new GradesRepository.
     */
    class GradesViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return GradesViewModel(GradesRepository()) as T
        }
    }
}
