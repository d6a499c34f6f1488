/*
 * Wraps the mall's goods requests so that each one returns an RxJava Observable. Most methods
 * build a JsonObject body with the json helper and send it through the injected GoodsApi. They
 * then chain netWork() and lift(liftHandleResult(...)), so callers receive the unwrapped result
 * type; only the flags passed to liftHandleResult differ between methods. requestJson is the
 * exception: it fetches a plain URL with its own OkHttpClient and returns the body through a
 * ReplaySubject.
 */
package com.renrorel.coterie.ui.mall.viewModel.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.network.api.GoodsApi
import com.renrorel.coterie.network.liftHandleResult
import com.renrorel.coterie.network.netWork
import com.renrorel.coterie.ui.browser.data.ShareInfo
import com.renrorel.coterie.ui.mall.model.GoodsDesc
import com.renrorel.coterie.ui.mall.model.GoodsInfo
import com.renrorel.coterie.ui.mall.model.GoodsListResponse
import com.renrorel.coterie.ui.mall.model.JudgeText
import com.renrorel.coterie.utils.AppConfig
import com.renrorel.coterie.utils.LogUtils.log as d
import com.renrorel.coterie.utils.json

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.subjects.ReplaySubject

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class GoodsRepository : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    /**
     * Kodein's instance() delegate is lazy, so GoodsApi is looked up from the container bound to
     * MyApp.instance when a request method first runs, not when the repository is built.
     */
    private val api by instance<GoodsApi>()

    /**
     * The only method whose caller chooses userWaning; the other methods either use the default or
     * fix it to false.
     */
    fun parseGoods(identifier: String, taoCommand: String, userWarning: Boolean): Observable<GoodsInfo> {
        return api.generateTaoCommand(JsonObject().json { addProperty("identifier", identifier);addProperty("taoCommand", taoCommand);}).netWork()
                .lift(liftHandleResult(dealErrorWithSelf = true, userWaning = userWarning))
    }

    fun judgeText(text: String): Observable<JudgeText> {
        return api.judgeText(JsonObject().json { addProperty("text", text) }).netWork()
                .lift(liftHandleResult())
    }

    fun requestJson(url: String): Observable<String> {
        // 1. 创建一个请求　OkHttpClient
        val mOkHttpClient = OkHttpClient()
        // 2. 将URL传入
        val request = Request.Builder().url(url).build()
        // 3. 异步回调
        val emitter = ReplaySubject.create<String>()
        mOkHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                // The subject ends with the IOException, and a ReplaySubject also replays that
                // error to subscribers that arrive after the failure.
                emitter.onError(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // When body() is null, the safe call gives null and toString() turns it into the
                // text "null", which is emitted as a normal value. The status code is not checked,
                // so an error response's body also arrives through onNext.
                val string = response.body()?.string().toString()
                d("json = $string")
                // A response emits one value and then completes; later subscribers still receive it.
                emitter.onNext(string)
                emitter.onComplete()
            }
        })
        // The request is enqueued as soon as this method runs, not on subscribe. emitter replays
        // the result to subscribers that arrive later.
        return emitter
    }

    fun analysisJson(identifier:String ,json: String): Observable<GoodsInfo> {
        return api.analysisJson(JsonObject().json { addProperty("identifier", identifier) ;addProperty("json", json)})
                .netWork()
                .lift(liftHandleResult())
    }

    fun switchMall(identifier: String, switchStatus: String): Observable<Void> {
        return api.toggleHaoWu(JsonObject().json { addProperty("identifier", identifier);addProperty("switchStatus", switchStatus); })
                .netWork()
                .lift(liftHandleResult())

    }

    /**
     * Unlike the JsonObject-based calls, the whole GoodsInfo object is passed to the api as the
     * request body.
     */
    fun addGoods(goodsInfo: GoodsInfo): Observable<GoodsInfo> {
        return api.addGoods(goodsInfo).netWork()
                .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    fun editGoods(goodsInfo: GoodsInfo): Observable<GoodsInfo> {
        return api.editGoods(goodsInfo).netWork()
                .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    fun goodsList(identifier: String): Observable<GoodsListResponse> {
        // openPage is always sent as false from here.
        return api.getHaoWuList(JsonObject().json { addProperty("identifier", identifier);addProperty("openPage", false); }).netWork().lift(liftHandleResult(dealErrorWithSelf = true))
    }

    // 上/下架商品
    fun upDownShelfGoods(identifier: String, goodsInfoIds: List<String>): Observable<Void> {
        // The id list is first serialized to JSON text and then stored as a string property. For
        // example, ids ["a","b"] becomes the string "[\"a\",\"b\"]" inside the body, not a nested
        // array. upDownStatus is fixed at 0.
        return api.toggleShelfGoods(JsonObject().json { addProperty("identifier", identifier);addProperty("ids", AppConfig.gson.toJson(goodsInfoIds));addProperty("upDownStatus", 0) }).netWork().lift(liftHandleResult(dealErrorWithSelf = true))
    }

    /**
     * Only each item's goodsInfoId is sent, in the order of the given list, serialized to a string
     * the same way as in upDownShelfGoods.
     */
    fun editGoodsSort(identifier: String, goodsInfoIds: List<GoodsInfo>): Observable<Void> =
            api.editGoodsSort(JsonObject().json { addProperty("identifier", identifier);addProperty("ids", AppConfig.gson.toJson(goodsInfoIds.map { it.goodsInfoId })) }).netWork().lift(liftHandleResult(dealErrorWithSelf = true))

    fun goodsDetail(goodsInfoId: String): Observable<GoodsInfo> =
            api.getGoodsDetail(JsonObject().json { addProperty("goodsInfoId", goodsInfoId) }).netWork().lift(liftHandleResult())

    fun goodsEchoDetail(goodsInfoId: String, identifier: String): Observable<GoodsInfo> =
            api.getEchoDetail(JsonObject().json { addProperty("goodsInfoId", goodsInfoId);addProperty("identifier", identifier) }).netWork().lift(liftHandleResult())

    /**
     * Shares recordBrowseClicks with recordClick and differs only in buriedPointType: 0 here, 1
     * there.
     */
    fun recordExposure(identifier: String, goodsInfoId: String): Observable<Void> =
            api.recordBrowseClicks(JsonObject().json { addProperty("goodsInfoId", goodsInfoId);addProperty("identifier",identifier);addProperty("buriedPointType", 0) }).netWork().lift(liftHandleResult(dealErrorWithSelf = true, userWaning = false))

    fun recordClick(identifier: String, goodsInfoId: String): Observable<Void> =
            api.recordBrowseClicks(JsonObject().json { addProperty("goodsInfoId", goodsInfoId);addProperty("identifier",identifier);addProperty("buriedPointType", 1) }).netWork().lift(liftHandleResult(dealErrorWithSelf = true, userWaning = false))

    /**
     * The url goes to the api unchanged, with no JsonObject body.
     */
    fun goodsDesc(url: String): Observable<GoodsDesc> =
            api.getGoodsDesc(url).netWork().lift(liftHandleResult())

    fun shareInfo(identifier: String, id: String): Observable<ShareInfo> =
        api.shareGoods(identifier, id).netWork().lift(liftHandleResult())
}
