/*
 * Collects the chat of one live room from TencentImObserver into a single growing message list
 * exposed as LiveData. Member entries whose room matches roomId or chatRoomId, and texts for the
 * current group, go through add. add drops every item until onJoinedRoom or reset sets joined.
 * sendMessage sends through the IM SDK's group conversation and, on success, pushes the sent
 * message back through TencentImObserver.onText, so it reaches the list by the same texts
 * subscription as everyone else's. Mute changes come from forbidden tips for roomId or from
 * banUser's completion. Every subscription is tied to the view model's life through bindLife.
 */
package com.renrorel.coterie.ui.home.coterie.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renrorel.coterie.network.BaseViewModel2
import com.renrorel.coterie.network.bindLife
import com.renrorel.coterie.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.coterie.ui.home.coterie.live.data.LiveRepository2
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.imsdk.TIMValueCallBack

/**
 * The chat of one live room: its messages (members coming in and texts), the members who came in,
 * and the muting of members (the group tells its members who was muted). The room, group and PPT
 * mode are set by the live screen before the chat fragment is added.
 */
class ChatRoomViewModel : BaseViewModel2() {
    var roomId = ""
    var chatRoomId = ""
    var identifier = ""
    var hasPPT = false
    private var groupId = ""
    /**
     * Stays false until onJoinedRoom or reset, and add ignores items until then.
     */
    private var joined = false
    private val repository = LiveRepository2()

    private val messages = MutableLiveData<List<Any>>(listOf())
    /**
     * A fresh list is built on each add, so a list already posted is not changed afterwards. It is
     * replaced only under synchronized(this), so two appends at once cannot lose an item.
     */
    private var messageList: List<Any> = listOf()
    private val sendContent = MutableLiveData<String?>()
    private val receiveNewMessage = MutableLiveData<Boolean>()
    private val forbiddenWordsUserList = MutableLiveData<List<AccessLiveResponse>>()
    val joinedMembers = MutableLiveData<List<UserInfo>>()
    val viewerList = MutableLiveData<List<UserInfo>>()

    init {
        // The room is matched against either id, so an entry keyed by the room or by the chat room
        // both count. joinedMembers and viewerList each receive a one-member list, not a running
        // total.
        TencentImObserver.memberEnter().subscribe { (room, member) ->
            if (room == roomId || room == chatRoomId) {
                joinedMembers.postValue(listOf(member))
                viewerList.postValue(listOf(member))
                add(member, false)
            }
        }.bindLife(this)
        // fromOthers is the negation of message.self, so this user's own echoed message posts
        // false to receiveNewMessage.
        TencentImObserver.texts().subscribe { (group, message) ->
            if (group == currentGroup()) add(message, !message.self)
        }.bindLife(this)
        // Keeps only tips for roomId; for example, a batch of (r1, a) and (r2, b) with roomId r1
        // posts [a]. A batch with no match posts nothing.
        TencentImObserver.subscribeGroupTipsByType<AccessLiveResponse>(TencentImCustomType.forbiddenType()).subscribe { tips ->
            tips.filter { it.first == roomId }.map { it.second }.takeIf { it.isNotEmpty() }?.let { forbiddenWordsUserList.postValue(it) }
        }.bindLife(this)
    }

    fun setGroupId(id: String) {
        groupId = id
    }

    fun groupId() = groupId

    fun identifier() = identifier

    fun havePPT() = hasPPT

    fun messages(): LiveData<List<Any>> = messages

    fun sendContent(): LiveData<String?> = sendContent

    fun receiveNewMessage(): LiveData<Boolean> = receiveNewMessage

    fun forbiddenWordsUserList(): LiveData<List<AccessLiveResponse>> = forbiddenWordsUserList

    fun onJoinedRoom() {
        joined = true
    }

    /** A viewer's room starts over: no messages, not joined. */
    fun reset() {
        joined = true
        synchronized(this) {
            messageList = listOf()
            messages.postValue(messageList)
        }
        sendContent.postValue(null)
    }

    /** Says [text] in the room's group; it shows once the group has it. */
    fun sendMessage(text: String) {
        // Empty or whitespace-only text sends nothing.
        if (text.isBlank()) return
        // Cleared before sending; only onError posts the text back, so after a success it stays
        // null.
        sendContent.postValue(null)
        val message = TIMMessage().apply { addElement(TIMTextElem().apply { setText(text) }) }
        TIMManager.getInstance().getConversation(TIMConversationType.Group, currentGroup())
            .sendMessage(message, object : TIMValueCallBack<TIMMessage> {
                override fun onSuccess(sent: TIMMessage) {
                    // currentGroup() is read again at callback time, so the echo goes to whatever
                    // group is current then.
                    TencentImObserver.onText(currentGroup(), TimLiveMessage(sent, text))
                }

                override fun onError(code: Int, desc: String?) {
                    LogUtils.log("ChatRoomViewModel", "send failed $code $desc")
                    sendContent.postValue(text)
                }
            })
    }

    /** Mutes (or lets speak again) a member of the group; the list shows the change. */
    fun banUser(groupId: String, userId: String, forbidden: Boolean) {
        // The Void stream's items are ignored. The mute list is updated only on completion, with
        // one entry holding userId and the flag. A failure is only logged.
        repository.forbidUser(groupId, userId, forbidden).subscribe({}, {
            LogUtils.log("ChatRoomViewModel", "ban failed $it")
        }, {
            forbiddenWordsUserList.postValue(listOf(AccessLiveResponse().apply {
                this.userId = userId
                isForbidden = forbidden
            }))
        }).bindLife(this)
    }

    /**
     * groupId when set, else chatRoomId; for example, groupId "" and chatRoomId "c1" gives "c1".
     */
    private fun currentGroup() = groupId.ifEmpty { chatRoomId }

    private fun add(item: Any, fromOthers: Boolean) {
        // Items that arrive before joining are dropped, not queued.
        if (!joined) return
        synchronized(this) {
            messageList = messageList + item
            messages.postValue(messageList)
        }
        receiveNewMessage.postValue(fromOthers)
    }
}
