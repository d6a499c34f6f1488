package com.renrorel.coterie.ui.home.coterie.feed.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.api.request.GetPermissionByNameResponse
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.bindToViewModel
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.CoteriePermissionRepository

/**
 * Description: 权限相关
 */
class PermissionViewModel : BaseViewModel2() {
    private val permissionsRepository = CoteriePermissionRepository()

    /**
     * Exposes the repository's create-comment LiveData; checkPermissionOnce fills it.
     */
    val permission: MutableLiveData<GetPermissionByNameResponse> = permissionsRepository.createCommentPermission

    /**
     * Exposes the repository's delete-permission LiveData; checkPermission fills it.
     */
    val checkedPermission: MutableLiveData<GetPermissionByNameResponse> = permissionsRepository.deletePermission

    fun checkPermission(identifier: String, partitionId: String?) {
        permissionsRepository.checkDeletePermission(identifier, partitionId)
            .bindToViewModel(this)
    }

    fun checkPermissionOnce(identifier: String, partitionId: String?) {
        permissionsRepository.checkCreateCommentPermission(identifier, partitionId)
            .bindToViewModel(this)
    }

    /**
     * 权限校验，无权限且不是仅校验时弹出无权限提示
     * @param identifier 圈子id
     * @param partitionId 小圈子id
     * @param permission 权限水平
     * @param authorizeOnly  仅仅校验是否有权限，无权限时也回调 authorized，不弹出提示
     */
    fun requestAuthorization(
        identifier: String,
        partitionId: String? = null,
        permission: String,
        authorizeOnly: Boolean = false,
        authorized: (GetPermissionByNameResponse) -> Unit = {}
    ) {
        // Errors go to IgnoreErrorConsumer, so a failed request never calls authorized and never
        // shows a dialog. The subscription is bound to this view model.
        permissionsRepository.requestPermission(identifier, partitionId, permission)
            .subscribe(AuthorizedConsumer(this, authorizeOnly, authorized), IgnoreErrorConsumer)
            .bindToViewModel(this)
    }

    /**
     * requestAuthorization under the names some screens call it by: [name] or [permissionName] is
     * the permission, and [isAdmin] asks for the answer even when it is a no (authorizeOnly).
     */
    fun getPermissionByName(
        identifier: String,
        partitionId: String? = null,
        name: String = "",
        permissionName: String = name,
        isAdmin: Boolean = false,
        authorized: (GetPermissionByNameResponse) -> Unit
    ) = requestAuthorization(identifier, partitionId, permissionName, isAdmin, authorized)

    companion object {
        // the factory under the names its callers use
        fun Factory() = PermissionViewModelFactory()
        fun PermissionsViewModelFactory() = PermissionViewModelFactory()
    }

    class PermissionViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Ignores modelClass and always builds a PermissionViewModel.
            return PermissionViewModel() as T
        }
    }
}
