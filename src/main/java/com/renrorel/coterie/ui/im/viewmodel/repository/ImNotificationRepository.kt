package com.renrorel.coterie.ui.im.viewmodel.repository

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.team.TeamService
import com.renrorel.coterie.api.response.GetTokenResponse
import com.renrorel.coterie.db.ImDraft
import com.renrorel.coterie.db.notification.UvwNotification
import com.renrorel.coterie.db.notification.UvwNotificationDatabase
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.coterie.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.coterie.im.presentation.dispatch.RefreshNotificationByIdentifierParams
import com.renrorel.coterie.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.coterie.im.presentation.dispatch.SetConversationNotifyParams
import com.renrorel.coterie.im.presentation.dispatch.TagReadOrUnReadConversationParams
import com.renrorel.coterie.im.presentation.dispatch.UpdateConversationUnReadCountParams
import com.renrorel.coterie.im.presentation.event.NewNotice
import com.renrorel.coterie.im.presentation.event.NewNoticeKeyType
import com.renrorel.coterie.im.presentation.event.NewNoticeType
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.TeamConversationMapper
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.getListContentMessageBody
import com.renrorel.coterie.im.presentation.model.isListContentMessage
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.req.ImRequests
import com.renrorel.coterie.network.req.NotificationRequests
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.home.coterie.notices.AMNotification
import com.renrorel.coterie.ui.home.coterie.notices.AggregationMessages
import com.renrorel.coterie.ui.home.coterie.notices.CoterieCacheInfo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.reactivestreams.Subscriber
import org.reactivestreams.Subscription
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The chat tab's data, per space (identifier): the conversations of the user's teams with their
 * last message, unread count and draft, the notification rows of queryFirstList and the
 * interactions. Changes come as ChatListEvents on one queue; EventDispatcher applies them in
 * batches to the map in cacheLiveData and sends the map on.
 */
class ImNotificationRepository private constructor() {

    companion object {
        val instance: ImNotificationRepository by lazy { ImNotificationRepository() }

        fun postEvent(event: ChatListEvent, params: Any?) = instance.postEvent(event, params)

        /** The IM account and token of the signed-in user (`GET v2/im/fetch_token`); errors are dropped. */
        fun fetchToken(callback: (GetTokenResponse) -> Unit): Disposable =
            RequestHelper.prepare(ImRequests.getImApi().fetchToken())
                .compose(RequestHelper.transformer<GetTokenResponse>())
                .subscribe(TokenResponseConsumer(callback), IgnoreErrorConsumer)

        /** The signed-out user's chat list is dropped; the next load starts anew. */
        fun onLogout() {
            instance.cacheLiveData.postValue(ConcurrentHashMap())
            instance.ownNotificationCountLiveData.postValue(0)
        }
    }

    private val gson = Gson()
    private val dbExecutor = Executors.newSingleThreadExecutor()

    /** The map the list starts from, before the first load; the loaded maps are new ones. */
    val coterieCacheMap = ConcurrentHashMap<String, CoterieCacheInfo>()
    val cacheLiveData: MutableLiveData<ConcurrentHashMap<String, CoterieCacheInfo>> = PostedLiveData()
    val initializedLiveData = MutableLiveData<Boolean>()
    private val loadingLiveData = MutableLiveData<Boolean>()
    private val ownNotificationCountLiveData = MutableLiveData<Int>()

    val eventQueue = LinkedBlockingQueue<Pair<ChatListEvent, Any?>>()
    val conversationMapSubject: PublishSubject<ConcurrentHashMap<String, CoterieCacheInfo>> = PublishSubject.create()
    private var eventHandler: Disposable? = null

    init {
        conversationMapSubject.subscribe { map ->
            cacheLiveData.postValue(map)
            ownNotificationCountLiveData.postValue(map.values.sumOf { info -> info.interactMessage?.unReadCount ?: 0 })
        }
    }

    @JvmName("cacheLiveDataOf")
    fun getCacheLiveData() = cacheLiveData
    fun getLoadingLiveData() = loadingLiveData
    fun getOwnNotificationCountLiveData() = ownNotificationCountLiveData
    @JvmName("initializedLiveDataOf")
    fun getInitializedLiveData() = initializedLiveData

