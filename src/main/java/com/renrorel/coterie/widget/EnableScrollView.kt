/*
 * Scroll view whose scroll limits relate to a title height and an editor container child.
 * forceScrollY writes the title height straight into the scroll offset unless resetScroll has
 * already run. getContainerInVisibleHeight measures how much of the editor container lies below
 * the visible area. Touch events are logged and then handled as usual.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.ui.editor.main.EditorContainer
import com.renrorel.coterie.utils.LogUtils

open class EnableScrollView : ScrollView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Set by resetScroll and never cleared here; after that, forceScrollY does nothing.
     */
    private var scrollZeroed: Boolean = false

    //title 固定时的高度
    private var titleHeight: Int = 51f.dp()
    fun setTitleHeight(hei: Int) {
        titleHeight = hei
    }

    private val visibleRect = Rect()
    /**
     * Sets the offset through reflection instead of scrollTo, so onScrollChanged and scroll
     * listeners are not called; any throwable is rethrown unchanged.
     */
    fun forceScrollY() {
        try {
            if (scrollZeroed) return
            // 通过反射直接修改 mScrollY 的值
            val field = View::class.java.getDeclaredField("mScrollY")
            LogUtils.log("scrollTempTop2 before ${field.get(this)}")
            field.isAccessible = true
            field.setInt(this, titleHeight)
            field.isAccessible = false
            LogUtils.log("scrollTempTop2 after ${field.get(this)}")
        } catch (e: Throwable) {
            throw e
        }
    }

    /** Lays the content out again and shows it from the top, the title included. */
    fun refresh() {
        requestLayout()
        scrollTo(0, 0)
    }

    fun resetScroll() {
        scrollZeroed = true
        LogUtils.log("scrollZero")
        scrollY = 0
    }

    /**
     * True when nothing of the editor container lies below the visible area.
     */
    private val needIntercept: Boolean
        get() {
            return getContainerInVisibleHeight() == 0
        }

    fun getRect(): Rect {
        return visibleRect
    }
    /**
     * Fills the shared visibleRect, so getRect returns this last result; e.g. a container measured
     * at 800 with a visible bottom of 500 gives 300 hidden.
     */
    private fun getContainerInVisibleHeight(): Int {
        val rect = getRect()
        findViewById<EditorContainer>(ViewIds.Id.koala_rich_editor_container).getLocalVisibleRect(rect)
        val editorContainer = findViewById<EditorContainer>(ViewIds.Id.koala_rich_editor_container)
        return editorContainer.measuredHeight - rect.bottom
    }
    /**
     * Title height plus the hidden part of the container.
     */
    private fun getMaxScrollY(): Int {
        return titleHeight + getContainerInVisibleHeight()
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        handleTouch(ev)
        return super.onTouchEvent(ev)
    }

    private fun handleTouch(event: MotionEvent) {
        LogUtils.log(this)
    }
}
