package com.renrorel.coterie.ui.home.coterie.setting.viewmodel

import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.VipCoterie
import com.renrorel.coterie.api.response.VipDetail
import com.renrorel.coterie.db.cache.feed.FeedCache
import com.renrorel.coterie.model.VipPrices
import com.renrorel.coterie.network.api.VipApi
import com.renrorel.coterie.network.api.jsonToRequestBodyWith
import com.renrorel.coterie.network.handleError
import com.renrorel.coterie.network.request
import com.renrorel.coterie.network.schedule
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.LogUtils.log as logi
import io.reactivex.functions.Consumer
import okhttp3.RequestBody
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

/**
 * VipRepository 管理 VipApi，主要是小组 Vip 的相关操作
 * - 获取 Vip 的信息、价格
 * - Vip 的购买
 * LiveData 管理更新状态
 * */
class VipRepository : KodeinAware {
    /**
     * Dependencies come from the Kodein container found from the application instance.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    /** 会员价格的结果 */
    val pricesResult = MutableLiveData<VipPrices>()

    /** Vip 详情的结果 */
    val vipDetailResult = MutableLiveData<VipDetail>()

    /** 购买 Vip 的结果 */
    val buyResult = MutableLiveData<Boolean>()

    /** 绑定号码的状态 */
    val numberResult = MutableLiveData<Boolean>()

    private val vipApi: VipApi by instance()

    /** Vip 价格获取出错时的处理方法 */
    private object VipPricesErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            onError(it)
        }

        private fun onError(it: Throwable) {
        }
    }

    /** Vip 详情更新出错时的处理方法 */
    private object VipDetailErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            onError(it)
        }

        private fun onError(it: Throwable) {
        }
    }

    /**
     * 获取 Vip 的详情
     *
     * @param identifier: Vip 所属小组的 id
     * */
    fun vipDetail(identifier: String) =
        vipApi.vipDetail(identifier)
            .request()
            .compose(handleError())
            .subscribe({
                // postValue queues delivery to the main thread, so observers may see it after the
                // cache write below.
                vipDetailResult.postValue(it)

                // Only a coterie already held in CoterieStore is updated and cached; an unknown
                // identifier skips both steps.
                CoterieStore.getCoterie(identifier)?.let {coterie ->
                    coterie.apply {
                        // apply changes the returned coterie itself, and that same object is then
                        // written to FeedCache.
                        vip = VipCoterie.convert(it)
                        vipDetail = it
                    }.also { newCoterie -> FeedCache.write(identifier, newCoterie) }
                }
            }, VipDetailErrorHandler)

    /**
     * 获取 Vip 的价格
     *
     * @param identifier: Vip 所属小组的 id
     * @param vipId: vip 的 id
     * */
    fun getVipPrices(identifier: String, vipId: String) =
        vipApi.vipPrices(identifier, vipId)
            .request()
            .compose(handleError(identifier))
            .subscribe({
                // LiveData assignment with value is only allowed on the main thread.
                pricesResult.value = it
            }, VipPricesErrorHandler)

    /**
     * 购买 Vip
     *
     * @param identifier: Vip 所属小组的 id
     * @param vip_id: vip 的 id
     * @param pirce_id: 价格 id
     * @param currency: 货币
     * */
    fun buyVip(
        identifier: String,
        vip_id: String,
        pirce_id: String,
        currency: String
    ) =
        JsonObject()
            .apply {
                addProperty("identifier", identifier)
                addProperty("vip_id", vip_id)
                addProperty("pirce_id", pirce_id)
                addProperty("currency", currency)
            }
            .toString()
            .let { RequestBody.create(AppEnvironment.jsonMediaType, it) }
            .let {
                vipApi.buyVip(it)
                    .compose(schedule())
                    .compose(handleError(identifier))
                    .subscribe({
                        logi("buyVip", "succeed $it")
                        // Any success reports true; the response is only logged.
                        buyResult.value = true
                    }, {
                        logi("buyVip", "failed")
                        // Every error that reaches here reports false, and no separate pending
                        // state exists.
                        buyResult.value = false
                    })
            }

    /**
     * 绑定号码
     *
     * @param number: 号码
     * */
    fun bindNumber(number: String) =
        JsonObject().jsonToRequestBodyWith { addProperty("number", number) }
            .let {
                // Reports true or false in the same way as buyVip.
                vipApi.bindNumber(it)
                    .compose(schedule())
                    .compose(handleError())
                    .subscribe({
                        numberResult.value = true
                    }, {
                        numberResult.value = false
                    })
            }
}
