package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout

/**
 * Tells its listener when the soft keyboard opens or closes, with the keyboard's height: the part
 * of the window's root view that the visible frame no longer covers.
 */
class KeyboardListenerLayout : FrameLayout {

    private var listener: Keyboard.Listener? = null
    private var lastHeight = 0

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val root = rootView
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        val height = (root.height - frame.bottom).coerceAtLeast(0)
        // Less than a sixth of the screen is a system bar, not a keyboard.
        val keyboardHeight = if (height > root.height / 6) height else 0
        if (keyboardHeight != lastHeight) {
            lastHeight = keyboardHeight
            listener?.onChanged(keyboardHeight > 0, keyboardHeight)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setKeyboardListener(listener: Keyboard.Listener) {
        release()
        this.listener = listener
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /** Stops listening; the view may be torn down afterwards. */
    fun release() {
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        listener = null
    }

    class Keyboard {
        interface Listener {
            fun onChanged(isActive: Boolean, keyboardHeight: Int)
        }
    }
}
