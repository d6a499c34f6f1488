/*
 * Loads a goods detail and then chains a second request for its description, and fetches share
 * info on demand. Only a detail failure is reported, as true on loadingLiveData; description and
 * share-info failures are swallowed. Each subscription is passed to addTo().
 */
package com.renrorel.coterie.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.mall.model.GoodsDesc
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository

/** 商品详情 */
class GoodsDetailViewModel : BaseViewModel() {

    private val goodsRepository = GoodsRepository()
    val goodsInfoLiveData = MutableLiveData<GoodsInfo>()
    val goodsDescLiveData = MutableLiveData<GoodsDesc>()
    val loadingLiveData = MutableLiveData<Boolean>()

    fun loadGoodsInfo(goodsInfoId: String) {
        goodsRepository.goodsDetail(goodsInfoId)
                .subscribe({
                    goodsInfoLiveData.postValue(it)
                    // The description is requested only after the detail arrives, and only when
                    // descUrl is non-null.
                    it.descUrl?.let { descUrl ->
                        loadGoodsDesc(descUrl)
                    }
                }, {
                    loadingLiveData.postValue(true)
                }).addTo()
    }

    private fun loadGoodsDesc(descUrl: String) {
        goodsRepository.goodsDesc(descUrl)
                .subscribe({
                    // Errors here leave goodsDescLiveData unchanged and are not reported.
                    goodsDescLiveData.postValue(it)
                }, {
                }).addTo()
    }

    /**
     * The result callback runs only on success; on failure it is never invoked, so callers get no
     * signal.
     */
    fun loadShareInfo(identifier: String, id: String, result: (shareInfo: ShareInfo) -> Unit) {
        goodsRepository.shareInfo(identifier, id)
                .subscribe({
                    result(it)
                }, {
                }).addTo()
    }
}
