/*
 * Reports soft keyboard visibility to subclasses. After setupKeyboardListener finds the view with
 * id keyboardRoot, each global layout pass of its tree runs keyboardListener, which calls
 * onKeyboardShown with the estimated keyboard height or calls onKeyboardHidden.
 * setupKeyboardListener must run after the content view is set and attaches at most once;
 * onDestroy detaches the listener only if it was attached. findViewCached keeps an id-to-view map
 * that is built on first use.
 */
package com.renrorel.coterie.ui.editor

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.renrorel.coterie.R
import com.renrorel.coterie.ui.base.AppBaseActivity

abstract class AbsKeyBoardActivity : AppBaseActivity() {

    private var listenerAttached = false
    private lateinit var rootLayout: ViewGroup

    abstract fun onKeyboardShown(height: Int)
    abstract fun onKeyboardHidden()

    // The keyboard height is what the visible frame and the system bars leave of the root view's height
    private val keyboardListener = ViewTreeObserver.OnGlobalLayoutListener {
        val resourceId1 = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val resourceId2 = resources.getIdentifier("status_bar_height", "dimen", "android")

        val statusBarH = if (resourceId2 > 0) {
            resources.getDimensionPixelSize(resourceId2)
        } else {
            0
        }

        val navigationBarH = if (resourceId1 > 0) {
            resources.getDimensionPixelSize(resourceId1)
        } else {
            0
        }

        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        // rootLayout is assigned before the listener is added, so it is set whenever this runs.
        // Example: root height 2340, status bar 80, navigation bar 130. With no keyboard the
        // visible frame is 2130 high, so 2340 - 2340 = 0 and onKeyboardHidden runs. With the frame
        // shrunk to 1230, bottom is 900 and onKeyboardShown(900) runs. A bar the device does not
        // report counts as 0.
        val bottom = getRootLayout(this).rootView.height - (statusBarH + navigationBarH + r.height())
        when  {
            bottom <= 0 -> {
                onKeyboardHidden()
            }
            else -> {
                onKeyboardShown(bottom)
            }
        }
    }

    protected fun setupKeyboardListener() {
        // Keeps the listener registered once and skips a second lookup of the root view.
        if (listenerAttached) return
        rootLayout = findViewById<ViewGroup>(R.id.keyboardRoot)
        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(keyboardListener)

        listenerAttached = true
    }

    override fun onDestroy() {
        // rootLayout is lateinit, so it is read only when the flag shows it was assigned; reading
        // it earlier throws UninitializedPropertyAccessException.
        if (listenerAttached) rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(keyboardListener)
        super.onDestroy()
    }

    private var viewCache25: HashMap<Int, View?>? = null

    override fun findViewCached(id: Int): View? {
        if (viewCache25 == null) viewCache25 = HashMap<Int, View?>()
        // A missing entry and a cached null both lead to a new findViewById, so an id that is not
        // found is looked up again on every call.
        if (viewCache25!!.get(id) == null) {
            viewCache25!!.set(id, findViewById(id))
        }

        return viewCache25!!.get(id)
    }

    companion object {
        fun getRootLayout(absKeyBoardActivity: AbsKeyBoardActivity): ViewGroup {
            return absKeyBoardActivity.rootLayout
        }
    }
}
