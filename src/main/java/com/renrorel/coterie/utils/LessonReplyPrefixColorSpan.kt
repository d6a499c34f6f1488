/*
 * Reply-prefix span that always draws in colorAssistText from app resources, so its constructor
 * color has no effect on drawing.
 */
package com.renrorel.coterie.utils

import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf

class LessonReplyPrefixColorSpan(color: Int) : ForegroundColorSpan(color) {
    override fun updateDrawState(ds: TextPaint?) {
        ds?.color = MyApp.instance.colorOf(R.color.colorAssistText)
    }
}
