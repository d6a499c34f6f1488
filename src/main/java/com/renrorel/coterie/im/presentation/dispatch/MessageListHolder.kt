/*
 * Wraps a MutableList of NimMessage, and anyone holding the wrapper can change that same shared
 * list.
 */
package com.renrorel.coterie.im.presentation.dispatch

import com.renrorel.coterie.im.presentation.model.NimMessage

class MessageListHolder(
    val list: MutableList<NimMessage>
)
