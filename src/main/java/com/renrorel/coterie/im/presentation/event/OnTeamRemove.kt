package com.renrorel.coterie.im.presentation.event

import com.renrorel.coterie.im.presentation.model.TeamConversationMapper
import com.renrorel.coterie.im.presentation.model.ViewConversation
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImEventBus as ChatRepository
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.team.model.Team

class OnTeamRemove : Observer<Team> {

  // 群解散之后会收到这个命令
  override fun onEvent(team: Team) {
    ViewConversation().apply {
      TeamConversationMapper.fillFromTeam(this, team)
    }.also {
      // The same conversation object built from the dismissed team goes to both the chat list
      // event and the conversation subject.
      ImNotificationRepository.instance.postEvent(
        ChatListEvent.DismissGroup,
        it
      )
      ChatRepository.conversationSubject.onNext(it)
    }
  }
}
