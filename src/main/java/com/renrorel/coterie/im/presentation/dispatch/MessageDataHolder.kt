/*
 * Pairs a message id string with its BaseViewMessage in one object whose fields cannot be
 * reassigned.
 */
package com.renrorel.coterie.im.presentation.dispatch

import com.renrorel.coterie.im.presentation.model.BaseViewMessage

class MessageDataHolder(val msgId: String, val data: BaseViewMessage)
