/*
 * Keeps topic lists held in a MoreAdapter in step with changes made elsewhere. The Topic
 * extensions copy fields from an updated copy onto the held instance, and the MoreAdapter
 * extensions find the held item by id or audio id, change or replace it, then redraw its row. The
 * bus functions fit the block of updateTopic, which finds the held topic with the same id and
 * redraws only when the block returns non-null. Empty placeholders are dropped before an insert
 * and re-added when a list ends up empty or, in my-space mode, holds only pinned notices. Audio
 * events are matched in a fixed order and stop at the first hit; the remaining functions build
 * share text and per-topic menus.
 */
package com.renrorel.coterie.extension

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.renrorel.coterie.AreaCache
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.model.AttachmentAudio
import com.renrorel.coterie.model.Coterie
import com.renrorel.coterie.model.Empty
import com.renrorel.coterie.model.Label
import com.renrorel.coterie.model.MenuItem2
import com.renrorel.coterie.model.Notices
import com.renrorel.coterie.model.RemarkModel
import com.renrorel.coterie.model.Topic
import com.renrorel.coterie.model.TopicType
import com.renrorel.coterie.model.UserRole
import com.renrorel.coterie.model.vo.ChildSpace
import com.renrorel.coterie.ui.common.htmlToPlainText
import com.renrorel.coterie.ui.home.coterie.live.data.Public
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.ui.media.audio.AudioSpeedEvent
import com.renrorel.coterie.ui.media.audio.AudioStateEvent
import com.renrorel.coterie.widget.card.MenuViewHolder
import com.renrorel.coterie.widget.diff.MixedItemDiffCallback
import com.renrorel.coterie.widget.dialog.ListDialog
import com.renrorel.coterie.widget.dialog.MoreTopicDialog
import com.werb.library.MoreAdapter
import kotlin.jvm.internal.Ref
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.extension.colorOf as getResColor
import com.renrorel.coterie.extension.dpToPx as dp2px
import com.renrorel.coterie.extension.truncate as textCut

/**
 * Applies a like from a tap: animator is set to true, the current user is put at the front of
 * latest_liked_members, and likes_count rises by one. Returns the same instance so it can be
 * chained or passed to updateTopic.
 */
fun Topic.like(me: UserInfo): Topic {
    this.animator = true
    this.liked = true
    this.latest_liked_members.add(0, me)
    this.likes_count += 1
    return this
}

/**
 * The matching member is removed inside the firstOrNull predicate, and since remove returns true
 * the search stops after one removal. If no member has me.id, the list stays as is but likes_count
 * still drops by one.
 */
fun Topic.unLike(me: UserInfo): Topic {
    this.animator = true
    this.liked = false
    this.latest_liked_members
        .asSequence()
        .filter {
            it.id == me.id
        }
        .firstOrNull {
            this.latest_liked_members.remove(it)
        }
    this.likes_count -= 1
    return this
}

/**
 * Finds the first Topic whose id equals topic.id and passes it, with the incoming topic, to block.
 * Returns false when there is no match or block returns null. Otherwise the row is redrawn with
 * the returned topic as payload and true is returned. The row index comes from indexOf on the
 * returned object, so returning the held instance, as the bus functions do, ties the redraw to its
 * row.
 */
fun MoreAdapter.updateTopic(topic: Topic, block: (data: Topic, topic: Topic) -> Topic?): Boolean {
    val mData = this.a()
    val remove = mData.asSequence().filter {
        it is Topic
    }.map {
        it as Topic
    }.firstOrNull {
        it.id == topic.id
    } ?: return false
    block(remove, topic)?.run {
        val index = mData.indexOf(this)
        this@updateTopic.notifyItemChanged(index, this)
    } ?: return false
    return true
}

/**
 * This overload has no block. The held topic with the same id and its index go to b along with the
 * new topic, and it returns false when nothing matches.
 */
fun MoreAdapter.updateTopic(topic: Topic): Boolean {
    val mData = this.a()
    val find = mData.asSequence().filter {
        it is Topic
    }.map {
        it as Topic
    }.firstOrNull {
        it.id == topic.id
    } ?: return false
    this.b(mData.indexOf(find), topic)
    return true
}

