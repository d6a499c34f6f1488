/*
 * Fetches one page of coterie members, 25 per page, and publishes the result to two LiveData
 * objects that GradesViewModel exposes. Each successful response posts the current user first and
 * then a PageResult of members. A failed request posts nothing.
 */
package com.renrorel.coterie.ui.home.coterie.grades

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.req.UserRequest
import com.renrorel.coterie.network.schedule
import com.renrorel.coterie.network.withLoading
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.PageResult

class GradesRepository {

    private val membersLiveData: MutableLiveData<PageResult<UserInfo>> = MutableLiveData()

    private val meLiveData: MutableLiveData<UserInfo> = MutableLiveData()

    fun getMembersLiveData() = membersLiveData

    fun getMeLiveData() = meLiveData

    @SuppressLint("CheckResult")
    fun loadMembers(identifier: String, page: Int, filter: String?) {
        // perPage is passed as the string "25", not a number.
        UserRequest.getAllUsers(identifier, page = page, filter = filter,
                        perPage = "25")
                .schedule()
                .compose(withLoading(identifier))
                .subscribe({

                    val result = it

                    meLiveData.postValue(result.me)

                    // page holds the next page to request, so loading page 1 stores 2. The more
                    // flag from meta tells the caller whether that page exists.
                    membersLiveData.postValue(
                            PageResult(
                                    list = result.members,
                                    page = page + 1,
                                    more = result.meta.more
                            )
                    )
                }, {})
    }
}
