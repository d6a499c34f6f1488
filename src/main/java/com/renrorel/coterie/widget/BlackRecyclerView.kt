/*
 * Reports single taps that land on no child item, such as empty space below the last row, to an
 * OnBlankListener.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent

import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView

open class BlackRecyclerView : RecyclerView {

    private var blankListener: OnBlankListener? = null
    private var gestureDetector: GestureDetectorCompat? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * The detector is created only here, so blank taps are detected only after a listener is set.
     */
    fun setBlankListener(listener: OnBlankListener) {
        blankListener = listener
        gestureDetector = GestureDetectorCompat(
            this.context,
            SingleTapListener()
        )
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The detector returns true on the up event of a tap. If no child is under that point, the
        // tap is consumed; otherwise the event goes to normal RecyclerView handling.
        if (gestureDetector?.onTouchEvent(e) == true) {
            val v = findChildViewUnder(e.x, e.y)
            if (v == null) {
                blankListener?.onBlank()
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    interface OnBlankListener {
        fun onBlank()
    }

    class SingleTapListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = true
    }
}
