/*
 * Exposes goods lookups from GoodsRepository to the mall screen: each method subscribes to one
 * repository stream and passes its result to LiveData or a caller callback. Every subscription
 * goes through disposable(this).
 */
package com.renrorel.coterie.ui.mall.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.disposable
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.JudgeText
import com.renrorel.coterie.ui.mall.viewModel.repository.GoodsRepository

class MallGoodsViewModel : BaseViewModel2() {
    private val repo = GoodsRepository()
    /**
     * Holds the latest parsed goods. It is set to null when parsing fails, so observers must
     * handle null.
     */
    val goodsInfo: MutableLiveData<GoodsInfo> = MutableLiveData()

    fun fetchGoods(identifier: String, taoCommand: String, showProgress: Boolean = true) {
        repo.parseGoods(identifier, taoCommand, showProgress)
            .subscribe({
                goodsInfo.postValue(it)
            }, {
                goodsInfo.postValue(null)
            }).disposable(this)
    }

    /**
     * The callback runs only on success; the error handler is empty, so on failure the caller
     * hears nothing.
     */
    fun judgeText(text: String, result: (JudgeText) -> Unit) {
        repo.judgeText(text).subscribe({
            result(it)
        }, {
        }).disposable(this)
    }

    fun requestUrl(url: String, result: (String) -> Unit) {
        repo.requestJson(url).subscribe({
            result(it)
        }, {
        }).disposable(this)
    }

    /**
     * The callback runs only for a successful parse.
     */
    fun parseGoodsJson(identifier: String, json: String, result: (GoodsInfo) -> Unit) {
        repo.analysisJson(identifier, json).subscribe({
            result(it)
        }, {
        }).disposable(this)
    }

    /**
     * Items the stream emits are ignored. The result runs only when the stream completes, so an
     * error skips it.
     */
    fun switchMall(identifier: String, switchStatus: String, result: () -> Unit) {
        repo.switchMall(identifier, switchStatus)
            .subscribe({}, {}, { result() }).disposable(this)
    }
}
