/*
 * Keeps the list of goods for one identifier and updates it locally after each server call instead
 * of reloading it. goodsListLiveData holds a MutableList that delete, add and replace change in
 * place and then re-post. Those changes read .value, which only reflects a postValue once the main
 * thread has delivered it. Delete and save report false from onError and true from onComplete.
 */
package com.renrorel.coterie.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2 as BaseViewModel
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as resString
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository
import com.renrorel.coterie.utils.ToastUtils

/** 精品好物列表的 ViewModel */
class GoodGoodsListViewModel : BaseViewModel() {

    private val goodsRepository = GoodsRepository()
    val goodsListLiveData = MutableLiveData<MutableList<GoodsInfo>>()
    val loadSuccessLiveData = MutableLiveData<Boolean>()
    /** 是否删除完成，true：已完成 */
    val deleteDoneLiveData = MutableLiveData<Boolean>()
    /** 是否保存完成，true：已完成 */
    val saveDoneLiveData = MutableLiveData<Boolean>()
    val updateDoneLiveData = MutableLiveData<Boolean>()

    /**
     * On success the items replace the list and loadSuccess is set to true.
     */
    fun loadGoodsList(identifier: String) {
        goodsRepository.goodsList(identifier)
                .subscribe({
                    goodsListLiveData.postValue(it.items)
                    loadSuccessLiveData.postValue(true)
                }, {
                    // On error with a list already loaded, only false is posted; with none loaded,
                    // an empty list is posted so observers still receive a list.
                    goodsListLiveData.value
                            ?.run {
                                loadSuccessLiveData.postValue(false)
                            } ?: goodsListLiveData.postValue(arrayListOf())
                }).addTo()
    }

    fun deleteGoods(identifier: String, goodsInfoIds: List<String>) {
        // The onNext handler is empty; all of the list work happens in onComplete.
        goodsRepository.upDownShelfGoods(identifier, goodsInfoIds)
                .subscribe({
                }, {
                    deleteDoneLiveData.postValue(false)
                }, {
                    // If no list is loaded, completion posts nothing, not even to
                    // deleteDoneLiveData.
                    goodsListLiveData.value?.let {
                        val findGoods = arrayListOf<GoodsInfo>()
                        // Collects every item whose id matches any given id; for example, ids
                        // ["a"] against items a, b, a collects both a's.
                        goodsInfoIds.forEach { id ->
                            findGoods.addAll(it.filter { it.id == id })
                        }
                        it.removeAll(findGoods)
                        goodsListLiveData.postValue(it)
                        deleteDoneLiveData.postValue(true)
                        ToastUtils.show(resString(R.string.delete_topic_succeed))
                    }
                }).addTo()
    }

    fun saveGoods(identifier: String, goodsInfos: MutableList<GoodsInfo>) {
        goodsRepository.editGoodsSort(identifier, goodsInfos)
                .subscribe({}, {
                    saveDoneLiveData.postValue(false)
                }, {
                    // The list passed in replaces the shown one, in the given order, only after
                    // the sort request completes.
                    goodsListLiveData.postValue(goodsInfos)
                    saveDoneLiveData.postValue(true)
                    ToastUtils.show(resString(R.string.save_success))
                }).addTo()
    }

    fun addGoods(goodsInfo: GoodsInfo) {
        goodsListLiveData.value?.let {
            // New goods go to the front; when no list exists yet, a fresh one-item list is posted
            // instead.
            it.add(0, goodsInfo)
            goodsListLiveData.postValue(it)
            return
        }
        goodsListLiveData.postValue(arrayListOf(goodsInfo))
    }

    /**
     * Swaps in goodsInfo at the position of the first item with the same id; for example,
     * replacing b in [a, b, c] keeps it at index 1. Does nothing if there is no match or no list.
     */
    fun replaceGoods(goodsInfo: GoodsInfo) {
        goodsListLiveData.value?.let {
            val find = it.filter { item -> item.id == goodsInfo.id }.firstOrNull()
            find?.let { f ->
                val index = it.indexOf(f)
                it.remove(f)
                it.add(index, goodsInfo)
                goodsListLiveData.postValue(it)
            }
        }
    }
}
