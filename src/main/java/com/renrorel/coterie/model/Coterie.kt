package com.renrorel.coterie.model

import android.text.Html
import com.renrorel.coterie.ui.login.UserInfo
import java.io.Serializable

/** A space ("coterie") as the server sends it; field names are the JSON keys. */
class Coterie : Serializable {
    var id: String = ""
    var identifier: String = ""
    var name: String? = null
    var description: String? = null
    var kind: String? = null
    var new_join_mode: String? = null
    var question: Question? = null
    var icon: AttachmentImage? = null
    var bg_image: AttachmentImage? = null
    var attachments: Att? = null
    var theme_color: ThemeColor? = null
    var admin: UserInfo? = null
    var me: UserInfo? = null
    var latest_members: List<UserInfo>? = null
    var pinned_labels: List<Label>? = null
    var membership_fee: Fee? = null
    var permissions: MutableList<String> = mutableListOf()
    var users_count: Int = 0
    var topics_count: Int = 0
    var created_ts: Long = 0
    var blocked: Boolean = false
    var blocked_days: Int = 0
    var is_recommend: Boolean = false
    var search: Boolean = false
    var chatroom: Boolean = false
    var topic_share: Boolean = false
    var tip_allowed: Boolean = false
    var custom_title: Boolean = false
    var allow_custom_label: Boolean = false
    /** A post in the space must carry a label. */
    var label_required: Boolean = false
    var open_good_things: Boolean = false
    var check_in_activity: Boolean = false
    var guide_confirmed: Boolean = false
    var expire_inform: Boolean = false
    var push: Boolean = true
    var preview: String? = null
    var sort_pattern: String? = null
    var share_url: String? = null
    var qrcode_url: String? = null
    /** Areas (partitions) are switched on for the space. */
    var open_partition: Boolean = false

    @Transient
    var qrcodeByte: ByteArray? = null
    @Transient
    var tabPosition: Int = 0
    // List state compared by the space list's diff.
    @Transient
    var addIcon: Boolean = false
    @Transient
    var isSelected: Boolean = false
    @Transient
    var unRead: Int = 0

    val shareUrl: String? get() = share_url
    val isOpenArea: Boolean get() = open_partition
    val isOpenMall: Boolean get() = open_good_things
    /** A space that can be previewed without joining. */
    val isPreView: Boolean get() = !preview.isNullOrEmpty() && preview != "null"

    @JvmName("openArea")
    fun isOpenArea(): Boolean = open_partition

    /** The description as plain text. */
    fun formatDescription(): String = Html.fromHtml(description.orEmpty()).toString().trim()

    override fun toString() = "Coterie(identifier=$identifier, name=$name)"

    companion object {
        /** Paid-space membership fee. */
        class Fee : Serializable {
            var amount: String? = null
            var durationType: String? = null
            var hours: Int = 0
            var allowWithin72Hours: Boolean = false
            var startTime: Long = 0
            var endTime: Long = 0

            fun price(): Double = amount?.toDoubleOrNull() ?: 0.0
        }
    }
    /** Whether a post must carry one of the pinned labels. */
    var must_pinned_label: Boolean = false
}

/** The join question of a space. */
class Question(val content: String) : Serializable
