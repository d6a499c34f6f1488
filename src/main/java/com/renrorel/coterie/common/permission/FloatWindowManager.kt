package com.renrorel.coterie.common.permission

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Holds the one floating view of the app (an AVCallFloatView) and shows it over the content of
 * the activity on top. The view moves with the top activity: show(activity) re-attaches it.
 */
class FloatWindowManager private constructor() {

    lateinit var view: AVCallFloatView
        private set

    /** True from show(..) until dismiss(), also while hidden. */
    var isWindowShowing = false
        private set

    private var activity: Activity? = null
    private val pending = ArrayList<() -> Unit>()

    /** Shows the view that create() returns over the activity's content. */
    fun show(activity: Activity, create: () -> AVCallFloatView) {
        detach()
        view = create()
        this.activity = activity
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
        isWindowShowing = true
        view.post { pending.forEach { it() }; pending.clear() }
    }

    /** Runs block once the view shown last is laid out. */
    fun postShow(block: () -> Unit) {
        pending.add(block)
    }

    /** Shows the view again after hide(). */
    fun show() {
        if (isWindowShowing) view.visibility = android.view.View.VISIBLE
    }

    /** Hides the view and keeps it. */
    fun hide() {
        if (isWindowShowing) view.visibility = android.view.View.GONE
    }

    /** Removes the view. */
    fun dismiss() {
        detach()
        isWindowShowing = false
        activity = null
    }

    private fun detach() {
        if (isWindowShowing) (view.parent as? ViewGroup)?.removeView(view)
    }

    companion object {
        private val instance = FloatWindowManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
