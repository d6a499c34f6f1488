package com.renrorel.coterie.widget.loading

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/**
 * The pull-to-refresh of a space's home: pulling the content down (while it can't scroll up)
 * moves it by half the drag and tells the state listeners how far, as a share of the refresh
 * height. Let go past that height, the content rests there and the refresh listener runs until
 * [setRefreshing] (false) puts it back.
 */
class AnnoyingRefresh @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface RefreshStateListener {
        /** [headHeight] is how far the content is pulled (px), [percent] that over the refresh height, up to 1. */
        fun onPulling(view: View, headHeight: Float, percent: Float)
        fun onRefreshStart()
        fun onRefreshFinish()
    }

    interface OnRefreshListener {
        fun onRefresh()
    }

    private val stateListeners = mutableListOf<RefreshStateListener>()
    private var refreshListener: OnRefreshListener? = null
    private var refreshHeight = 0f
    private var refreshing = false
    private var offset = 0f
    private var downY = 0f
    private var lastY = 0f
    private var dragging = false
    private var animator: ValueAnimator? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setRefreshHeight(height: Float) {
        refreshHeight = height
    }

    internal val pullHeight: Float get() = refreshHeight

    fun addRefreshStateListener(listener: RefreshStateListener) {
        stateListeners.add(listener)
    }

    fun setOnRefreshListener(listener: OnRefreshListener) {
        refreshListener = listener
    }

    fun isRefreshing(): Boolean = refreshing

    /** Shows (true) or ends (false) the refreshing state; the refresh listener is not called. */
    fun setRefreshing(refreshing: Boolean) {
        if (this.refreshing == refreshing) return
        this.refreshing = refreshing
        if (refreshing) {
            moveTo(refreshHeight)
            stateListeners.forEach { it.onRefreshStart() }
        } else {
            moveTo(0f)
            stateListeners.forEach { it.onRefreshFinish() }
        }
    }

    /** Starts a refresh as a release past the refresh height does. */
    fun startRefresh() {
        if (refreshing) return
        setRefreshing(true)
        refreshListener?.onRefresh()
    }

    /** Stops the running animation and forgets the listeners, when the screen's view goes. */
    fun release() {
        animator?.cancel()
        stateListeners.clear()
        refreshListener = null
    }

    internal fun pullTo(distance: Float) {
        offset = distance
        content()?.translationY = distance
        val percent = if (refreshHeight > 0) (distance / refreshHeight).coerceAtMost(1f) else 1f
        stateListeners.forEach { it.onPulling(this, distance, percent) }
    }

    private fun content(): View? = if (childCount > 0) getChildAt(0) else null

    /** A page's header (an AppBarLayout in the content) scrolled away scrolls back before a pull, as a list does. */
    private fun canChildScrollUp(): Boolean = content()?.let { content ->
        content.canScrollVertically(-1) ||
            content is ViewGroup && (0 until content.childCount).any { (content.getChildAt(it) as? AppBarLayout)?.let { bar -> bar.top < 0 } == true }
    } ?: false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || refreshing || canChildScrollUp()) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                lastY = ev.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (ev.y - downY > touchSlop && abs(ev.y - downY) > 0) {
                dragging = true
                lastY = ev.y
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || refreshing) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> return true
            MotionEvent.ACTION_MOVE -> {
                animator?.cancel()
                pullTo((offset + (event.y - lastY) / 2).coerceAtLeast(0f))
                lastY = event.y
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                if (refreshHeight > 0 && offset >= refreshHeight) startRefresh() else moveTo(0f)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun moveTo(target: Float) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(offset, target).apply {
            duration = 200
            addUpdateListener { pullTo(it.animatedValue as Float) }
            start()
        }
    }
}
