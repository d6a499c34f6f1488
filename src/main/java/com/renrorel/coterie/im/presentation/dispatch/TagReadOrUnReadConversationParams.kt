/*
 * Pairs a conversation id with an isUnRead flag, and @Keep preserves the class through shrinking.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class TagReadOrUnReadConversationParams(val conversationId: String, val isUnRead: Boolean)
