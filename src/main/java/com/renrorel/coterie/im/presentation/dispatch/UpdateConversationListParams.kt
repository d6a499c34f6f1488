/*
 * Wraps a read-only List of ViewConversation, and @Keep preserves the class through code
 * shrinking.
 */
package com.renrorel.coterie.im.presentation.dispatch

import androidx.annotation.Keep
import com.renrorel.coterie.im.presentation.model.ViewConversation

@Keep
class UpdateConversationListParams(val conversationList: List<ViewConversation>)
