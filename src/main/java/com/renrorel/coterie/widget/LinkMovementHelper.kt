/*
 * Lets the links in a text be tapped, and records whether a touch hit one. On down and up events
 * over a ClickTextView with a layout, it maps the touch point to a character offset and sets
 * linkHit to whether a ClickableSpan covers that offset. The superclass still handles the link tap
 * itself.
 */
package com.renrorel.coterie.widget

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/** Lets the links of a text be tapped; a ClickTextView learns whether a touch hit a link (linkHit). */
open class LinkMovementHelper : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (widget is ClickTextView && (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_UP)) {
            val layout = widget.layout
            if (layout != null) {
                // Turns view coordinates into layout coordinates by taking off the padding and
                // adding the scroll.
                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                widget.linkHit = buffer.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty()
            }
        }
        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        /**
         * One instance is created on first use and shared.
         */
        private val shared by lazy { LinkMovementHelper() }

        fun getInstance(): LinkMovementHelper = shared
    }
}
