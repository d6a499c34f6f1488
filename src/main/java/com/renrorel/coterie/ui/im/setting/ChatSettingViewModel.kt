/*
 * Keeps the form state of a chat's settings screens (name, join rules, paging, members) in plain
 * fields, and hands each server request to `RequestHelper.execute` together with this view model.
 * Request results are read back through LiveData fields, most of which hold the objects
 * `ChatRepository` exposes. Every shown field is set when the instance is created, so a new
 * instance starts with its defaults. Screens then call the load and save methods in any order and
 * observe the matching LiveData. Avatar upload is the only call returned as a stream for the
 * caller to run.
 */
package com.renrorel.coterie.ui.im.setting

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.renrorel.coterie.im.presentation.model.NimTeamExt
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.RequestHelper
import com.renrorel.coterie.ui.home.coterie.feed.viewmodel.repository.FileUploadRepository
import com.renrorel.coterie.ui.im.event.ChatID
import com.renrorel.coterie.ui.im.event.ChatInfo
import com.renrorel.coterie.ui.im.event.ChatInfoVos
import com.renrorel.coterie.ui.im.event.Condition
import com.renrorel.coterie.ui.im.event.JoinChat
import com.renrorel.coterie.ui.im.event.SaveChat
import com.renrorel.coterie.ui.im.event.TransferChat
import com.renrorel.coterie.ui.im.event.UpdateChatMemberInfo
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatRepository
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.widget.card.ConditionCheck

import io.reactivex.Observable as r
import io.reactivex.disposables.Disposable

/**
 * Holds the chat-setting state as plain fields, and re-exposes LiveData owned by `ChatRepository`,
 * where request results land. Call `reset()` before reusing an instance. The screens read several
 * members both as properties and through get functions; JVM getter names keep the two apart.
 */
class ChatSettingViewModel : BaseViewModel2() {
    /**
     * The renamed accessors free the JVM names getChatName and setChatName for the functions
     * below; both paths read and write the same backing field.
     */
    @get:JvmName("chatNameValue") @set:JvmName("chatNameValue") var chatName: String? = null

    fun getChatName() = chatName

    fun setChatName(name: String?) {
        chatName = name
    }

    /**
     * Kotlin runs property initializers in declaration order, so this must stay above every field
     * that reads chatRepository; moved lower, those initializers would see it still null and
     * throw.
     */
    private val chatRepository = ChatRepository()
    private val uploadRepository = FileUploadRepository()

    val titleLiveData = MutableLiveData<String>()
    val descriptionLiveData = MutableLiveData<String>()
    val noticeLiveData = MutableLiveData<String>()

    /**
     * reset() puts 200 here and true into loadingLiveData, so a reused screen starts from that
     * state rather than from the last request's.
     */
    @get:JvmName("statusCodeLiveDataValue") val statusCodeLiveData = MutableLiveData<Int>()

    @get:JvmName("loadingLiveDataValue") val loadingLiveData = MutableLiveData<Boolean>()

    /**
     * Writes the same field as the visible property below; a function may use a property declared
     * after it.
     */
    fun setVisible(boolean: Boolean) {
        visible = boolean
    }

    @get:JvmName("visibleValue") @set:JvmName("visibleValue") var visible: Boolean = true

    /** Set by the join-rule row before it opens the settings to show the chat's members. */
    var showMembers: Boolean = false

    /**
     * Holds the LiveData object chatRepository.savedChatId returns at construction, so a value the
     * repository sets there is seen here.
     */
    @get:JvmName("chatIdLiveDataValue") val chatIdLiveData: LiveData<ChatID> = chatRepository.savedChatId

    fun getChatIdLiveData() = chatIdLiveData

    /**
     * Nothing is returned; the caller observes the repository-backed LiveData for the outcome.
     */
    fun saveChat(saveChat: SaveChat) {
        RequestHelper.execute(chatRepository.saveChat(saveChat), this)
    }

    @get:JvmName("errorLiveDataValue") val errorLiveData: MutableLiveData<String> = chatRepository.statusErrorMessage

    fun getErrorLiveData() = errorLiveData

    fun loadChatId(chatID: ChatID) {
        RequestHelper.execute(chatRepository.checkConversationStatus(chatID), this)
    }

    /**
     * The Observable is returned without going through RequestHelper, so nothing is sent until the
     * caller subscribes, and the caller owns that subscription.
     */
    fun uploadFile(
        identifier: String,
        filePath: String
    ): r<String> {
        return uploadRepository.upload(identifier, filePath)
    }

    /**
     * LiveData.value may only be set on the main thread, so reset() must be called there. It does
     * not clear chatName, visible, conditionEnabled, page, members or the rule fields.
     */
    fun reset() {
        titleLiveData.value = null
        descriptionLiveData.value = null
        noticeLiveData.value = null
        statusCodeLiveData.value = 200
        loadingLiveData.value = true
        joinable = true
        conditions.clear()
    }

    // 是否可加入 true 无条件加入 false 有条件加入
    @get:JvmName("joinableValue") @set:JvmName("joinableValue") var joinable = true

