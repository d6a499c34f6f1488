package com.renrorel.coterie.ui.home.coterie.live

import com.google.gson.Gson
import com.renrorel.coterie.ui.login.UserInfo
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The events of the live chat group as streams: group tips (custom elements, each with the room it
 * belongs to), the IM login and the joining of the room. [dispatch] and the on* calls feed them; the
 * IM's new group messages come in through [receive].
 */
object TencentImObserver {
    private val gson = Gson()
    private val tips = PublishSubject.create<List<Triple<String, String, String>>>()
    private val loginSuccess = PublishSubject.create<String>()
    private val loginFailure = PublishSubject.create<String>()
    private val joinSuccess = PublishSubject.create<Int>()
    private val joinFailure = PublishSubject.create<Int>()
    private val members = PublishSubject.create<Pair<String, UserInfo>>()
    private val texts = PublishSubject.create<Pair<String, TimLiveMessage>>()

    init {
        TIMManager.getInstance().addMessageListener { receive(it); false }
    }

    /** A group message whose first element is custom is a tip of the room its extension names
     * (its type in the description); one of text is said in the group. */
    private fun receive(messages: List<TIMMessage>) = messages.forEach { message ->
        val first = message.getElement(0)
        if (first is TIMCustomElem) {
            dispatch(listOf(Triple(String(first.ext), first.desc, String(first.data ?: ByteArray(0)))))
        } else if (message.conversation.type == TIMConversationType.Group) {
            onText(message.conversation.peer, TimLiveMessage(message))
        }
    }

    /** Group tips as (room, type, JSON data). */
    fun dispatch(batch: List<Triple<String, String, String>>) = tips.onNext(batch)

    fun onLogin(userId: String, success: Boolean) =
        if (success) loginSuccess.onNext(userId) else loginFailure.onNext(userId)

    fun onJoinRoom(code: Int) = if (code == 0) joinSuccess.onNext(code) else joinFailure.onNext(code)

    /** A member entered the room [roomId]. */
    fun onMemberEnter(roomId: String, member: UserInfo) = members.onNext(Pair(roomId, member))

    /** A text message said in the group [groupId]. */
    fun onText(groupId: String, message: TimLiveMessage) = texts.onNext(Pair(groupId, message))

    fun memberEnter(): Observable<Pair<String, UserInfo>> = members

    fun texts(): Observable<Pair<String, TimLiveMessage>> = texts

    fun <T> subscribeGroupTipsByType(type: TencentImCustomType): Observable<List<Pair<String, T>>> =
        tips.map { batch ->
            @Suppress("UNCHECKED_CAST")
            batch.filter { it.second == type.key }.map { Pair(it.first, gson.fromJson(it.third, type.clazz) as T) }
        }

    fun <T> subscribeGroupTipsByType(key: String): Observable<List<Pair<String, T>>> =
        tips.map { batch ->
            @Suppress("UNCHECKED_CAST")
            batch.filter { it.second == key }.map { Pair(it.first, it.third as T) }
        }

    fun loginSuccess(): Observable<String> = loginSuccess

    fun loginFailure(): Observable<String> = loginFailure

    fun joinRoomSuccess(): Observable<Int> = joinSuccess

    fun joinRoomFailure(): Observable<Int> = joinFailure
}
