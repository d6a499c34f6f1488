/*
 * Turns touches into one tap callback. onDown claims each gesture, so the detector sees its later
 * events, and a confirmed single tap (not the first half of a double tap) runs onClick. When
 * canGesture is false, onTouchEvent returns false without feeding the detector, so the view does
 * not consume the touch.
 */
package com.renrorel.coterie.ui.home.coterie.live

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** The layer over the live picture: a tap runs the click function while gestures are on. */
class GestureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    View(context, attrs, defStyleAttr) {

    private var canGesture = true
    private var onClick: (() -> Unit)? = null
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onClick?.invoke()
            return true
        }
    })

    fun setOnclickFunction(function: () -> Unit) {
        onClick = function
    }

    fun setCanGesture(can: Boolean) {
        canGesture = can
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = canGesture && detector.onTouchEvent(event)
}
