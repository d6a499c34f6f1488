/*
 * Holds the state of one chat screen and wires it to an IM repository, a chat event bus and a
 * download API. Most of its LiveData fields are the repository's own LiveData objects under other
 * names, so the repository writes to them and the screen observes them. The init block subscribes
 * to several event-bus subjects and ties each subscription to this view model through
 * RequestHelper.bind; most handlers act only when the event matches currentConversation's id, so
 * that value must be set before those events count. UI actions are forwarded one-to-one to
 * repository methods. Read-receipt requests are built here from the current conversation and
 * account, and downloadImages fetches images one by one on an IO thread, recording each URL's
 * local path and retrying the rest after an error.
 */
package com.renrorel.coterie.ui.im

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.api.request.FetchReadCount
import com.renrorel.coterie.api.request.PostReadCount
import com.renrorel.coterie.api.request.ReadUpload
import com.renrorel.coterie.extension.FileExt
import com.renrorel.coterie.im.presentation.business.ImChatRepository
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.ViewImageMessage
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.network.api.DownApi
import com.renrorel.coterie.network.repository.ChatRepository
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.coterie.ui.im.viewmodel.repository.ImEventBus as ImChatObserver
import com.renrorel.coterie.utils.LogUtils
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.model.IMMessage
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.generic.instance

class ImChatViewModel : BaseViewModel2(), KodeinAware {
    /**
     * Resolved from the application context, so it does not depend on any activity; downApi is
     * looked up through it.
     */
    override val kodein: Kodein by org.kodein.di.android.closestKodein(MyApp.instance as Context)

    private val downApi: DownApi by instance()

    private val imChatRepository: ImChatRepository = ImChatRepository()
    private val editorViewModel = TopicEditorRepository()
    private val networkRepository = ChatRepository()

    /**
     * These fields hold the repository's LiveData objects themselves, so a value posted by the
     * repository reaches the observers of this view model directly.
     */
    val messages: MutableLiveData<MutableList<BaseViewMessage>> = imChatRepository.messageList
    val selectedMsgIds: MutableLiveData<MutableSet<String>> = imChatRepository.checkboxList
    /**
     * Filled only by downloadImages; an empty-string path means no file was written for that URL.
     */
    val downCheckboxList: MutableLiveData<Map<String, String>> = MutableLiveData() // key: originPic value localPath
    val downloadDone = MutableLiveData<Boolean>()

    /**
     * Each show* field observes the repository LiveData on its right, so its value changes
     * whenever the repository posts to that source.
     */
    val showCheckbox: MutableLiveData<Boolean> = imChatRepository.loadFinished
    val showEdit: MutableLiveData<Boolean> = imChatRepository.newMessageAdded
    val showForward: MutableLiveData<Boolean> = imChatRepository.noMoreHistory
    val showRevoke: MutableLiveData<Boolean> = imChatRepository.showNewMessageTip
    val showSave: MutableLiveData<Boolean> = imChatRepository.sendCompleted

    val clearHistoryDone: MutableLiveData<Boolean> = imChatRepository.scrollToBottom
    val deleteConversationDone: MutableLiveData<Boolean> = imChatRepository.pendingFlag
    val showDownload: MutableLiveData<Boolean> = imChatRepository.sendSuccess

    /**
     * Shares the repository's toastMessage LiveData.
     */
    val currentSessionId: MutableLiveData<String> = imChatRepository.toastMessage
    /**
     * Its id filters every conversation and session event in the init block below.
     */
    val currentConversation: MutableLiveData<ViewConversation> = imChatRepository.conversation
    val currentCoterieState: MutableLiveData<ChatMember> = imChatRepository.currentUser

    // UI related
    val refreshFlag: MutableLiveData<Boolean> = MutableLiveData()
    val loadingFlag: MutableLiveData<Boolean> = MutableLiveData()

