// Stand-in for the NetEase NIM SDK (not served): sending, storing and querying messages, the
// message builder and the message observers.
package com.netease.nimlib.sdk.msg

import com.netease.nimlib.sdk.InvocationFuture
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.NimStore
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.Observers
import com.netease.nimlib.sdk.StatusCode
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.msg.model.CustomNotification
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification
import com.netease.nimlib.sdk.onMain
import com.netease.nimlib.sdk.mainHandler
import java.io.File
import java.util.UUID

class MsgService internal constructor() {

    internal var attachmentParser: MsgAttachmentParser? = null

    /** Stores the message in its session and hands it to the observers; 1000 when logged out. */
    fun sendMessage(message: IMMessage, resend: Boolean): InvocationFuture<Void?> {
        val future = InvocationFuture<Void?>()
        onMain {
            if (NIMClient.getStatus() != StatusCode.LOGINED) {
                message.status = MsgStatusEnum.fail
                future.failure(1000)
                return@onMain
            }
            val session = NimStore.session(message.sessionId)
            session.removeAll { it.uuid == message.uuid }
            session.add(message)
            message.status = MsgStatusEnum.success
            updateRecent(message, unread = message.fromAccount != NIMClient.account)
            // the answer, then the message to the observers, come back later on the main thread, as the IM server's do
            mainHandler.post { future.success(null) }
            // Unlike the NIM SDK, whose receive observers hear messages arriving from others, this
            // stub hands each message sent here to the receive observers as well.
            mainHandler.post { NIMClient.getService(MsgServiceObserve::class.java).receiveObservers.emit(listOf(message)) }
        }
        return future
    }

    fun revokeMessage(message: IMMessage?): InvocationFuture<Void?> {
        val future = InvocationFuture<Void?>()
        onMain {
            // Any stored message can be revoked here, at any age; the NIM SDK refuses a revocation
            // once the time limit set for the app has passed.
            val stored = NimStore.find(message)
            if (stored == null) {
                future.failure(404)
                return@onMain
            }
            NimStore.session(stored.sessionId).remove(stored)
            future.success(null)
            NIMClient.getService(MsgServiceObserve::class.java).revokeObservers
                .emit(RevokeMsgNotification(stored, NIMClient.account))
        }
        return future
    }

    fun deleteChattingHistory(message: IMMessage?) {
        NimStore.find(message)?.let { NimStore.session(it.sessionId).remove(it) }
    }

    /** Drops a session's messages and its recent contact. */
    fun clearChattingHistory(sessionId: String, type: SessionTypeEnum) {
        // The session type is ignored, because sessions here are keyed by id alone; the NIM SDK
        // tells a P2P session from a team session with the same id by its type.
        NimStore.messages.remove(sessionId)
        NimStore.recents.remove(sessionId)
    }

    fun updateIMMessage(message: IMMessage) {
        val session = NimStore.messages[message.sessionId] ?: return
        val index = session.indexOfFirst { it.uuid == message.uuid }
        if (index >= 0) session[index] = message
    }

    /**
     * The session type is ignored here too, so sessions are matched by id alone.
     */
    fun clearUnreadCount(sessionId: String, type: SessionTypeEnum) {
        val recent = NimStore.recents[sessionId] ?: return
        recent.unreadCount = 0
        NIMClient.getService(MsgServiceObserve::class.java).recentObservers.emit(listOf(recent))
    }

    /** The stored messages of the anchor's session before (QUERY_OLD) or after it, at most [limit]. */
    fun queryMessageListEx(anchor: IMMessage?, direction: QueryDirectionEnum, limit: Int, asc: Boolean):
        InvocationFuture<List<IMMessage>> {
        val future = InvocationFuture<List<IMMessage>>()
        onMain { future.success(query(anchor, direction, limit, asc)) }
        return future
    }

    /** The same store stands for the server's history. */
    fun pullMessageHistoryEx(anchor: IMMessage?, toTime: Long, limit: Int, direction: QueryDirectionEnum,
                             persist: Boolean): InvocationFuture<List<IMMessage>> {
        val future = InvocationFuture<List<IMMessage>>()
        onMain {
            val found = query(anchor, direction, limit, false)
                .filter { toTime <= 0 || if (direction == QueryDirectionEnum.QUERY_OLD) it.time >= toTime else it.time <= toTime }
            future.success(found)
        }
        return future
    }

    /** The last message and unread count of each session, the latest first. */
    fun queryRecentContactsBlock(): List<RecentContact> = NimStore.recents.values.sortedByDescending { it.time }

    /**
     * The parser is only stored. Messages here keep the attachment objects they were built with,
     * so no attachment is ever parsed; the NIM SDK uses the parser to decode the custom
     * attachments of incoming messages.
     */
    fun registerCustomAttachmentParser(parser: MsgAttachmentParser) {
        attachmentParser = parser
    }

