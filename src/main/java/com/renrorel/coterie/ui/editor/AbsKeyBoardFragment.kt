/*
 * Fragment counterpart of the keyboard detector. onViewCreated registers keyboardListener on the
 * fragment's root view when that view is a ViewGroup. Each layout pass then calls onKeyboardShown
 * with the estimated keyboard height or, when nothing is left over, createLifecycleObserver.
 * onDestroyView removes the listener and clears the id-to-view cache; onDestroy removes the
 * listener only if it is still attached. The estimate uses the activity window's visible frame, so
 * it depends on the fragment being attached.
 */
package com.renrorel.coterie.ui.editor

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.renrorel.coterie.ui.base.AppBaseFragment

abstract class AbsKeyBoardFragment : AppBaseFragment() {
    private var listenerAttached = false
    private var rootLayout: ViewGroup? = null

    abstract fun onKeyboardShown(height: Int)
    abstract fun createLifecycleObserver()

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
        // Without an activity or window the Rect stays unfilled and r.height() is 0, so bottom
        // becomes the root height minus both bars.
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)
        getRootLayout(this)?.also {
            val bottom = it.rootView.height - (statusBarH + navigationBarH + r.height())
            when {
                bottom <= 0 -> {
                    createLifecycleObserver()
                }
                else -> {
                    onKeyboardShown(bottom)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A root view that is not a ViewGroup leaves rootLayout null; no listener is added and
        // listenerAttached stays false.
        rootLayout = view as? ViewGroup
        rootLayout?.viewTreeObserver?.addOnGlobalLayoutListener(keyboardListener)
        listenerAttached = rootLayout != null
    }

    override fun onDestroy() {
        if (listenerAttached) rootLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        super.onDestroy()
    }

    private var viewCache27: HashMap<Int, View?>? = null

    override fun findCachedView(id: Int): View? {
        if (viewCache27 == null) viewCache27 = HashMap<Int, View?>()
        if (viewCache27!![id] == null) {
            viewCache27!!.apply {
                // With no view, before onCreateView or after onDestroyView, this return leaves
                // findCachedView with null and caches nothing.
                val root = view ?: return null
                set(id, root.findViewById(id))
            }
        }

        return viewCache27!![id]
    }

    override fun clearCachedViews() {
        viewCache27?.clear()
    }

    override fun onDestroyView() {
        if (listenerAttached) rootLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(keyboardListener)
        // Reset here so a later onDestroy does not remove the listener a second time; the next
        // onViewCreated attaches it again.
        listenerAttached = false
        super.onDestroyView()
        // The cached views belong to the hierarchy being destroyed; clearing them makes the next
        // view hierarchy get fresh lookups.
        clearCachedViews()
    }

    companion object {
        fun getRootLayout(absKeyBoardFragment: AbsKeyBoardFragment): ViewGroup? {
            return absKeyBoardFragment.rootLayout
        }
    }
}
