/*
 * Shows a popup row of message actions above a container view, highlights a target text view and
 * reveals an optional view while it is open, then restores both when it closes. Callers set the
 * recall and delete layouts with the hide/show methods before calling show(), because show() reads
 * those visibilities to pick dividers and width. show() stores the copy text, restore color and
 * soft view references in fields; onDismiss and restoreTargets read them back. An EventBus
 * VisibilityState event is posted as true after a successful show and as false on every dismissal.
 */
package com.renrorel.coterie.widget

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renrorel.coterie.CoterieStore
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds.checkboxLayout
import com.renrorel.coterie.ViewIds.deleteLayout
import com.renrorel.coterie.ViewIds.oneSlide
import com.renrorel.coterie.ViewIds.pauseLayout
import com.renrorel.coterie.ViewIds.reCallLayout
import com.renrorel.coterie.ViewIds.twoSlide
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.ui.im.VisibilityState
import org.greenrobot.eventbus.EventBus
import java.lang.ref.SoftReference

class MessageActionPopup(context: Context) : PopupWindow.OnDismissListener {

    /**
     * Built on first access. The copy click handler reads copyText when clicked, so it uses the
     * text from the latest show() call.
     */
    private val popupWindow by lazy {
        PopupWindow(context).apply {
            contentView = LayoutInflater.from(context).inflate(
                R.layout.popupwindow_im,
                null
            )

            // This is the full width for four actions; show() narrows it to the number of visible
            // actions.
            width = popupWidth
            height = popupHeight
            contentView.findViewById<FrameLayout>(pauseLayout)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // With empty copy text the clipboard is left alone and the popup stays
                        // open.
                        if (copyText.isNotEmpty()) {
                            clipboard.text = copyText
                            dismiss()
                        }
                    }
                })

            setBackgroundDrawable(BitmapDrawable())
            isTouchable = true
            isFocusable = false
            isOutsideTouchable = true
            setTouchInterceptor(object : View.OnTouchListener {
                override fun onTouch(v: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_OUTSIDE) {
                        dismiss()
                    }
                    // Returning false lets the popup still handle the event itself after an
                    // outside touch dismisses it.
                    return false
                }
            })
            setOnDismissListener(this@MessageActionPopup)
        }
    }

    /**
     * Converted from dp once, on first use: 235dp wide and 42dp high.
     */
    private val widthLazy: Lazy<Int> = lazy {
        dpToPx(context, 235f)
    }
    private val heightLazy: Lazy<Int> = lazy {
        dpToPx(context, 42f)
    }

    private val popupWidth: Int
        get() = widthLazy.value

    private val popupHeight: Int
        get() = heightLazy.value

    fun hideReCallLayout() {
        popupWindow.contentView.findViewById<FrameLayout>(reCallLayout).visibility = View.GONE
    }

    fun showReCallLayout() {
        popupWindow.contentView.findViewById<FrameLayout>(reCallLayout).visibility = View.VISIBLE
    }

    fun hideDeleteLayout() {
        popupWindow.contentView.findViewById<FrameLayout>(deleteLayout).visibility = View.GONE
    }

    fun showDeleteLayout() {
        popupWindow.contentView.findViewById<FrameLayout>(deleteLayout).visibility = View.VISIBLE
    }

    fun showCheckboxLayout() {
        popupWindow.contentView.findViewById<FrameLayout>(checkboxLayout).visibility = View.VISIBLE
    }

    /**
     * Background color put back on the target when the popup closes; each show() replaces it with
     * defaultColor.
     */
    @ColorInt
    private var anchorColor = 0

    private var copyText: CharSequence = ""

    /**
     * Soft references so the popup does not hold the views strongly; if one has been cleared,
     * get() returns null and restoring skips it.
     */
    private var colorTargetRef = SoftReference<TextView?>(null)
    private var visibilityTargetRef = SoftReference<View?>(null)
    
    /**
     * copy defaults to the target's text; an overrideColor of 0 means the coterie theme color is
     * looked up instead.
     */
    fun show(
        target: TextView?,
        identifier:String,
        copy:CharSequence? = target?.text,
        @ColorInt overrideColor: Int = 0,
        @ColorInt defaultColor: Int = 0,
        reCallBlock:() -> Unit,
        deleteBlock:() -> Unit,
        checkboxBlock:() -> Unit,
        container: View,
        visibleTarget: View? = null)
    {
        // Dismissing here runs onDismiss, which restores the previous target before its fields are
        // overwritten below.
        if (popupWindow.isShowing){
            popupWindow.dismiss()
        }

        // The copy action is offered only when there is a target text view.
        if (target != null){
            popupWindow.contentView.findViewById<FrameLayout>(pauseLayout).visibility = View.VISIBLE
        }else{
            popupWindow.contentView.findViewById<FrameLayout>(pauseLayout).visibility = View.GONE
        }

        val pauseLayoutVisible =
            popupWindow.contentView.findViewById<FrameLayout>(pauseLayout).visibility == View.VISIBLE
        val reCallLayoutVisible =
            (popupWindow.contentView.findViewById<FrameLayout>(reCallLayout)).visibility == View.VISIBLE
        // The first divider appears only between the copy and recall actions when both are
        // visible; the second appears before delete when delete and at least one earlier action
        // are visible.
        val oneSlideView = popupWindow.contentView.findViewById<View>(oneSlide)
        oneSlideView.visibility =
            if (pauseLayoutVisible && reCallLayoutVisible) View.VISIBLE else View.GONE
        val deleteLayoutVisible =
            (popupWindow.contentView.findViewById<FrameLayout>(deleteLayout)).visibility == View.VISIBLE
        popupWindow.contentView.findViewById<View>(twoSlide).visibility = if (deleteLayoutVisible && (reCallLayoutVisible || pauseLayoutVisible)) View.VISIBLE else View.GONE

        // Each visible action takes a quarter of the full popup width
        val layoutCount = countVisibleLayouts()
        // Integer division first: with a full width of 940px, 940 / 4 = 235, so three visible
        // actions give 705px; zero visible actions give width 0.
        popupWindow.width = (popupWidth / 4) * layoutCount

        // Handlers are set again on each show so they call this show's blocks, not an earlier
        // one's.
        popupWindow.contentView.findViewById<FrameLayout>(reCallLayout).setOnClickListener{
            reCallBlock.invoke()
            popupWindow.dismiss()
        }

        popupWindow.contentView.findViewById<FrameLayout>(deleteLayout).setOnClickListener{
            deleteBlock.invoke()
            popupWindow.dismiss()
        }

        popupWindow.contentView.findViewById<FrameLayout>(checkboxLayout).setOnClickListener{
            checkboxBlock.invoke()
            popupWindow.dismiss()
        }

        // With no override, a missing coterie, space or theme color makes the chain null, and the
        // target background is then set to 0.
        val cDetail = if (overrideColor==0) CoterieStore.getCoterie(identifier)?.space?.theme_color?.color("32") else overrideColor
        this.anchorColor = defaultColor
        this.copyText = copy ?: ""
        this.colorTargetRef = SoftReference(target)
        target?.setBackgroundColor(cDetail ?: 0)
        this.visibilityTargetRef = SoftReference(visibleTarget)
        visibleTarget?.visibility = View.VISIBLE

        val location = IntArray(2) { 0 }
        try {
            // On API 24 the popup is placed in window coordinates and anchored to the container;
            // otherwise it uses screen coordinates and the hosting activity's decor view. In both
            // cases x centers the popup on the container and y puts its bottom at the container's
            // top.
            if (Build.VERSION.SDK_INT == 24) {
                container.getLocationInWindow(location)
                val x = location[0] + container.width / 2 - popupWindow.width / 2
                val y = location[1] - popupHeight

                popupWindow.animationStyle = R.style.PopupAnimation
                popupWindow.showAtLocation(container, Gravity.NO_GRAVITY, x, y)
                popupWindow.update()
            } else {
                container.getLocationOnScreen(location)
                val x = location[0] + container.width / 2 - popupWindow.width / 2
                val y = location[1] - popupHeight

                val activity = findActivity(container.context)
                if (activity != null) {
                    popupWindow.animationStyle = R.style.PopupAnimation
                    popupWindow.showAtLocation(
                        activity.window?.decorView,
                        Gravity.NO_GRAVITY,
                        x,
                        y
                    )
                } else {
                    // Without an activity nothing is shown, so the highlight is undone here and no
                    // visibility event is posted.
                    restoreTargets()
                    return
                }
            }

            // Reached only after showAtLocation returns without throwing.
            EventBus.getDefault().post(VisibilityState(true))
        }catch (e : Exception){
            // If the window did show, dismiss() restores the targets through onDismiss; otherwise
            // they are restored directly.
            if (popupWindow.isShowing) popupWindow.dismiss() else restoreTargets()
        }
    }

    /**
     * Walks the ContextWrapper base-context chain and returns the first Activity, or null if none
     * is found.
     */
    private fun findActivity(context: Context): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private fun restoreTargets() {
        this.colorTargetRef.get()?.setBackgroundColor(anchorColor)
        this.visibilityTargetRef.get()?.visibility = View.INVISIBLE
    }

    /**
     * Counts only the four action layouts; dividers do not add to the width.
     */
    private fun countVisibleLayouts(): Int {
        var count = 0
        if (popupWindow.contentView.findViewById<FrameLayout>(pauseLayout).visibility == View.VISIBLE) {
            count++
        }
        if (popupWindow.contentView.findViewById<FrameLayout>(reCallLayout).visibility == View.VISIBLE) {
            count++
        }
        if (popupWindow.contentView.findViewById<FrameLayout>(deleteLayout).visibility == View.VISIBLE) {
            count++
        }
        if (popupWindow.contentView.findViewById<FrameLayout>(checkboxLayout).visibility == View.VISIBLE) {
            count++
        }
        return count
    }

    /**
     * Does the same restoring as restoreTargets, then reports the popup as hidden.
     */
    override fun onDismiss() {
        this.colorTargetRef.get()?.setBackgroundColor(anchorColor)
        this.visibilityTargetRef.get()?.visibility = View.INVISIBLE
        EventBus.getDefault().post(VisibilityState(false))
    }
}
