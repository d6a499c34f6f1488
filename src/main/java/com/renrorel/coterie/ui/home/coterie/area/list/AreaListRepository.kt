/*
 * Fetches one page of partitions for an identifier on an IO thread and publishes it through two
 * LiveData holders that callers read via the getters. A successful response posts the total first,
 * then a PageResult with the items, the next page number and the more flag; an error leaves both
 * holders unchanged.
 */
package com.renrorel.coterie.ui.home.coterie.area.list

import android.annotation.SuppressLint
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.api.response.AreaListResponse
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.network.req.AreaRequests
import com.renrorel.coterie.network.requestTransformer
import com.renrorel.coterie.utils.PageResult
import io.reactivex.schedulers.Schedulers

class AreaListRepository {

    private val areaListLiveData = MutableLiveData<PageResult<Partition>>()

    private val totalLiveData = MutableLiveData<Int>()

    fun getAreaList() = areaListLiveData

    fun getTotal() = totalLiveData

    @SuppressLint("CheckResult")
    fun loadAreas(identifier: String, page: Int) {
        AreaRequests
            .getAreaList(identifier, page.toString())
            .subscribeOn(Schedulers.io())
            .compose(requestTransformer())
            .subscribe(
                { response: AreaListResponse ->
                    totalLiveData.postValue(response.total)
                    // The page is advanced here, so loading page 1 posts page 2, and the caller
                    // can send that value straight back to fetch the next page.
                    areaListLiveData.postValue(
                        PageResult(
                            response.data,
                            page + 1,
                            response.meta.more
                        )
                    )
                },
                { }
            )
    }

}
