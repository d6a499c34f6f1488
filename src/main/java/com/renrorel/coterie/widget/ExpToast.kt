/*
 * Shows a transient banner at the top of the current activity announcing gained experience and
 * coins, sliding it in and out with translationY animations. A caller constructs it, fills it with
 * bindContent, then calls show, which adds the view through the activity's window manager and
 * schedules dismiss after a duration picked by bindContent. dismiss can also be triggered by a
 * finger drag and runs at most once per instance. Each exit path that removes or abandons the
 * banner polls the second-level entry of dialogQueues and calls showNextDialog, so banners chain
 * through that shared queue.
 */
package com.renrorel.coterie.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.DialogLevel
import com.renrorel.coterie.MyApp
import com.renrorel.coterie.R
import com.renrorel.coterie.dialogQueues
import com.renrorel.coterie.extension.colorOf as colorRes
import com.renrorel.coterie.extension.dpToPx as dp
import com.renrorel.coterie.extension.dpToPxFloat as dpFloat
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.stringOf as stringRes
import com.renrorel.coterie.extension.replaceIdentifier as suffixed
import com.renrorel.coterie.showNextDialog
import com.renrorel.coterie.utils.LogUtils.log as logDebug
import com.renrorel.coterie.extension.statusBarHeight

/**
 * Holds a context and views for the banner's lifetime; each instance is meant for a single show
 * and dismiss.
 */
@SuppressLint("StaticFieldLeak")
class ExpToast {

    companion object {
        /**
         * Shared by all instances: bindContent sets it to 1 for long text, and show reads it to
         * choose longDuration over shortDuration.
         */
        private var durationLevel = 0

        /**
         * Total visible time in milliseconds including the slide-in; show subtracts animDuration
         * when scheduling dismiss.
         */
        private var longDuration: Long = 3500L

        private var shortDuration: Long = 2000L

        private var animDuration: Long = 500L
    }

    /**
     * Finger travel in pixels on either axis beyond which a move dismisses the banner.
     */
    private val touchSlop = dp(MyApp.instance, 3f)

    /**
     * Extra upward distance added to the banner height so it starts and ends fully above the
     * status bar.
     */
    private val topOffset = statusBarHeight(MyApp.instance) + dp(MyApp.instance, 1f)

    private var downPoint: PointF = PointF(0f, 0f)

    /**
     * Resolved once at construction: the tracked top activity if present, otherwise the
     * application, in which case show declines to display.
     */
    val context: Context = (MyApp.instance.topActivity.get() ?: MyApp.instance) as Context

    private val rootView: View =
        LayoutInflater.from(context).inflate(R.layout.widget_exp, null, false)

    private var windowManager: WindowManager =
        context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * True from a successful addView until the view is removed by the animation end or the stop
     * callback.
     */
    private var attached: Boolean = false

    private val primaryText: TextView = rootView.findViewById(R.id.text_view1)
    private val secondaryText: TextView = rootView.findViewById(R.id.text_view2)
    private val coinLayout: LinearLayout = rootView.findViewById(R.id.ll_coin)
    private val expLayout: LinearLayout = rootView.findViewById(R.id.ll_exp)
    private val rootContainer: View = rootView.findViewById(R.id.root_view)
    private val statusBarView: View = rootView.findViewById(R.id.statusBar)

    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Also true during the slide-out: with animDuration 500, a banner dismissed at time t reports
     * active at t+300 but not at t+600; hideTime starts at 0, so an unshown banner is inactive.
     */
    val isActive get() = attached || System.currentTimeMillis() - hideTime < animDuration

