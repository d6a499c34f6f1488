/*
 * Pairs a conversation id with a Long tagTopTime, and @Keep preserves the class through shrinking.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class TagTopConversationParams(val conversationId: String, val tagTopTime: Long)
