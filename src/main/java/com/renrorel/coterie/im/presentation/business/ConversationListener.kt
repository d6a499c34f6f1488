/*
 * Callback that receives a changed ViewConversation, which may be null.
 */
package com.renrorel.coterie.im.presentation.business

import com.renrorel.coterie.im.presentation.model.ViewConversation

interface ConversationListener {
    fun onConversationChanged(ViewConversation:ViewConversation?)
}
