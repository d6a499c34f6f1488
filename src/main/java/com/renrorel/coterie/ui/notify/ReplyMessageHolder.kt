/*
 * Wraps one ReplyMessage in a holder that has no behaviour.
 */
package com.renrorel.coterie.ui.notify

import com.renrorel.coterie.api.response.ReplyMessage

class ReplyMessageHolder(val replyMessage: ReplyMessage)