/**
 * When no topic has this id, nothing happens and block is not called. Otherwise the held instance
 * goes to c, an Empty item is passed to b if itemCount then reads zero, and block receives the
 * held instance rather than the argument.
 */
fun MoreAdapter.deleteTopic(topic: Topic, block: (data: Topic) -> Unit) {
    val mData = this.a()
    val remove = mData.asSequence().filter {
        it is Topic
    }.map {
        it as Topic
    }.firstOrNull {
        it.id == topic.id
    }
    remove?.run {
        this@deleteTopic.c(this)
        if (this@deleteTopic.itemCount == 0) {
            this@deleteTopic.b(Empty(R.drawable.icon_empty_topic, MyApp.instance.getResString(R.string.empty_topic)))
        }
        block(remove)
    }
}


/**
 * Calls c with no arguments, then passes an Empty item with the no-permission icon and text to b.
 */
fun MoreAdapter.loadNoPermissionTopic() {
    this.c()
    this.b(Empty(R.drawable.ic_no_permission_topic, MyApp.instance.getResString(R.string.empty_topic_no_permission)))
}

fun MoreAdapter.insertTopic(topic: Topic, isMySpace: Boolean = false) {
    // 移除 empty
    this.a().asSequence().filter { it is Empty }.firstOrNull()?.run {
        this@insertTopic.c(this)
    }
    // A topic already present with this id is swapped at its own index, not inserted twice, and
    // the empty check at the end is skipped.
    val first = this.a().asSequence().filter { it is Topic }.map {
        it as Topic
    }.firstOrNull { it.id == topic.id }
    if (first != null) {
        this.b(this.a(first), topic)
        return
    }

    // 插入目标对象
    val firstOrNull = this.a().asSequence().filter { it is Topic }.map {
        it as Topic
    }.firstOrNull()
    // The first Topic's index is the target, so items placed before the first topic keep their
    // place. With no Topic present, b receives the topic instead.
    if (firstOrNull != null) {
        this.a(this.a(firstOrNull), topic)
    } else {
        this.b(topic)
    }
    // 如果只有置顶动态，我的页面显示空布局
    val topicList = this.a().filterIsInstance<Topic>()
    // For example, in my-space mode a list holding only two pinned topics gives 2 == 2, so an
    // Empty item 450dp high is added under them. Without isMySpace, only an itemCount of zero adds
    // it.
    if (
        this.itemCount == 0
        ||
        (topicList.filter { it.notice }.size == this.itemCount && isMySpace)
        ) {
        this.b(
            Empty(
                R.drawable.icon_empty_topic,
                MyApp.instance.getResString(R.string.empty_topic), dp2px(context = MyApp.instance, 450f)
            )
        )
    }
}

fun MoreAdapter.deleteNotice(topic: Topic) {
    val mData = this.a()
    // 移除 notice
    mData
        .filterIsInstance<Notices>()
        .firstOrNull()
        ?.run {
            // Only the first Notices item is examined. The last entry whose topicId matches is
            // removed and that Notices row is redrawn. Nothing happens when no Notices item or no
            // matching entry exists.
            val parentIndex = this@deleteNotice.a(this)
            val notices = this.items
            val notice =
                notices.lastOrNull {
                    it.topicId == topic.id
                }
            notice?.run {
                notices.remove(this)
                this@deleteNotice.notifyItemChanged(parentIndex)

            }
        }
}

/**
 * Returns null when liked and likes_count already match, so updateTopic(topic, Topic::busLike) skips
 * the redraw. animator is false because this is a synced change, not a tap.
 */
fun Topic.busLike(topic: Topic): Topic? {
    // For example, a held topic with liked=false and count 4, given liked=true and count 5, copies
    // both values and the member list. Equal liked and count return null even if the member lists
    // differ.
    if (topic.liked != this.liked || topic.likes_count != this.likes_count) {
        this.liked = topic.liked
        this.likes_count = topic.likes_count
        this.latest_liked_members = topic.latest_liked_members
        this.animator = false
        return this
    }
    return null
}

