/*
 * Pairs a conversation id with an Int unread count, and @Keep preserves the class through
 * shrinking.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class UpdateConversationUnReadCountParams(val conversationId: String, val unReadCount: Int)
