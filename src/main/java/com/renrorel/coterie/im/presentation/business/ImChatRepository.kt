/*
 * Holds the message list of one team chat session in LiveData and drives the NIM SDK to load
 * history, send, revoke, delete and track reads. The conversation value must be set before almost
 * any call, since nearly every method reads it with !!. Paging starts in fetchHistory, which
 * queries the local store from anchorMessage and switches to server pulls once local pages run
 * short; insertIncomingMessagesFor then turns each page into view rows with time dividers and
 * prepends them. Sends go through sendMessageInternal, or sendDraftImagesFor for batches, which
 * append a row at once and let onSendResult swap or flag that row when the SDK answers.
 * lastMessageTime is shared by history and live inserts to place time dividers, and userCache is
 * filled on an IO coroutine by fetchMemberInfo and read by buildDisplayList.
 */
package com.renrorel.coterie.im.presentation.business

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.api.request.FetchReadCount
import com.renrorel.coterie.api.request.PostReadCount
import com.renrorel.coterie.api.request.ReadUpload
import com.renrorel.coterie.api.response.Read
import com.renrorel.coterie.api.response.TestFetchReadCountResponse
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.extension.stringOf as appString
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.coterie.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.coterie.im.presentation.model.ApnsPayload
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.CustomMessageType
import com.renrorel.coterie.im.presentation.model.DefaultCustomMessage
import com.renrorel.coterie.im.presentation.model.ImCourseMessage
import com.renrorel.coterie.im.presentation.model.ImGoodsMessage
import com.renrorel.coterie.im.presentation.model.ImLiveMessage
import com.renrorel.coterie.im.presentation.model.ImRecallMessage
import com.renrorel.coterie.im.presentation.model.ImSharedTopicMessage
import com.renrorel.coterie.im.presentation.model.ImVoteMessage
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.RecallMessage
import com.renrorel.coterie.im.presentation.model.RecallUser
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.im.presentation.model.ViewTextMessage
import com.renrorel.coterie.im.presentation.model.isListContentMessage
import com.renrorel.coterie.im.presentation.share.shareCourseText
import com.renrorel.coterie.im.presentation.share.shareGoodsText
import com.renrorel.coterie.im.presentation.share.shareLiveText
import com.renrorel.coterie.im.presentation.share.shareTopicText
import com.renrorel.coterie.im.presentation.share.shareVoteText
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.ImRequests
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.store.AccountStore as UserStore
import com.renrorel.coterie.ui.im.ImChatActivity.Companion.ImagePreviewModel
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImChatRepositoryHelper
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.ToastUtils
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment
import com.google.gson.Gson
import io.reactivex.disposables.Disposable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware
import org.kodein.di.android.kodein

/**
 * State holder for a single chat screen: every LiveData here is mutated in place and re-posted,
 * and the SDK callbacks below write to the same objects, so one instance should serve one
 * conversation at a time.
 */
class ImChatRepository : KodeinAware {

    override val kodein by kodein(MyApp.instance)

    /**
     * Read once at construction and used as the sender id on rows built locally for outgoing text
     * and image messages, while the account checks elsewhere read UserStore.imAccount each time.
     */
    private val accid: String = UserStore.imAccount

    /**
     * One list instance is kept and mutated in place by every method, then handed back to
     * postValue, so observers get the same object each time. It holds text, image and custom rows,
     * and time dividers appear in it as custom rows.
     */
    val messageList = MutableLiveData<MutableList<BaseViewMessage>>()
    /**
     * Message ids of the rows currently ticked; selectCheckbox, toggleCheckbox and replaceMessage
     * edit it, and the two getChecked methods read it.
     */
    val checkboxList = MutableLiveData<MutableSet<String>>()

    // 加载完成
    val loadFinished = MutableLiveData<Boolean>()

    /**
     * Posted true only when a history page is prepended to a list that already exists, never for
     * the first page.
     */
    val newMessageAdded = MutableLiveData<Boolean>()

    // 无更多历史消息
    val noMoreHistory = MutableLiveData<Boolean>()

    // 新消息提示
    val showNewMessageTip = MutableLiveData<Boolean>()

    // 消息发送完成
    val sendCompleted = MutableLiveData<Boolean>()

    /**
     * Posted after an outgoing message or a batch of draft images has been appended to the end of
     * the list.
     */
    val scrollToBottom: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    val pendingFlag = MutableLiveData<Boolean>()

    /**
     * Posted true for each message whose send succeeds, draft images included.
     */
    val sendSuccess = MutableLiveData<Boolean>()
    /**
     * Carries the notice text shown when a send fails with code 802 or 812; other failure codes
     * post nothing here.
     */
    val toastMessage = MutableLiveData<String>()

    // 会话信息
    val conversation = MutableLiveData<ViewConversation>()

    // 当前用户信息
    val currentUser = MutableLiveData<ChatMember>()

    /**
     * Maps a user id to a ChatMember when a lookup found one, or to false when it failed, so
     * failed ids count as cached and are not looked up again. Every access is wrapped in
     * synchronized because fetchMemberInfo writes from an IO coroutine while buildDisplayList
     * reads on the caller's thread.
     */
    private val userCache: HashMap<String, Any> = HashMap()

    /**
     * Paging cursor: the oldest message loaded so far, passed to both the local query and the
     * server pull. It is null until the first fetchHistory call and is moved by setAnchorMessage
     * whenever a page is inserted.
     */
    private var anchorMessage: IMMessage? = null
    /**
     * Turns true the first time a local page comes back short, and nothing in this class resets
     * it, so every later page for this instance goes straight to the server.
     */
    private var pullHistoryMode: Boolean = false

    /**
     * Time of the newest divider added so far. addTimeDivider compares each new message with it,
     * and history inserts only ever raise it, so live messages are measured against the latest
     * divider.
     */
    private var lastMessageTime: Long = 0

