package com.renrorel.coterie.model

import android.text.Html
import android.text.SpannableStringBuilder
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.mall.model.GoodsList
import java.io.Serializable

/** A post in a space (topic, vote, punch note or punch activity card); JSON keys as written. */
class Topic : Serializable, Cloneable {
    var id: String = ""
    var type: String = ""
    var title: String? = null
    var excerpt: String? = null
    /** The whole html text, in detail answers; excerpt is its summary. */
    var body: String? = null
    var space: Coterie? = null
    var author: UserInfo? = null
    var operator_member: UserInfo? = null
    var highlight_member: UserInfo? = null
    var partition_id: String? = null
    var partition: Partition? = null
    var activity_id: String? = null
    var activity: TopicActivity? = null
    var check_in_subject_id: String? = null
    var labels: MutableList<Label> = mutableListOf()
    var remarks: MutableList<RemarkModel> = mutableListOf()
    var latest_comments: MutableList<CommentReply> = mutableListOf()
    var latest_liked_members: MutableList<UserInfo> = mutableListOf()
    var tips: ArrayList<Tip>? = null
    var attachments: Att? = null
    var vote: Vote? = null
    var goods: GoodsList? = null
    var parsed_link: ParsedLink? = null
    var video_parsed_link: ParsedLink? = null
    var toast: Toast? = null
    var receive_score_notice: String? = null
    var created_ts: Long = 0
    var updated_ts: Long = 0
    var checked_in_ts: Long = 0
    var comments_count: Int = 0
    var likes_count: Int = 0
    var views_count: Int = 0
    var sum_tip_count: Int = 0
    var sum_tip_outcome: Int = 0
    var notice: Boolean = false
    var partition_notice: Boolean = false
    var liked: Boolean = false
    var highlighted: Boolean = false
    var fill: Boolean = false
    var display: Boolean = true
    var need_update_app: Boolean = false

    @com.google.gson.annotations.SerializedName("favorites_count")
    var favoriteCount: Int = 0
    @com.google.gson.annotations.SerializedName("shares_count")
    var shareCount: Int = 0
    var favorited: Boolean = false

    // Display state set by the lists, not sent by the server.
    var favorite: Boolean = false
    var isFavorite: Boolean
        get() = favorite
        @JvmName("setIsFavorite") set(value) { favorite = value }
    var preview: Boolean = false
    var previewType: String? = null
    var isTopicPreview: Boolean = false
    var showComment: Boolean = true
    var showMarkPopHint: Boolean = false
    var showAreaManagerIcon: Boolean = false
    var isWholeLabel: Boolean = false
    var isOpenArea: Boolean = false
    var animator: Boolean = false

    var isAnimator: Boolean
        get() = animator
        @JvmName("setIsAnimator") set(value) { animator = value }

    val needUpdateApp: Boolean get() = need_update_app

    /** Image urls of the attachments, in order. */
    val imagesList: List<String> get() = attachments?.allImages.orEmpty()

    /** The attachments shown in a card, in body order. */
    val attachmentsList: List<Any> get() = attachments?.all().orEmpty()

    /** Attachments as shown on the detail page. */
    val attachmentsDetailList: List<Any> get() = attachmentsList

    fun isMyTopic(memberId: String?): Boolean = memberId != null && author?.id == memberId

    fun isRemark(memberId: String?): Boolean = getRemarkById(memberId) != null

    /** The remark (score) the given member left on this note. */
    fun getRemarkById(memberId: String?): RemarkModel? =
        if (memberId == null) null else remarks.firstOrNull { it.user?.id == memberId }

    /** Only goods are attached: no images, videos, audios, files or links. */
    fun onlyGoodsAttachment(): Boolean =
        goods != null && (attachments?.allSize ?: 0) == 0 && parsed_link == null && video_parsed_link == null

    /** "1" shows the punch time on a card, "0" the creation time. */
    fun topicCardType(): String = if (type == TopicType.CHECK_IN_NOTE.type && checked_in_ts > 0) "1" else "0"

    /** The time a card shows, as topicCardType picks it. */
    val timeTag: Long get() = if (topicCardType() == "1") checked_in_ts else created_ts

    fun getExcerptStringBuilder(identifier: String): SpannableStringBuilder =
        SpannableStringBuilder(Html.fromHtml(excerpt.orEmpty()).trim())

    /** This topic as a pinned notice row. */
    fun format(): Notice = Notice().also {
        it.id = id
        it.title = title
        it.content = excerpt
        it.attachment = attachments
        it.vote = vote
        it.goods = goods
        it.link = parsed_link ?: video_parsed_link
        it.time = created_ts
        it.user = author ?: UserInfo()
    }

    public override fun clone(): Topic = super.clone() as Topic
}
