/*
 * Holds an optional list of mentioned users, and offers the "@" sign and the "mention" word
 * through companion getters.
 */
package com.renrorel.coterie.ui.im.holder

import androidx.annotation.Keep
import com.renrorel.coterie.im.presentation.model.SmallUserInfo

@Keep
class MentionResult {
    /**
     * The list is null until it is assigned.
     */
    var users: List<SmallUserInfo>? = null

    companion object {
        private var at = "@"
        private var mention = "mention"

        fun getMention() = mention
        fun getAt() = at
    }
}
