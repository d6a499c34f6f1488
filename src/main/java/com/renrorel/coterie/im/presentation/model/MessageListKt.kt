/*
 * Decides whether a NIM message or a recent-contact entry gets a preview in a conversation list,
 * builds that one-line preview text, and records when the current account is mentioned. The
 * NimMessage and RecentContact versions run the same type and attachment checks in the same order.
 * The RecentContact versions first map their raw msgType through NimMessage.typeOf. The mention
 * savers read a "mention" extension entry and parse it with Gson into a MentionResult. They check
 * IMPreferencesStore first, so a session that already has a stored mention is skipped and gets no
 * second MentionMessage.
 */
package com.renrorel.coterie.im.presentation.model

import com.google.gson.Gson
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.stringOf as stringFrom
import com.renrorel.coterie.im.presentation.model.NimMessage.NimMessageType
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.ui.im.holder.MentionMessage
import com.renrorel.coterie.ui.im.holder.MentionResult
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact

/**
 * Text and Image always qualify, while a Custom message qualifies only when its attachment is an
 * instance of one of the eight listed classes; every other case returns false.
 */
fun NimMessage.isListContentMessage(): Boolean =
    when {
        type == NimMessageType.Text -> true
        type == NimMessageType.Image -> true
        type == NimMessageType.Custom && attachment is ImSharedTopicMessage -> true
        type == NimMessageType.Custom && attachment is ImVoteMessage -> true
        type == NimMessageType.Custom && attachment is ImLiveMessage -> true
        type == NimMessageType.Custom && attachment is ImCourseMessage -> true
        type == NimMessageType.Custom && attachment is ImGoodsMessage -> true
        type == NimMessageType.Custom && attachment is ImSharedChatMessage -> true
        type == NimMessageType.Custom && attachment is ImVipCardMessage -> true
        type == NimMessageType.Custom && attachment is DefaultCustomMessage -> true
        else -> false
    }

fun NimMessage.isRevokeNotification(): Boolean =
    when {
        // True only for a Custom message whose ImRecallMessage has a type whose name string equals
        // that of CustomMessageType.recall; the enum values are compared by name, not by identity.
        type == NimMessageType.Custom && attachment is ImRecallMessage -> if ((attachment as ImRecallMessage).type.name == CustomMessageType.recall.name) true else false
        else -> false
    }

/**
 * The branches mirror isListContentMessage, and anything it rejects gets an empty string. Image,
 * shared-chat and unsupported custom messages map to fixed resource strings, and link-style
 * attachments append their title to the sLink resource.
 */
fun NimMessage.getListContentMessageBody() =
    when {
        type == NimMessageType.Text -> content
        type == NimMessageType.Image -> stringFrom(MyApp.instance, R.string.draft_pic)
        type == NimMessageType.Custom && attachment is ImSharedTopicMessage -> {
            val sharedTopicMessage = attachment as ImSharedTopicMessage
            var rt = stringFrom(MyApp.instance, R.string.sLink)
            // When the shared topic has no visible text, the suffix names the topic's attachment
            // kind instead. An image or file attachment adds its resource string, and any other
            // kind, or a null anywhere in the chain, leaves only the sLink prefix. Example: blank
            // text with a file attachment gives sLink followed by sLinkFile.
            if (sharedTopicMessage.sharedTopic?.topic?.text.isNullOrBlank()) {
                when (sharedTopicMessage.sharedTopic?.topic?.attachment?.type) {
                    IMAttachmentType.image -> rt += stringFrom(MyApp.instance, R.string.sLinkImage)
                    IMAttachmentType.file -> rt += stringFrom(MyApp.instance, R.string.sLinkFile)
                    else -> { }
                }
            } else
                rt += sharedTopicMessage.sharedTopic?.topic?.text
            rt
        }
        type == NimMessageType.Custom && attachment is ImVoteMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImVoteMessage).vote?.title
        type == NimMessageType.Custom && attachment is ImLiveMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImLiveMessage).live?.title
        type == NimMessageType.Custom && attachment is ImCourseMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImCourseMessage).course?.title
        type == NimMessageType.Custom && attachment is ImGoodsMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImGoodsMessage).goods?.goodsTitle
        type == NimMessageType.Custom && attachment is ImSharedChatMessage ->
            stringFrom(MyApp.instance, R.string.view_conversation_chat_body)
        // The VIP body is a format string whose single argument is the circle name; an empty
        // string is passed when any link of vipCard?.circle?.name is null.
        type == NimMessageType.Custom && attachment is ImVipCardMessage ->
            String.format(appString(R.string.view_conversation_share_vip_body), (attachment as ImVipCardMessage).vipCard?.circle?.name
                ?: "")
        type == NimMessageType.Custom && attachment is DefaultCustomMessage ->
            stringFrom(MyApp.instance, R.string.view_conversation_not_supply_message)
        else -> ""
    }

