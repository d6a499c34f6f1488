/*
 * Serves partition admins from AreaCache rather than the network. loadAdmins posts every cached
 * admin as one page with more set to false. It posts nothing when the partition or its admins are
 * absent.
 */
package com.renrorel.coterie.ui.home.coterie.area.setting

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.PageResult

class AreaManagerRepository {

    private val adminsLiveData = MutableLiveData<PageResult<UserInfo>>()

    fun getAdmins() = adminsLiveData

    fun loadAdmins(identifier: String, partId: String, page: Int) {
        AreaCache.getArea(partId)?.admins?.let {
            adminsLiveData.postValue(PageResult(it, page, false))
        }
    }


}