/**
 * Unlike busLike, this and the following bus functions always return the held instance, so
 * updateTopic redraws even when the values did not change.
 */
fun Topic.busFavorite(topic: Topic): Topic {
    this.favorited = topic.favorited
    this.favoriteCount = topic.favoriteCount
    return this
}

fun Topic.busComment(topic: Topic): Topic {
    // Only the first three of the incoming latest comments are kept, copied into a new mutable
    // list.
    this.comments_count = topic.comments_count
    this.latest_comments = topic.latest_comments
        .asSequence()
        .take(3)
        .toMutableList()
    this.sum_tip_outcome = topic.sum_tip_outcome
    return this
}

fun Topic.busRead(topic: Topic): Topic {
    this.views_count = topic.views_count
    return this
}

fun Topic.busShare(topic: Topic): Topic {
    this.shareCount = topic.shareCount
    return this
}

fun Topic.busRemark(topic: Topic): Topic {
    this.remarks = topic.remarks
    return this
}

/**
 * The flag is passed in directly. highlight_member becomes me only when highlighted is true, and
 * is cleared to null otherwise.
 */
fun Topic.busHighLight(highlighted: Boolean, me: UserInfo?): Topic {
    this.highlighted = highlighted
    this.highlight_member = if (highlighted) me else null
    return this
}

fun Topic.busLabel(topic: Topic): Topic {
    this.labels = topic.labels
    return this
}

/**
 * Feed lookup order. First a topic whose own attachment audio has the event's audioId: its state
 * is updated and its row is redrawn with the audio as payload. Failing that, each topic's remarks
 * are searched, and the first matching remark audio is updated. That remark's position is set to
 * its index in remarks, and the topic row is redrawn with the remark as payload. The return ends
 * the whole function after one match.
 */
fun MoreAdapter.feedAudio(audioStateEvent: AudioStateEvent) {
    val topic = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.attachments?.audio?.audioId == audioStateEvent.audioId }
    if (topic != null) {
        topic.attachments?.audio?.run {
            this.updateState(audioStateEvent)
            this@feedAudio.notifyItemChanged(this@feedAudio.a().indexOf(topic), this)
        }
        return
    }
    this.a()
        .asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            it.remarks.firstOrNull { it.audio?.audioId == audioStateEvent.audioId }?.run {
                this.audio?.apply {
                    this.updateState(audioStateEvent)
                }
                this.position = it.remarks.indexOf(this)
                this@feedAudio.notifyItemChanged(this@feedAudio.a().indexOf(it), this)
                return
            }
        }


}

/**
 * Detail lookup order. Standalone AttachmentAudio items come first, then remark audio. A topic's
 * own attachments.audio is not searched here.
 */
fun MoreAdapter.detailAudio(audioStateEvent: AudioStateEvent) {
    val attachmentAudio = this.a().asSequence().filter { it is AttachmentAudio }.map { it as AttachmentAudio }.firstOrNull { it.audioId == audioStateEvent.audioId }
    if (attachmentAudio != null) {
        attachmentAudio.apply {
            this.updateState(audioStateEvent)
            this@detailAudio.notifyItemChanged(this@detailAudio.a().indexOf(this), this)
        }
        return
    }

    val objects = this.a().asSequence().filter { it is Topic }.map { it as Topic }.filter { it.remarks.isNotEmpty() }
    for (it in objects) {
        it.remarks.firstOrNull { it.audio?.audioId == audioStateEvent.audioId }?.run {
            this.audio?.apply {
                this.updateState(audioStateEvent)
            }
            this.position = it.remarks.indexOf(this)
            this@detailAudio.notifyItemChanged(this@detailAudio.a().indexOf(it), this)
            return
        }
    }

}

/**
 * Checks all three places in order: standalone AttachmentAudio, then a topic's attachment audio,
 * then remark audio. Only the first match is updated and redrawn.
 */
