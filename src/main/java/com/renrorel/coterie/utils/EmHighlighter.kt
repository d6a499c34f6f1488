/*
 * Turns text marked with <em>…</em> tags into coloured keywords. parseEmTags scans the raw string
 * and records each tag pair's keyword and offsets in a HighlightResult. highlightEmTags first
 * unescapes HTML entities and then parses. It removes the tags from the result's
 * SpannableStringBuilder from front to back and colours each keyword, shifting each offset by what
 * earlier removals took out.
 */
package com.renrorel.coterie.utils

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.apache.commons.lang.StringEscapeUtils

object EmHighlighter {

    /**
     * 解析 <em> 标签的位置和关键字
     */
    fun parseEmTags(content: String): HighlightResult {
        val emTagIndex = content.indexOf("<em>")
        val emTagCloseIndex = content.indexOf("</em>", emTagIndex)
        // Returns with no matches when there is no opening tag, or no closing tag after it.
        if (emTagIndex == -1 || emTagCloseIndex == -1) return HighlightResult(content)

        val emList = arrayListOf<EmHighlight>()
        var emStartIndex = content.indexOf("<em>")

        while (emStartIndex != -1) {
            val emKeyStart = emStartIndex + 4
            val emKeyEnd = content.indexOf("</em>", emKeyStart)
            if (emKeyEnd > 0) {
                val key = content.substring(emKeyStart, emKeyEnd)
                // endIndex is exclusive, just past "</em>": in "a<em>b</em>c" the key is "b", the
                // start is 1 and the end is 11.
                emList.add(EmHighlight(emStartIndex, emKeyEnd + 5, key))
                emStartIndex = if (emKeyEnd + 5 < content.length) {
                    content.indexOf("<em>", emKeyEnd + 5)
                } else {
                    -1
                }
            } else {
                emStartIndex = -1
            }
        }
        return HighlightResult(content, emList)
    }

    /**
     * 关键字高亮
     */
    fun highlightEmTags(content: String, color: Int, topic: Boolean): HighlightResult {
        // Unescaping before parsing makes the offsets refer to the unescaped text that the
        // spannable holds.
        val highlightContent = StringEscapeUtils.unescapeHtml(content)
        val highlightResult = parseEmTags(highlightContent)
        var addLength = 0
        highlightResult.emList.forEach {
            var key = it.key
            if (topic) key = "#$key"
            highlightResult.spannable.replace(it.startIndex - addLength,
                    it.endIndex - addLength,
                    key)
            highlightResult.spannable.setSpan(ForegroundColorSpan(color),
                    it.startIndex - addLength,
                    it.startIndex - addLength + key.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // Each pair removes 9 tag characters (4 + 5), and a topic adds back one "#", so 8. In
            // "<em>a</em><em>b</em>", the second match at 10 is written at 10 - 9 = 1.
            addLength += if (topic) 8 else 9
        }
        return highlightResult
    }
}
