/*
 * Styles linked text with a given color and optional fake bold; a tap either passes the url to
 * ImageParser.handleUrl or toasts the identifier.
 */
package com.renrorel.coterie.ui.common

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.renrorel.coterie.utils.ImageParser
import com.renrorel.coterie.utils.show as showToast

class LinkSpan(
    private val identifier: String,
    private val url: String,
    private val color: Int,
    private val bold: Boolean,
    private val click: Boolean,
    private val clickToast: Boolean
) : ClickableSpan() {

    override fun onClick(widget: View?) {
        val context = widget?.context ?: return

        // click takes precedence over clickToast; with both false, a tap does nothing.
        if (click) {
            ImageParser.handleUrl(url)
        } else if (clickToast) {
            context.showToast(identifier)
        }
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = color
        ds?.isFakeBoldText = bold
    }
}