    /**
     * Same field as the joinable property above; the property's renamed accessors leave these two
     * JVM names free.
     */
    fun setJoinable(enable: Boolean) {
        joinable = enable
    }

    fun getJoinable() = joinable

    /**
     * Changed in place and never replaced, so the list getConditions() hands out stays the live
     * one; reset() clears it rather than creating a new list.
     */
    @get:JvmName("conditionsValue") val conditions: MutableList<Condition> = mutableListOf()

    fun getConditions() = conditions

    /**
     * witch only picks the heading line. An unknown value logs no heading, and an empty list logs
     * just the heading, or nothing at all.
     */
    fun logConditions(witch: String) {
        when (witch) {
            "add_condition" -> {
                LogUtils.log("添加规则 页面 此时的所有condition")
            }

            "join_condition" -> {
                LogUtils.log("加入条件 页面 此时的所有condition")
            }

            else -> {
            }
        }
        conditions.forEach { condition: Condition ->
            LogUtils.log(condition.toString())
        }
    }

    @get:JvmName("saveSuccessLiveDataValue") val saveSuccessLiveData = MutableLiveData<Boolean>()

    fun getSaveSuccessLiveData() = saveSuccessLiveData

    /**
     * A private property gets no generated getter or setter, so the explicit functions below need
     * no JvmName to avoid a clash.
     */
    private var conditionEnabled = true

    fun setConditionEnabled(enable: Boolean) {
        conditionEnabled = enable
    }

    fun getConditionEnabled() = conditionEnabled

    // 公开的聊天列表
    @get:JvmName("openChatsLiveDataValue") val openChatsLiveData: LiveData<ChatInfoVos> = chatRepository.chatInfoVos

    fun getOpenChatsLiveData() = openChatsLiveData

    // 我的聊天列表
    @get:JvmName("myChatsLiveDataValue") val myChatsLiveData: LiveData<ChatInfoVos> = chatRepository.chatInfoVosAlt

    fun getMyChatsLiveData() = myChatsLiveData

    @get:JvmName("saveEnabledLiveDataValue") val saveEnabledLiveData: LiveData<Boolean> = chatRepository.loading

    fun getSaveEnabledLiveData() = saveEnabledLiveData


    @get:JvmName("joinChatLiveDataValue") val joinChatLiveData: MutableLiveData<JoinChat> = chatRepository.joinedChat

    fun getJoinChatLiveData() = joinChatLiveData

    fun loadOpenChatList(identifier: String) {
        RequestHelper.execute(chatRepository.loadChatInfo(identifier), this)
    }

    fun loadMyChatList(identifier: String) {
        RequestHelper.execute(chatRepository.loadChatInfoAlt(identifier), this)
    }

    @get:JvmName("joinResultLiveDataValue") val joinResultLiveData: MutableLiveData<Boolean> = chatRepository.joinSucceeded

    fun getJoinResultLiveData() = joinResultLiveData

    fun joinChat(joinChat: JoinChat) {
        RequestHelper.execute(chatRepository.joinChat(joinChat), this)
    }

    @get:JvmName("chatInfoLiveDataValue") val chatInfoLiveData: MutableLiveData<ChatInfo> = chatRepository.joinedChatInfo

    fun getChatInfoLiveData() = chatInfoLiveData

    fun loadOneChatInfo(joinChat: JoinChat) {
        RequestHelper.execute(chatRepository.fetchJoinedChatInfo(joinChat), this)
    }

    private val codeLiveData: MutableLiveData<Int> = chatRepository.memberCount

    /**
     * Hands chatRepository.loadMemberCount the given JoinChat.
     */
    fun inviteMember(joinChat: JoinChat) {
        RequestHelper.execute(chatRepository.loadMemberCount(joinChat), this)
    }

    /**
     * Plain fields, untouched by reset(), so their values carry over when an instance is reused.
     */
    var joinCondition: Condition? = null
    var pendingCondition: Condition? = null
    var position: Int = 0

    /**
     * Builds a new list each call: with conditions or its inner list null it returns an empty
     * list. Changes to the result never reach the conditions field.
     */
    fun fetchConditions(): List<Condition> {
        return chatRepository.conditions?.conditions?.toMutableList() ?: mutableListOf()
    }

    /**
     * Returns the handle chatRepository.loadConditions() gives, so the caller can dispose it when
     * the screen goes away.
     */
    fun getDisposable(): Disposable? = chatRepository.loadConditions()

    @get:JvmName("selectedConditionLiveDataValue") val selectedConditionLiveData = MutableLiveData<Condition>()
    @get:JvmName("cardLiveDataValue") val cardLiveData = MutableLiveData<ConditionCheck>()

    private var inviteCode: String? = null

    fun setInviteCode(code: String?) {
        inviteCode = code
    }

    /**
     * Only the getter is renamed, because getGroupName() below takes that name; the setter keeps
     * setGroupName.
     */
    @get:JvmName("groupNameValue") var groupName = ""

    /**
     * No annotation is needed here, since no getGroupId or setGroupId function is declared.
     */
    var groupId = ""