fun MoreAdapter.subjectAudio(audioStateEvent: AudioStateEvent) {
    val attachmentAudio = this.a().asSequence().filter { it is AttachmentAudio }.map { it as AttachmentAudio }.firstOrNull { it.audioId == audioStateEvent.audioId }
    if (attachmentAudio != null) {
        attachmentAudio.apply {
            this.updateState(audioStateEvent)
            this@subjectAudio.notifyItemChanged(this@subjectAudio.a().indexOf(this), this)
        }
    }else {
        val topic = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.attachments?.audio?.audioId == audioStateEvent.audioId }
        if (topic != null) {
            topic.attachments?.audio?.run {
                this.updateState(audioStateEvent)
                this@subjectAudio.notifyItemChanged(this@subjectAudio.a().indexOf(topic), this)
            }
        } else {
            this.a()
                .asSequence()
                .filter { it is Topic }
                .map { it as Topic }
                .filter { it.remarks.isNotEmpty() }
                .forEach {
                    it.remarks.firstOrNull { it.audio?.audioId == audioStateEvent.audioId }?.run {
                        this.audio?.apply {
                            this.updateState(audioStateEvent)
                        }
                        this.position = it.remarks.indexOf(this)
                        this@subjectAudio.notifyItemChanged(this@subjectAudio.a().indexOf(it), this)
                        return
                    }
                }

        }
    }
}

/**
 * Does nothing when no topic has this id. The index is obtained from a(filter) and passed with the
 * new topic to b.
 */
fun MoreAdapter.replaceTopic(topic: Topic) {
    val filter = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.id == topic.id }
    if (filter != null) {
        this.b(this.a(filter), topic)
    }
}

/**
 * Does nothing when no topic has topicID. If the topic already holds a remark with the same id,
 * the list is left unchanged and only the row is redrawn, so a repeated event adds no duplicate.
 * Otherwise the remark is appended and the row redrawn with the topic as payload.
 */
fun MoreAdapter.addNoteRemark(remarkModel: RemarkModel, topicID: String) {
    val findTopic = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.id == topicID }
    findTopic?.apply {
        this.remarks.firstOrNull { item ->
            item.id == remarkModel.id
        }?.run {
            this@addNoteRemark.notifyItemChanged(this@addNoteRemark.a().indexOf(findTopic), findTopic)
            return

        }
        this.remarks.add(remarkModel)
        this@addNoteRemark.notifyItemChanged(this@addNoteRemark.a().indexOf(findTopic), findTopic)
    }
}

/**
 * Copies audio, link, images, video and content onto the held remark with the same id, and other
 * remark fields stay. The row is redrawn without payload even when no remark matched.
 */
fun MoreAdapter.updateNoteRemark(remarkModel: RemarkModel, topicID: String) {
    val findTopic = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.id == topicID }
    findTopic?.let {
        it.remarks.firstOrNull { item ->
            item.id == remarkModel.id
        }?.run {
            this.audio = remarkModel.audio
            this.link = remarkModel.link
            this.images = remarkModel.images
            this.video = remarkModel.video
            this.content = remarkModel.content
        }
        this@updateNoteRemark.notifyItemChanged(this@updateNoteRemark.a().indexOf(findTopic))
    }
}

/**
 * With formattedText true the text goes through htmlToPlainText; otherwise it is returned
 * unchanged.
 */
fun formatText(text: String, formattedText: Boolean): String {
    return if (formattedText) {
        htmlToPlainText(text)
    } else {
        text
    }
}

/**
 * Uses the first source that yields text: vote title, a non-blank excerpt as plain text, the
 * attachment share text, the parsed link, then a fixed string by type. Text from vote, excerpt and
 * link is cut to 100 with truncate, while attachment text is returned as it comes.
 */
