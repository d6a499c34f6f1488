package com.renrorel.coterie.im.presentation.model

import com.google.gson.Gson
import com.netease.nimlib.sdk.team.model.Team
import com.renrorel.coterie.im.presentation.business.TeamSessionManager

/** Fills a conversation from its NIM team: id, name, icon and the app's extension (type, space), and a one-to-one chat's other member. */
object TeamConversationMapper {
    fun fillFromTeam(conversation: ViewConversation, team: Team) {
        conversation.id = team.id
        conversation.cName = team.name
        conversation.avatar = team.icon ?: ""
        conversation.isMyTeam = team.isMyTeam
        conversation.createTime = team.createTime
        val ext = try {
            team.extension?.let { Gson().fromJson(it, NimTeamExt::class.java) }
        } catch (e: Exception) {
            null
        }
        ext?.let {
            conversation.type = it.type
            conversation.identifier = it.identifier
        }
        // a one-to-one chat is shown as its other member (its team keeps the space's name, as its detail shows it)
        if (conversation.type == NimTeamExt.TeamType.C2C.get()) {
            TeamSessionManager.getOtherMember(team.id)?.let { conversation.c2 = it }
        }
    }
}
