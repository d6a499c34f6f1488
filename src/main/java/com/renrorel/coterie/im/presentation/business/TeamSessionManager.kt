package com.renrorel.coterie.im.presentation.business

import com.google.gson.Gson
import com.renrorel.coterie.extension.DateUtils
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.ChatMember
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.TeamConversationMapper
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.im.presentation.model.ViewCustomMessage
import com.renrorel.coterie.im.presentation.model.ImRecallMessage
import com.renrorel.coterie.im.presentation.model.ViewNotificationType
import com.renrorel.coterie.ui.im.viewmodel.repository.ImEventBus
import com.renrorel.coterie.store.AccountStore
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.model.TeamMember

/**
 * The teams (chats) of the IM service as the screens ask for them: members with their profile in
 * the space (kept in the member's extension), mute and notify switches, and the conversation of a
 * team. Listeners are called on the main thread.
 */
object TeamSessionManager {

    val instance: TeamSessionManager get() = this

    private val gson = Gson()

    private val teamService get() = NIMClient.getService(TeamService::class.java)

    private fun TeamMember.toChatMember(): ChatMember {
        val member = try {
            extension?.let { gson.fromJson(it, ChatMember::class.java) }
        } catch (e: Exception) {
            null
        } ?: ChatMember()
        member.account = account
        member.teamId = tid
        member.isMuted = isMute
        member.inTeam = true
        return member
    }

    /** The member behind [account] in the team, or null when not in it. */
    fun getTeamMember(teamId: String, account: String?): ChatMember? =
        account?.let { teamService.queryTeamMemberBlock(teamId, it)?.toChatMember() }

    fun getMember(teamId: String, userId: String): ChatMember? =
        teamService.members[teamId]?.values?.map { it.toChatMember() }?.firstOrNull { it.id == userId || it.account == userId }

    /** The member of a one-to-one chat who is not the current user. */
    fun getOtherMember(teamId: String): ChatMember? =
        teamService.members[teamId]?.values?.firstOrNull { it.account != AccountStore.imAccount }?.toChatMember()

    fun getSelfMember(teamId: String): ChatMember? = getTeamMember(teamId, AccountStore.imAccount)

    fun getMyMember(teamId: String): ChatMember? = getSelfMember(teamId)

    /** The current user's membership; out of the team (inTeam false) when not a member. */
    fun fetchSelfMember(teamId: String, listener: SessionListener) {
        listener.dispatch(getSelfMember(teamId) ?: ChatMember(account = AccountStore.imAccount, teamId = teamId, inTeam = false))
    }

    fun fetchMemberModel(teamId: String, userId: String, listener: SessionListener) {
        listener.dispatch(getTeamMember(teamId, userId) ?: getMember(teamId, userId))
    }

    fun fetchMemberMute(teamId: String, account: String, listener: TeamNotifyListener) {
        listener.onTeamNotify(getTeamMember(teamId, account)?.isMuted ?: false)
    }

    /** The team's notify switch: true when its message notifications are off. */
    fun fetchTeam(teamId: String, listener: TeamNotifyListener) {
        listener.onTeamNotify(teamService.queryTeamBlock(teamId)?.messageNotifyMuted ?: false)
    }

    fun setTeamMute(teamId: String, mute: Boolean, listener: TeamNotifyListener) = setNotifyDisabled(teamId, mute, listener)

    fun setTeamMute(teamId: String, account: String, mute: Boolean, listener: TeamNotifyListener) =
        updateMemberNotify(teamId, account, mute, listener)

    fun setNotifyDisabled(teamId: String, disabled: Boolean, listener: TeamNotifyListener) {
        teamService.muteTeam(teamId, disabled).setCallback(Reporter(listener, disabled, !disabled))
    }

    /** Mutes or unmutes a member; the listener hears the member's state afterwards. */
    fun updateMemberNotify(teamId: String, account: String, mute: Boolean, listener: TeamNotifyListener) {
        teamService.muteTeamMember(teamId, account, mute).setCallback(Reporter(listener, mute, !mute))
    }

    /** Clears the team's history; the chat's screens hear it (ImChatViewModel.refreshFlag). */
    fun clearConversation(teamId: String) {
        NIMClient.getService(MsgService::class.java).clearChattingHistory(teamId, SessionTypeEnum.Team)
        ImEventBus.identifierSubject.onNext(teamId)
    }

    fun deleteConversation(teamId: String) = clearConversation(teamId)

    fun queryConversation(teamId: String): ViewConversation? =
        teamService.queryTeamBlock(teamId)?.let { team -> ViewConversation().also { TeamConversationMapper.fillFromTeam(it, team) } }

    fun fetchTeamConversation(teamId: String, listener: ConversationListener) {
        listener.onConversationChanged(queryConversation(teamId))
    }

    /** The row that stands for a recalled message; null without one. */
    fun buildRecallMessage(message: IMMessage?, conversationType: String?, self: Boolean): BaseViewMessage? {
        message ?: return null
        return ViewCustomMessage(NimMessage(message), conversationType).also {
            it.type = ViewNotificationType.RecallMessage
            it.recallMessage = (message.attachment as? ImRecallMessage)?.recall
            it.self = self
            it.time = DateUtils.formatTime(message.time)
        }
    }

    /** Keeps [message] (now carrying a custom attachment) in its session and returns its row. */
    fun saveLocalCustomMessage(message: IMMessage?, replyTo: String?, self: Boolean): BaseViewMessage? {
        message ?: return null
        NIMClient.getService(MsgService::class.java).updateIMMessage(message)
        if (message.attachment is ImRecallMessage) return buildRecallMessage(message, null, self)
        return ViewCustomMessage(NimMessage(message), null).also { it.self = self }
    }

    private class Reporter(private val listener: TeamNotifyListener, private val ok: Boolean, private val failed: Boolean) :
        RequestCallback<Void?> {
        override fun onSuccess(param: Void?) = listener.onTeamNotify(ok)
        override fun onFailed(code: Int) = listener.onTeamNotify(failed)
        override fun onException(exception: Throwable?) = listener.onTeamNotify(failed)
    }
}
