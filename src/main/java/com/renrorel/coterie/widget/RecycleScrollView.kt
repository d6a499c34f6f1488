/*
 * Scroll view that inflates the rich-editor scroll layout into itself, then loads or recycles
 * images in an enclosing KoalaRichEditorView as they come into or leave view. Each scroll change
 * cancels any pending check and schedules a new one 200 ms later, so the check runs only once
 * scrolling has paused that long. The check walks up the parents to the nearest
 * KoalaRichEditorView. For each KoalaImageView in its allViews, it loads the image when part of it
 * is visible and recycles it when none is. Detaching from the window cancels a pending check.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewParent
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.editor.main.KoalaImageView
import com.renrorel.coterie.ui.editor.main.KoalaRichEditorView
import com.renrorel.coterie.utils.LogUtils
import java.lang.ref.SoftReference

class RecycleScrollView : EnableScrollView {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private val scrollHandler =
        ScrollHandler(Looper.getMainLooper())

    private fun findEditorView(parent: ViewParent?): KoalaRichEditorView? {
        return if (parent != null) {
            // Returns the nearest ancestor that is a KoalaRichEditorView, or null when the top of
            // the hierarchy is reached.
            parent as? KoalaRichEditorView ?: findEditorView(parent.parent)
        } else {
            null
        }
    }


    override fun onFinishInflate() {
        super.onFinishInflate()
        inflateContent()
    }

    private fun inflateContent() {
        LayoutInflater.from(context).inflate(R.layout.layout_rich_editor_scroll, this, true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Drops a pending check so that it does not run after the view has left the window.
        scrollHandler.removeMessages(scrollCheckWhat)
    }


    // Once scrolling settles, updates the editor's images according to their visibility
    inner class ScrollHandler(looper: Looper) : Handler(looper) {
        private val viewRef = SoftReference(this@RecycleScrollView)

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)

            if (viewRef.get() == null) return

            if (msg?.what != scrollCheckWhat) return

            // The search starts at this scroll view's parent.
            val editor = findEditorView(parent)
            editor?.allViews?.forEach {
                if (it is KoalaImageView) {
                    val rect = Rect()
                    // getLocalVisibleRect returns false when no part of the image is on screen.
                    // Images only load or recycle when their state changes, so repeated checks
                    // leave correct ones alone.
                    val visible = it.getLocalVisibleRect(rect)
                    LogUtils.log(msg = visible.toString())
                    if (visible && !it.isLoaded) {
                        it.load()
                    } else if (!visible && it.isLoaded) {
                        it.recycle()
                    }
                }
            }
        }

    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        // Removing the pending message first makes this a debounce: scroll events at 0, 100 and
        // 250 ms leave a single check, at 450 ms.
        scrollHandler.removeMessages(scrollCheckWhat)
        scrollHandler.sendMessageDelayed(Message.obtain().apply {
            what = scrollCheckWhat
        }, 200)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private var scrollCheckWhat = 1002
    }
}
