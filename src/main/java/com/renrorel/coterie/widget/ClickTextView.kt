/*
 * Provides a text view that never scrolls or reports focusable content and whose focusability
 * follows text selectability. Touches count as handled only when the text is selectable or linkHit
 * was set. It also picks a cursor drawable from the space left below the last line.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.coterie.R
import com.renrorel.coterie.widget.LinkMovementHelper as MovementMethods
import com.renrorel.coterie.extension.dpToPx

open class ClickTextView : EmojiAppCompatTextView {

    var linkHit = false

    private var longClickFunction: ((View, Point) -> Unit)? = null

    constructor(context: Context) : super(context) {
        movementMethod = MovementMethods.getInstance()
        isFocusable = isTextSelectable
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        movementMethod = MovementMethods.getInstance()
        isFocusable = isTextSelectable
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        movementMethod = MovementMethods.getInstance()
        isFocusable = isTextSelectable
    }

    /**
     * linkHit is cleared first. For non-selectable text, the touch counts as handled only if
     * linkHit became true during super.onTouchEvent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        linkHit = false
        val res = super.onTouchEvent(event)
        return if (isTextSelectable) {
            res
        } else {
            linkHit
        }
    }

    //屏蔽滚动，外部调用的 scrollTo() 方法也不会生效
    override fun scrollTo(x: Int, y: Int) {
    }

    override fun scrollBy(x: Int, y: Int) {
    }

    override fun hasFocusable(): Boolean {
        return false
    }

    fun setOnLongClickFunction(block: (View, Point) -> Unit) {
        this.longClickFunction = block
    }

    /**
     * This value persists between calls and is only recomputed when the measured height equals the
     * layout height.
     */
    private var descentOffset = 0
    private val minPaddingPx = context.dpToPx(1f)

    //更新 TextView 里光标的样式，并返回最后一行 descent 以下的剩余高度
    fun updateCursorDrawable(): Int {
        val lineCount = lineCount
        if (lineCount - 1 >= 0) {
            val myLayout = layout
            var lineTop = 0
            val r = Rect()
            // getLineBounds returns the baseline, so bottom 120, baseline 100 and descent 8 give
            // 12px. That exceeds 1dp (3px at 3x).
            lineTop = getLineBounds(lineCount - 1, r)
            if (measuredHeight == layout.height) {
                descentOffset = r.bottom - lineTop - myLayout.paint.fontMetricsInt.descent
            }
        }
        // Any exception from the reflective set is caught, and the offset is still returned.
        try {
            val clazz: Class<*> = TextView::class.java
            val field = clazz.getDeclaredField("mCursorDrawableRes")
            field.isAccessible = true
            if (descentOffset > minPaddingPx) { //当超出 1.dp2px() 时
                field.set(this, R.drawable.text_cursor_no_reduce_padding)
            } else {
                field.set(this, R.drawable.text_cursor_normal)
            }
        } catch (exception: Exception) {
        }
        return descentOffset
    }
}
