/*
 * Clickable span that invokes its optional callback on tap and keeps ClickableSpan's default
 * drawing.
 */
package com.renrorel.coterie.utils

import android.text.style.ClickableSpan
import android.view.View

class FunctionClickSpan(private val function: (() -> Unit)?) :
        ClickableSpan() {

    override fun onClick(widget: View) {
        function?.invoke()
    }

}
