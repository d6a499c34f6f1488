/*
 * Draws evenly spaced horizontal rules across this RelativeLayout, behind its children, since
 * onDraw paints the layout's own content. The count is how many whole 31dp bands fit in the
 * measured height, and the spacing then spreads that count over the full height. Each rule is
 * three segments with 2px gaps after 11dp and 18dp.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.colorOf as getColorCompat

class ScreenShotViewGroup @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val linePaint = Paint()

    private var lineHeight = 0
    private var lineCount: Int = 0
    private var lineSpacing: Float = 0f

    init {
        setWillNotDraw(false)
        lineHeight = dp(context!!, 31F)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        linePaint.apply {
            color = context!!.getColorCompat(R.color.color_F0F9FF)
            strokeWidth = 2F
        }

        lineSpacing = 0F
        // Height 1000 with lineHeight 93 gives 10 bands and spacing 100, so rules at 100 through
        // 900; under one band the loop draws none.
        lineCount = measuredHeight / lineHeight
        lineSpacing = measuredHeight / lineCount.toFloat()

        for (i in 1 until lineCount) {
            canvas.drawLine(0F, lineSpacing, dp(context, 11F).toFloat(), lineSpacing, linePaint)
            canvas.drawLine(dp(context, 11F).toFloat() + 2F, lineSpacing, dp(context, 18F).toFloat(), lineSpacing, linePaint)
            canvas.drawLine(dp(context, 18F).toFloat() + 2F, lineSpacing, measuredWidth + paddingRight.toFloat(), lineSpacing, linePaint)

            lineSpacing += measuredHeight / lineCount.toFloat()
        }
    }
}
