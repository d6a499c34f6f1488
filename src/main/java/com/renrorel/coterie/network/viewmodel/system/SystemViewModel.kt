/*
 * Wraps SettingsApi, which Kodein resolves from the closest container of MyApp.instance, for
 * reporting praise-dialog actions and for fetching themes and global settings. The report call
 * builds a JSON body, applies RequestHelper's schedulers and options transformers, and subscribes
 * with singleton consumers. It returns the Disposable, so the caller owns cancellation. The fetch
 * methods instead return Observables wrapped by RequestHelper.handle, which leaves subscribing to
 * the caller.
 */
package com.renrorel.coterie.network.viewmodel.system

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.response.CoterieColorResponse
import com.renrorel.coterie.api.response.SettingResponse
import com.renrorel.coterie.model.ColorType
import com.renrorel.coterie.network.RequestHelper.handle
import com.renrorel.coterie.network.RequestHelper.options
import com.renrorel.coterie.network.RequestHelper.schedulers
import com.renrorel.coterie.network.service.SettingsApi
import com.renrorel.coterie.utils.AppEnvironment
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable as r
import okhttp3.RequestBody
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class SystemViewModel : KodeinAware {

    /**
     * Both properties are delegated, so systemApi is looked up from this container when it is
     * first accessed.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)

    private val systemApi: SettingsApi by instance()

    /**
     * 上报好评弹窗操作
     */
    fun operatePraiseDialog(identifier: String, operateType: Int, code: String): Disposable {
        val json = JsonObject().apply {
            addProperty("identifier", identifier)
            addProperty("operateType", operateType)
            addProperty("code", code)
        }
        // The JSON object is serialized to a string and sent with the media type from
        // AppEnvironment.AgreementUrls.
        val body = RequestBody.create(AppEnvironment.AgreementUrls.jsonMediaType(), json.toString())
        // options receives identifier here, while the fetch methods call options with no argument.
        return systemApi.reportToastOperate(body)
                .compose(schedulers())
                .compose(options(identifier))
                .subscribe(PraiseSuccessConsumer, PraiseErrorConsumer)
    }

    /**
     * 获取全局主题
     */
    fun fetchThemeColor(themeId: String, colorType: ColorType): r<CoterieColorResponse> {
        return handle(systemApi.getAllThemes())
                .compose(options())
    }

    /**
     * 获取全局设置
     */
    fun fetchSetting(): r<SettingResponse> {
        return handle(systemApi.getSettings())
                .compose(options())
    }

    object PraiseSuccessConsumer : Consumer<JsonObject> {
        override fun accept(t: JsonObject) {
            onPraiseSuccess(t)
        }

        private fun onPraiseSuccess(data: JsonObject) {

        }
    }

    object PraiseErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onPraiseError(t)
        }

        private fun onPraiseError(t: Throwable) {
        }
    }
}
