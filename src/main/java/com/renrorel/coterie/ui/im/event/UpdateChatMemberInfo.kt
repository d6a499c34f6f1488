/*
 * Describes a change to a chat member's info, with Gson reading the snake_case keys chat_id,
 * member_id and update_type.
 */
package com.renrorel.coterie.ui.im.event

import com.google.gson.annotations.SerializedName
import com.renrorel.coterie.ui.login.Avatar
import java.io.Serializable

/**
 * updateType is the only field without a default, so every instance must supply it.
 */
data class UpdateChatMemberInfo(
        val identifier: String? = null,
        val avatar: Avatar? = null,
        @SerializedName("chat_id") val chatId: String? = null,
        @SerializedName("member_id") val memberId: String? = null,
        val nickname: String? = null,
        @SerializedName("update_type") val updateType: String
        ) : Serializable
