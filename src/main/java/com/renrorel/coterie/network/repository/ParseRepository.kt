/*
 * Runs the video tip and video parse requests and reports their results through three
 * MutableLiveData holders instead of returning the streams. Each fetch subscribes at once and
 * returns the Disposable for the caller to cancel. Observers read outcomes from the getters. Both
 * requests pass handleError = false and supply their own error Consumer, and values are set with
 * postValue, which may be called from any thread.
 */
package com.renrorel.coterie.network.repository

import androidx.lifecycle.MutableLiveData

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.LiveDataCache
import com.renrorel.coterie.model.ParseHtmlVideo
import com.renrorel.coterie.model.ParseHtmlVideoResponse
import com.renrorel.coterie.model.ParseVideoTip
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.api.ParseApi
import com.renrorel.coterie.utils.LogUtils

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import kotlin.Pair

import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class ParseRepository : KodeinAware {

    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val api: ParseApi by instance()

    /**
     * Pairs the identifier passed to parseVideo with its response so observers can tell which
     * request a result answers.
     */
    private val videoLiveData = MutableLiveData<Pair<String, ParseHtmlVideoResponse>>()

    /**
     * Carries only an empty string on failure, so it serves as a signal rather than a message.
     */
    private val errorLiveData = MutableLiveData<String>()

    private val tipLiveData = MutableLiveData<String>()

    fun getVideoLiveData() = videoLiveData

    fun getErrorLiveData() = errorLiveData

    fun getTipLiveData() = tipLiveData

    /**
     * A failed tip fetch is ignored, so tipLiveData keeps its previous value.
     */
    fun fetchVideoTip(): Disposable {
        return RequestHelper.handle(api.fetchVideoTip())
                .compose(RequestHelper.transformer(handleError = false))
                .subscribe(Consumer<ParseVideoTip> {
                    getTipLiveData().postValue(it.tip)
                }, Consumer<Throwable> {
                    // 获取提示失败时不做处理
                })
    }

    fun parseVideo(identifier: String, body: ParseHtmlVideo): Disposable {
        return RequestHelper.handle(api.analyzeVideo(body))
                .compose(RequestHelper.transformer(needShowToast = true, handleError = false))
                .subscribe(Consumer<ParseHtmlVideoResponse> {
                    LogUtils.showToast("解析出来了 ")
                    // global_loading is set to false on both success and failure, so the shared
                    // loading flag is cleared either way.
                    LiveDataCache.postValue("global_loading", false)
                    getVideoLiveData().postValue(Pair(identifier, it))
                }, Consumer<Throwable> {
                    LogUtils.showToast("解析视频失败 ")
                    LiveDataCache.postValue("global_loading", false)
                    getErrorLiveData().postValue("")
                })
    }

}
