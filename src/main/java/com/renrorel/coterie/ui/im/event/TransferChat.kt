/*
 * Carries a chat id and identifier, plus an optional member id that defaults to null.
 */
package com.renrorel.coterie.ui.im.event

import java.io.Serializable

data class TransferChat(val chatId: String,
                           val identifier: String,
                           val transferToMemberId: String? = null) : Serializable