    init {
        // The list is cast without a check and passed as is to insertIncomingMessages.
        ImChatObserver.messageListSubject
            .subscribe(Consumer { newMessages ->
                imChatRepository.insertIncomingMessages(newMessages as List<NimMessage>)
            }).let { RequestHelper.bind(it, this) }

        // postValue lets the bus emit from any thread; only updates for the conversation now shown
        // are kept.
        ImChatObserver.conversationSubject
            .filter(Predicate<ViewConversation> {
                it.id == currentConversation.value?.id
            })
            .subscribe(Consumer { conversation ->
                currentConversation.postValue(conversation as ViewConversation)
            }).let { RequestHelper.bind(it, this) }

        ImChatObserver.conversationListSubject
            .subscribe(Consumer { conversations ->
                conversations as List<ViewConversation>
                // Takes the first entry with the current id; if none matches, nothing is posted.
                val findConversation = conversations.firstOrNull { it.id == currentConversation.value?.id }
                findConversation?.let { currentConversation.postValue(it) }
            }).let { RequestHelper.bind(it, this) }

        ImChatObserver.conversationIdSubject
            .filter(Predicate<String> {
                currentConversation.value?.id == it
            })
            .subscribe(Consumer {
                // Sets loadingFlag to true only; nothing in this class sets it back to false.
                loadingFlag.postValue(true)
            }).let { RequestHelper.bind(it, this) }

        ImChatObserver.identifierSubject
            .filter(Predicate<String> {
                currentConversation.value?.id == it
            })
            .subscribe(Consumer {
                refreshFlag.postValue(true)
            }).let { RequestHelper.bind(it, this) }

        // Matched by the session id of the NIM message, not by a conversation object, before the
        // repository swaps that message for its view model.
        ImChatObserver.messagePairSubject
            .filter(Predicate<Pair<NimMessage, BaseViewMessage>> {
                currentConversation.value?.id == it.first.sessionId
            })
            .subscribe(Consumer<Pair<NimMessage, BaseViewMessage>> {
                imChatRepository.replaceMessage(it.first, it.second)
            }).let { RequestHelper.bind(it, this) }
    }

    fun withImagePreview(messages: List<BaseViewMessage>, imagePreviewList: List<ImChatActivity.Companion.ImagePreviewModel>): List<BaseViewMessage> {
        // Both lists are copied into new mutable lists before the repository gets them.
        return imChatRepository.buildDisplayList(messages.toMutableList(), imagePreviewList.toMutableList())
    }

    fun refresh() {
        imChatRepository.clearUnread()
    }

    fun updateStatus(status: Int) {
        imChatRepository.fetchHistory(status)
    }

    fun sendMessage(content: String, args: Map<String, Any>?, msg: IMMessage?) {
        imChatRepository.sendTextMessage(content, args, msg)
    }

    fun updateMessage(paths: List<String>) {
        imChatRepository.sendDraftImages(paths.toMutableList())
    }

    /**
     * Forwards the path and optional message to sendImageMessage.
     */
    fun sendTextMessage(patho: String, imMessage: IMMessage? = null) {
        imChatRepository.sendImageMessage(patho, imMessage)
    }

    fun addMessage(baseViewMessage: BaseViewMessage) {
        imChatRepository.revokeMessage(baseViewMessage)
    }

    fun removeMessage(baseViewMessage: BaseViewMessage) {
        imChatRepository.deleteMessage(baseViewMessage)
    }

