/*
 * Shows a small popup above a TextView; tapping it puts a chosen text on the system clipboard.
 * showCopyPopup tints the anchor, stores the text, a soft reference to the anchor and a highlight
 * color, then places the popup. The listeners set up in init read those same fields, so each show
 * call replaces what the previous one stored, and dismissal sets the anchor's background to the
 * stored highlight.
 */
package com.renrorel.coterie.widget

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.CoterieStore
import java.lang.ref.SoftReference

class CopyPastePopup(context: Context) {
    private val popupWindow = PopupWindow(context)
    private val widthLazy: Int by lazy { dpToPx(context, 62f) }
    private val heightLazy: Int by lazy { dpToPx(context, 42f) }
    private var copyText: CharSequence = ""
    /**
     * A soft reference lets the TextView be reclaimed; onDismiss skips recoloring once it is
     * cleared.
     */
    private var anchorRef: SoftReference<TextView> = SoftReference(null)
    @ColorInt
    private var highlightColor = 0

    init {
        popupWindow.contentView = LayoutInflater.from(context).inflate(
                R.layout.popupwindow_paste, null)
        popupWindow.width = getPopupWidth()
        popupWindow.height = getPopupHeight()
        popupWindow.contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // An empty copyText leaves the clipboard untouched and the popup open.
                if (copyText.isNotEmpty()) {
                    clip.text = copyText
                    popupWindow.dismiss()
                }
            }
        })

        popupWindow.setBackgroundDrawable(BitmapDrawable())
        popupWindow.isTouchable = true
        popupWindow.isFocusable = false
        popupWindow.isOutsideTouchable = true
        popupWindow.setTouchInterceptor(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Returning false lets the window still handle every event after an outside touch
                // dismisses it.
                if (event.action == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss()
                }

                return false
            }
        })

        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                val view: TextView? = anchorRef.get()
                if (view != null) {
                    // With the default highlight of 0, the anchor's background becomes fully
                    // transparent.
                    view.setBackgroundColor(highlightColor)
                }
            }
        })
    }

    private fun getPopupWidth(): Int = widthLazy

    private fun getPopupHeight(): Int = heightLazy

    fun showCopyPopup(tv: TextView,
                      identifier: String,
                      copyText: CharSequence = tv.text,
                      @ColorInt backgroundColor: Int = 0,
                      @ColorInt highlight: Int = 0) {
        // Dismissing first runs onDismiss for the previous anchor before its fields are replaced.
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        }

        // A backgroundColor of 0 means none was given; the theme color is used instead, or 0 if
        // any step of that chain is null.
        val color: Int = if (backgroundColor == 0) {
            CoterieStore.getCoterie(identifier)?.space?.theme_color?.color("32") ?: 0
        } else backgroundColor

        highlightColor = highlight

        this.copyText = copyText
        anchorRef = SoftReference(tv)
        tv.setBackgroundColor(color)

        val location = IntArray(2)
        tv.getLocationInWindow(location)
        try {
            // On API level 24, the popup is placed in window coordinates: an anchor at x=100 that
            // is 200 px wide, with a 124 px popup, gives xOff=100+100-62=138.
            if (Build.VERSION.SDK_INT == 24) {
                val xOff = location[0] + tv.width / 2 - getPopupWidth() / 2
                val yOff = location[1] - getPopupHeight()
                popupWindow.showAtLocation(tv, Gravity.NO_GRAVITY, xOff, yOff)
                popupWindow.update()
            } else {
                val xOff = tv.width / 2 - getPopupWidth() / 2
                // The offset is measured from the anchor's bottom edge, so -tv.height reaches its
                // top and the popup height lifts the popup just above it.
                val yOff = -tv.height - getPopupHeight()
                popupWindow.showAsDropDown(tv, xOff, yOff)
            }
        } catch (e: Exception) {
        }
    }
}
