package com.renrorel.coterie.ui.home.coterie.setting.viewmodel

import androidx.lifecycle.LiveData
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.track

/**
 * VipViewModel 管理 VipRepository，主要是小组 Vip 的相关操作
 * - 获取 Vip 的信息、价格
 * - Vip 的购买
 * */
class VipViewModel : BaseViewModel2() {
    /**
     * Each VipViewModel creates its own repository, so its LiveData are not shared with other
     * ViewModels.
     */
    private val vipRepository = VipRepository()

    /** Vip 详情的结果 */
    val vipDetailResult: LiveData<VipDetail> = vipRepository.vipDetailResult

    /** 会员价格的结果 */
    val pricesResult = vipRepository.pricesResult

    /** 购买 Vip 的结果 */
    val buyResult = vipRepository.buyResult

    /** 绑定号码的状态 */
    val numberResult = vipRepository.numberResult

    /** 获取 Vip 详情 */
    fun fetchVipDetail(identifier: String) {
        // The returned Disposable is handed to track together with this ViewModel.
        vipRepository.vipDetail(identifier).track(this)
    }

    /** 获取 Vip 价格 */
    fun fetchVipPrices(identifier: String, vipId: String) {
        vipRepository.getVipPrices(identifier, vipId).track(this)
    }

    /** 购买 Vip */
    fun buyVip(
        identifier: String,
        vip_id: String,
        pirce_id: String,
        currency: String
    ) {
        // The arguments are passed through in the same order buyVip declares them.
        vipRepository.buyVip(identifier, vip_id, pirce_id, currency).track(this)
    }

    /** 绑定号码 */
    fun bindNumber(number: String) = vipRepository.bindNumber(number).also { it.track(this) }
}
