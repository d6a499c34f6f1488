/*
 * Shows a top-of-screen toast view and slides it up out of sight, removing it from the window when
 * the slide ends. The constructor picks the top activity, or the application when there is none,
 * and inflates the view. If that context is an AppBaseActivity, the constructor registers for its
 * lifecycle so the view is removed when the activity is destroyed. A drag past the touch slop
 * calls show(), which measures the view, animates it upward by its height plus the status-bar
 * offset, and posts its removal for when the animation ends.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.extension.statusBarHeight
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.ui.base.AppBaseActivity
import com.renrorel.coterie.utils.LogUtils
import kotlin.math.abs

class NewToast : LifecycleObserver {

    /**
     * Durations in milliseconds; the animation and delayed removal both use animationDuration.
     */
    companion object {
        private const val DEFAULT_DURATION = 3500L
        var animationDuration = 500L
            private set
        var displayDuration = 2000L
            private set
    }


    private val context: Context

    private val toastView: View
    private var windowManager: WindowManager
    private val imageView: ImageView
    private val textView: TextView
    private val rootView: View

    /**
     * Minimum finger travel, in pixels, before a drag counts as a dismiss gesture.
     */
    private val touchSlop =
        MyApp.instance.dpToPx(3.0f)
    /**
     * Matches the top padding set in init, so sliding by measured height plus this value moves the
     * whole view above the screen edge.
     */
    private val offsetY =
        statusBarHeight(MyApp.instance) + MyApp.instance.dpToPx(1.0f)


    init {
        // Prefer the top activity, fall back to the application context
        context =
            (MyApp.instance.topActivity.get() as? Activity ?: MyApp.instance) as Context
        toastView =
            LayoutInflater.from(context).inflate(R.layout.widget_toast, null, false)
        windowManager =
            context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only an AppBaseActivity gets the lifecycle hook; with the application context no
        // ON_DESTROY cleanup is registered.
        val activity = context as? AppBaseActivity
        activity?.lifecycle?.addObserver(this)
        toastView.isClickable = true
        toastView.isFocusableInTouchMode = true

        // Any move beyond touchSlop on either axis triggers the slide-away; with a slop of 6, a
        // drag from (10,10) to (10,20) has dy 10 > 6 and calls show().
        toastView.setOnTouchListener(object : View.OnTouchListener {
            var touchDown = PointF(0.0f, 0.0f)
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        touchDown =
                            PointF(event.x, event.y)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val downX = touchDown.x
                        val downY = touchDown.y
                        if (touchSlop < abs(event.x - downX) || touchSlop < abs(event.y - downY)) {
                            show()
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false
            }
        })


        imageView = toastView.findViewById(R.id.image_view)
        textView = toastView.findViewById(R.id.text_view)
        rootView = toastView.findViewById(R.id.root_view)
        toastView.setPadding(
            0,
            statusBarHeight(MyApp.instance) + MyApp.instance.dpToPx(1.0f),
            0,
            0
        )
    }

    private var showing = false
    private var startTime = 0L

    /**
     * removeViewImmediate is used only when the view is attached, since removing a view the window
     * manager does not hold throws.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDes(owner: LifecycleOwner) {
        if (toastView.isAttachedToWindow) {
            windowManager.removeViewImmediate(toastView)
            showing = false
        }
        owner.lifecycle.removeObserver(this)
    }

    private var started = false

    @Synchronized
    fun show() {
        if (started)
            return
        startTime = System.currentTimeMillis()
        started = true

        toastView.let { toast ->
            val widthSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.AT_MOST
            )
            val heightSpec =
                View.MeasureSpec.makeMeasureSpec(
                    0,
                    View.MeasureSpec.UNSPECIFIED
                )
            // Height is unconstrained so measuredHeight is the full content height, which the
            // animation distance needs.
            toast.measure(widthSpec, heightSpec)
            // For example, measuredHeight 120 and offsetY 60 give an animation from 0 to -180.
            val toHeight =
                toast.measuredHeight + offsetY
            val animation =
                ObjectAnimator.ofFloat(toast, "translationY", 0.0f, -toHeight.toFloat())
            animation.duration =
                animationDuration
            // Delay equals the animation duration so the view is removed just as it leaves the
            // screen.
            Handler(Looper.getMainLooper()).postDelayed({
                if (toast.isAttachedToWindow) {
                    windowManager.removeViewImmediate(toast)
                    showing = false
                }
            }, animationDuration)
            animation.start()
        }
    }
}
