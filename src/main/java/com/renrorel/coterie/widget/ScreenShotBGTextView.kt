/*
 * Text view that draws light horizontal rules between its text lines, each rule split into three
 * segments separated by 2px gaps. Each constructor calls setWillNotDraw(false) so that onDraw
 * runs. The rules are drawn after the text, so they paint over it.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.colorOf as getColor

class ScreenShotBGTextView : ClickTextView {
    private val paint = Paint()
    private val lineBounds = Rect()

    constructor(context: Context) : super(context, null) {
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.color = getColor(context!!, R.color.color_F0F9FF)
        paint.strokeWidth = 2f
        val count = lineCount
        // Text with zero or one line gets no rules.
        if (count <= 1) {
            return
        }
        // Between text lines, draw a rule split into three segments with small gaps
        for (i in 1 until count) {
            getLineBounds(i, lineBounds)
            // Segments run from 0 to 11dp, from 11dp+2px to 18dp, and from 18dp+2px to the line's
            // right edge plus paddingRight.
            canvas.drawLine(0f, lineBounds.top.toFloat() - (lineSpacingExtra / 2), dpToPx(context, 11f).toFloat(), lineBounds.top.toFloat() - (lineSpacingExtra / 2), paint)
            canvas.drawLine((dpToPx(context, 11f).toFloat()) + 2, lineBounds.top.toFloat() - (lineSpacingExtra / 2), (dpToPx(context, 18f).toFloat()), lineBounds.top.toFloat() - (lineSpacingExtra / 2), paint)

            canvas.drawLine((dpToPx(context, 18f).toFloat() + 2), lineBounds.top.toFloat() - (lineSpacingExtra / 2), (lineBounds.right.toFloat() + paddingRight).toFloat(), lineBounds.top.toFloat() - (lineSpacingExtra / 2), paint)
        }
    }
}
