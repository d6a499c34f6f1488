package com.renrorel.coterie.utils

import android.net.Uri

/*
 * The app's links. A page of the app is circles://com.renrorel.circles/<page>?identifier=<space>&...,
 * with the page's own ids as further query parameters; a shared https link names its space and
 * topic in the `identifier` and `topic` parameters. The parsers in LogUtils give each page's ids,
 * or null for a link of another page.
 */

internal const val DEEP_LINK_SCHEME = "circles"

/** The link when it is the app link of [page]. */
internal fun appLink(url: String, page: String): Uri? {
    val uri = Uri.parse(url)
    return uri.takeIf { it.scheme == DEEP_LINK_SCHEME && it.path?.trim('/') == page }
}

/** A query parameter that is set and not empty. */
internal fun Uri.param(name: String): String? = getQueryParameter(name)?.takeIf { it.isNotEmpty() }

/** The two parameters, when both are set. */
internal fun Uri.pair(first: String, second: String): Pair<String, String>? {
    val a = param(first) ?: return null
    val b = param(second) ?: return null
    return a to b
}

/** A shared web link: the space (and topic) it names. */
internal fun webLink(url: String): Uri? {
    val uri = Uri.parse(url)
    return uri.takeIf { (it.scheme == "https" || it.scheme == "http") && it.param("identifier") != null }
}

/** A punch subject of a space's punch activity; [targetId] is the area it sits in. */
class ParseSubject(
    val spaceId: String,
    val activityId: String,
    val subjectId: String,
    val topicId: String? = null,
    val targetId: String? = null
) {
    fun coterieId() = spaceId
    fun activityId() = activityId
    fun subjectId() = subjectId
    fun topicId() = topicId
}

/** A comment of a topic, or a reply to it when [replyId] is set. */
class ParseCommentOrReply(
    val spaceId: String,
    val topicId: String?,
    val commentId: String,
    val replyId: String? = null
)

/** A comment on a course lesson. */
class ParseCourseComment(val spaceId: String, val lessonId: String, val commentId: String) {
    fun first() = spaceId
    fun second() = lessonId
    fun third() = commentId
}

/** True for the link of a space's notices. */
fun String?.isNoticeDeeplink(): Boolean? = this?.let { LogUtils.parseNotice(it) != null }