    fun postEvent(event: ChatListEvent, params: Any?) {
        eventQueue.put(Pair(event, params))
    }

    /** Starts applying the queued events, once; events that come within 100 ms go as one batch. */
    @Synchronized
    fun initEventHandler() {
        if (eventHandler?.isDisposed == false) return
        eventHandler = Flowable.create(EventQueueObservable, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .buffer(100, TimeUnit.MILLISECONDS)
            .filter { it.isNotEmpty() }
            .subscribe(EventDispatcher, ErrorNameLogger)
    }

    // ---- loading

    /** The conversations of the user's teams with the stored notifications, merged by space. */
    fun subscribeConversationsAndNotifications(): Disposable {
        loadingLiveData.postValue(true)
        return Flowable.zip(
            Flowable.fromCallable { loadConversations() },
            Flowable.fromPublisher(NotificationListPublisher).onErrorReturn(EmptyListOnError),
            ConversationNotificationMerger
        )
            .subscribeOn(Schedulers.io())
            .doFinally { loadingLiveData.postValue(false) }
            .subscribe(CacheMapConsumer, ErrorMessageLogger)
    }

    private fun loadConversations(): List<ViewConversation> {
        val recents = NIMClient.getService(MsgService::class.java).queryRecentContactsBlock().associateBy { it.contactId }
        return NIMClient.getService(TeamService::class.java).queryTeamListBlock().map { team ->
            ViewConversation().also { conversation ->
                TeamConversationMapper.fillFromTeam(conversation, team)
                conversation.isMute = team.messageNotifyMuted
                recents[team.id]?.let { recent ->
                    conversation.unreadCount = recent.unreadCount
                    if (recent.isListContentMessage()) {
                        conversation.content = recent.getListContentMessageBody() ?: ""
                        conversation.timestamp = recent.time
                        conversation.time = DateUtils.formatTime(recent.time)
                    }
                }
            }
        }
    }

    /** The space's notification rows from the server (`POST v3/notification/queryFirstList`). */
    fun aggregateNotifications(identifier: String): Disposable =
        NotificationRequests.getAggregationMessages(identifier)
            .compose(RequestHelper.response<AggregationMessages>(identifier))
            .subscribeOn(Schedulers.io())
            .subscribe(AggregationMessagesHandler(identifier), LoadErrorHandler)

    /** Looks up the last message of the space's conversations that have none yet. */
    fun fetchPendingLastMessages(identifier: String) {
        val pending = cacheLiveData.value?.get(identifier)?.conversations?.filter { it.lastMessage == null }
        if (!pending.isNullOrEmpty()) queryLastMessages(pending.toList())
    }

    /** One conversation after the other; each step ends with the rest (MessageHistoryCallback). */
    fun queryLastMessages(pendingConversations: List<ViewConversation>) {
        val conversation = pendingConversations.firstOrNull() ?: return
        val anchor = MessageBuilder.createEmptyMessage(conversation.id, SessionTypeEnum.Team, System.currentTimeMillis())
        NIMClient.getService(MsgService::class.java)
            .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, 30, true)
            .setCallback(MessageHistoryCallback(conversation, pendingConversations.drop(1), anchor))
    }

    fun refreshUnreadCount() {
        postEvent(ChatListEvent.RePostAllConversationMap, true)
    }

    // ---- the event handlers (EventDispatcher), on the event thread

    private fun conversation(id: String): ViewConversation? =
        cacheLiveData.value?.values?.asSequence()?.flatMap { it.conversations.asSequence() }?.firstOrNull { it.id == id }

    fun updateLastMessage(conversation: ViewConversation, message: NimMessage) {
        conversation.lastMessage = message
        conversation.content = message.getListContentMessageBody() ?: ""
        conversation.timestamp = message.time
        conversation.time = DateUtils.formatTime(message.time)
    }

    fun removeConversationFromCache(conversation: ViewConversation) {
        cacheLiveData.value?.values?.forEach { it.conversations.remove(conversation) }
    }

    fun clearLastMessage(conversationId: String) {
        conversation(conversationId)?.apply {
            lastMessage = null
            content = ""
            unreadCount = 0
        }
    }

