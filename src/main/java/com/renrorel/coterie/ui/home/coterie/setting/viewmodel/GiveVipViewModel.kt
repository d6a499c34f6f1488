/*
 * View model that forwards VIP giving to GiveVipRepository and hands each request's Disposable to
 * track with itself.
 */
package com.renrorel.coterie.ui.home.coterie.setting.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.renrorel.coterie.api.request.GiveVipRequest
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.track

/**
 * 赠送 Vip 的 ViewModel
 * */
class GiveVipViewModel : BaseViewModel2() {

    private val giveVipRepository = GiveVipRepository()

    fun giveVip(identifier: String, userId: String, giveVipRequest: GiveVipRequest) {
        giveVipRepository.giveVip(identifier, userId, giveVipRequest).track(this)
    }

    class Factory : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Returns a GiveVipViewModel whatever modelClass is asked for, so the unchecked cast
            // holds only when that class is requested.
            return GiveVipViewModel() as T
        }
    }
}
