/*
 * Extension helpers for IM messages. They check a two-minute recall window, exposed under three
 * names, and build preview text for shared topics, votes, lives, courses and goods. Each share
 * builder starts from the same link prefix string. It then appends the item's title, or for topics
 * either the text or an attachment label.
 */
package com.renrorel.coterie.im.presentation.share

import android.annotation.SuppressLint
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.stringOf
import com.renrorel.coterie.im.presentation.model.BaseViewMessage
import com.renrorel.coterie.im.presentation.model.IMAttachmentType
import com.renrorel.coterie.im.presentation.model.IMNewAttachmentType
import com.renrorel.coterie.im.presentation.model.ImCourseMessage
import com.renrorel.coterie.im.presentation.model.ImGoodsMessage
import com.renrorel.coterie.im.presentation.model.ImLiveMessage
import com.renrorel.coterie.im.presentation.model.ImSharedTopicMessage
import com.renrorel.coterie.im.presentation.model.ImVoteMessage

@SuppressLint("SimpleDateFormat")
fun BaseViewMessage.canRecall(): Boolean {
    // Age is measured against the device clock.
    val timeInterval: Long = System.currentTimeMillis() - this.timestamp
    // A timestamp later than now gives a negative age, and such a message counts as recallable.
    if (timeInterval < 0L) return true
    // Integer division truncates: 119,999 ms gives 119 and is recallable, while 120,000 ms gives
    // 120 and is not.
    val interval = timeInterval / 1000
    return interval < 120
}

/** The callers' names for canRecall. */
@JvmName("isRecallableOf")
fun isRecallable(message: BaseViewMessage) = message.canRecall()

/**
 * Evaluated on each read, so the answer changes as time passes.
 */
val BaseViewMessage.isRecallable: Boolean get() = canRecall()

fun ImSharedTopicMessage.shareTopicText(): String {
    var result = stringOf(MyApp.instance, R.string.sLink)
    // A missing sharedTopic or topic takes this branch as well as blank text; with no attachment
    // the result is only the prefix.
    if (sharedTopic?.topic?.text.isNullOrBlank()) {
        sharedTopic?.topic?.attachment?.let {
            // When new_type is set it wins over type, and any new_type other than audio or video
            // is labelled as a file.
            if (it.new_type != null) {
                result += if (it.new_type == IMNewAttachmentType.audio.name) {
                    stringOf(MyApp.instance, R.string.sLinkAudio)
                } else if (it.new_type == IMNewAttachmentType.video.name) {
                    stringOf(MyApp.instance, R.string.sLinkVideo)
                } else {
                    stringOf(MyApp.instance, R.string.sLinkFile)
                }
            } else {
                // Used only when new_type is null, so the older type field picks between the image
                // and file labels.
                result += when (it.type) {
                    IMAttachmentType.image -> {
                        stringOf(MyApp.instance, R.string.sLinkImage)
                    }
                    IMAttachmentType.file -> {
                        stringOf(MyApp.instance, R.string.sLinkFile)
                    }
                }
            }
        }
    } else {
        result += sharedTopic?.topic?.text
    }
    return result
}

/**
 * The vote title follows the prefix; the live, course and goods builders below do the same with
 * their own title fields.
 */
fun ImVoteMessage.shareVoteText(): String {
    var result = stringOf(MyApp.instance, R.string.sLink)
    result += vote?.title
    return result
}

fun ImLiveMessage.shareLiveText(): String {
    var result = stringOf(MyApp.instance, R.string.sLink)
    result += live?.title
    return result
}

fun ImCourseMessage.shareCourseText(): String {
    var result = stringOf(MyApp.instance, R.string.sLink)
    result += course?.title
    return result
}

fun ImGoodsMessage.shareGoodsText(): String {
    var result = stringOf(MyApp.instance, R.string.sLink)
    result += goods?.goodsTitle
    return result
}
