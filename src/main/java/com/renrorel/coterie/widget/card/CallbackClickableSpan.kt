package com.renrorel.coterie.widget.card

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Clickable span that runs the supplied lambda on each click.
 */
internal class CallbackClickableSpan(
    private val method: () -> Unit
) : ClickableSpan() {

    override fun onClick(widget: View) {
        method()
    }

    // Leaves the paint untouched, so the span is not styled as a link
    override fun updateDrawState(ds: TextPaint) {
    }
}
