/*
 * Reply-name span that draws bold in colorContentText from app resources, whatever color it was
 * constructed with.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf

/** 昵称型 span：加粗 + 正文颜色 */
class ReplyNameColorSpan(color: Int) : ForegroundColorSpan(color) {
    override fun updateDrawState(ds: TextPaint?) {
        ds?.isFakeBoldText = true
        ds?.color = MyApp.instance.colorOf(R.color.colorContentText)
    }
}
