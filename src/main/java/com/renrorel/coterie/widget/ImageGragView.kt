package com.renrorel.coterie.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

/**
 * The photo preview's drag-to-close frame: the target view (the photo on show) follows a downward
 * drag of one finger; let go past a quarter of the frame's height, the screen closes, otherwise the
 * photo slides back.
 */
class ImageGragView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var target: View? = null
    private var downY = 0f
    private var dragging = false

    fun setTargetView(view: View) {
        target = view
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.rawY
                dragging = false
            }
            MotionEvent.ACTION_MOVE ->
                if (ev.pointerCount == 1 && ev.rawY - downY > touchSlop) dragging = true
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val view = target ?: return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> view.translationY = (ev.rawY - downY).coerceAtLeast(0f)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (view.translationY > height / 4f) {
                    (context as? Activity)?.finish()
                } else {
                    view.animate().translationY(0f).start()
                }
            }
        }
        return true
    }
}