    @get:JvmName("toastLiveDataValue") val toastLiveData = MutableLiveData<String>()

    fun getToastLiveData() = toastLiveData

    @get:JvmName("oneChatInfoLiveDataValue") val oneChatInfoLiveData: LiveData<ChatInfo> = chatRepository.chatInfo

    fun getOneChatInfoLiveData() = oneChatInfoLiveData

    // 分页
    private var page: Int = 1

    /**
     * page starts at 1 and is private, so these functions are its only way in or out.
     */
    fun setPage(p: Int) {
        page = p
    }

    fun getPage() = page

    // 成员列表
    @get:JvmName("membersValue") val members: MutableList<UserInfo> = mutableListOf()

    fun getMembers() = members

    val countLiveData: MutableLiveData<Int> = MutableLiveData()

    @get:JvmName("refreshingValue") @set:JvmName("refreshingValue") var refreshing = true

    fun setRefreshing(enable: Boolean) {
        refreshing = enable
    }
    private val updateLiveData: LiveData<Boolean> = chatRepository.transferChatResult

    @get:JvmName("adminLiveDataValue") val adminLiveData: LiveData<Boolean> = chatRepository.transferAcceptResult

    fun getAdminLiveData(): LiveData<Boolean> = adminLiveData

    @get:JvmName("muteLiveDataValue") val muteLiveData: LiveData<Boolean> = chatRepository.transferRejectResult

    fun getMuteLiveData(): LiveData<Boolean> = muteLiveData

    /**
     * Created here rather than taken from chatRepository, so only code that sets them gives them a
     * value.
     */
    @get:JvmName("transferLiveDataValue") val transferLiveData: MutableLiveData<Boolean> = MutableLiveData()
    fun getTransferLiveData() = transferLiveData

    @get:JvmName("exitLiveDataValue") val exitLiveData: MutableLiveData<Boolean> = MutableLiveData()

    fun getExitLiveData() = exitLiveData

    /**
     * identifier and id go to chatRepository.loadChatInfoByTid in that order.
     */
    fun loadChatInfo(identifier: String, id: String) {
        RequestHelper.execute(chatRepository.loadChatInfoByTid(identifier, id), this)
    }

    fun transferChat(transferChat: TransferChat) {
        RequestHelper.execute(chatRepository.transferChat(transferChat), this)
    }

    fun dissolveChat(transferChat: TransferChat) {
        RequestHelper.execute(chatRepository.acceptTransfer(transferChat), this)
    }

    fun exitChat(transferChat: TransferChat) {
        RequestHelper.execute(chatRepository.rejectTransfer(transferChat), this)
    }

    fun editMember(updateChatMemberInfo: UpdateChatMemberInfo) {
        RequestHelper.execute(chatRepository.updateChatMemberInfo(updateChatMemberInfo), this)
    }

    /**
     * The request goes out only for a team of GROUP type or a chat_type of "public". If the
     * coterie for conv.identifier, its me or its id is null, the return inside the elvis ends the
     * call before any request; for example a "private" chat that is not a GROUP does nothing.
     */
    fun loadGroupChat(conv: ViewConversation) {
        if (conv.type == NimTeamExt.TeamType.GROUP.get() || conv.chat_type == "public") {
            RequestHelper.execute(chatRepository.removeChatMember(conv.identifier, conv.id, CoterieStore.getCoterie(conv.identifier)?.me?.id?: return), this)
        }
    }

    /**
     * Each function returns the same object as its property, so Java and Kotlin callers observe
     * one LiveData.
     */
    fun getStatusCodeLiveData() = statusCodeLiveData
    fun getLoadingLiveData() = loadingLiveData
    fun getSelectedConditionLiveData() = selectedConditionLiveData
    fun getCardLiveData() = cardLiveData
    fun getGroupName() = groupName

    /** The chat read by loadChatInfo, as its info screen names it. */
    val chatInfo get() = oneChatInfoLiveData

    /** The saved chat's id, as the create screen waits for it. */
    val saveChatLiveData get() = chatIdLiveData

    /**
     * Neither is touched by reset(), so a reused instance keeps the last avatar and name.
     */
    val chatAvatar = MutableLiveData<String>()
    val nameLiveData = MutableLiveData<String>()

    // The join rules being edited: the two rules of a group, which group is edited and shown
    var conditionRule1: Condition? = null
    var conditionRule2: Condition? = null
    /**
     * Start at 0, 0 and true for a new instance; reset() leaves them as they are.
     */
    var currentGroupNum = 0
    var updateRule = 0
    var setRule1 = true
    // the "other rule" switch: its row posts to saveSuccessLiveData
    val openRule2 get() = saveSuccessLiveData

    /** Uploads a chat's avatar; the stream gives its url. */
    fun uploadHeadImg(identifier: String, filePath: String) = uploadFile(identifier, filePath)

    /**
     * Every request returns a new ChatSettingViewModel whatever modelClass asks for, so this
     * factory must only be used for this class; any other type fails the unchecked cast at the
     * caller.
     */
    class Factory : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatSettingViewModel() as T
        }
    }
}