fun Topic.shareText(fromBlock: Boolean = false): String {
    this.vote?.run {
        return this.title.orEmpty().textCut(100)
    }
    this.excerpt?.run {
        if (this.isNotBlank()) {
            return formatText(this, true).textCut(100)
        }
    }
    this.attachments?.let {attachments ->
        if (!attachments.shareText().isNullOrBlank()) {
            attachments.shareText()?.run {
                return this
            }
            return MyApp.instance.getResString(R.string.share_topic)
        }
    }

    // The non-blank check is always on formatHref. fromBlock only decides whether formatText or
    // formatHref is converted and returned.
    this.parsed_link?.run {
        this.formatHref?.let {
            if (it.isNotBlank()) {
                val text = if (fromBlock) {
                    this.formatText!!
                } else {
                    this.formatHref!!
                }
                return formatText(text, true).textCut(100)
            }
        }
    }
    // Reached only when no earlier source returned: check-in notes get the punch string, and every
    // other type gets the generic share string.
    return if (this.type == TopicType.CHECK_IN_NOTE.type) {
        MyApp.instance.getResString(R.string.punch)
    } else {
        MyApp.instance.getResString(R.string.share_topic)
    }
}

/**
 * At most one ChildSpace is kept. An existing one is replaced at its index, and otherwise the new
 * one goes to addFirstItem.
 */
fun MoreAdapter.addChildSpace(childSpace: ChildSpace) {
    val filter = this.a().asSequence().filter { it is ChildSpace }.map { it as ChildSpace }.firstOrNull()
    if (filter != null) {
        this.b(this.a(filter), childSpace)
        return
    }
    this.addFirstItem(childSpace)
}

/**
 * Same single-instance rule for the live card: an existing Public item is replaced, and otherwise
 * the new one is added first.
 */
fun MoreAdapter.addLiveCardInfo(liveCardInfo: Public) {
    val filter = this.a().asSequence().filter { it is Public }.map { it as Public }.firstOrNull()
    if (filter != null) {
        this.b(this.a(filter), liveCardInfo)
        return
    }
    this.addFirstItem(liveCardInfo)
}

/**
 * Only the first ChildSpace found is passed to c; nothing happens when there is none.
 */
fun MoreAdapter.removeChildSpace() {
    this.a()
        .filterIsInstance<ChildSpace>()
        .firstOrNull()
        ?.let {
            this.c(it)
        }
}



/**
 * Only the first Public item found is passed to c; nothing happens when there is none.
 */
fun MoreAdapter.removeLiveCard() {
    this.a()
        .filterIsInstance<Public>()
        .firstOrNull()
        ?.let {
            this.c(it)
        }
}


@Synchronized
fun MoreAdapter.loadTopics(page: Int, topics: MutableList<Topic>, isMySpace: Boolean) {
    for (topic in topics) {
        // For example, a topic with no partition object whose author id is in the cached area's
        // partition_admin_ids gets true. A missing area or author yields null, which is not ==
        // true, so the flag is false.
        topic.showAreaManagerIcon = topic.partition == null &&
            AreaCache.getArea(topic.partition_id ?: "")?.partition_admin_ids?.contains(topic.author?.id) == true
    }
    // Page 1 goes to a with index 0 and MixedItemDiffCallback, and later pages go to b. Only page
    // 1 reaches the empty check below.
    if (page == 1) {
        this.a(0, topics, MixedItemDiffCallback::class.java)
    } else {
        this.b(topics)
    }

    if (page > 1) return

    val topicList = this.a().filterIsInstance<Topic>()
    // Notice or partition_notice topics across the whole list are compared with this page's
    // topics.size. For example, a first page of 3 topics that are all pinned gives 3 == 3, so the
    // Empty item is added.
    if (
        this.itemCount == 0 ||
            (isMySpace && topicList.filter { it.notice || it.partition_notice }.size == topics.size)
        ) {
        this.b(Empty(R.drawable.icon_empty_topic, MyApp.instance.getResString(R.string.empty_topic), dp2px(context = MyApp.instance, 450f)))
    }
}

/**
 * Every topic by this author gets the new UserInfo and its own redraw, with the index taken from
 * a(topicListItem).
 */
fun MoreAdapter.updateTopicUser(userInfo: UserInfo) {
    val topicList = this.a().filterIsInstance<Topic>()
    for (topicListItem in topicList) {
        if (topicListItem.author?.id == userInfo.id) {
            topicListItem.author = userInfo
            this.notifyItemChanged(this.a(topicListItem))
        }
    }
}


