/*
 * Pairs a BaseViewMessage with an id that stays private, so only the message is readable.
 */
package com.renrorel.coterie.im.presentation.dispatch

import com.renrorel.coterie.im.presentation.model.BaseViewMessage

class MessageHolder(private val msgId: String, val message: BaseViewMessage)
