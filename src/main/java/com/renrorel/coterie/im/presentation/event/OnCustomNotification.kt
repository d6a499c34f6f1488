/*
 * Handles custom pass-through notifications from the IM SDK, acting only on those sent by account
 * "1". It reads the JSON "type" field first, then parses the whole content again with Gson into
 * the class for that type. Praise and experience toasts go to AppEvents as PraiseMsg or
 * ExpToastMsg, and interaction notices go to ImNotificationRepository. Count notices and unknown
 * types are dropped.
 */
package com.renrorel.coterie.im.presentation.event

import com.google.gson.Gson
import com.renrorel.coterie.AppEvents
import com.renrorel.coterie.ExpToastMsg
import com.renrorel.coterie.PraiseMsg
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.CustomNotification
import org.json.JSONObject

//处理透传消息（自定义通知）
class OnCustomNotification : Observer<CustomNotification> {
    private val gson: Gson = Gson()
    override fun onEvent(message: CustomNotification) {
        // Notifications from any other sender account are ignored entirely.
        if (message.fromAccount == "1") {
            LogUtils.log(
                "MyNotification",
                "接收到透传消息 OnCustomNotification onEvent ${message.content}"
            )

            val jsonObject = JSONObject(message.content)

            // This stays empty when there is no type key, and an empty name matches no branch, so
            // the notice is ignored.
            var modelName = ""
            if (jsonObject.has("type")) {
                modelName = jsonObject.getString("type")
            }

            if (modelName == NewNoticeType.new_topics_count.name || modelName == NewNoticeType.new_notifications_count.name) {
                // 计数类通知不在这里处理
            } else if (modelName == NewNoticeType.reputation_toast_good.name) {
                val model =
                    gson.fromJson(message.content, GoodDialogNotice::class.java)

                // Argument order matters: identifier (empty if null), then code, img, title, desc,
                // button_text and black_text.
                val praiseMsg = PraiseMsg(
                    model.extra.identifier ?: "",
                    model.extra.body.code,
                    model.extra.body.img,
                    model.extra.body.title,
                    model.extra.body.desc,
                    model.extra.body.button_text,
                    model.extra.body.black_text
                )

                AppEvents.post(praiseMsg)
            } else if (modelName == NewNoticeType.open_chat_get_score_toast.name) {
                val model = gson.fromJson(message.content, ChatExpNotice::class.java)
                // mapToast fills null optional fields with defaults before the toast is posted,
                // and the third argument is always false here.
                val expToast = ExpToastMsg(model.extra.identifier, model.extra.mapToast(), false)
                AppEvents.post(expToast)
            } else if (modelName == NewNoticeType.interact.name || modelName == "notification") {
                val model = gson.fromJson(message.content, NewNotice::class.java)
                ImNotificationRepository.instance.postEvent(
                    ChatListEvent.ReceiveNotification,
                    model
                )
            }
        }
    }
}
