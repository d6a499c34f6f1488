/*
 * Draws one anti-aliased filled circle centred in the view, with a radius of half its width, in
 * the color_B7B7B7 colour; the paint is created on first use in onDraw.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf as resColor

class DotView : View {

    val paint by lazy {
        Paint().apply {
            isAntiAlias = true
            color = resColor(R.color.color_B7B7B7)
        }
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(
            this.width / 2.0f,
            this.height / 2.0f,
            this.width / 2.0f,
            paint
        )
    }
}