    /**
     * Builds a fresh row for each text, image and custom message through copy(message), so rows of
     * any other subclass are left out of the result. Users found in userCache are set on the
     * original rows, and list-content messages with no cache entry have their sender ids collected
     * for one background lookup. imagePreviewList is rebuilt in the same order as the image rows
     * in the result.
     */
    fun buildDisplayList(
        messages: MutableList<BaseViewMessage>,
        imagePreviewList: MutableList<ImagePreviewModel>
    ): List<BaseViewMessage> {
        val baseChatMessages: MutableList<BaseViewMessage> = mutableListOf()
        val userIds = HashSet<String>()

        // Cleared first so the preview list only mirrors the messages passed to this call.
        imagePreviewList.clear()

        messages.forEach { message ->

            val cached = synchronized(userCache) { userCache[message.userId] }
            // A cached value of false means an earlier lookup failed; the row then gets no user,
            // and its id is not queued again.
            if (cached != null) {
                // 已缓存的用户直接赋值
                if (cached is ChatMember) {
                    message.user = cached
                }
            } else if (message.message?.let { NimMessage(it).isListContentMessage() } == true) {
                userIds.add(message.userId)
            }

            when (message) {
                is ViewTextMessage -> {
                    baseChatMessages.add(ViewTextMessage().also { it.copy(message) })
                }
                is ViewImageMessage -> {
                    baseChatMessages.add(ViewImageMessage().also { it.copy(message) })
                    // Image rows always get a preview entry, with the local path while the image
                    // has no url.
                    imagePreviewList.add(
                        ImagePreviewModel(
                            message.url.ifEmpty { message.path },
                            message.msgId
                        )
                    )
                }
                is ViewCustomMessage -> {
                    baseChatMessages.add(ViewCustomMessage().also { it.copy(message) })
                }
            }
        }

        // 查询用户信息，头像、昵称
        fetchMemberInfo(userIds)

        return baseChatMessages
    }

    /**
     * Clears the app's stored unread count and new-message marker at once, then the SDK unread
     * count for this team 100 ms later on the main handler. conversation must be set both now and
     * when the delayed task runs.
     */
    fun clearUnread() {
        IMPreferencesStore.removeUnreadMessageCount(conversation.value!!.id)
        IMPreferencesStore.setNewMessage(conversation.value!!.id, null)

        // 延迟清除
        MyApp.mainHandler.postDelayed({
            val service = NIMClient.getService(MsgService::class.java)
            service.clearUnreadCount(conversation.value!!.id, SessionTypeEnum.Team)
        }, 100)
    }

    /**
     * Loads one page of older messages. The first call creates an empty anchor message for this
     * team. If the local store returns fewer than count messages, server history is not yet marked
     * loaded and the session is not muted, the class switches to pull mode for good and requests
     * the same page from the server. Example: count 20 and 7 local results, so
     * pullHistoryMessages(20) runs from the unchanged anchor and the 7 local results are not
     * inserted from here.
     */
    fun fetchHistory(count: Int) {
        val myMessage = anchorMessage ?: MessageBuilder.createEmptyMessage(conversation.value!!.id, SessionTypeEnum.Team, 0)
        anchorMessage = myMessage

        if (pullHistoryMode) {
            pullHistoryMessages(count)
            return
        }

        NIMClient.getService(MsgService::class.java)
            .queryMessageListEx(anchorMessage, QueryDirectionEnum.QUERY_OLD, count, false)
            .setCallback(object : RequestCallback<List<IMMessage>> {
                override fun onSuccess(param: List<IMMessage>) {

                    LogUtils.log("getMessage", "param.size = ${param.size}")

                    // Posted for every outcome, failures and exceptions included, so the loading
                    // state always ends.
                    loadFinished.postValue(true)

                    // With no IM account or an empty conversation id, a successful query inserts
                    // nothing and moves no anchor.
                    if (UserStore.imAccount.isNotEmpty() && conversation.value!!.id.isNotEmpty()) {

                        // 本地数量不足count时，从服务器拉取历史
                        if (param.size < count && !IMPreferencesStore.isHistoryLoaded(conversation.value!!.id)
                            && !IMPreferencesStore.isMessageMuted(conversation.value!!.id)) {
                            pullHistoryMode = true
                            pullHistoryMessages(count)
                            return
                        }

                        // A short local page with server history already exhausted or the session
                        // muted means the top of the history has been reached.
                        if (param.size < count) {
                            noMoreHistory.postValue(true)
                        }

                        insertIncomingMessagesFor(param)
                    }
                }

                override fun onFailed(code: Int) {
                    loadFinished.postValue(true)
                }

                override fun onException(exception: Throwable?) {
                    loadFinished.postValue(true)
                }
            })
    }

    /**
     * For a resend the given message is sent again unchanged and remoteExtension is ignored.
     * Otherwise a new team text message is created and remoteExtension is merged into its own
     * extension map. The view row is always built, but sendMessageInternal only uses it for new
     * messages.
     */
    fun sendTextMessage(
        content: String,
        remoteExtension: Map<String, Any>?,
        resent: IMMessage?
    ) {

        val imMessage = resent ?: MessageBuilder.createTextMessage(conversation.value!!.id, SessionTypeEnum.Team, content)

        if (resent == null && remoteExtension != null) {
            // Assigns the map when the message has none yet; otherwise putAll adds the new keys to
            // the existing map and overwrites any key present in both.
            if (imMessage.remoteExtension == null) {
                imMessage.remoteExtension = remoteExtension
            } else {
                imMessage.remoteExtension.putAll(remoteExtension)
            }
        }

        sendMessageInternal(
            imMessage, content, resent,
            ViewTextMessage(
                imMessage.uuid,
                conversation.value!!.id,
                accid,
                content,
                imMessage.remoteExtension,
                conversation.value!!.type,
                imMessage
            )
        )
    }

    /**
     * Builds the SDK message and its sized view row through buildImageMessage, then sends it with
     * the draft_pic string as the push text.
     */
    fun sendImageMessage(patho: String, resent: IMMessage?) {

        val res = buildImageMessage(patho, resent)

        sendMessageInternal(
            res.first,
            MyApp.instance.stringRes(R.string.draft_pic),
            resent,
            res.second
        )
    }

    /**
     * Sends several images as one batch. All messages and rows are built first, sendDraftImagesFor
     * sends them one after another, and all rows are appended here in a single post with one
     * scroll to the bottom.
     */
    fun sendDraftImages(paths: MutableList<String>) {

        val imMessages = mutableListOf<IMMessage>()
        val baseChatMessages = mutableListOf<BaseViewMessage>()

        paths.forEach {
            val message = buildImageMessage(it, null)

            imMessages.add(message.first)
            baseChatMessages.add(message.second)
        }

        // Sending starts before the rows are added; SDK results come back through callbacks, and
        // onSendResult finds each row by uuid in messageList.
        sendDraftImagesFor(imMessages)

        // 添加到列表
        val myMessageList2 = this.messageList.value

        if (myMessageList2 != null) {

            // Only one divider check is made for the whole batch, using the first image's time, so
            // the later images never get dividers of their own.
            addTimeDivider(myMessageList2, imMessages[0])

            myMessageList2.addAll(baseChatMessages)
            this.messageList.postValue(myMessageList2)
            scrollToBottom.postValue(true)
        } else {
            val myMessageList3 = mutableListOf<BaseViewMessage>()

            addTimeDivider(myMessageList3, imMessages[0])

            myMessageList3.addAll(baseChatMessages)
            this.messageList.postValue(myMessageList3)
            scrollToBottom.postValue(true)
        }
    }

