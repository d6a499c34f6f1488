package com.renrorel.coterie.extension

import android.net.Uri
import android.text.Html
import android.text.TextUtils
import com.renrorel.coterie.model.AttachmentImage
import com.renrorel.coterie.ui.im.event.Condition
import com.renrorel.coterie.utils.formatMoney
import java.math.BigDecimal
import java.net.URLEncoder
import java.util.Date

/*
 * Text, link, number and date forms the screens show or send. Other names for the same forms are
 * import aliases of these.
 */

/** The text of a piece of HTML, its tags dropped and its entities read. */
@Suppress("DEPRECATION")
fun String.plainText(): String = Html.fromHtml(this).toString().trim()

/** The text with its HTML special characters escaped, for a comment body. */
fun String.encode(): String = TextUtils.htmlEncode(this)

/** The text as a query value of a URL. */
fun String.toHtmlText(): String = URLEncoder.encode(this, "UTF-8")

/** A theme colour ("#RRGGBB" or "RRGGBB") as its hex digits, without the '#'. */
fun String.toColorHex(): String = removePrefix("#")

/** A link's title: its host ("example.com"), or the link itself when it has none. */
fun titleFromUrl(url: String?): String {
    if (url.isNullOrEmpty()) return ""
    return Uri.parse(url).host?.removePrefix("www.")?.takeIf { it.isNotEmpty() } ?: url
}

fun String.toLinkText(): String = titleFromUrl(this)

/** The given title trimmed, or null when it is blank. */
fun String.toDisplayTitle(): String? = trim().takeIf { it.isNotEmpty() }

fun toLinkTitle(title: String): String? = title.toDisplayTitle()

/** The text without spaces or line breaks at either end. */
fun String.trimSpaces(): String = trim()

fun trimText(text: String): String = text.trim()

/** One line of a notification: its line breaks as spaces. */
fun String.toDisplayText(): String = replace(Regex("\\s*\\n\\s*"), " ").trim()

fun String.toDisplayName(): String = trim()

/** The join rules of one group, as one line ("A, B"). */
fun List<Condition>.toRuleText(): String = joinToString(", ") { it.conditName }

/** The text before the first "X" of a rule ("at least X days"), and the text after the last. */
fun firstPart(parts: List<String>): String = parts.firstOrNull().orEmpty()

fun lastPart(parts: List<String>): String = if (parts.size > 1) parts.last() else ""

/** At most [max] characters of [text]. */
fun limit(text: String, max: Int): String = text.take(max)

/** The size a single picture of a comment is shown at. */
fun singleImageSize(image: AttachmentImage): ImageSize = image.one()

// Numbers

/** An unread count: nothing for none, "99+" past 99. */
fun Number?.formatCount(): String {
    val count = this?.toLong() ?: 0L
    return when {
        count <= 0L -> ""
        count > 99L -> "99+"
        else -> count.toString()
    }
}

/** A price in cents, in yuan with two decimals ("12.50"). */
fun Number?.formatPrice(): String = formatMoney(BigDecimal.valueOf(this?.toLong() ?: 0L).movePointLeft(2))

object NumberExtensions {
    fun formatPrice(price: Number?): String = price.formatPrice()
}

// Dates

/** A day ("yyyy-MM-dd") from milliseconds since 1970. */
fun millisToDate(millis: Long): String = DateUtils.formatDate(millis)

/** The day ("yyyy-MM-dd") of the date. */
fun Date.date(): String = DateUtils.formatDate(this)

/** A deadline as a day ("yyyy-MM-dd"); an empty one (no end) stays empty. */
fun parseDate(text: String): String = if (text.isEmpty()) text else DateUtils.formatDate(text)

/** A time in seconds since 1970, as the day it falls on. */
val Double.formatUpdateTime: String get() = DateUtils.formatDate(toLong())
