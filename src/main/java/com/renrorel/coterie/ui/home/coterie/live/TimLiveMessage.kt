/*
 * Builds a LiveMessage2 from a Tencent IM TIMMessage. For group conversations, the nickname is the
 * sender's group name card; otherwise it is the sender nickname.
 */
package com.renrorel.coterie.ui.home.coterie.live

import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem

class TimLiveMessage : LiveMessage2 {
    var content = ""
        private set

    constructor()

    constructor(msg: TIMMessage, content: String? = null) {
        msgId = msg.msgId
        self = msg.isSelf
        timestamp = msg.timestamp()
        sender = msg.sender
        nickname = if (msg.conversation != null && msg.conversation.type == TIMConversationType.Group) {
            msg.senderGroupMemberProfile.nameCard
        } else {
            msg.senderNickname
        }
        msg.conversation?.let { peer = it.peer }

        // An explicit content argument wins. Otherwise element 0 is read as a text element, and
        // any exception, such as a wrong type or a missing element, falls back to the
        // view_conversation_not_supply_message string.
        if (content != null) {
            this.content = content
        } else {
            this.content = try {
                (msg.getElement(0) as TIMTextElem).text
            } catch (e: Exception) {
                stringRes(R.string.view_conversation_not_supply_message)
            }
        }
        // Element 1, when present, is parsed as the extended-field type. A null element, or any
        // exception, leaves extendedInfo null.
        try {
            val customElem = msg.getElement(1) as TIMCustomElem?
            extendedInfo = customElem?.let {
                CustomElemParser.parse(it, TencentImCustomType.Companion.extendedFieldInfoType().clazz)
            } as TencentImUvwExtendedFieldInfoUserInfo?
        } catch (e: Exception) {
            // a message without a readable custom element keeps no extended info
        }
    }
}
