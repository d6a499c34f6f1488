/*
 * Pairs a conversation id with a Boolean notify setting, and @Keep preserves the class through
 * shrinking.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class SetConversationNotifyParams(val conversationId: String, val notify: Boolean)
