package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Holds a text and cuts the extra line spacing that a TextView adds under its last line, so the
 * text's bottom lines up with the container's.
 */
class TextExtraSpaceContainer2 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val text = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is TextView } as? TextView ?: return
        val extra = text.lineSpacingExtra.toInt()
        if (extra > 0 && text.lineCount > 0) setMeasuredDimension(measuredWidth, (measuredHeight - extra).coerceAtLeast(0))
    }
}
