/*
 * Exposes push-notification settings as reactive calls, using a SettingApi taken from the Kodein
 * container of MyApp.instance. Each call passes the API stream through RequestHelper.compat and
 * then composes RequestHelper.applyToast() onto it. Reading returns a PushResponse, while an
 * update sends a JSON body with a single field.
 */
package com.renrorel.coterie.network.repository

import com.google.gson.JsonObject
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.model.NotificationType2
import com.renrorel.coterie.model.PushResponse
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.api.SettingApi
import com.renrorel.coterie.network.api.jsonToRequestBody
import io.reactivex.Observable as r
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class SettingRepository : KodeinAware {
    override val kodein by closestKodein(MyApp.instance)
    /**
     * Looked up from kodein on first access rather than when the repository is built.
     */
    private val settingApi: SettingApi by instance()

    fun fetchPushSettings(): r<PushResponse> {
        // r.a composes the shared response transformer onto the request
        return RequestHelper
                .compat(settingApi.getPushSettings())
                .compose(RequestHelper.applyToast())
    }

    fun updateNotificationSetting(type: Int, enable: Boolean): r<Void> {
        val json = JsonObject().apply {
            // Exactly one key is set. Reply and like map to their own keys, and any other type
            // falls to mention, so type = NotificationType2.like with enable = false sends
            // {"like": false}.
            when (type) {
                NotificationType2.reply -> {
                    addProperty("reply", enable)
                }
                NotificationType2.like -> {
                    addProperty("like", enable)
                }
                else -> {
                    addProperty("mention", enable)
                }
            }
        }
        return RequestHelper
                .compat(settingApi.setInteractPush(json.jsonToRequestBody()))
                .compose(RequestHelper.applyToast())
    }
}
