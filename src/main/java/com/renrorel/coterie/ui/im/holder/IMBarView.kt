/*
 * Draws one vote option as a centred, rounded, outlined bar with a fixed height of 24dp. Each of
 * the three constructors applies the same gravity and background, so the bar looks the same
 * whether it is built in code or inflated. setOption adds the label text after construction.
 */
package com.renrorel.coterie.ui.im.holder

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPxFloat as cornerRadius
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.roundedDrawable as roundedBackground
class IMBarView : LinearLayout {
    constructor(context: Context) : super(context) {
        gravity = Gravity.CENTER
        background = context.roundedBackground(cornerRadius(17f), dpToPx(1f), colorOf(R.color.color_758094_9), colorOf(R.color.color_FFFFFF))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        gravity = Gravity.CENTER
        background = context.roundedBackground(cornerRadius(17f), dpToPx(1f), colorOf(R.color.color_758094_9), colorOf(R.color.color_FFFFFF))
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        gravity = Gravity.CENTER
        background = context.roundedBackground(cornerRadius(17f), dpToPx(1f), colorOf(R.color.color_758094_9), colorOf(R.color.color_FFFFFF))
    }

    /**
     * The width comes from the normal measure pass, but the height is forced to 24dp whatever the
     * parent asks for. A WRAP_CONTENT or MATCH_PARENT height therefore has no effect.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, dpToPx(24f))
    }


    /**
     * Each call adds another TextView and does not remove earlier ones, so calling it twice shows
     * two labels. The horizontal padding is 16dp on each side.
     */
    fun setOption(opt: String) {
        val op = dpToPx(16f)
        setPadding(op, 0, op, 0)
        val textView = AppCompatTextView(context)
        textView.textSize = 12f
        textView.setTextColor(colorOf(R.color.color_758094))
        // The text is kept to one line with an end ellipsis, so a long option is cut off inside
        // the bar's width instead of growing the bar past its fixed height.
        textView.setSingleLine(true)
        textView.text = opt
        textView.ellipsize = TextUtils.TruncateAt.END
        addView(textView)
    }
}
