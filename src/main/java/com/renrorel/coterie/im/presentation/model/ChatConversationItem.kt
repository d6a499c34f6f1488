package com.renrorel.coterie.im.presentation.model

import com.werb.library.d.g

/**
 * Diff of the chat list rows: a row stays the same while its object does; it is rebound when its
 * content (last message, unread count) may have changed.
 */
class ChatConversationItem(oldItems: List<Any>, newItems: List<Any>) : g(oldItems, newItems) {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) = false
}
