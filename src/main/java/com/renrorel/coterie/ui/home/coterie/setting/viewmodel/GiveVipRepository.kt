/*
 * Sends a request that gives a VIP membership in a space to another member. giveVip builds a JSON
 * body, posts it through VipApi and subscribes at once with two shared handler objects. On success
 * a toast is shown, and errors reach their handler after handleError() has run. The Disposable
 * that giveVip returns is what callers keep to tie the request to a lifecycle.
 */
package com.renrorel.coterie.ui.home.coterie.setting.viewmodel

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.GiveVipRequest
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.network.api.VipApi
import com.renrorel.coterie.network.handleError
import com.renrorel.coterie.network.schedule
import com.renrorel.coterie.utils.AppEnvironment
import com.renrorel.coterie.utils.ToastUtils
import io.reactivex.functions.Consumer
import okhttp3.RequestBody
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class GiveVipRepository : KodeinAware {
    /**
     * Resolved from the application's Kodein, and vipApi is looked up lazily on first use.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val vipApi: VipApi by instance()

    /** 赠送 Vip 成功后的处理方法 */
    private object GiveVipSuccessHandler : Consumer<JsonObject> {
        override fun accept(it: JsonObject) {
            onGiveVipSuccess(it)
        }

        private fun onGiveVipSuccess(it: JsonObject) {
            // Only a toast is shown, and the response JSON is not read.
            ToastUtils.show(R.string.give_vip_success.stringOf())
        }
    }

    /** 赠送 Vip 造成失败时的处理方法 */
    private object GiveVipErrorHandler : Consumer<Throwable> {
        override fun accept(it: Throwable) {
            onGiveVipError(it)
        }

        private fun onGiveVipError(it: Throwable) {
        }
    }

    /** 赠送 Vip 的请求 */
    fun giveVip(identifier: String, userId: String, giveVipRequest: GiveVipRequest) =
        JsonObject()
            .apply {
                addProperty("identifier", identifier)
                addProperty("given_member_id", userId)
                // The request is serialized to a JSON string and stored as a string value, so the
                // body holds escaped text such as "given_vip":"{...}" rather than a nested object.
                addProperty("given_vip", Gson().toJson(giveVipRequest))
            }
            .toString()
            .let { RequestBody.create(AppEnvironment.jsonMediaType, it) }
            .let {
                // subscribe returns a Disposable, which giveVip passes back to its caller.
                vipApi.giveVip(it)
                    .compose(schedule())
                    .compose(handleError())
                    .subscribe(GiveVipSuccessHandler, GiveVipErrorHandler)
            }
}