    /** A removed or recalled last message gives way to the one before it. */
    fun handleRemoveOrRevokeMessage(params: RemoveOrRevokeMessageParams) {
        val conversation = conversation(params.sessionId) ?: return
        val last = conversation.lastMessage
        if (last == null || last.msgId == params.imMessage?.uuid) {
            conversation.lastMessage = null
            conversation.content = ""
            queryLastMessages(listOf(conversation))
        }
    }

    fun updateConversationDraft(draft: ImDraft) {
        conversation(draft.sessionId)?.draft = draft.content.takeIf { it.isNotEmpty() }
    }

    /** Others' messages add to the unread count; the conversation's last message follows. */
    fun handleNewMessages(params: ReceiveNewMessageParams) {
        val messages = params.message?.let { listOf(it) } ?: params.messages
        messages.filter { it.isListContentMessage() }.forEach { message ->
            val conversation = conversation(message.sessionId) ?: return@forEach
            if (message.time >= conversation.timestamp) updateLastMessage(conversation, message)
            if (!message.isSelf) conversation.unreadCount++
        }
    }

    fun updateConversationUnreadCount(params: UpdateConversationUnReadCountParams) {
        conversation(params.conversationId)?.unreadCount = params.unReadCount
    }

    fun tagReadOrUnread(params: TagReadOrUnReadConversationParams) {
        conversation(params.conversationId)?.apply { unreadCount = if (params.isUnRead) maxOf(unreadCount, 1) else 0 }
    }

    fun setConversationNotify(params: SetConversationNotifyParams) {
        conversation(params.conversationId)?.isMute = !params.notify
    }

    /** New or changed teams: a known conversation is refilled, a new one joins its space. */
    fun updateConversationList(conversationList: List<ViewConversation>) {
        val map = cacheLiveData.value ?: return
        conversationList.forEach { changed ->
            val known = conversation(changed.id)
            if (known != null) {
                known.cName = changed.cName
                known.avatar = changed.avatar
                known.isMyTeam = changed.isMyTeam
            } else {
                map.getOrPut(changed.identifier) { CoterieCacheInfo(ArrayList(), null, null) }.conversations.add(changed)
            }
        }
    }

    fun refreshNotificationsByIdentifier(params: RefreshNotificationByIdentifierParams) {
        val map = cacheLiveData.value ?: return
        val info = map[params.identifier]
        if (info == null) {
            map[params.identifier] = params.coterieCacheInfo
        } else {
            info.notifications = params.coterieCacheInfo.notifications
            info.interactMessage = params.coterieCacheInfo.interactMessage
        }
    }

    /** An interaction (or another pushed notice) of a space: shown at once and kept. */
    fun insertNotice(notice: NewNotice) {
        val identifier = notice.extra["identifier"] ?: return
        val userId = AccountStore.user?.id ?: return
        val map = cacheLiveData.value ?: return
        val info = map.getOrPut(identifier) { CoterieCacheInfo(ArrayList(), null, null) }
        val target = noticeTarget(notice, info.notifications, info.interactMessage, identifier)
        if (target.producerType == NewNoticeType.interact.name) info.interactMessage = target
        applyNotice(notice, target)
        dbExecutor.execute(NotificationUpsertTask(UvwNotificationDatabase.getInstance(), userId, target, notice))
    }

    fun markNotificationRead(params: ReadNotificationParams) {
        cacheLiveData.value?.get(params.identifier)?.let { resetCount(params.type, it.notifications, it.interactMessage) }
        val userId = AccountStore.user?.id ?: return
        dbExecutor.execute(NotificationUpdateTask(UvwNotificationDatabase.getInstance(), userId, params))
    }

    // ---- the stored notifications (UvwNotification keeps both parts as JSON)

    fun insertOrUpdateNotification(notification: UvwNotification) {
        dbExecutor.execute { UvwNotificationDatabase.getInstance().notificationDao().insert(notification) }
    }

    fun buildNotificationFromMessages(userId: String, identifier: String, messages: AggregationMessages) =
        UvwNotification().apply {
            this.userId = userId
            this.identifier = identifier
            notifications = gson.toJson(messages.notifications ?: ArrayList<AMNotification>())
            interact = buildInteractNotificationFromMessages(identifier, messages)?.let { gson.toJson(it) } ?: ""
        }

