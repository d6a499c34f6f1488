package com.renrorel.coterie.im.presentation.event

import com.renrorel.coterie.im.presentation.business.TeamSessionManager
import com.renrorel.coterie.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.coterie.im.presentation.model.CustomMessageType
import com.renrorel.coterie.im.presentation.model.ImRecallMessage
import com.renrorel.coterie.im.presentation.model.NimMessage
import com.renrorel.coterie.im.presentation.model.RecallMessage
import com.renrorel.coterie.im.presentation.model.RecallUser
import com.renrorel.coterie.store.AccountStore
import com.renrorel.coterie.store.IMPreferencesStore
import com.renrorel.coterie.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.coterie.ui.im.viewmodel.repository.ImEventBus as ChatRepository
import com.renrorel.coterie.ui.im.viewmodel.repository.ImNotificationRepository
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.RevokeMsgNotification

class OnRecallObserver : Observer<RevokeMsgNotification> {

  // 消息撤回通知
  override fun onEvent(notify: RevokeMsgNotification?) {
    // The SDK may deliver a null notification; nothing is saved or posted for it.
    if (notify == null) return

    val account = AccountStore.imAccount
    if (account.isNullOrEmpty()) return

    if (notify.message.sessionId.isNullOrEmpty()) return
    val message = NimMessage(notify.message)

    // The recalled uuid is stored before the member lookups below, so it is kept even when a
    // lookup fails and no recall record is shown.
    notify.message.uuid?.apply {
      IMPreferencesStore.saveRecalledUuid(this)
    }

    // The self, sender and revoker members must all be found in this session; if any is missing
    // the recall is dropped.
    val loginUser = TeamSessionManager.instance.getSelfMember(notify.message.sessionId) ?: return
    val destMember = TeamSessionManager.instance.getTeamMember(notify.message.sessionId, notify.message.fromAccount) ?: return
    val operateUser = TeamSessionManager.instance.getTeamMember(notify.message.sessionId, notify.revokeAccount) ?: return

    // 构建撤回消息
    val recallMessage = if (message.type == NimMessage.NimMessageType.Text) {
      // Only text messages pass message.toString() into the recall record. The sender is left null
      // when the sender revoked their own message.
      ImRecallMessage(
        CustomMessageType.recall,
        RecallMessage(
          RecallUser(operateUser.account(), operateUser.nickname(), operateUser.role()),
          if (destMember.account() != operateUser.account()) RecallUser(
            destMember.account(),
            destMember.nickname(),
            destMember.role()
          ) else null, message.toString()
        )
      )
    } else {
      ImRecallMessage(
        CustomMessageType.recall,
        RecallMessage(
          RecallUser(operateUser.account(), operateUser.nickname(), operateUser.role()),
          if (destMember.account() != operateUser.account()) RecallUser(
            destMember.account(),
            destMember.nickname(),
            destMember.role()
          ) else null
        )
      )
    }

    // The recall payload replaces the original message's attachment. self is true when the
    // logged-in user is the one who revoked.
    val msg = TeamSessionManager.instance.saveLocalCustomMessage(
      message.message?.apply { this.attachment = recallMessage },
      replyTo = null,
      self = loginUser.account() == operateUser.account()
    )
    // Events are posted only when the local save returns a message.
    if (msg != null) {
      ImNotificationRepository.instance.postEvent(
        ChatListEvent.RemoveOrRevokeMessage,
        RemoveOrRevokeMessageParams(message.sessionId, message.message)
      )
      ChatRepository.messagePairSubject.onNext(
        Pair(message, msg.apply { this.self = loginUser.account() == operateUser.account() })
      )
    }
  }
}
