/*
 * Shows a custom message banner that slides down from the top of the current activity and slides
 * back up on its own or when swiped. Each instance inflates one toast view up front, and callers
 * set text, icon and tint before calling show. show attaches the view to the given parent or to
 * the window's decor view, animates it in and schedules animateOut. The fields shown, hidden and
 * lastHideTime hold the state that isShowing reports. Without an activity context, the same view
 * is handed to a system Toast instead.
 */
package com.renrorel.coterie.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.PointF
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.drawableOf as getDrawable
import com.renrorel.coterie.extension.statusBarHeight
import java.lang.ref.SoftReference
import kotlin.math.abs

class ToastHelper {

    /**
     * Time from show to the end of the slide-out for LENGTH_LONG text, with animateOut posted at
     * 3500 − 500 = 3000 ms.
     */
    private val showDuration = 3500L
    /**
     * The same total for LENGTH_SHORT text, with animateOut posted at 2000 − 500 = 1500 ms.
     */
    private val longShowDuration = 2000L
    /**
     * Length of both slide animations and of the grace period in isShowing after a hide.
     */
    private val animDuration = 500L

    /**
     * Inflated from the top activity when one is available. Otherwise the application context is
     * used, and show then falls back to a system Toast because the view's context is not an
     * Activity.
     */
    private val toastView: View = MyApp.instance.topActivity.get().let { act ->
        if (act == null) {
            LayoutInflater.from(MyApp.instance).inflate(R.layout.widget_toast, null, false)
        } else {
            LayoutInflater.from(act).inflate(R.layout.widget_toast, null, false)
        }
    }.apply {
        isClickable = true
        isFocusableInTouchMode = true
    }
    private val imageView: ImageView
    private val textView: TextView
    private val rootView: View

    /**
     * A finger movement of more than 3 dp from the down point on either axis dismisses the banner.
     */
    private val touchSlop = dpToPx(MyApp.instance, 3f)
    /**
     * Places the banner just below the status bar; the same margin is added when hiding it fully
     * above the screen.
     */
    private val topMarginPx = statusBarHeight(MyApp.instance) + dpToPx(MyApp.instance, 1f)
    private val minHeightPx = dpToPx(MyApp.instance, 60f)

    /**
     * Set on ACTION_DOWN; a move without a recorded down point is measured from (0, 0).
     */
    private var touchDownPoint: PointF? = null

    private var duration: Int = Toast.LENGTH_SHORT

    /**
     * shown is true from show until animateOut. hidden lets animateOut run only once per instance,
     * so a swipe and the timer cannot both start a slide-out.
     */
    private var shown = false
    private var hidden = false
    private var lastHideTime = 0L

    init {
        toastView.setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDownPoint = PointF(
                            motionEvent.x, motionEvent.y
                        )
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val currentTouchPoint = touchDownPoint ?: PointF(0.0f, 0.0f)
                        if (abs(motionEvent.x - currentTouchPoint.x) > touchSlop ||
                            abs(motionEvent.y - currentTouchPoint.y) > touchSlop
                        ) {
                            animateOut()
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false
            }
        })
        imageView = toastView.findViewById(R.id.image_view)
        textView = toastView.findViewById(R.id.text_view)
        rootView = toastView.findViewById(R.id.root_view)
    }

    fun isShowing(): Boolean {
        // Also true for 500 ms after animateOut starts: a hide at t = 1000 still reports showing
        // at t = 1400 while the banner slides away.
        return shown || System.currentTimeMillis() - lastHideTime < animDuration
    }

    fun setText(text: String) {
        var toastText = text
        if (TextUtils.isEmpty(toastText)) {
            toastText = ""
        }
        textView.text = toastText
        val lineCount = textView.lineCount
        if (lineCount == 1) {
            textView.gravity = Gravity.CENTER_VERTICAL
        }
        // Texts of ten characters or fewer get LENGTH_SHORT, so "Saved" is short and an
        // 11-character text gets LENGTH_LONG.
        duration = if (toastText.length <= 10) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
    }

    fun setBackgroundTint(@ColorRes colorId: Int) {
        DrawableCompat.setTint(
            DrawableCompat.wrap(rootView.background),
            ContextCompat.getColor(MyApp.instance, colorId)
        )
    }

    fun setIconRes(@DrawableRes resId: Int) {
        imageView.setBackgroundDrawable(getDrawable(imageView.context, resId))
    }

    fun show(parentView: View?) {
        shown = true
        val context = toastView.context
        if (context is Activity) {
            (toastView.parent as ViewGroup?)?.removeView(toastView)
            val addToView = parentView ?: context.window.decorView
            val params = toastView.findViewById<LinearLayout>(R.id.root_view).layoutParams
                    as ViewGroup.MarginLayoutParams
            params.topMargin = topMarginPx
            toastView.findViewById<LinearLayout>(R.id.root_view).layoutParams = params

            // The banner is measured here only to learn its height for the starting offset.
            val widthMeasureSpec =
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            toastView.measure(widthMeasureSpec, heightMeasureSpec)

            // Height plus top margin moves the banner fully above the top edge; a 180 px banner
            // with an 80 px margin starts at translationY −260.
            val offsetY = (toastView.measuredHeight + topMarginPx).toFloat()
            toastView.translationY = -offsetY
            toastView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            (addToView as ViewGroup).addView(toastView)
            animateIn(offsetY)
            toastView.postDelayed({ animateOut() }, (if (duration == Toast.LENGTH_LONG) showDuration else longShowDuration) - animDuration)
        } else {
            // The system Toast controls its own timing, so shown is cleared straight away and
            // isShowing does not report this path.
            Toast(MyApp.instance).apply {
                this.duration = this@ToastHelper.duration
                view = toastView
            }.show()
            shown = false
        }
    }

    private fun animateIn(toastHeight: Float) {
        val animator = ObjectAnimator.ofFloat(toastView, "translationY", -toastHeight, 0f)
        animator.duration = animDuration
        // The view stays disabled while it slides in and is enabled again when the animation ends.
        animator.addListener(DisableDuringAnimationListener(toastView))
        animator.start()
    }

    @Synchronized
    private fun animateOut() {
        if (hidden) return
        shown = false
        lastHideTime = System.currentTimeMillis()
        hidden = true

        // Re-measures so that the slide-out distance matches the banner's current height plus its
        // margin.
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST)
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        toastView.measure(widthMeasureSpec, heightMeasureSpec)
        val toastHeight = (toastView.measuredHeight + topMarginPx).toFloat()
        val animator = ObjectAnimator.ofFloat(toastView, "translationY", 0f, -toastHeight)
        animator.duration = animDuration
        // Detaches the view from its parent once it has slid off screen.
        animator.addListener(RemoveOnEndListener(toastView))
        animator.start()
    }

    companion object {
        private class DisableDuringAnimationListener(v: View) : Animator.AnimatorListener {
            /**
             * A soft reference, so the running animator does not keep the view strongly reachable.
             */
            private val viewRef = SoftReference<View>(v)

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                viewRef.get()?.isEnabled = true
            }

            override fun onAnimationStart(animator: Animator) {
                viewRef.get()?.isEnabled = false
            }

            override fun onAnimationCancel(animator: Animator) {}
        }

        private class RemoveOnEndListener(v: View) : Animator.AnimatorListener {
            private val viewRef = SoftReference<View>(v)

            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                val v = viewRef.get()
                if (v != null) {
                    val parent = v.parent as ViewGroup
                    parent.removeView(v)
                }
            }

            override fun onAnimationStart(animator: Animator) {}

            override fun onAnimationCancel(animator: Animator) {}
        }
    }
}