    /**
     * Builds a recall attachment that names the current user as operator and, when the message
     * belongs to someone else, also its sender; text messages keep their content in it. On success
     * the row is replaced in place by a recall row and a RemoveOrRevokeMessage event is posted for
     * the chat list. Nothing happens when the list is null or the row has no message.
     */
    fun revokeMessage(baseViewMessage: BaseViewMessage) {
        val myMessageList = this.messageList.value ?: return

        val recallMessage = if (baseViewMessage.isSelf) {
            // currentUser must be set; the operator's id, name and role all come from it.
            val operator = RecallUser(currentUser.value!!.id, currentUser.value!!.name, currentUser.value!!.role)
            if (baseViewMessage is ViewTextMessage) {
                ImRecallMessage(
                    CustomMessageType.recall,
                    RecallMessage(operator, content = baseViewMessage.content)
                )
            } else {
                ImRecallMessage(CustomMessageType.recall, RecallMessage(operator))
            }
        } else {
            // Revoking another member's message needs that row's resolved user; a row without one
            // returns here and nothing is revoked.
            val user = baseViewMessage.user ?: return
            val operator = RecallUser(currentUser.value!!.id, currentUser.value!!.name, currentUser.value!!.role)
            val sender = RecallUser(user.id, user.name, user.role)
            if (baseViewMessage is ViewTextMessage) {
                ImRecallMessage(
                    CustomMessageType.recall,
                    RecallMessage(operator, sender, baseViewMessage.content)
                )
            } else {
                ImRecallMessage(CustomMessageType.recall, RecallMessage(operator, sender))
            }
        }

        val imMessage = baseViewMessage.message ?: return
        // The attachment on the message object is replaced before the revoke call, and
        // buildRecallMessage later reads this same object.
        imMessage.attachment = recallMessage

        NIMClient.getService(MsgService::class.java)
            .revokeMessage(baseViewMessage.message)
            .setCallback(object : RequestCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    val viewMessage = TeamSessionManager.instance.buildRecallMessage(
                        baseViewMessage.message,
                        conversation.value!!.type,
                        baseViewMessage.isSelf
                    ) ?: return

                    // The row is looked up by msgId and replaced at the same index, so the recall
                    // notice keeps the original position; if no row matches, the list is left as
                    // it was but still re-posted.
                    var index = -1
                    val oldMessage = myMessageList.asSequence()
                        .filterIsInstance<BaseViewMessage>()
                        .find { it.msgId == baseViewMessage.msgId }
                    if (oldMessage != null) {
                        index = myMessageList.indexOf(oldMessage)
                    }
                    if (index >= 0) {
                        myMessageList.removeAt(index)
                        // Only the sender's own text recalls get isInChatView set on the recall
                        // row.
                        if (baseViewMessage.isSelf && baseViewMessage is ViewTextMessage) {
                            viewMessage.isInChatView = true
                        }
                        myMessageList.add(index, viewMessage)
                    }

                    ImChatRepositoryHelper.post(
                        ChatListEvent.RemoveOrRevokeMessage,
                        RemoveOrRevokeMessageParams(conversation.value!!.id, baseViewMessage.message)
                    )
                    messageList.postValue(myMessageList)
                }

                override fun onFailed(code: Int) {
                    // Code 508 shows the admin-limit toast, and every other failure code shows the
                    // permission-limit toast.
                    if (code == 508) {
                        ToastUtils.show(appString(R.string.im_recall_admin_limit))
                    } else {
                        ToastUtils.show(appString(R.string.im_recall_permission_limit))
                    }
                }

                override fun onException(exception: Throwable?) {
                    exception?.printStackTrace()
                }
            })
    }

    /**
     * Swaps the row whose msgId matches nimMessage for the given row at the same index, and drops
     * that id from the selection. The list is re-posted even when no row matched.
     */
    fun replaceMessage(nimMessage: NimMessage, baseViewMessage: BaseViewMessage) {
        val myMessageList = this.messageList.value ?: return

        var index = -1
        val oldMessage = myMessageList.asSequence()
            .filterIsInstance<BaseViewMessage>()
            .find { it.msgId == nimMessage.msgId }
        if (oldMessage != null) {
            index = myMessageList.indexOf(oldMessage)
        }
        if (index >= 0) {
            myMessageList.removeAt(index)
            myMessageList.add(index, baseViewMessage)
        }
        this.messageList.postValue(myMessageList)

        checkboxList.value?.let {
            it.removeAll { msgId -> msgId == nimMessage.msgId }
            checkboxList.postValue(it)
        }
    }

    /**
     * Deletes the message from the SDK's local history, removes every row with the same msgId and
     * posts a RemoveOrRevokeMessage event. Nothing happens when the list is null.
     */
    fun deleteMessage(baseViewMessage: BaseViewMessage) {
        val myMessageList2 = this.messageList.value

        if (myMessageList2 != null) {

            NIMClient.getService(MsgService::class.java)
                .deleteChattingHistory(baseViewMessage.message)

            myMessageList2.removeAll { it.msgId == baseViewMessage.msgId }
            this.messageList.postValue(myMessageList2)

            ImChatRepositoryHelper.post(
                ChatListEvent.RemoveOrRevokeMessage,
                RemoveOrRevokeMessageParams(this@ImChatRepository.conversation.value!!.id, baseViewMessage.message)
            )
        }
    }

    /**
     * Sends a custom team message built from msgAttachment, or resends the given message. The push
     * text is a fixed literal, and the row is a ViewCustomMessage.
     */
    fun sendShareChatMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        sendMessageInternal(
            imMessage, "share chat content ", resent,
            ViewCustomMessage(
                nimMessage,
                conversation.value!!.type
            )
        )
    }

    /**
     * Same flow as sendShareChatMessage, but the push text comes from shareTopicText. The
     * message's attachment must be an ImSharedTopicMessage, the one on resent included, or the
     * cast below throws.
     */
    fun sendSharedTopicMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        val viewMessage = ViewCustomMessage(
            nimMessage,
            conversation.value!!.type
        )

        sendMessageInternal(
            imMessage, (imMessage.attachment as ImSharedTopicMessage).shareTopicText(), resent,
            viewMessage
        )
    }

    /**
     * Same custom-message flow; the attachment must be an ImVoteMessage, and shareVoteText
     * supplies the push text.
     */
    fun sendVoteMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        val viewMessage = ViewCustomMessage(
            nimMessage,
            conversation.value!!.type
        )

        sendMessageInternal(
            imMessage, (imMessage.attachment as ImVoteMessage).shareVoteText(), resent,
            viewMessage
        )
    }

    /**
     * Same custom-message flow; the attachment must be an ImLiveMessage, and shareLiveText
     * supplies the push text.
     */
    fun sendLiveMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        val viewMessage = ViewCustomMessage(
            nimMessage,
            conversation.value!!.type
        )

        sendMessageInternal(
            imMessage, (imMessage.attachment as ImLiveMessage).shareLiveText(), resent,
            viewMessage
        )
    }

    /**
     * Same custom-message flow; the attachment must be an ImCourseMessage, and shareCourseText
     * supplies the push text.
     */
    fun sendCourseMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        val viewMessage = ViewCustomMessage(
            nimMessage,
            conversation.value!!.type
        )

        sendMessageInternal(
            imMessage, (imMessage.attachment as ImCourseMessage).shareCourseText(), resent,
            viewMessage
        )
    }

    /**
     * Same custom-message flow; the attachment must be an ImGoodsMessage, and shareGoodsText
     * supplies the push text.
     */
    fun sendGoodsMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        val viewMessage = ViewCustomMessage(
            nimMessage,
            conversation.value!!.type
        )

        sendMessageInternal(
            imMessage, (imMessage.attachment as ImGoodsMessage).shareGoodsText(), resent,
            viewMessage
        )
    }

    /**
     * Same custom-message flow with a fixed literal as the push text and no cast on the
     * attachment.
     */
    fun sendVipMessage(msgAttachment: MsgAttachment, resent: IMMessage?) {

        val imMessage = resent ?: MessageBuilder.createCustomMessage(
            conversation.value!!.id,
            SessionTypeEnum.Team,
            null,
            msgAttachment
        )

        val nimMessage = NimMessage(imMessage)

        sendMessageInternal(
            imMessage, "share vip content", resent,
            ViewCustomMessage(
                nimMessage,
                conversation.value!!.type
            )
        )
    }

    /**
     * Returns true only when the local extension holds a Boolean true under hasRead, which
     * markAsRead writes. A missing map, a missing key, a non-Boolean value or false all give
     * false.
     */
    fun isMarkedRead(message: IMMessage): Boolean{
        // has read ?
        val localExtension = message.localExtension
        if (localExtension != null) {
            val obj = localExtension["hasRead"]
            if (obj is Boolean) {
                if (obj) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 插入收到的消息
     */
    fun insertIncomingMessages(list: List<NimMessage>) {
        // Appends live incoming messages. Messages from other sessions, ids already in the list
        // and messages that isDisplayable rejects are skipped. Each accepted message gets a
        // divider check, its row is appended and the list is posted again.
        val newIMList = this.messageList.value ?: mutableListOf()

        list.forEach { nimMessage ->
            if (conversation.value!!.id == nimMessage.sessionId
                && newIMList.filterNotNull().none { it.msgId == nimMessage.msgId }) {

                nimMessage.message?.let {

                    if (!it.isDisplayable()) {
                        return@forEach
                    }

                    // The conversation's cName must be non-null here.
                    nimMessage.setSpaceName(conversation.value!!.cName!!)
                    nimMessage.setMessageType(if (NimTeamExt.TeamType.GROUP.get() == conversation.value!!.type) NimTeamExt.TeamType.GROUP else NimTeamExt.TeamType.C2C)
                    val viewMessage = nimMessage.toViewMessage()

                    nimMessage.message?.let {
                        addTimeDivider(newIMList, it)

                        viewMessage?.let {
                            newIMList.add(it)
                            this.messageList.postValue(newIMList)

                            // Custom rows post false to the new-message tip, and text and image
                            // rows post true.
                            if (viewMessage is ViewCustomMessage) {
                                this.showNewMessageTip.postValue(false)
                            } else {
                                this.showNewMessageTip.postValue(true)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the given rows as read in the SDK's local extension and reports them to the server in
     * one PostReadCount request. A message with no sender account is skipped entirely:
     * return@forEach leaves the loop body before it is uploaded or marked. Every row passed in
     * must still be in messageList, because the cast after find fails on null.
     */
    fun markMessagesRead(readMessages: MutableList<BaseViewMessage>) {
        if (readMessages.isEmpty()) {
            return
        }

        val myMessageList2 = this.messageList.value ?: return

        val uploads = PostReadCount().apply {
            this.tid = conversation.value!!.id
            this.accid = UserStore.imAccount
            this.msgs = mutableListOf()
        }
        readMessages.forEach { msg ->

            val readUpload = ReadUpload().apply {
                this.id = msg.msgId
                this.accid = msg.message?.fromAccount ?: return@forEach
            }
            uploads.msgs.add(readUpload)

            val item = myMessageList2.find { it.msgId == msg.msgId } as BaseViewMessage
            item.message?.let { markAsRead(it) }
        }

        this.messageList.postValue(myMessageList2)


        // No request is made when every message lacked a sender; the server's reply and any error
        // are ignored.
        if (uploads.msgs.isNotEmpty()) {
            RequestHelper.wrap(ImRequests.getImApi().updateToRead(uploads))
                .compose(RequestHelper.transformer())
                .subscribe(
                    { },
                    { },
                    { }
                )
        }
    }

    /**
     * Fetches read counts and writes them only into the in-memory rows, then re-posts the list.
     * Each id in read_nums must match a row, because the cast after find fails on null. The
     * returned Disposable lets the caller cancel the request.
     */
    fun postReadCount(postReadCount: PostReadCount): Disposable {
        return RequestHelper.wrap(ImRequests.getImApi().fetchAllReadList(postReadCount))
            .compose(RequestHelper.transformer())
            .subscribe(
                { response: TestFetchReadCountResponse ->
                    if (this@ImChatRepository.messageList.value != null) {

                        val myList = this@ImChatRepository.messageList.value!!

                        for (read: Read in response.read_nums) {
                            val item = myList.find { it.msgId == read.id } as BaseViewMessage
                            item.readcount = read.read_num
                        }

                        this@ImChatRepository.messageList.postValue(myList)
                    }
                },
                {

                }
            )
    }

    /**
     * Same as postReadCount, but each count is also saved into the message's local extension
     * through updateReadCount, so it survives in the SDK store.
     */
    fun fetchReadCount(fetch: FetchReadCount): Disposable {
        return RequestHelper.wrap(ImRequests.getImApi().fetchReadList(fetch))
            .compose(RequestHelper.transformer())
            .subscribe(
                { response: TestFetchReadCountResponse ->
                    if (this@ImChatRepository.messageList.value != null) {

                        val myList = this@ImChatRepository.messageList.value!!

                        for (read: Read in response.read_nums) {
                            val item = myList.find { it.msgId == read.id } as BaseViewMessage
                            item.readcount = read.read_num

                            item.message?.let { updateReadCount(it, read.read_num) }
                        }

                        this@ImChatRepository.messageList.postValue(myList)
                    }
                },
                {

                }
            )
    }

    /**
     * Stores the count under read only when a local extension map already exists; the SDK update
     * runs in either case.
     */
    private fun updateReadCount(imMessage: IMMessage, count: Int) {
        val localExtension = imMessage.localExtension
        if (localExtension != null) {
            localExtension["read"] = count
            imMessage.localExtension = localExtension
        }
        NIMClient.getService(MsgService::class.java).updateIMMessage(imMessage)
    }

    /**
     * Serializes the session id, the message uuid and the conversation type with Gson; setPushInfo
     * places the result under nim_redirect in the push payload.
     */
    private fun buildApnsJson(uuid: String): String {
        val apnsPayload = ApnsPayload().apply {
            this.sessionId = this@ImChatRepository.conversation.value!!.id
            this.uuid = uuid
            this.sessionType = this@ImChatRepository.conversation.value!!.type
        }
        return Gson().toJson(apnsPayload)
    }

    /**
     * Turns one page from the local query or the server pull into rows and prepends them. The page
     * is treated as newest first: its last item becomes the next anchor, and the reversed,
     * filtered list is oldest first. Example: times [30, 20, 10] set the anchor to 10 and are
     * processed as 10, 20, 30. tmpTime restarts at 0 for every page, so dividers are decided
     * within the page.
     */
    private fun insertIncomingMessagesFor(param: List<IMMessage>) {
        val myMessageList = ArrayList<NimMessage>()
        var rawList: List<IMMessage> = listOf()

        if (param.isNotEmpty()) {
            // The anchor comes from the unfiltered page, so hidden messages still advance the
            // cursor and are not fetched again.
            this.setAnchorMessage(param.last())
            rawList = param.filter { it.isDisplayable() }.asReversed()
        }

        var tmpTime = 0L

        if (rawList.isNotEmpty()) {
            rawList.forEach {
                if (DateUtils.shouldShowTime(it.time, tmpTime)) {
                    myMessageList.add(
                        NimMessage().apply {
                            this.type = NimMessage.NimMessageType.Time
                            this.content = DateUtils.formatTime(it.time)
                            this.time = it.time
                        }
                    )
                    tmpTime = it.time

                    // lastMessageTime is only raised, never lowered, so a later live message is
                    // compared with the newest divider seen.
                    if (tmpTime > lastMessageTime) {
                        lastMessageTime = tmpTime
                    }
                }

                myMessageList.add(NimMessage(it))
            }
        }

        myMessageList.forEach {
            it.setSpaceName(conversation.value!!.cName!!)
            it.setMessageType(if (NimTeamExt.TeamType.GROUP.get() == conversation.value!!.type) NimTeamExt.TeamType.GROUP else NimTeamExt.TeamType.C2C)
        }

        myMessageList.forEach { LogUtils.log("it.type = ${it.type}") }

        val viewList: ArrayList<BaseViewMessage> = ArrayList()
        myMessageList.forEach {
            LogUtils.log("ImChatActivity", "item.type = ${it.type}")

            it.toViewMessage()?.let { viewItem ->
                viewList.add(viewItem)
            }
        }

        // newMessageAdded is posted only when rows are prepended to an existing list; a first page
        // is posted as the list itself.
        if (viewList.isNotEmpty()) {
            if (this.messageList.value != null) {
                newMessageAdded.postValue(true)
            }

            val myMessageList2 = this.messageList.value

            if (myMessageList2 != null) {
                // Inserted at index 0 because the page is older than everything already shown.
                myMessageList2.addAll(0, viewList)
                this.messageList.postValue(myMessageList2)
            } else {
                this.messageList.postValue(viewList)
            }
        }
    }

    /**
     * Appends a divider row when DateUtils.shouldShowTime accepts the gap between the message's
     * time and lastMessageTime, then moves lastMessageTime to that time. It is used for live, sent
     * and draft messages.
     */
    private fun addTimeDivider(viewList: MutableList<BaseViewMessage>, message: IMMessage) {
        if (DateUtils.shouldShowTime(message.time, lastMessageTime)) {
            NimMessage().apply {
                this.type = NimMessage.NimMessageType.Time
                this.content = DateUtils.formatTime(message.time)
                this.time = message.time
            }.also {
                lastMessageTime = message.time

                it.toViewMessage()?.let { viewItem ->
                    viewList.add(viewItem)
                }
            }
        }
    }

    /**
     * 获取个人用户信息
     */
    private fun fetchMemberInfo(userIds: HashSet<String>) {
        // Skips the coroutine when there is nothing to look up. For each id it tries
        // TeamSessionManager's member data first and then a blocking profile request; a null body
        // or any exception stores false. It finishes by re-posting the same list so observers
        // rebuild the rows and read the new cache entries.
        if (userIds.isEmpty()) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            val it = userIds.iterator()
            while (it.hasNext()) {
                val userId = it.next()

                val member: Any =
                    TeamSessionManager.instance.getMember(conversation.value!!.id, userId)
                        ?: try {
                            // execute() runs the request synchronously, which the IO dispatcher
                            // allows.
                            val info: UserInfo? = ImRequests.getImApi().fetchUserProfile(conversation.value!!.identifier, userId)
                                .execute().body()
                            if ((info != null)) {
                                ChatMember(user = info)
                            } else {
                                false
                            }
                        } catch (e: Exception) {
                            false
                        }
                synchronized(userCache) { userCache[userId] = member }
            }
            messageList.postValue(messageList.value)
        }
    }

    private fun buildImageMessage(value: String, resent: IMMessage?): Pair<IMMessage, ViewImageMessage> {

        var file = value
        val fullPath = Uri.parse(file)
        if (fullPath.scheme == "file") {
            file = fullPath.path!!
        }

        val bitmap = BitmapFactory.Options().apply {
            // Bounds only: decodeFile fills outWidth and outHeight without loading pixels, so
            // large files are cheap to measure.
            this.inJustDecodeBounds = true
        }

        BitmapFactory.decodeFile(file, bitmap)

        val rawWidth: Long = bitmap.outWidth.toLong()
        val rawHeight: Long = bitmap.outHeight.toLong()
        var showWidth: Long = rawWidth
        var showHeight: Long = rawHeight
        // Only the width is capped, so a narrow, tall image keeps its full height.
        if (rawWidth >= ImConfig.maxImageShowWidth) {
            showWidth = ImConfig.maxImageShowWidth.toLong()
            showHeight = (showWidth * (bitmap.outHeight.toFloat() / bitmap.outWidth.toFloat())).toLong()
        }

        var degree = 0

        // Any error while reading EXIF leaves degree at 0, and the image is treated as upright.
        try {
            val exifInterface = ExifInterface(file)

            when (
                exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
                )
            ) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degree = 90
                ExifInterface.ORIENTATION_ROTATE_180 -> degree = 180
                ExifInterface.ORIENTATION_ROTATE_270 -> degree = 270
            }
        } catch (ignored: Exception) {
        }

        var showWidth2 = showWidth
        var showHeight2 = showHeight

        // For quarter-turn rotations the display sides are swapped so the row shows the upright
        // shape.
        if (degree == 90 || degree == 270) {
            showWidth2 = showHeight
            showHeight2 = showWidth
        }

        val imMessage = resent ?: MessageBuilder.createImageMessage(conversation.value!!.id, SessionTypeEnum.Team, File(file))

        (imMessage.attachment as ImageAttachment).apply {
            // The attachment's size is set to the swapped raw size for quarter turns, also on a
            // resent message; for 0 or 180 degrees it is left as the SDK built it.
            if (degree == 90 || degree == 270) {
                this.height = rawWidth.toInt()
                this.width = rawHeight.toInt()
            }
            LogUtils.log("resent msg", "attachment.url = ${this.url}")
        }

        val viewMessage = ViewImageMessage(
            imMessage.uuid,
            conversation.value!!.id,
            accid,
            file,
            showWidth2,
            showHeight2,
            conversation.value!!.type,
            imMessage
        )

        return Pair(imMessage, viewMessage)
    }

    /**
     * Runs only with an IM account and a conversation id. It records the sent session, then needs
     * the current user's own team member, returning with no push settings if there is none. For
     * GROUP the push text is the group_chat string plus "name：content", and for C2C it is
     * "name：content". Other types get the config and the redirect payload but no push text.
     * Example: group, name A, content hi gives the group_chat string followed by A：hi.
     */
    private fun setPushInfo(imMessage: IMMessage, content: String) {
        if (UserStore.imAccount.isNotEmpty() && conversation.value!!.id.isNotEmpty()) {

            IMPreferencesStore.recordSentMessage(imMessage.sessionId)

            val teamMember = TeamSessionManager.instance.getMyMember(
                conversation.value!!.id
            ) ?: return

            val config = CustomMessageConfig()
            config.enablePushNick = false
            imMessage.config = config

            val pushPayload: MutableMap<String, Any> = HashMap()
            pushPayload["nim_redirect"] = this.buildApnsJson(imMessage.uuid)

            if (conversation.value!!.type == NimTeamExt.TeamType.GROUP.get()) {
                imMessage.pushContent = MyApp.instance.stringRes(R.string.group_chat) + teamMember.name + "：" + content

                pushPayload["push_title"] = conversation.value!!.cName!!
                pushPayload["push_body"] = teamMember.name + "：" + content
            } else if (conversation.value!!.type == NimTeamExt.TeamType.C2C.get()) {
                imMessage.pushContent = teamMember.name + "：" + content

                pushPayload["push_title"] = teamMember.name
                pushPayload["push_body"] = content
            }
            imMessage.pushPayload = pushPayload
        }
    }

    /**
     * A resend only flips the row with the same uuid back to Sending and ignores viewMessage. A
     * new message gets a divider check, its row appended and a scroll to the bottom. Push info is
     * set next, then the SDK sends with the resend flag, and each outcome calls onSendResult and
     * posts sendCompleted.
     */
    private fun sendMessageInternal(
        imMessage: IMMessage,
        content: String,
        resent: IMMessage?,
        viewMessage: BaseViewMessage
    ) {

        if (resent != null) {
            val myMessageList = this.messageList.value

            if (myMessageList != null) {

                val item = myMessageList.find { it.msgId == imMessage.uuid }

                item?.let {
                    // change status
                    it.success = NimMessage.Status.Sending
                    messageList.postValue(myMessageList)
                }
            }
        } else {
            // 添加到列表
            val myMessageList2 = this.messageList.value ?: mutableListOf()

            addTimeDivider(myMessageList2, imMessage)

            myMessageList2.add(viewMessage)

            this.messageList.postValue(myMessageList2)
            scrollToBottom.postValue(true)
        }

        this.setPushInfo(imMessage, content)

        NIMClient.getService(MsgService::class.java)
            .sendMessage(imMessage, resent != null)
            .setCallback(object : RequestCallback<Void?> {

                override fun onSuccess(result: Void?) {
                    LogUtils.log(
                        "ImChatRepository",
                        "============sendMessage onSuccess========message.attchment=${imMessage.attachment}"
                    )

                    onSendResult(imMessage, true, 0, resent != null)

                    sendCompleted.postValue(true)
                }

                override fun onFailed(code: Int) {
                    onSendResult(imMessage, false, code, resent != null)
                    sendCompleted.postValue(true)
                }

                override fun onException(exception: Throwable?) {
                    onSendResult(imMessage, false, 0, resent != null)
                    sendCompleted.postValue(true)
                }
            })
    }

    /**
     * Sends a batch one message at a time: the head is sent, and its callback sends the tail
     * whatever the outcome. sendCompleted is posted only by the callback of the last message.
     * Example with A, B and C: A's callback sends [B, C], B's sends [C], and C's callback finds an
     * empty tail and posts sendCompleted.
     */
    private fun sendDraftImagesFor(param: List<IMMessage>) {
        if (param.isEmpty()) {
            return
        }
        val imMessage: IMMessage = param[0]

        val imMessageList = mutableListOf<IMMessage>()

        if (param.size > 1) {
            imMessageList.addAll(param.subList(1, param.size))
        }

        setPushInfo(imMessage, MyApp.instance.stringRes(R.string.draft_pic))

        NIMClient.getService(MsgService::class.java).sendMessage(imMessage, false)
            .setCallback(object : RequestCallback<Void?> {
                override fun onSuccess(result: Void?) {

                    onSendResult(imMessage, true, 0, false)

                    sendDraftImagesFor(imMessageList)

                    if (imMessageList.isEmpty()) {
                        sendCompleted.postValue(true)
                    }
                }

                override fun onFailed(code: Int) {

                    onSendResult(imMessage, false, code, false)

                    sendDraftImagesFor(imMessageList)

                    if (imMessageList.isEmpty()) {
                        sendCompleted.postValue(true)
                    }
                }

                override fun onException(exception: Throwable?) {

                    onSendResult(imMessage, false, 0, false)

                    sendDraftImagesFor(imMessageList)

                    if (imMessageList.isEmpty()) {
                        sendCompleted.postValue(true)
                    }
                }
            })
    }

    /**
     * On success the row is rebuilt from the sent message and replaces the old one: a resend moves
     * it to the end of the list, and any other send keeps its index. On failure the row becomes
     * SendFail, and codes 802 and 812 may append a notice row and post a toast. Whenever the list
     * exists, a ReceiveNewMessage event is posted at the end.
     */
    private fun onSendResult(message: IMMessage, success: Boolean, code: Int, refresh: Boolean) {

        val myList = this.messageList.value ?: return

        if (success) {

            message.status = MsgStatusEnum.success
            sendSuccess.postValue(true)

            val viewMessage = NimMessage(message).toViewMessage()

            val oldMessage = myList.find { it.msgId == message.uuid }
            val index = myList.indexOf(oldMessage)

            // If no row matched or no view row could be built, the list is left unchanged but
            // still posted.
            if (viewMessage != null && index >= 0) {
                myList.removeAt(index)
                if (refresh) {
                    myList.add(viewMessage)
                } else {
                    myList.add(index, viewMessage)
                }
            }
            this.messageList.postValue(myList)
        } else {

            message.status = MsgStatusEnum.fail

            val item = myList.find { it.msgId == message.uuid }
            item?.success = NimMessage.Status.SendFail

            // Group sessions: code 802 gives a notice that depends on isMyTeam, code 812 gives the
            // closing notice, and any other code only marks the row failed.
            if (conversation.value!!.type == NimTeamExt.TeamType.GROUP.get()) {
                NimMessage().also {
                    it.type = NimMessage.NimMessageType.Shutup
                }.also {
                    val viewMessage1 = ViewCustomMessage(it, conversation.value!!.type)
                    viewMessage1.timestamp = System.currentTimeMillis()

                    if (code == 802) {
                        if (conversation.value!!.isMyTeam) { //   禁言
                            toastMessage.postValue(MyApp.instance.getString(R.string.im_shut_up))
                            viewMessage1.customNotice = MyApp.instance.getString(R.string.im_shut_up)
                        } else { //被踢
                            toastMessage.postValue(MyApp.instance.getString(R.string.im_send_kick))
                            viewMessage1.customNotice = String.format(
                                MyApp.instance.getString(R.string.im_send_kick_with_name),
                                conversation.value!!.cName
                            )
                        }
                        myList.add(viewMessage1)
                    } else if (code == 812) { // 关闭群聊
                        toastMessage.postValue(MyApp.instance.getString(R.string.im_cloase_chat))
                        viewMessage1.customNotice = MyApp.instance.getString(R.string.im_cloase_chat)
                        myList.add(viewMessage1)
                    }
                }
            } else {
                // Other session types react only to code 802, with a Shutup notice when isMyTeam
                // is true and a Kick notice with the chat name otherwise.
                if (code == 802) {
                    NimMessage().also {
                        if (conversation.value!!.isMyTeam) { //   禁言
                            toastMessage.postValue(MyApp.instance.getString(R.string.im_c2c_shutup))
                            it.type = NimMessage.NimMessageType.Shutup
                            val viewMessage1 = ViewCustomMessage(it, conversation.value!!.type)
                            viewMessage1.timestamp = System.currentTimeMillis()

                            viewMessage1.customNotice = MyApp.instance.getString(R.string.im_c2c_shutup)

                            myList.add(viewMessage1)
                        } else { // 被踢
                            toastMessage.postValue(MyApp.instance.getString(R.string.im_is_not_group_member, conversation.value!!.cName))
                            it.type = NimMessage.NimMessageType.Kick
                            val viewMessage1 = ViewCustomMessage(it, conversation.value!!.type)
                            viewMessage1.timestamp = System.currentTimeMillis()

                            viewMessage1.customNotice = MyApp.instance.getString(R.string.im_is_not_group_member, conversation.value!!.cName)

                            myList.add(viewMessage1)
                        }
                    }
                }
            }

            this.messageList.postValue(myList)
        }

        val nimMessage = NimMessage(message)

        ImChatRepositoryHelper.post(ChatListEvent.ReceiveNewMessage, ReceiveNewMessageParams(nimMessage))
    }

    // 更新本地扩展字段hasRead
    private fun markAsRead(imMessage: IMMessage) {
        // When the message has no local extension map yet, no flag is written, so isMarkedRead
        // keeps returning false for that message.
        val localExtension = imMessage.localExtension
        if (localExtension != null) {
            localExtension["hasRead"] = true
            imMessage.localExtension = localExtension
        }
        NIMClient.getService(MsgService::class.java).updateIMMessage(imMessage)
    }

    /**
     * Maps a NimMessage to its row: Text and Image get matching rows, and Notification, Time and
     * Custom get ViewCustomMessage. A Custom message whose attachment is DefaultCustomMessage
     * becomes a text row with the view_conversation_not_supply_message text instead. Other types
     * return null, and every caller drops them. Each row takes the conversation's identifier.
     */
    private fun NimMessage.toViewMessage(): BaseViewMessage? {
        return when (this.type) {
            NimMessage.NimMessageType.Text -> {
                ViewTextMessage(this, conversation.value!!.type).also {
                    it.identifier = conversation.value!!.identifier
                }
            }
            NimMessage.NimMessageType.Image -> {
                ViewImageMessage(this, conversation.value!!.type).also {
                    it.identifier = conversation.value!!.identifier
                }
            }
            NimMessage.NimMessageType.Notification, NimMessage.NimMessageType.Time, NimMessage.NimMessageType.Custom -> {
                if ((this.type == NimMessage.NimMessageType.Custom) && (this.attachment is DefaultCustomMessage)) {
                    this.content = MyApp.instance.stringRes(R.string.view_conversation_not_supply_message)
                    ViewTextMessage(this, conversation.value!!.type).also {
                        it.identifier = conversation.value!!.identifier
                    }
                } else {
                    ViewCustomMessage(this, conversation.value!!.type).also {
                        it.identifier = conversation.value!!.identifier
                        // Rows carrying a shared public group chat get the current conversation id
                        // as their id.
                        if (it.sharedPublicGroupChat != null) {
                            it.id = conversation.value!!.id
                        }
                    }
                }
            }
            else -> null
        }
    }

    /**
     * 判断消息是否可显示
     *
     * @return true 可显示， false 不能显示
     */
    private fun IMMessage.isDisplayable(): Boolean {
        // Text and Image are always shown. Notifications are shown only for InviteMember in GROUP
        // sessions when the attachment has an extension, or for UpdateTeam when AllMute changed to
        // a TeamAllMuteModeEnum value. Custom messages are shown unless they are shared topics
        // without both a circle and a topic. Every other type is hidden.
        val nimMessage = NimMessage(this)
        LogUtils.log("ImChatActivity", "item.type = ${nimMessage.type}")

        when (nimMessage.type) {
            NimMessage.NimMessageType.Text, NimMessage.NimMessageType.Image -> {
                return true
            }
            NimMessage.NimMessageType.Notification -> {
                if (nimMessage.attachment is NotificationAttachment) {
                    // A notification with a null type is hidden, and an InviteMember without an
                    // extension falls through to the final false.
                    when ((nimMessage.attachment as NotificationAttachment).type ?: return false) {
                        NotificationType.InviteMember -> {
                            if (conversation.value!!.type != NimTeamExt.TeamType.GROUP.get()) {
                                return false
                            }
                            if ((nimMessage.attachment as MemberChangeAttachment).extension != null) {
                                return true
                            }
                        }
                        NotificationType.UpdateTeam -> {
                            val updatedFields = (nimMessage.attachment as UpdateTeamAttachment).updatedFields
                            return updatedFields.containsKey(TeamFieldEnum.AllMute)
                                    && updatedFields[TeamFieldEnum.AllMute] is TeamAllMuteModeEnum
                        }
                        else -> {}
                    }
                }
                return false
            }
            NimMessage.NimMessageType.Custom -> {
                val viewCustomMessage = ViewCustomMessage(nimMessage, conversation.value!!.type)
                LogUtils.log("viewCustomMessage = $viewCustomMessage")

                // Example: a shared topic with a circle but no topic gives false, while a custom
                // message with no shared topic gives true.
                return viewCustomMessage.sharedTopic?.let {
                    it.circle != null && it.topic != null
                } ?: true
            }
            else -> {}
        }

        return false
    }

    /**
     * Pulls one page of older messages from the server, starting at anchorMessage. A short page
     * marks history as loaded for this conversation in IMPreferencesStore, so fetchHistory will
     * not switch to server pulls for it again, even in a later instance. Every page, short or
     * full, goes through insertIncomingMessagesFor, which moves the anchor.
     */
    private fun pullHistoryMessages(count: Int) {
        NIMClient.getService(MsgService::class.java)
            .pullMessageHistoryEx(anchorMessage, 0, count, QueryDirectionEnum.QUERY_OLD, true)
            .setCallback(object : RequestCallback<List<IMMessage>> {
                override fun onSuccess(param: List<IMMessage>) {

                    loadFinished.postValue(true)

                    // 第一次小于count就不再调历史消息接口
                    if (param.size < count) {
                        noMoreHistory.postValue(true)
                        IMPreferencesStore.markHistoryLoaded(conversation.value!!.id)
                    }

                    insertIncomingMessagesFor(param)
                }

                override fun onFailed(code: Int) {
                    loadFinished.postValue(true)
                }

                override fun onException(exception: Throwable?) {
                    loadFinished.postValue(true)
                }
            })
    }

    /**
     * Multi-select toggle: adds the id when it is absent and removes it when present.
     */
    fun selectCheckbox(msgId: String) {
        val checkedList = this.checkboxList.value ?: mutableSetOf()

        if (checkedList.contains(msgId)) {
            checkedList.remove(msgId)
        } else {
            checkedList.add(msgId)
        }
        this.checkboxList.postValue(checkedList)
    }

    /**
     * Single select: clears every ticked id and then ticks only msgId, or leaves nothing ticked
     * when msgId is empty.
     */
    fun toggleCheckbox(msgId: String) {
        val checkedList = this.checkboxList.value ?: mutableSetOf()

        checkedList.clear()

        if (msgId.isNotEmpty()) {
            checkedList.add(msgId)
        }

        this.checkboxList.postValue(checkedList)
    }

    /**
     * Returns the ticked rows in list order; ticked ids with no matching row are ignored.
     */
    fun getCheckedMessages(): List<BaseViewMessage> {
        val checkedList = this.checkboxList.value ?: mutableSetOf()
        val messageList = this.messageList.value ?: mutableListOf()

        return messageList.filter { checkedList.contains(it.msgId) }
    }

    /**
     * Same as getCheckedMessages, but limited to rows whose SDK message type is image.
     */
    fun getCheckedImageMessages(): List<BaseViewMessage> {
        val checkedList = this.checkboxList.value ?: mutableSetOf()
        val messageList = this.messageList.value ?: mutableListOf()

        return messageList.filter { it.message?.msgType == MsgTypeEnum.image && checkedList.contains(it.msgId) }
    }

    private fun setAnchorMessage(msg: IMMessage) {
        anchorMessage = msg
    }
}
