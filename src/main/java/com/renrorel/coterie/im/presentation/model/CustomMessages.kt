/*
 * Defines the custom IM message bodies and their JSON round trip. Each attachment subclass
 * supplies a payload, the base toJson wraps it as {"type": name, "data": payload}, and
 * CustomAttachParser reads that shape back by matching "type" to an enum name and decoding "data"
 * with Gson into the matching payload class. Unknown types and any parse error become
 * DefaultCustomMessage, which keeps the raw string and returns it from toJson unchanged.
 */
package com.renrorel.coterie.im.presentation.model

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renrorel.coterie.model.UserRole
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser

/** The kinds of custom message; the name is the "type" of the message JSON. */
@Keep
enum class CustomMessageType { recall, sharedTopic, vote, live, course, goods, sharedPublicGroupChat, vipCard, unknown }

/**
 * A custom message body. It travels as JSON: {"type": name, "data": payload}.
 */
@Keep
abstract class IMCustomAttachment(val type: CustomMessageType) : MsgAttachment {
    /**
     * The object Gson turns into "data"; a null payload is written as JSON null.
     */
    protected abstract fun payload(): Any?

    override fun toJson(send: Boolean): String = JsonObject().apply {
        addProperty("type", type.name)
        add("data", Gson().toJsonTree(payload()))
    }.toString()
}

/**
 * Each subclass below pairs one CustomMessageType with one payload class, and the parser builds
 * them with the same pairing.
 */
@Keep
class ImRecallMessage(type: CustomMessageType, val recall: RecallMessage?) : IMCustomAttachment(type) {
    override fun payload() = recall
}

@Keep
class ImSharedTopicMessage(type: CustomMessageType, val sharedTopic: SharedTopic?) : IMCustomAttachment(type) {
    override fun payload() = sharedTopic
}

@Keep
class ImVoteMessage(type: CustomMessageType, val vote: VoteMessage?) : IMCustomAttachment(type) {
    override fun payload() = vote
}

@Keep
class ImLiveMessage(type: CustomMessageType, val live: LiveMessage?) : IMCustomAttachment(type) {
    override fun payload() = live
}

@Keep
class ImCourseMessage(type: CustomMessageType, val course: CourseMessage?) : IMCustomAttachment(type) {
    override fun payload() = course
}

@Keep
class ImGoodsMessage(type: CustomMessageType, val goods: GoodsMessage?) : IMCustomAttachment(type) {
    override fun payload() = goods
}

@Keep
class ImSharedChatMessage(type: CustomMessageType, val sharedPublicGroupChat: IMSharedChat?) : IMCustomAttachment(type) {
    override fun payload() = sharedPublicGroupChat
}

@Keep
class ImVipCardMessage(type: CustomMessageType, val vipCard: VipCardMessage?) : IMCustomAttachment(type) {
    override fun payload() = vipCard
}

/** A custom message of a type this version does not know; shown as "not supported". */
@Keep
class DefaultCustomMessage(private val json: String) : IMCustomAttachment(CustomMessageType.unknown) {
    override fun payload() = null

    /**
     * Returns exactly the text the parser was given, so an unread type is stored back as it
     * arrived.
     */
    override fun toJson(send: Boolean) = json
}

/** Reads the custom messages back from their JSON (registered with the IM SDK). */
class CustomAttachParser : MsgAttachmentParser {
    /**
     * Never returns null from the shown paths: every failure ends in DefaultCustomMessage.
     */
    override fun parse(attach: String): MsgAttachment? {
        val gson = Gson()
        return try {
            // Throws for text that is not a JSON object, which the catch below turns into a
            // DefaultCustomMessage.
            val json = JsonParser.parseString(attach).asJsonObject
            val data = json.get("data")
            // The match is exact and case-sensitive: {"type":"vote"} gives vote, {"type":"Vote"}
            // or a missing "type" gives null and falls to the else branch. A JSON null "type"
            // throws in asString and is caught.
            val type = CustomMessageType.values().firstOrNull { it.name == json.get("type")?.asString }
            when (type) {
                // If "data" is absent, Gson returns null here and the message carries a null
                // payload.
                CustomMessageType.recall -> ImRecallMessage(type, gson.fromJson(data, RecallMessage::class.java))
                CustomMessageType.sharedTopic -> ImSharedTopicMessage(type, gson.fromJson(data, SharedTopic::class.java))
                CustomMessageType.vote -> ImVoteMessage(type, gson.fromJson(data, VoteMessage::class.java))
                CustomMessageType.live -> ImLiveMessage(type, gson.fromJson(data, LiveMessage::class.java))
                CustomMessageType.course -> ImCourseMessage(type, gson.fromJson(data, CourseMessage::class.java))
                CustomMessageType.goods -> ImGoodsMessage(type, gson.fromJson(data, GoodsMessage::class.java))
                CustomMessageType.sharedPublicGroupChat -> ImSharedChatMessage(type, gson.fromJson(data, IMSharedChat::class.java))
                CustomMessageType.vipCard -> ImVipCardMessage(type, gson.fromJson(data, VipCardMessage::class.java))
                else -> DefaultCustomMessage(attach)
            }
        } catch (e: Exception) {
            // Also catches a "data" whose shape does not fit the payload class.
            DefaultCustomMessage(attach)
        }
    }
}

@Keep
class RecallUser(val id: String, val nickname: String, val role: UserRole?, val roleDesc: String? = null)

/** alice recalled the message; bob sent it, when that was someone else; text of a recalled text. */
@Keep
class RecallMessage(val alice: RecallUser, val bob: RecallUser? = null, content: String? = null) {
    /**
     * Keeps the recalled text under the name text; the constructor parameter itself is not stored
     * as a property.
     */
    val text: String? = content
}

/** The push payload that lets a notification open its conversation. */
@Keep
class ApnsPayload {
    var sessionId = ""
    var uuid = ""
    var sessionType = ""
}
