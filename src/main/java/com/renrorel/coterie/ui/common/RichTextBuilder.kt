/*
 * Turns stored message HTML into styled, tappable text, and also back into plain text.
 * buildRichText makes three passes over one ContentSerializable. First it copies StyleSpans from
 * Android's HTML parse. Next it walks the jsoup tree to span mentions and to swap anchors for an
 * icon plus text. Last it finds bare URLs with ImConfig.urlPattern and decorates them the same
 * way. htmlToPlainText removes mention, bold and anchor markup using ImConfig regexes, and
 * linkifyUrls adds icons and URLSpans to plain text.
 */
package com.renrorel.coterie.ui.common

import android.graphics.PorterDuff
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan

import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getDrawableById
import com.renrorel.coterie.extension.truncate
import com.renrorel.coterie.im.ImConfig
import com.renrorel.coterie.ui.editor.DraftManager
import com.renrorel.coterie.ui.editor.main.KoalaEditTextView
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.utils.LogUtils
import com.renrorel.coterie.widget.ContentSerializable
import com.renrorel.coterie.widget.OffsetImageSpan

import org.apache.commons.lang3.StringEscapeUtils
import org.jsoup.Jsoup

/**
 * 构建富文本消息
 * */
@Suppress("NAME_SHADOWING")
fun buildRichText(
    identifier: String,
    text: String?,
    color: Int,
    bold: Boolean = true,
    click: Boolean = true,
    gray: Boolean = false,
    clickToast: Boolean = true,
    extra: Boolean = false,
): ContentSerializable {
    // Newlines become br tags so they survive the HTML parse; for example "a\nb" becomes "a<br>b".
    // A null text yields an empty result.
    val html = text?.replace("\n","<br>") ?: return ContentSerializable("")
    val filter = Html.fromHtml(html)
    // The builder starts from the parsed plain text, so offsets in filter match offsets in ssb
    // until the later replace calls change its length.
    val ssb = ContentSerializable(filter.toString())

    //  样式
    val spans = filter.getSpans(0, filter.length, StyleSpan::class.java)

    spans.forEach {
        val spanStart = filter.getSpanStart(it)
        val spanEnd = filter.getSpanEnd(it)
        val flags = filter.getSpanFlags(it)
        LogUtils.log("getSpans", "spanStart=$spanStart spanEnd=$spanEnd filter2.length = ${filter.length} ssb.length=${ssb.length} flag=$flags")

        // Spans with invalid or out-of-range positions are skipped, because setSpan would reject
        // them.
        if (spanStart < 0 || spanEnd < 0) return@forEach
        if (spanEnd > filter.length) return@forEach
        ssb.setSpan(it, spanStart, spanEnd, flags)
    }

    // 解析出 mention
    // 解析出 link
    val document = Jsoup.parse(html)
    document.outputSettings().prettyPrint(false)
    // allElements holds the body and all its descendants in document order, so mentions and
    // anchors are visited in the order they appear in the text.
    val elements = document.body().allElements
    var mentionOffset = 0
    var offset = 0

    elements.forEach {
        val tag = it.tagName()
        if (tag == DraftManager.mentionTag()) {
            val plainText = StringEscapeUtils.unescapeHtml4(it.text())
            val uid = it.attr("id")
            val user = UserInfo().apply {
                this.nickname = plainText.truncate(12)
                this.id = uid
            }
            // Searching from mentionOffset makes repeated names map to successive occurrences. For
            // example, "Ann" found at 4 moves mentionOffset to 7, so the next "Ann" is searched
            // for after it.
            val start = ssb.indexOf(plainText, mentionOffset)
            val flag = 0
            if (start == -1) return@forEach
            mentionOffset = start + plainText.length
            // With clickToast off, the mention is only colored and bolded; otherwise
            // MentionClickSpan handles taps.
            if (!clickToast) {
                ssb.setSpan(object : ForegroundColorSpan(color) {
                    override fun updateDrawState(ds: TextPaint?) {
                        ds?.isFakeBoldText = bold
                    }
                }, start, start + plainText.length, flag)
            } else {
                ssb.setSpan(MentionClickSpan(identifier, user, color, bold, click, clickToast), start, start + plainText.length, flag)
            }
        } else if (tag == DraftManager.linkTag()) {
            // The anchor's inner HTML is unescaped and parsed to get the exact visible text to
            // find in ssb.
            val html = Html.fromHtml(StringEscapeUtils.unescapeHtml4(it.html())).toString()
            // One extra leading character is added to hold the link icon. For example, "docs" (4
            // characters) becomes "adocs" (5), and the image span covers only that first
            // character.
            val placeholder = "a${html}"
            val url = it.attr("href")
            val start = ssb.indexOf(html, offset)
            if (start == -1) return@forEach
            ssb.replace(start, start + html.length, placeholder)
            // offset advances by the original text length, not by the longer placeholder.
            offset = start + html.length
            var drawable =
                if (gray) MyApp.instance.getDrawableById(R.drawable.svg_url_icon_gary)
                else MyApp.instance.getDrawableById(R.drawable.svg_url_icon)
            // The icon is tinted with the span color and given its natural size, which an
            // ImageSpan needs before it can draw.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            val span = OffsetImageSpan(drawable ,1)
            ssb.setSpan(span, start, start + 1,  Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            // INCLUSIVE_EXCLUSIVE lets the span grow with text inserted at its start but not at
            // its end.
            val flags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            if (!clickToast) {
                ssb.setSpan(object : ForegroundColorSpan(color) {
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isFakeBoldText = bold
                    }
                }, start, start + placeholder.length, flags)
            } else {
                ssb.setSpan(LinkSpan(identifier, url, color, bold, click, clickToast), start, start + placeholder.length, flags)
                // The space is appended to the end of the whole text, not directly after this
                // link.
                ssb.append(" ")
            }
        }
    }

    // 解析出 url
    val urlLemma = ImConfig.urlPattern
    val urlMatcher = urlLemma.matcher(ssb)
    var lemmaOffset = 0
    while (urlMatcher.find()) {
        // Text that already sits inside a LinkSpan from the anchor pass is skipped, so it does not
        // get a second icon.
        val urlMentionSpans = ssb.getSpans(urlMatcher.start(), urlMatcher.end(), LinkSpan::class.java)
        if (urlMentionSpans.isNotEmpty()) continue
        val urlString = urlMatcher.group()
        val url = if (!urlString.startsWith("http")) "http://$urlString"
        else urlString
        val start = ssb.indexOf(urlString, lemmaOffset)
        if (start == -1) continue

        // The URL is wrapped in KoalaEditTextView.placeholder, a space before it and a space after
        // it; the image span sits on the placeholder's first character.
        val placeholder = KoalaEditTextView.placeholder + " " + urlString + " "
        ssb.replace(start, start + urlString.length, placeholder)
        lemmaOffset = start + urlString.length
        var drawable =
            if (gray) MyApp.instance.getDrawableById(R.drawable.svg_url_icon_gary)
            else MyApp.instance.getDrawableById(R.drawable.svg_url_icon)
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val span = OffsetImageSpan(drawable ,1)
        ssb.setSpan(span, start, start + 1,  Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        val flags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        if (!clickToast) {
            ssb.setSpan(object : ForegroundColorSpan(color) {
                override fun updateDrawState(ds: TextPaint?) {
                    ds?.isFakeBoldText = bold
                }
            }, start, start + placeholder.length, flags)
        } else {
            ssb.setSpan(
                LinkSpan(identifier, url, color, bold, click, clickToast),
                start,
                start + placeholder.length,
                flags
            )
        }
    }

    return ssb
}

/**
 * Converts br tags to newlines and unescapes entities, then removes markup with regex passes run
 * in a fixed order: mentions, then bold, then anchors, then bare URLs.
 */
fun htmlToPlainText(htmlStr: String?): String {
    val extractLinks = ArrayList<String>()
    val filter = StringEscapeUtils.unescapeHtml4(htmlStr?.replace("<br>","\n"))
    val ssb = ContentSerializable(filter)

    // 替换 Html 时的 mention
    val mentionLemma = ImConfig.mentionPattern
    val mentionMatcher = mentionLemma.matcher(ssb)
    while (mentionMatcher.find()) {
        val mentionText = mentionMatcher.group()
        val uid = mentionMatcher.group(1)
        val start = ssb.indexOf(mentionText)
        // A mention becomes its captured display name padded with one space on each side.
        val cleanedText = " ${mentionMatcher.group(3)} "
        ssb.replace(start, start + mentionText.length, cleanedText)
        val cleanedStart = ssb.indexOf(cleanedText)
        val user = UserInfo().apply {
            this.nickname = cleanedText
            this.id = uid
        }

    }

    // 替换 Html 时的加粗
    val boldLemma = ImConfig.boldPattern
    val boldMatcher = boldLemma.matcher(ssb)
    while (boldMatcher.find()) {
        val linkText = boldMatcher.group()
        val placeholder = boldMatcher.group(1)
        // Bold markup is replaced by its first captured group, which is the inner text.
        val start = ssb.indexOf(linkText)
        ssb.replace(start, start + linkText.length, placeholder)
    }

    // 替换 Html 时的 link 链接
    val anchorLemma = ImConfig.anchorPattern
    val anchorMatcher = anchorLemma.matcher(ssb)
    while (anchorMatcher.find()) {
        val text = anchorMatcher.group()
        val href = anchorMatcher.group(1)
        // Each anchor is replaced by its href with any "href:" prefix removed, and that value is
        // recorded in extractLinks.
        val plainText = href.replace("href:","")
        val target = anchorMatcher.group(3)
        val start = ssb.indexOf(text)
        ssb.replace(start, start + text.length, plainText)
        extractLinks.add(plainText)
    }

    // plain 文本提取 url 链接
    val urlLemma = ImConfig.urlPattern
    val urlMatcher = urlLemma.matcher(ssb)
    while (urlMatcher.find()) {
        val urlString = urlMatcher.group()
        if (extractLinks.contains(urlString) || extractLinks.contains("http://$urlString")) continue
        val url = if (!urlString.startsWith("http")) "http://$urlString" else urlString
        val start = ssb.indexOf(urlString)
        ssb.replace(start, start + urlString.length, urlString)
    }

    return ssb.toString()
}

/**
 * Like the URL pass of buildRichText, but it attaches a plain URLSpan with the normalized address,
 * uses the icon without tinting, and adds no trailing space.
 */
fun linkifyUrls(message: String?): SpannableStringBuilder {

    val s = message ?: return SpannableStringBuilder()
    val ssb = SpannableStringBuilder(s)
    var lemmaOffset = 0

    val urlLemma = ImConfig.urlPattern
    val urlMatcher = urlLemma.matcher(ssb)
    while (urlMatcher.find()) {
        val urlMentionSpans = ssb.getSpans(urlMatcher.start(), urlMatcher.end(), LinkSpan::class.java)
        if (urlMentionSpans.isNotEmpty()) continue
        val urlString = urlMatcher.group()
        val url = if (!urlString.startsWith("http")) "http://$urlString"
        else urlString
        val start = ssb.indexOf(urlString, lemmaOffset)
        if (start == -1) continue
        val placeholder = KoalaEditTextView.placeholder + " " + urlString
        ssb.replace(start, start + urlString.length, placeholder)
        // Unlike buildRichText, the offset advances past the whole placeholder, so the next search
        // starts after the inserted text.
        lemmaOffset = start + placeholder.length

        var drawable = MyApp.instance.getDrawableById(R.drawable.svg_url_icon)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val span = OffsetImageSpan(drawable, 1)
        ssb.setSpan(span, start, start + 1,  Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        // The URLSpan carries the http-prefixed url, while the visible text keeps the original
        // match.
        ssb.setSpan(URLSpan(url), start, start + placeholder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return ssb
}

/** The builders above under the name most callers use (RichTextBuilder.buildRichText / build). */
object RichTextBuilder {
    /**
     * The fully qualified name calls the top-level function; an unqualified call with the same
     * arguments would resolve to this member and call itself.
     */
    fun buildRichText(identifier: String, text: String?, color: Int, bold: Boolean = true, click: Boolean = true,
                      gray: Boolean = false, clickToast: Boolean = true, extra: Boolean = false) =
        com.renrorel.coterie.ui.common.buildRichText(identifier, text, color, bold, click, gray, clickToast, extra)

    /**
     * Uses the defaults: bold, clickable, not gray, and showing the join prompt.
     */
    fun build(identifier: String, text: String?, color: Int) = buildRichText(identifier, text, color)
}

/**
 * A shorter name for htmlToPlainText with identical behavior.
 */
fun toPlainText(html: String?): String = htmlToPlainText(html)
