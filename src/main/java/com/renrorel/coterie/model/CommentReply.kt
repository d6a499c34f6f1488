/*
 * Holds a comment or reply as the server sends it: author, quoted users, attachments, nested
 * replies and counters. Several read-only properties are aliases over the same fields. unlike
 * changes the like state in place and marks it for animation.
 */
package com.renrorel.coterie.model

import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A comment on a topic, or a reply to a comment. */
class CommentReply : Serializable {
    var id: String = ""
    var commentId: String = ""
    var rootCommentId: String? = null
    var pushId: String? = null
    var content: String? = null
    var user: UserInfo? = null
    var replyInfo: UserInfo? = null
    var repliedMember: UserInfo? = null
    var targetUser: UserInfo? = null
    var parent_user: UserInfo? = null
    var topic: Topic? = null
    var attachment: Att? = null
    /**
     * Starts as an empty mutable list, so nested replies can be appended without a null check.
     */
    var replies: MutableList<CommentReply> = mutableListOf()
    var permissions: List<Permissions> = emptyList()
    var tips: ArrayList<Tip>? = null
    var created_at: Long = 0
    var replyCount: Int = 0
    var total: Int = 0
    var likeCount: Int = 0
    var tipCount: Int = 0
    var tipScore: Int = 0
    var sumTipCount: Int = 0
    var sumTipOutcome: Int = 0
    var isLiked: Boolean = false
    var isAnonymous: Boolean = false

    // Display state: the next like change is animated.
    var needLikeAnim: Boolean = false
    var preView: Boolean = false

    val userInfo: UserInfo? get() = user
    val memberInfo: UserInfo? get() = user
    val att: Att? get() = attachment
    val attachments: Att? get() = attachment
    val createdAt: Long get() = created_at
    val liked: Boolean get() = isLiked

    /**
     * Renamed to liked() on the JVM because the isLiked property's getter already takes the name
     * isLiked().
     */
    @JvmName("liked")
    fun isLiked(): Boolean = isLiked

    /**
     * Sets the animation flag first so the row animates this change, then clears the like and
     * lowers the count by one; it returns this so the call can be chained.
     */
    fun unlike(): CommentReply {
        needLikeAnim = true
        isLiked = false
        likeCount -= 1
        return this
    }

    fun attachTopic(topic: Topic) {
        this.topic = topic
    }
}
