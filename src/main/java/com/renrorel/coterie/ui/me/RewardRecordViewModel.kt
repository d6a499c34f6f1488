/*
 * Gives the UI reward records by passing identifier, page and page size straight to
 * CoterieRequests.getRewardRecords and returning its Observable of a Retrofit Response unchanged.
 * The ViewModel keeps no state or cache, and the nested factory builds it with no arguments
 * whatever modelClass is asked for.
 */
package com.renrorel.coterie.ui.me

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.model.po.RewardRecord
import com.renrorel.coterie.network.req.CoterieRequests

import io.reactivex.Observable as r

import retrofit2.Response as q

/**
 * ************************************************************
 *
 * @Desc  领取记录的ViewModel
 ************************************************************
 */
class RewardRecordViewModel : ViewModel() {
    class RewardRecordViewModelFactory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RewardRecordViewModel() as T
    }

    /**
     * Nothing here subscribes or picks threads; the caller decides when the request runs.
     */
    fun fetchRewardRecords(identifier: String, page: Int, pageSize: Int): r<q<RewardRecord>> {
        return CoterieRequests.getRewardRecords(identifier, page, pageSize)
    }
}
