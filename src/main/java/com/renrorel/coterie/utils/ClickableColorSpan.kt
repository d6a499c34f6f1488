/*
 * Clickable span that runs its optional callback on tap and draws its text bold in the given
 * color, replacing ClickableSpan's default link styling.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class ClickableColorSpan(private val function: (() -> Unit)?, private val color: Int) : ClickableSpan() {

    override fun onClick(widget: View) {
        function?.invoke()
    }

    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = color // 设置文本颜色
        ds?.isFakeBoldText = true // 粗体
    }

}
