package com.renrorel.coterie.im.presentation.event

import com.google.gson.Gson
import com.renrorel.coterie.im.presentation.dispatch.UpdateConversationListParams
import com.renrorel.coterie.im.presentation.model.TeamConversationMapper
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImEventBus as ChatRepository
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.team.model.Team

class OnTeamUpdate : Observer<List<Team>> {
  private val gson: Gson = Gson()

  override fun onEvent(teams: List<Team>) {
    val viewConversations = ArrayList<ViewConversation>()
    teams.forEach {
      ViewConversation().apply {
        TeamConversationMapper.fillFromTeam(this, it)
        // The create time is keyed by the id that fillFromTeam has just set, so it must run after
        // the mapping.
        IMPreferencesStore.saveTeamCreateTime(id, it.createTime)
      }.also {
        viewConversations.add(it)
      }
    }
    // The whole list is posted once after all teams are mapped, even when it is empty.
    ImNotificationRepository.instance.postEvent(
      ChatListEvent.UpdateConversationList,
      UpdateConversationListParams(viewConversations)
    )
    ChatRepository.conversationListSubject.onNext(viewConversations)
  }
}
