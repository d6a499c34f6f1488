package com.renrorel.coterie.ui.im.viewmodel.repository

/** The chat screen's way to the chat list: its changes go on the list's event queue. */
object ImChatRepositoryHelper {
    fun post(event: ChatListEvent, params: Any?) = ImNotificationRepository.postEvent(event, params)
}
