/*
 * Callback that receives a ChatMember, or null, through dispatch.
 */
package com.renrorel.coterie.im.presentation.business

import com.renrorel.coterie.im.presentation.model.ChatMember

interface SessionListener {
    fun dispatch(member: ChatMember?)
}
