package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColor

/**
 * RelativeLayout that draws evenly spaced horizontal rules over its background, each rule split
 * into three segments like ScreenShotBGTextView. The number of rules comes from the measured
 * height plus 24dp, divided by a 31dp target spacing.
 */
class ScreenShotBgViewGroup @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    private val paint = Paint()
    private var lineCount = 0
    private var lineY = 0f
    private var lineSpacing = 0

    init {
        setWillNotDraw(false)
        // Sets the target distance between rules, which is used only to decide how many rules fit.
        lineSpacing = dpToPx(context!!, 31f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = getColor(context!!, R.color.color_F0F9FF)
        paint.strokeWidth = 2f
        lineY = 0f
        // Uses integer division. At density 1 with height 100, (100+24)/31 gives 4 rules.
        lineCount = (measuredHeight + dpToPx(context, 24f)) / lineSpacing
        // This return prevents division by zero in the step below when the view is shorter than
        // 7dp.
        if (lineCount == 0) return
        // The first rule sits one step minus 12dp down. In the 100px example, the step is
        // 124/4=31, so rules fall at 19, 50, 81 and 112.
        lineY = ((measuredHeight + dpToPx(context, 24f)) / lineCount).toFloat() - dpToPx(context, 12F)
        // Each rule is split into three segments with small gaps
        for (i in 1..lineCount) {
            canvas.drawLine(0f, lineY, dpToPx(context, 11f).toFloat(), lineY, paint)
            canvas.drawLine((dpToPx(context, 11f).toFloat()) + 2, lineY, (dpToPx(context, 18f).toFloat()), lineY, paint)

            canvas.drawLine((dpToPx(context, 18f).toFloat()) + 2, lineY, measuredWidth.toFloat() + paddingRight, lineY, paint)
            // The step is integer-divided, so a remainder is dropped rather than spread across
            // rules.
            lineY += (measuredHeight + dpToPx(context, 24f)) / lineCount
        }
    }
}