    fun buildInteractNotificationFromMessages(identifier: String, messages: AggregationMessages): AMNotification? =
        messages.interact?.apply {
            this.identifier = identifier
            producerType = NewNoticeType.interact.name
        }

    fun buildAggregationList(notification: UvwNotification): MutableList<AMNotification>? =
        notification.notifications.takeIf { it.isNotEmpty() }
            ?.let { gson.fromJson<MutableList<AMNotification>>(it, object : TypeToken<MutableList<AMNotification>>() {}.type) }

    fun buildInteractNotification(notification: UvwNotification): AMNotification? =
        notification.interact.takeIf { it.isNotEmpty() }?.let { gson.fromJson(it, AMNotification::class.java) }

    fun applyNoticeToNotification(notice: NewNotice, notification: UvwNotification): UvwNotification {
        val rows = buildAggregationList(notification) ?: ArrayList()
        val target = noticeTarget(notice, rows, buildInteractNotification(notification), notification.identifier)
        applyNotice(notice, target)
        if (target.producerType == NewNoticeType.interact.name) notification.interact = gson.toJson(target)
        notification.notifications = gson.toJson(rows)
        return notification
    }

    fun resetNotificationCount(type: String, notification: UvwNotification): UvwNotification {
        val rows = buildAggregationList(notification)
        val interact = buildInteractNotification(notification)
        resetCount(type, rows, interact)
        rows?.let { notification.notifications = gson.toJson(it) }
        interact?.let { notification.interact = gson.toJson(it) }
        return notification
    }

    /** The row a notice goes to: its producer's row (added when missing), or the interactions. */
    private fun noticeTarget(notice: NewNotice, rows: MutableList<AMNotification>?, interact: AMNotification?, identifier: String): AMNotification {
        val producer = notice.extra["producerType"] ?: NewNoticeType.interact.name
        if (producer == NewNoticeType.interact.name || rows == null) {
            return interact ?: AMNotification().apply {
                this.identifier = identifier
                producerType = NewNoticeType.interact.name
            }
        }
        return rows.firstOrNull { it.producerType == producer }
            ?: AMNotification().apply {
                this.identifier = identifier
                producerType = producer
                title = notice.extra["title"]
                rows.add(this)
            }
    }

    private fun applyNotice(notice: NewNotice, target: AMNotification) {
        notice.extra[NewNoticeKeyType.body.name]?.let { target.content = it }
        notice.extra[NewNoticeKeyType.avatar_url.name]?.let { target.avatar = it }
        target.createTime = notice.extra[NewNoticeKeyType.created_ts.name]?.toLongOrNull() ?: System.currentTimeMillis()
        target.unReadCount++
    }

    private fun resetCount(type: String, rows: List<AMNotification>?, interact: AMNotification?) {
        if (type == NewNoticeType.interact.name) interact?.unReadCount = 0
        rows?.filter { it.producerType == type }?.forEach { it.unReadCount = 0 }
    }
}

/**
 * A posted value is read at once (the event thread goes on with the map it has just sent), not
 * only after the main thread has taken it. Each post reaches the main thread on its own, the latest
 * winning: LiveData's one pending post, once dropped with the main queue, would hold back all later ones.
 */
private class PostedLiveData<T> : MutableLiveData<T>() {
    @Volatile
    private var posted: T? = null
    private val main = Handler(Looper.getMainLooper())

    override fun postValue(value: T) {
        posted = value
        main.post { if (posted === value) super.setValue(value) }
    }

    override fun setValue(value: T) {
        posted = null
        super.setValue(value)
    }

    override fun getValue(): T? = posted ?: super.getValue()
}

/** The stored notifications of the signed-in user, for NotificationListPublisher. */
internal fun publishNotifications(subscriber: Subscriber<in List<UvwNotification>>) {
    subscriber.onSubscribe(object : Subscription {
        override fun request(n: Long) {}
        override fun cancel() {}
    })
    try {
        val userId = AccountStore.user?.id ?: ""
        subscriber.onNext(UvwNotificationDatabase.getInstance().notificationDao().listNotifications(userId))
        subscriber.onComplete()
    } catch (e: Exception) {
        subscriber.onError(e)
    }
}