/**
 * Keeps a label-filtered list consistent after a topic's labels change. A held topic whose labels
 * no longer include label.id goes to c. A topic not held yet that carries label.id goes to a with
 * index 0. A held topic that still carries the label is left alone, and a null or empty label id
 * skips both branches. The Empty item is dropped first and restored if itemCount reads zero at the
 * end.
 */
fun MoreAdapter.insertAndDeleteWithLabel(topic: Topic, label: Label) {
    // 移除 empty
    this.a().asSequence().filter { it is Empty }.firstOrNull()?.run {
        this@insertAndDeleteWithLabel.c(this)
    }
    if (!label.id.isNullOrEmpty()) {
        val find = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.id == topic.id }
        if (find != null) {
            topic.labels.asSequence().firstOrNull { it.id == label.id } ?: run {
                this@insertAndDeleteWithLabel.c(find)
            }
        } else {
            topic.labels.asSequence().firstOrNull { it.id == label.id }?.run {
                this@insertAndDeleteWithLabel.a(0, topic)
            }
        }



    }

    if (this.itemCount == 0) {
        this.b(Empty(R.drawable.icon_empty_topic, MyApp.instance.getResString(R.string.empty_topic), dp2px(context = MyApp.instance, 450f)))
    }
}

/**
 * Speed events change no audio state here. Rows are only redrawn with the audio or remark as
 * payload, using feedAudio's lookup order, and a matching remark's position is still set first.
 */
fun MoreAdapter.feedAudioSpeed(audioSpeedEvent: AudioSpeedEvent) {
    val that = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.attachments?.audio?.audioId == audioSpeedEvent.audioId }
    if (that != null) {
        that.attachments?.audio?.run {
            this@feedAudioSpeed.notifyItemChanged(this@feedAudioSpeed.a().indexOf(that), this)
        }
        return
    }
    this.a()
        .asSequence()
        .filter { it is Topic }
        .map { it as Topic }
        .filter { it.remarks.isNotEmpty() }
        .forEach {
            it.remarks.firstOrNull { it.audio?.audioId == audioSpeedEvent.audioId }?.run {
                this.position = it.remarks.indexOf(this)
                this@feedAudioSpeed.notifyItemChanged(this@feedAudioSpeed.a().indexOf(it), this)
                return

            }
        }
}

/**
 * Uses detailAudio's order, standalone AttachmentAudio then remark audio, and redraws without
 * changing any state.
 */
fun MoreAdapter.detailAudioSpeed(audioSpeedEvent: AudioSpeedEvent) {
    val find = this.a().asSequence().filter { it is AttachmentAudio }.map { it as AttachmentAudio }.firstOrNull { it.audioId == audioSpeedEvent.audioId }
    if (find != null) {
        this.notifyItemChanged(this.a().indexOf(find), find)
        return
    }

    val objects = this.a().asSequence().filter { it is Topic }.map { it as Topic }.filter { it.remarks.isNotEmpty() }
    for (it in objects) {
        it.remarks.firstOrNull { it.audio?.audioId == audioSpeedEvent.audioId }?.run {
            this.position = it.remarks.indexOf(this)
            this@detailAudioSpeed.notifyItemChanged(this@detailAudioSpeed.a().indexOf(it), this)
            return
        }
    }
}

/**
 * Uses subjectAudio's three-step order and redraws only the first match, without changing audio
 * state.
 */