    /**
     * Each attachment method below forwards to a different repository send method, passing the
     * attachment and optional message unchanged.
     */
    fun sendAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendShareChatMessage(msgAttachment, imMessage)
    }

    fun retryAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendSharedTopicMessage(msgAttachment, imMessage)
    }

    fun downloadAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendVoteMessage(msgAttachment, imMessage)
    }

    fun cancelAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendLiveMessage(msgAttachment, imMessage)
    }

    fun saveAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendCourseMessage(msgAttachment, imMessage)
    }

    fun openAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendGoodsMessage(msgAttachment, imMessage)
    }

    fun revokeAttachment(msgAttachment: MsgAttachment, imMessage: IMMessage? = null) {
        imChatRepository.sendVipMessage(msgAttachment, imMessage)
    }

    fun isRevokable(message: IMMessage): Boolean {
        // Returns the repository's isMarkedRead result for this message.
        return imChatRepository.isMarkedRead(message)
    }

    fun markRead(readMessages: List<BaseViewMessage>) {
        imChatRepository.markMessagesRead(readMessages.toMutableList())
    }

    /**
     * Needs currentConversation set, or the !! below throws. A message whose message or
     * fromAccount is null is skipped; its ReadUpload is made but never added. Example: three
     * messages, one with a null message, give two entries. If none remain, no request is sent.
     */
    fun postReadReceipts(readMessages: List<BaseViewMessage>) {
        val postRead = PostReadCount()
        postRead.tid = currentConversation.value!!.id
        postRead.accid = AccountStore.imAccount
        postRead.msgs = ArrayList()
        readMessages.forEach {
            val item = ReadUpload()
            item.id = it.msgId
            item.accid = it.message?.fromAccount ?: return@forEach
            postRead.msgs.add(item)
        }
        if (postRead.msgs.isNotEmpty())
            RequestHelper.bind(imChatRepository.postReadCount(postRead), this)
    }

    /**
     * Needs currentConversation set. Collects each message's uuid and skips those whose message or
     * uuid is null; with no ids left, no request is made.
     */
    fun fetchReadCount(readMessages: List<BaseViewMessage>) {
        val fetch = FetchReadCount()
        fetch.tid = currentConversation.value!!.id
        fetch.accid = AccountStore.imAccount
        fetch.msg_ids = ArrayList()
        readMessages.forEach { fetch.msg_ids.add(it.message?.uuid ?: return@forEach) }
        if (fetch.msg_ids.isNotEmpty())
            RequestHelper.bind(imChatRepository.fetchReadCount(fetch), this)
    }

    fun deleteMessageById(msgId: String) {
        imChatRepository.toggleCheckbox(msgId)
    }

    fun resendById(msgId: String) {
        imChatRepository.selectCheckbox(msgId)
    }

    /**
     * Returns a new mutable copy of the repository's list.
     */
    fun getCheckedMessages(): MutableList<BaseViewMessage> {
        return imChatRepository.getCheckedMessages().toMutableList()
    }

    fun getPendingMessages(): MutableList<BaseViewMessage> {
        return imChatRepository.getCheckedImageMessages().toMutableList()
    }

    fun shareToCoterie(conversation: ViewConversation?, coterie: Coterie, checkboxMessages: List<BaseViewMessage>, transferFilePath: Map<String, String>) {
        // The draft is built first from the conversation, coterie, checked messages and the map of
        // file paths, then saved.
        val saveDraftObj = editorViewModel.buildQuoteDraftTopic(conversation, coterie, checkboxMessages, transferFilePath)
        editorViewModel.saveDraftTopic(saveDraftObj)
    }

    /**
     * Images are fetched one after another on an IO thread, and each result reaches
     * downCheckboxList on the main thread. imageMessages is the caller's list and is shortened in
     * place when a retry happens. Example: URLs A, B, C, and B throws. Both A and B are in
     * needDownloadUrlList, so the retry gets only C. B, and A if its result was not yet in the
     * map, get an empty path. Once the list is empty, the retry completes at once and downloadDone
     * is posted.
     */
    fun downloadImages(identifier: String, imageMessages: MutableList<ViewImageMessage>) {
        val needDownloadUrlList: MutableSet<String> = LinkedHashSet()
        // Every URL is recorded in needDownloadUrlList before its download starts, so the error
        // handler can tell which images were already attempted. A null body writes no file, and
        // the URL maps to an empty path.
        Flowable.fromIterable(imageMessages).onBackpressureBuffer().subscribeOn(io.reactivex.schedulers.Schedulers.io()).map(Function<ViewImageMessage, Pair<String, String>> {
            needDownloadUrlList.add(it.url)
            // execute() blocks, which is allowed here only because the work runs on the IO
            // scheduler.
            val body = downApi.downloadFile(it.url).execute().body()
            // The path is built even when the body is null, but it is only reported when a file
            // was written.
            val localPath = FileExt.buildPath(it.url, identifier, it.ext)
            body?.byteStream()?.let { stream -> FileExt.writeStream(stream, localPath) }
            Pair(it.url, if (body != null) localPath else "")
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<Pair<String, String>> {
                    LogUtils.log("downloadFile", "onNext first=${it.first},second=${it.second}")

                    // The first result creates the map. Later results add to that same instance
                    // and set it again, so entries from earlier downloads are kept.
                    val localCheckboxList = if (downCheckboxList.value == null) {
                        mutableMapOf<String, String>()
                    } else {
                        downCheckboxList.value as MutableMap<String, String>
                    }

                    localCheckboxList[it.first] = it.second
                    // setValue is allowed here because observeOn moved delivery to the main
                    // thread.
                    downCheckboxList.value = localCheckboxList
                }, Consumer<Throwable> { e ->
                    LogUtils.log("downloadFile", "onError ${e.message}")
                    // An error ends this stream, so images after the failing one are not fetched
                    // unless the retry below runs.
                    if (imageMessages.isNotEmpty()) {
                        // drop the images already tried, mark unfinished urls with an empty path and retry the rest
                        imageMessages.removeAll { needDownloadUrlList.contains(it.url) }
                        val localCheckboxList: MutableMap<String, String> = (if (downCheckboxList.value == null) {
                            mutableMapOf()
                        } else {
                            downCheckboxList.value
                        }) as MutableMap<String, String>
                        // URLs that already have a result keep it; only those tried without one
                        // are given an empty path.
                        if (localCheckboxList.isNotEmpty())
                            needDownloadUrlList.removeAll {
                                localCheckboxList.keys.contains(it)
                            }
                        for (item in needDownloadUrlList) {
                            localCheckboxList[item] = ""
                        }
                        // postValue is used in the error path, and the map is the same instance
                        // the success path writes to.
                        downCheckboxList.postValue(localCheckboxList)
                        // Starts a new subscription with the shortened list and the same
                        // identifier, so the map keeps growing across retries.
                        downloadImages(identifier, imageMessages)
                    }
                }, Action {
                    LogUtils.log("downloadFile", "onComplete")
                    // Posted only when a stream completes; after an error, only the retry's
                    // completion can post it.
                    downloadDone.postValue(true)
                }).let { RequestHelper.bind(it, this) }
    }
}