// Stores a mention of the current user once, unless the session already holds one.
fun IMMessage.saveMentionMe() {
    // Checking the store first turns repeat calls for a session that already has a stored mention
    // into no-ops; a message with no remote extension has nothing to parse.
    if (IMPreferencesStore.hasMentionMessage(sessionId) || remoteExtension == null) return
    // The mention entry is turned back into text with toString and parsed by Gson; a null parse
    // result ends the function without saving anything.
    remoteExtension["mention"]?.let {
        val mentionResult =
            Gson().fromJson(it.toString(), MentionResult::class.java)
                ?: return
        // Only a user entry whose no equals the logged-in AccountStore.imAccount triggers a save,
        // so mentions of other accounts are ignored.
        mentionResult.users?.forEach { item ->
            if (item.no == AccountStore.imAccount) {
                IMPreferencesStore.saveMentionMessage(
                    MentionMessage(uuid, sessionId)
                )
                // Because let and forEach are inline, this return leaves saveMentionMe itself and
                // not just the lambda, so later entries are never visited and at most one mention
                // is saved per call.
                return
            }
        }
    }
}

/**
 * The acceptance rules are the same as in the NimMessage version but are applied to the contact's
 * attachment. The lambda parameter shadows the raw msgType property, so the checks compare the
 * converted NimMessageType values.
 */
fun RecentContact.isListContentMessage(): Boolean = NimMessage.typeOf(msgType).let { msgType ->
    when {
        msgType == NimMessageType.Text -> true
        msgType == NimMessageType.Image -> true
        msgType == NimMessageType.Custom && attachment is ImSharedTopicMessage -> true
        msgType == NimMessageType.Custom && attachment is ImVoteMessage -> true
        msgType == NimMessageType.Custom && attachment is ImLiveMessage -> true
        msgType == NimMessageType.Custom && attachment is ImCourseMessage -> true
        msgType == NimMessageType.Custom && attachment is ImGoodsMessage -> true
        msgType == NimMessageType.Custom && attachment is ImSharedChatMessage -> true
        msgType == NimMessageType.Custom && attachment is ImVipCardMessage -> true
        msgType == NimMessageType.Custom && attachment is DefaultCustomMessage -> true
        else -> false
    }
}

/**
 * Produces the same preview strings as the NimMessage version, reading content and attachment from
 * the recent contact; the two functions must stay in step when a message kind is added.
 */
fun RecentContact.getListContentMessageBody() = NimMessage.typeOf(msgType).let { msgType ->
    when {
        msgType == NimMessageType.Text -> content
        msgType == NimMessageType.Image -> stringFrom(MyApp.instance, R.string.draft_pic)
        msgType == NimMessageType.Custom && attachment is ImSharedTopicMessage -> {
            val sharedTopicMessage = attachment as ImSharedTopicMessage
            var rt = stringFrom(MyApp.instance, R.string.sLink)
            if (sharedTopicMessage.sharedTopic?.topic?.text.isNullOrBlank()) {
                when (sharedTopicMessage.sharedTopic?.topic?.attachment?.type) {
                    IMAttachmentType.image -> rt += stringFrom(MyApp.instance, R.string.sLinkImage)
                    IMAttachmentType.file -> rt += stringFrom(MyApp.instance, R.string.sLinkFile)
                    else -> { }
                }
            } else
                rt += sharedTopicMessage.sharedTopic?.topic?.text
            rt
        }
        msgType == NimMessageType.Custom && attachment is ImVoteMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImVoteMessage).vote?.title
        msgType == NimMessageType.Custom && attachment is ImLiveMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImLiveMessage).live?.title
        msgType == NimMessageType.Custom && attachment is ImCourseMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImCourseMessage).course?.title
        msgType == NimMessageType.Custom && attachment is ImGoodsMessage ->
            stringFrom(MyApp.instance, R.string.sLink) + (attachment as ImGoodsMessage).goods?.goodsTitle
        msgType == NimMessageType.Custom && attachment is ImSharedChatMessage ->
            stringFrom(MyApp.instance, R.string.view_conversation_chat_body)
        msgType == NimMessageType.Custom && attachment is ImVipCardMessage ->
            String.format(appString(R.string.view_conversation_share_vip_body), (attachment as ImVipCardMessage).vipCard?.circle?.name
                ?: "")
        msgType == NimMessageType.Custom && attachment is DefaultCustomMessage ->
            stringFrom(MyApp.instance, R.string.view_conversation_not_supply_message)
        else -> ""
    }
}

/**
 * The contact id is used as the session key, both for the store lookup and for the MentionMessage
 * that may be saved.
 */
fun RecentContact.saveMentionMe() {
    val sessionId = contactId
    if (IMPreferencesStore.hasMentionMessage(sessionId)) return
    // Unlike the IMMessage version, a null extension map is handled by the safe call rather than
    // an explicit guard, and the same early return on a null parse result applies.
    extension?.get("mention")?.let {
        val mentionResult = Gson().fromJson(it.toString(), MentionResult::class.java)
            ?: return
        mentionResult.users?.forEach { item ->
            if (item.no == AccountStore.imAccount) {
                // The saved entry pairs recentMessageId with the contact id, and the following
                // return exits the whole function after the first matching user.
                IMPreferencesStore.saveMentionMessage(MentionMessage(recentMessageId, sessionId))
                return
            }
        }
    }
}