fun MoreAdapter.subjectAudioSpeed(audioSpeedEvent: AudioSpeedEvent) {
    val find = this.a().asSequence().filter { it is AttachmentAudio }.map { it as AttachmentAudio }.firstOrNull { it.audioId == audioSpeedEvent.audioId }
    if (find != null) {
        this.notifyItemChanged(this.a().indexOf(find), find)
    } else {
        val topic = this.a().asSequence().filter { it is Topic }.map { it as Topic }.firstOrNull { it.attachments?.audio?.audioId == audioSpeedEvent.audioId }
        if (topic != null) {
            topic.attachments?.audio?.run {
                this@subjectAudioSpeed.notifyItemChanged(this@subjectAudioSpeed.a().indexOf(topic), this)
            }
        } else {
            this.a()
                .asSequence()
                .filter { it is Topic }
                .map { it as Topic }
                .filter { it.remarks.isNotEmpty() }
                .forEach {
                    it.remarks.firstOrNull { it.audio?.audioId == audioSpeedEvent.audioId }?.run {
                        this.position = it.remarks.indexOf(this)
                        this@subjectAudioSpeed.notifyItemChanged(this@subjectAudioSpeed.a().indexOf(it), this)
                        return
                    }
                }

        }
    }
}

/**
 * Topic, vote and check-in note types open MoreTopicDialog with the coterie's identifier, and
 * activity types open the list menu. Any other type, or a null coterie, shows nothing.
 */
fun Topic.more(activity: Activity, coterie: Coterie?) {
    // 话题点击右边点点显示弹窗
    if (this.type == TopicType.TOPIC.type || this.type == TopicType.VOTE.type) {
        coterie?.run {
            showTopicDialog(activity, this@more, this.identifier)
        }?: return
    } else if (this.type == TopicType.CHECK_IN_NOTE.type) {
        coterie?.run {
            showTopicDialog(activity, this@more, this.identifier)

        }?: return
    } else if (this.type == TopicType.ACTIVITY.type) {
        coterie?.run {
            showActionMenu(this@more, this, activity)
        }?: return
    }
}

private fun showTopicDialog(
    context: Context,
    topic: Topic,
    cotId: String
) {
    // An empty cotId returns before any dialog is built.
    if (cotId.isEmpty()) {
        return
    }
    val topicDialog = MoreTopicDialog(context, topic, cotId)
    topicDialog.initPopup()
}

private fun showActionMenu(topic: Topic, coterie: Coterie, context: Activity) {
    // the click listener reads the dialog through this holder once it has been created
    val listDialog = Ref.ObjectRef<ListDialog?>()
    listDialog.element = null
    val clickListener = TopicMenuClickListener(listDialog, context, coterie, topic)
    val coterieResponse =
        CoterieStore.getCoterie(coterie.identifier)
    // A coterie or space missing from CoterieStore counts as not blocked.
    val blocked = coterieResponse?.space?.blocked ?: false
    val activity = context as? AppCompatActivity
    // When context is not an AppCompatActivity, nothing is shown and listDialog.element stays
    // null.
    activity?.supportFragmentManager?.let { fm ->
        val dialog = ListDialog.newInstance()
        dialog.menuAdapter().a(com.werb.library.link.RegisterItem(
            R.layout.layout_menu_feed,
            MenuViewHolder::class.java,
            clickListener
        ))
        // In a blocked space only delete is offered, and only to admins. Otherwise favourite or
        // unfavourite comes first, chosen by topic.favorited, then delete for admins. Cancel is
        // passed to b after bindMenuAdapter, so it is the last entry.
        dialog.menuAdapter().run {
            if (blocked) {
                val info = CoterieStore.getCoterie(coterie.identifier)
                if (info?.me?.role == UserRole.admin) {
                    b(MenuItem2(context.getResString(R.string.delete), context.getResColor(R.color.colorAccent)))
                }
            } else {
                if (topic.favorited) {
                    b(MenuItem2(context.getResString(R.string.unFavorite)))
                } else {
                    b(MenuItem2(context.getResString(R.string.favorite)))
                }

                val info = CoterieStore.getCoterie(coterie.identifier)
                if (info?.me?.role == UserRole.admin) {
                    b(MenuItem2(context.getResString(R.string.delete), context.getResColor(R.color.colorAccent)))
                }
            }

            dialog.bindMenuAdapter(this)
            this.b(MenuItem2(context.getResString(R.string.cancel), MyApp.instance.getResColor(R.color.color_758C94)))
        }
        listDialog.element = dialog
        listDialog.element?.show(fm, "dialog")
    }
}
