package com.renrorel.coterie.im.presentation.model

import com.google.gson.Gson
import com.netease.nimlib.sdk.team.model.Team

/** Fills a conversation from its NIM team: id, name, icon and the app's extension (type, space). */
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
    }
}
