/*
 * Keeps the caller's whole text in full and reworks the shown text on each measure. It tries
 * candidate texts in a StaticLayout against maxLines and shortens the head until head + ellipsis +
 * the last keep characters fit. The cutting flag lets onMeasure set the cut text without replacing
 * full. Nothing is cut until setEllipsis gives a keep above zero.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that, when its text runs past maxLines, cuts it before its last [setEllipsis] count
 * of characters and puts the ellipsis there, so the end of the text (a count of days, say) always
 * shows.
 */
class EllipsisTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var ellipsis = "…"
    private var keep = 0
    /**
     * Starts as whatever text the view holds once construction finishes.
     */
    private var full: CharSequence = text
    private var cutting = false

    fun setEllipsis(ellipsis: String, keep: Int) {
        this.ellipsis = ellipsis
        this.keep = keep
        requestLayout()
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // A text set by a caller replaces full. The cut text that onMeasure sets while cutting
        // does not.
        if (!cutting) full = text ?: ""
        super.setText(text, type)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        // No cut when keep is 0 or less, the width is unknown, or the text is no longer than keep.
        if (keep <= 0 || width <= 0 || full.length <= keep) return
        val shown = if (fits(full, width)) {
            full
        } else {
            val tail = full.subSequence(full.length - keep, full.length)
            var end = full.length - keep
            // For 20 characters with keep 3, end starts at 17 and falls until the text fits. At 0
            // the result is the ellipsis and tail, even if that still overflows.
            while (end > 0 && !fits(TextUtils.concat(full.subSequence(0, end), ellipsis, tail), width)) end--
            TextUtils.concat(full.subSequence(0, end), ellipsis, tail)
        }
        // Skips setting an unchanged text, which would request layout again.
        if (shown.toString() == text.toString()) return
        cutting = true
        text = shown
        cutting = false
        // Measures again so the size matches the shortened text.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    @Suppress("DEPRECATION")
    private fun fits(text: CharSequence, width: Int) =
        StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineSpacingExtra, includeFontPadding)
            .lineCount <= maxLines
}
