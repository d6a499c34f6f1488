/*
 * An emoji-capable edit field that tracks @mentions as spans. Its TextWatcher does two jobs: it
 * asks the AtInputListener for a member when a single "@" is typed, and it drops any mention whose
 * text no longer matches. insertUser writes "@nickname " and marks it with two spans, a Mention
 * that holds the user id and exact text and a colour span for display. htmlText walks the Mention
 * spans in text order and escapes everything, wrapping each mention in DraftManager's mention tag.
 */
package com.renrorel.coterie.ui.common

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.emoji.widget.EmojiAppCompatEditText
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.ui.editor.DraftManager
import com.renrorel.coterie.ui.login.UserInfo
import com.renrorel.coterie.widget.dialog.AtInputListener

/**
 * A comment field with @mentions: typing "@" asks the listener for a member, insertUser puts the
 * member in as one coloured "@name", and htmlText gives the text with each mention as the rich
 * text's mention tag (what buildRichText reads back).
 */
class AtEditText @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null
) : EmojiAppCompatEditText(context, attrs) {

    /**
     * The colour of 0 makes this span a plain marker; the visible colour is the separate span kept
     * in colour, so both can be removed together.
     */
    private class Mention(val userId: String) : ForegroundColorSpan(0) {
        var name = ""
        var colour: ForegroundColorSpan? = null
    }

    private var inputListener: AtInputListener? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // count == 1 means a single typed character, so pasting "@abc" does not call the
                // listener.
                if (count == 1 && s?.getOrNull(start) == '@') inputListener?.onAtInput()
            }
            override fun afterTextChanged(s: Editable?) {
                // A mention that was edited into is plain text again.
                s ?: return
                s.getSpans(0, s.length, Mention::class.java).forEach {
                    val text = s.subSequence(s.getSpanStart(it), s.getSpanEnd(it))
                    // Example: after inserting "@Ann", deleting the last "n" leaves "@An", which
                    // differs from name, so both spans are removed.
                    if (!text.startsWith("@") || text.length < 2 || text.toString() != it.name) {
                        s.removeSpan(it)
                        it.colour?.let { c -> s.removeSpan(c) }
                    }
                }
            }
        })
    }

    fun setInputListener(listener: AtInputListener) {
        inputListener = listener
    }

    /** Puts "@nickname " at the cursor, in place of an "@" typed just before it. */
    fun insertUser(coterieId: String, user: UserInfo) {
        val editable = text ?: return
        var start = selectionStart.coerceAtLeast(0)
        // Example: in "hi @" with the cursor at 4, start becomes 3, so the typed "@" is replaced
        // rather than doubled.
        if (start > 0 && editable[start - 1] == '@') start--
        val name = "@${user.nickname ?: ""}"
        // Replaces any selected text; the trailing space lies outside the span.
        editable.replace(start, selectionEnd.coerceAtLeast(start), "$name ")
        val span = Mention(user.id ?: "")
        span.name = name
        val colour = ForegroundColorSpan(context.colorOf(R.color.colorAccent))
        span.colour = colour
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the mention out of the span.
        editable.setSpan(span, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        editable.setSpan(colour, start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Puts the cursor after the trailing space.
        setSelection(start + name.length + 1)
    }

    /** The text, HTML-escaped, with each mention as <mention id="userId">@name</mention>. */
    val htmlText: String
        get() {
            val editable = text ?: return ""
            val tag = DraftManager.mentionTag()
            // getSpans does not return spans in position order, so they are sorted by where they
            // start.
            val mentions = editable.getSpans(0, editable.length, Mention::class.java).sortedBy { editable.getSpanStart(it) }
            val out = StringBuilder()
            var last = 0
            mentions.forEach {
                val start = editable.getSpanStart(it)
                val end = editable.getSpanEnd(it)
                // Text between mentions is escaped too: "a<b @Ann" gives "a&lt;b " followed by the
                // tagged "@Ann".
                out.append(TextUtils.htmlEncode(editable.substring(last, start)))
                out.append("<$tag id=\"${TextUtils.htmlEncode(it.userId)}\">")
                    .append(TextUtils.htmlEncode(editable.substring(start, end))).append("</$tag>")
                last = end
            }
            out.append(TextUtils.htmlEncode(editable.substring(last)))
            return out.toString()
        }
}
