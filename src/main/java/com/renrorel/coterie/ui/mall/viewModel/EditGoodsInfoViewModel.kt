/*
 * Backs an edit-goods screen: it loads an existing goods for display, then saves it by editing
 * when it has an id or adding when it has none. Each outcome goes to its own LiveData, so the
 * screen can tell an edit from an add. Every failure path posts true to loadingLiveData. Each
 * subscription is passed to addTo().
 */
package com.renrorel.coterie.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.coterie.utils.ToastUtils

class EditGoodsInfoViewModel : BaseViewModel() {

    private val goodsRepository = GoodsRepository()
    val goodsInfoLiveData: MutableLiveData<GoodsInfo> = MutableLiveData()
    val editedGoodsLiveData: MutableLiveData<GoodsInfo> = MutableLiveData()
    val addedGoodsLiveData: MutableLiveData<GoodsInfo> = MutableLiveData()
    val loadingLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val successLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Successful results go to goodsInfoLiveData; errors post only to loadingLiveData.
     */
    fun loadGoodsInfo(goodsInfoId: String, identifier: String) {
        goodsRepository.goodsEchoDetail(goodsInfoId, identifier)
                .subscribe({
                    goodsInfoLiveData.postValue(it)
                }, {
                    loadingLiveData.postValue(true)
                }).addTo()
    }

    fun saveGoodsInfo(goodsInfo: GoodsInfo) {
        // A non-null id means the goods already exists, so it is edited and the early return skips
        // the add path.
        goodsInfo.id.let {
            if (it != null) {
                goodsRepository.editGoods(goodsInfo)
                        .subscribe({
                            editedGoodsLiveData.postValue(it)
                        }, {
                            loadingLiveData.postValue(true)
                        }).addTo()
                return
            }
        }
        // With no id the goods is added, and the returned addStatus decides which LiveData hears
        // about it.
        goodsRepository.addGoods(goodsInfo)
                .subscribe({
                    when (it.addStatus) {
                        // Status 0 is reported the same way as a successful edit.
                        0 -> editedGoodsLiveData.postValue(it)
                        1 -> {
                            // Status 1 shows the goods_edit_exist message and posts to
                            // loadingLiveData, with no goods result.
                            ToastUtils.show(resString(R.string.goods_edit_exist))
                            loadingLiveData.postValue(true)
                        }
                        2 -> {
                            // Status 2 is the only case that posts to both addedGoodsLiveData and
                            // successLiveData.
                            addedGoodsLiveData.postValue(it)
                            successLiveData.postValue(true)
                        }
                        // A missing status is treated like 0; any other value posts nothing.
                        null -> editedGoodsLiveData.postValue(it)
                    }
                }, {
                    loadingLiveData.postValue(true)
                }).addTo()
    }
}
