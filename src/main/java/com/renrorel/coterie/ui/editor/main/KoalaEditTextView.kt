/*
 * A paragraph block of the rich editor. It keeps its style in three plain fields and its links as
 * SpanHolder.Span spans in the text. To build html(), paragraphs() cuts the text at line breaks,
 * htmlOf encodes each piece and turns link spans into anchors, and the style fields pick the
 * wrapping tags. updateLink and setSelectionUrlSpan add links.
 */
package com.renrorel.coterie.ui.editor.main

import android.content.Context
import android.text.Spanned
import android.text.TextUtils
import android.text.style.URLSpan
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.coterie.model.LinkData

/**
 * A paragraph block of the rich editor. One style holds for the whole block: quote, heading 1 or 2,
 * or list (1 ordered, 2 bulleted); links are spans in the text.
 */
class KoalaEditTextView(context: Context) : AppCompatEditText(context), KBaseView {

    class Format {
        enum class Kind { BOLD, ITALIC, UNDERLINE, STRIKE, QUOTE, HEADING, LIST }
    }

    class SpanHolder {
        /**
         * The URLSpan's address is taken from linkData.url when the span is made; a null url gives
         * an empty one.
         */
        open class Span(val linkData: LinkData) : URLSpan(linkData.url ?: "")
    }

    class Spans {
        class LinkSpan(linkData: LinkData) : SpanHolder.Span(linkData)
        class Index(val start: Int, val end: Int)
    }

    /**
     * Only html() reads these fields. heading above 0 becomes the h level; list 1 is ordered, 2 is
     * bulleted, and any other value is plain.
     */
    private var quote = false
    private var heading = 0
    private var list = 0

    val content: String get() = text?.toString() ?: ""

    /** Told each selection change (start, end). */
    var onSelection: ((Int, Int) -> Unit)? = null

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        onSelection?.invoke(selStart, selEnd)
    }

    /** The link span under the selection, or null. */
    val selectionLinkData: LinkData?
        get() = linkSpans(selectionStart, selectionEnd).firstOrNull()?.linkData
    val linkData: List<LinkData> get() = linkSpans(0, length()).map { it.linkData }

    fun isQuote(): Boolean = quote
    fun headingLevel(): Int = heading
    fun headingType(): Int = heading
    fun listStyle(): Int = list
    fun listType(): Int = list

    fun setQuote(on: Boolean) { quote = on }
    fun setHeading(level: Int) { heading = level }
    fun setList(type: Int) { list = type }

    fun selectRange(start: Int, end: Int) {
        val n = length()
        setSelection(start.coerceIn(0, n), end.coerceIn(0, n))
    }

    /** The block's paragraphs as html text (links as anchors), split at line breaks. */
    fun paragraphs(): List<String> {
        val t = text ?: return emptyList()
        val out = ArrayList<String>()
        var start = 0
        // The <= check makes a text ending in a line break, or an empty text, still yield a final
        // empty paragraph. For example, "a\nb\n" gives ["a", "b", ""] and "" gives [""].
        while (start <= t.length) {
            var end = TextUtils.indexOf(t, '\n', start)
            if (end < 0) end = t.length
            out.add(htmlOf(t, start, end))
            start = end + 1
        }
        return out
    }

    fun splitParagraphs(): List<String> = paragraphs()

    /** Replaces the span's link (or links the selection) with the given address and text. */
    fun updateLink(span: SpanHolder.Span?, url: String, desc: String) {
        val e = text ?: return
        var start = selectionStart
        var end = selectionEnd
        // A span no longer in the text has a getSpanStart of -1, so it is ignored and the
        // selection is used instead.
        if (span != null && e.getSpanStart(span) >= 0) {
            start = e.getSpanStart(span)
            end = e.getSpanEnd(span)
            e.removeSpan(span)
        }
        // With no cursor the link goes at the end, and a reversed range becomes an insertion at
        // start.
        if (start < 0) start = length()
        if (end < start) end = start
        val shown = desc.ifEmpty { url }
        e.replace(start, end, shown)
        e.setSpan(Spans.LinkSpan(LinkData(url = url, title = shown)), start, start + shown.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    fun updateLink(url: String, desc: String) = updateLink(null, url, desc)

    /** Links the selected text; with nothing selected the link's text goes in at the cursor. */
    fun setSelectionUrlSpan(link: LinkData) {
        val e = text ?: return
        // With an empty or missing selection this falls back to updateLink, which inserts the
        // link's title, or its url, at the cursor.
        if (selectionStart < 0 || selectionEnd <= selectionStart) return updateLink(null, link.url ?: "", link.title ?: "")
        e.setSpan(Spans.LinkSpan(link), selectionStart, selectionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun html(): String {
        val ps = paragraphs()
        // A heading wins over a list, so a block with both is written as headings only. Each
        // paragraph becomes one element; for example, list 2 with "a\nb" gives
        // <ul><li>a</li><li>b</li></ul>.
        val body = when {
            heading > 0 -> ps.joinToString("") { "<h$heading>$it</h$heading>" }
            list == 1 -> ps.joinToString("", "<ol>", "</ol>") { "<li>$it</li>" }
            list == 2 -> ps.joinToString("", "<ul>", "</ul>") { "<li>$it</li>" }
            else -> ps.joinToString("") { "<p>$it</p>" }
        }
        return if (quote) "<blockquote>$body</blockquote>" else body
    }

    private fun linkSpans(start: Int, end: Int): List<SpanHolder.Span> =
        text?.getSpans(start, end, SpanHolder.Span::class.java)?.toList() ?: emptyList()

    private fun htmlOf(t: CharSequence, start: Int, end: Int): String {
        val sb = StringBuilder()
        val spanned = t as? Spanned
        var i = start
        // Spans are walked in start order, and i marks the text already written. An overlapping
        // span is cut to start at i, and one running past the paragraph is cut at end.
        spanned?.getSpans(start, end, SpanHolder.Span::class.java)?.sortedBy { spanned.getSpanStart(it) }?.forEach { s ->
            val ss = spanned.getSpanStart(s).coerceAtLeast(i)
            val se = spanned.getSpanEnd(s).coerceAtMost(end)
            // This skips spans left empty after cutting: ones that only touch the paragraph's
            // edge, or that lie wholly inside an earlier span.
            if (ss >= se) return@forEach
            sb.append(TextUtils.htmlEncode(t.subSequence(i, ss).toString()))
            sb.append("<a href=\"").append(TextUtils.htmlEncode(s.linkData.url ?: "")).append("\">")
                .append(TextUtils.htmlEncode(t.subSequence(ss, se).toString())).append("</a>")
            i = se
        }
        sb.append(TextUtils.htmlEncode(t.subSequence(i, end).toString()))
        return sb.toString()
    }

    companion object {
        /** Text that stands for a block's place when a paragraph is split around it. */
        const val placeholder = "\u200B"
    }

    fun setFocused(focused: Boolean) {
        if (focused) requestFocus() else clearFocus()
    }

    fun restoreFocus() = setFocused(true)
}
