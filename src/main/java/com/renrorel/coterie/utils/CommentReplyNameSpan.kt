/*
 * Span that only turns on bold when drawn and leaves the paint color unchanged.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ForegroundColorSpan

/** 回复名称型 span：加粗 */
class CommentReplyNameSpan(color: Int) : ForegroundColorSpan(color) {
    override fun updateDrawState(ds: TextPaint?) {
        ds?.isFakeBoldText = true
    }
}
