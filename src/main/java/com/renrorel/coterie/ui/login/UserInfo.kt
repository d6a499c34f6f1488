package com.renrorel.coterie.ui.login

import androidx.annotation.Keep
import com.renrorel.coterie.model.Partition
import com.renrorel.coterie.model.UserRole
import java.io.Serializable

/**
 * A user, or a member as seen in one space (role, level, experiences, check-ins). The snake_case
 * fields are the server's JSON; the camelCase ones are set by the screens that list users.
 */
@Keep
class UserInfo : Serializable {
    var id: String? = null
    /** The public account number shown as "ID ...". */
    var no: String? = null
    var nickname: String? = null
    var avatar: Avatar = Avatar()
    var bio: String? = null
    var access_token: Token? = null
    var phone_number: String? = null
    var country_code: String? = null
    var wechat_nickname: String? = null
    var login_methods: Array<String>? = null

    @JvmField
    var role: UserRole? = null
    var title: String? = null
    var level: Int = 0
    var experiences: Int = 0
    /** The experiences the next level needs. */
    var suffer: Int = 0
    var is_vip: Boolean = false
    var expired: Boolean = false
    var expire_ts: Double = 0.0
    var exited_ts: Double? = null
    var ban_end_ts: Double? = null
    /** When the member was last active in the space (seconds). */
    var active_ts: Double? = null
    var created_ts: Double = 0.0
    var topics_count: Int = 0
    var check_in_notes_count: Int = 0
    var favorited_topics_count: Int = 0
    var like_favorite_topics_count: Int = 0
    var check_in_days: Int = 0
    /** The tips the user has given in the space. */
    var total_tip_outcome: Int = 0
    var today_sign_in: Boolean = false
    /** Days signed in one after another, up to today. */
    var serial_sign_in_days: Int = 0
    /** The member is to be told that the paid membership is near its end. */
    var deadline_alert: Boolean = false
    var has_look_rules: Boolean = false
    var has_applies: Boolean = false
    /** The member gets notified of the space's new topics. */
    var notice: Boolean = true
    @JvmField
    var partition: Partition? = null

    // Set by the lists that show users.
    var index: Int = 0
    var keyWard: String? = null
    var userSelect: Boolean = false
    var canRemove: Boolean = true
    var topicTs: Double = 0.0
    var isNoteDetail: Boolean = false
    var hasNoteTopic: Boolean = false
    var activityTopicEnd: Boolean = false
    var topTopicPin: Boolean = false
    var isPreviewTopic: Boolean = false
    var showCheckInDays: Boolean = false
    var showTopicCount: Boolean = false
    var showExpRank: Boolean = false

    fun getRole(): UserRole? = role
    fun setRole(role: UserRole?) { this.role = role }
    /** The space's admin or a co-admin. */
    fun isAdmin() = role == UserRole.admin || role == UserRole.co_admin
    fun setPartition(partition: Partition?) { this.partition = partition }
    /** The space's owner. */
    val isLord: Boolean get() = role == UserRole.admin
}