    private fun query(anchor: IMMessage?, direction: QueryDirectionEnum, limit: Int, asc: Boolean): List<IMMessage> {
        anchor ?: return emptyList()
        val all = NimStore.messages[anchor.sessionId].orEmpty().filter { it.uuid != anchor.uuid }.sortedBy { it.time }
        val page = if (direction == QueryDirectionEnum.QUERY_OLD) {
            val before = if (anchor.time <= 0) Long.MAX_VALUE else anchor.time
            all.filter { it.time <= before }.takeLast(limit)
        } else {
            all.filter { it.time >= anchor.time }.take(limit)
        }
        return if (asc) page else page.reversed()
    }

    private fun updateRecent(message: IMMessage, unread: Boolean) {
        val recent = NimStore.recents.getOrPut(message.sessionId) {
            RecentContact(message.sessionId, message.sessionType, message.uuid, message.msgType, null, null, 0, 0)
        }
        recent.recentMessageId = message.uuid
        recent.msgType = message.msgType
        recent.content = message.content
        recent.attachment = message.attachment
        recent.time = message.time
        if (unread) recent.unreadCount++
        NIMClient.getService(MsgServiceObserve::class.java).recentObservers.emit(listOf(recent))
    }
}

class MsgServiceObserve internal constructor() {
    internal val receiveObservers = Observers<List<IMMessage>>()
    internal val notificationObservers = Observers<CustomNotification>()
    internal val recentObservers = Observers<List<RecentContact>>()
    internal val revokeObservers = Observers<RevokeMsgNotification>()

    fun observeReceiveMessage(observer: Observer<List<IMMessage>>, register: Boolean) = receiveObservers.set(observer, register)

    fun observeCustomNotification(observer: Observer<CustomNotification>, register: Boolean) =
        notificationObservers.set(observer, register)

    fun observeRecentContact(observer: Observer<List<RecentContact>>, register: Boolean) =
        recentObservers.set(observer, register)

    fun observeRevokeMessage(observer: Observer<RevokeMsgNotification>, register: Boolean) =
        revokeObservers.set(observer, register)
}

object MessageBuilder {

    @JvmStatic
    fun createEmptyMessage(sessionId: String, type: SessionTypeEnum, time: Long): IMMessage =
        Message(sessionId, type, MsgTypeEnum.undef, null, null, time)

    @JvmStatic
    fun createTextMessage(sessionId: String, type: SessionTypeEnum, text: String?): IMMessage =
        Message(sessionId, type, MsgTypeEnum.text, text, null)

    @JvmStatic
    fun createImageMessage(sessionId: String, type: SessionTypeEnum, file: File?): IMMessage =
        Message(sessionId, type, MsgTypeEnum.image, null, ImageAttachment(file))

    @JvmStatic
    fun createCustomMessage(sessionId: String, type: SessionTypeEnum, content: String?, attachment: MsgAttachment?): IMMessage =
        Message(sessionId, type, MsgTypeEnum.custom, content, attachment)
}

private class Message(
    private val sessionId: String,
    private val sessionType: SessionTypeEnum,
    private val msgType: MsgTypeEnum,
    private var content: String?,
    private var attachment: MsgAttachment?,
    private val time: Long = System.currentTimeMillis()
) : IMMessage {
    private val uuid = UUID.randomUUID().toString().replace("-", "")
    private val fromAccount = NIMClient.account
    private var status = MsgStatusEnum.sending
    private var remoteExtension: MutableMap<String, Any>? = null
    private var localExtension: MutableMap<String, Any>? = null
    private var config: CustomMessageConfig? = null
    private var pushContent: String? = null
    private var pushPayload: MutableMap<String, Any>? = null

    override fun getUuid() = uuid
    override fun getSessionId() = sessionId
    override fun getSessionType() = sessionType
    override fun getFromAccount() = fromAccount
    override fun getMsgType() = msgType
    override fun getStatus() = status
    override fun setStatus(status: MsgStatusEnum) { this.status = status }
    override fun getContent() = content
    override fun setContent(content: String?) { this.content = content }
    override fun getAttachment() = attachment
    override fun setAttachment(attachment: MsgAttachment?) { this.attachment = attachment }
    override fun getRemoteExtension() = remoteExtension
    override fun setRemoteExtension(extension: MutableMap<String, Any>?) { remoteExtension = extension?.let { HashMap(it) } }
    override fun getLocalExtension() = localExtension
    override fun setLocalExtension(extension: MutableMap<String, Any>?) { localExtension = extension?.let { HashMap(it) } }
    override fun getTime() = time
    override fun getConfig() = config
    override fun setConfig(config: CustomMessageConfig?) { this.config = config }
    override fun getPushContent() = pushContent
    override fun setPushContent(pushContent: String?) { this.pushContent = pushContent }
    override fun getPushPayload() = pushPayload
    override fun setPushPayload(pushPayload: MutableMap<String, Any>?) { this.pushPayload = pushPayload }
}