    init {
        rootView.isClickable = true
        rootView.isFocusableInTouchMode = true
        rootView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, ev: MotionEvent): Boolean {
                when (ev.action) {
                    MotionEvent.ACTION_DOWN -> downPoint = PointF(ev.x, ev.y)
                    MotionEvent.ACTION_MOVE -> {
                        val downX = downPoint.x
                        val downY = downPoint.y
                        // Either axis alone exceeding touchSlop counts as a drag, so a vertical or
                        // horizontal swipe both hide it.
                        if (Math.abs(ev.x - downX) > touchSlop || Math.abs(ev.y - downY) > touchSlop) {
                            dismiss()
                        }
                    }
                }
                // Not consuming the event leaves normal click handling on the clickable root
                // intact.
                return false
            }
        })

        // Vertical gradient background with a thin outline and 8dp rounded corners.
        val gd = GradientDrawable()
        gd.setStroke(1, colorRes(R.color.colorLineBg))
        gd.cornerRadius = dpFloat(8f)
        gd.colors = intArrayOf(colorRes(R.color.colorWindowBg), colorRes(R.color.colorWindowGreyBg))
        gd.orientation = GradientDrawable.Orientation.TOP_BOTTOM
        rootContainer.background = gd
    }

    fun bindContent(
        exp: String?,
        coins: String?,
        hasStatusBar: Boolean,
        coterieSlug: String?,
    ) {
        // With neither value there is nothing to display, and the view is left unbound.
        if (exp == null && coins == null) {
            return
        }
        val expNameTv = rootView.findViewById<AppCompatTextView>(R.id.expName)
        expNameTv.text = expNameTv.text.toString().suffixed(coterieSlug)
        if (hasStatusBar) {
            // The spacer pushes content below the status bar only when the caller says one is
            // present.
            statusBarView.layoutParams.height = statusBarHeight(MyApp.instance) + dp(MyApp.instance, 1f)
        } else {
            statusBarView.layoutParams.height = 0
        }
        // Whichever value is present, preferring exp, identifies the banner through its tag.
        rootView.tag = exp ?: coins
        var len: Int = 0
        exp?.let {
            primaryText.text = String.format(stringRes(R.string.add_number), it)
            len += it.length
        } ?: run {
            // A missing value hides its whole row instead of showing an empty amount.
            expLayout.setVisible(false)
        }
        coins?.let {
            secondaryText.text = String.format(stringRes(R.string.add_number), it)
            len += it.length
        } ?: run {
            coinLayout.setVisible(false)
        }
        // Longer text stays up longer: exp "120" plus coins "1000000000" gives 3 + 10 = 13
        // characters, so level 1 and 3500 ms.
        durationLevel = if (len > 10) 1 else 0
    }

    fun show() {
        val activity = context as? Activity
        // Without a live activity the banner is skipped but the queue still advances so later
        // dialogs are not blocked.
        if (activity == null) {
            dialogQueues()[DialogLevel.second.name]?.poll()
            showNextDialog()
            return
        }

        if (activity.isFinishing || activity.isDestroyed) {
            dialogQueues()[DialogLevel.second.name]?.poll()
            showNextDialog()
            return
        }

        lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityResumed(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
                // Only the activity that hosts the banner matters; other activities stopping are
                // ignored, and the isAttachedToWindow check avoids removing an already-removed
                // view.
                if (rootView.isAttachedToWindow && activity == context) {
                    windowManager.removeViewImmediate(rootView)
                    attached = false
                    MyApp.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                    dialogQueues()[DialogLevel.second.name]?.poll()
                    showNextDialog()
                }
            }
        }

        try {
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                0,
                PixelFormat.TRANSPARENT
            )
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.TOP
            // Not focusable so the host activity keeps keyboard and key input while the banner is
            // up.
            lp.flags =
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

            // An application sub-panel window attached through the activity's window manager,
            // which needs no overlay permission.
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
            windowManager.addView(rootView, lp)

            // Registered only after addView succeeds, so the stop callback never tries to remove a
            // view that was never added.
            MyApp.instance.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            attached = true

            val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.AT_MOST
            )
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                0,
                View.MeasureSpec.UNSPECIFIED
            )
            // Measuring by hand gives the height before the first layout pass, needed to place the
            // view off-screen.
            rootView.measure(widthMeasureSpec, heightMeasureSpec)
            logDebug("FIXED_MARGIN = $topOffset")
            // For a 200 px tall banner and a topOffset of 28 px the animation starts at -228 px
            // and slides down to 0.
            val translationY: Float = (-rootView.getMeasuredHeight() - topOffset).toFloat()
            ObjectAnimator.ofFloat(rootView, "translationY", translationY, 0f).apply {
                duration = animDuration
                start()

                // The delay counts from the start of the slide-in: 3500 - 500 = 3000 ms for long
                // text or 2000 - 500 = 1500 ms otherwise.
                rootView.postDelayed({
                    dismiss()
                }, (if (durationLevel == 1) longDuration else shortDuration) - animDuration)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed addView or animation start releases the callback and advances the queue so
            // the chain continues.
            MyApp.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            dialogQueues()[DialogLevel.second.name]?.poll()
            showNextDialog()
        }
    }

    private var hideTime = 0L

    private var dismissing = false

    @Synchronized
    fun dismiss() {
        // The timer and a drag can both call dismiss; the flag keeps the slide-out and queue
        // advance to one run.
        if (dismissing) return
        hideTime = System.currentTimeMillis()
        dismissing = true
        val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.AT_MOST
        )
        val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
            0,
            View.MeasureSpec.UNSPECIFIED
        )
        rootView.measure(widthMeasureSpec, heightMeasureSpec)
        // Slides back to the same off-screen offset used for the slide-in.
        val translationY: Float = (-rootView.getMeasuredHeight() - topOffset).toFloat()
        val objectAnimator =
            ObjectAnimator.ofFloat(rootView, "translationY", 0f, translationY)
        objectAnimator.duration = animDuration

        objectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                android.util.Log.d(
                    "ExpToast",
                    "doOnEnd #root.isAttachedToWindow->${rootView.isAttachedToWindow}"
                )
                // If the host activity stopped mid-animation the stop callback already removed the
                // view and advanced the queue, so this branch is skipped to avoid advancing twice.
                if (rootView.isAttachedToWindow) {
                    windowManager.removeViewImmediate(rootView)
                    attached = false
                    MyApp.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
                    dialogQueues()[DialogLevel.second.name]?.poll()
                    showNextDialog()
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })

        objectAnimator.start()
    }
}
