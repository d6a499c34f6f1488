/*
 * Puts a RecyclerView of PopListAdapter rows in a focusable PopupWindow and shows it under the
 * anchor at once, from the constructor. The companion functions are the only way to build it. A
 * row tap goes to the listener through the adapter, and the caller closes the window with dismiss.
 */
package com.renrorel.coterie.widget.punch

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat

/**
 * A drop-down list of choices under an anchor view (the sort menus of the feed, the check-in
 * rankings and the member list). A tap on a row tells the listener; the caller dismisses.
 */
class CustomPopWindow private constructor(
    context: Context,
    anchor: View,
    items: Array<String>,
    selected: Int,
    icons: IntArray,
    selectedIcons: IntArray,
    checkMark: Boolean,
    listener: PopListAdapter.OnItemClickListener
) {

    private val popupWindow: PopupWindow

    init {
        // The list is the whole content: rounded 6 dp corners on the level-1 card colour.
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // The adapter keeps the selected index and moves it on each tap, so the mark follows
            // taps while the window stays open.
            adapter = PopListAdapter(items, selected, icons, selectedIcons, checkMark, listener)
            background = GradientDrawable().apply {
                cornerRadius = dpToPxFloat(context, 6f)
                setColor(context.colorOf(R.color.colorCardBgLevel1))
            }
        }
        // The width is fixed at 160 dp and the height follows the rows. Focusable (true) lets a
        // touch outside or the back key close it.
        popupWindow = PopupWindow(list, dpToPx(context, 160f), ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = dpToPxFloat(context, 4f)
        }
        // Creating the object shows it, so each factory call opens a new window.
        popupWindow.showAsDropDown(anchor)
    }

    val isShowing: Boolean get() = popupWindow.isShowing

    /**
     * Checked first so that a second call does nothing.
     */
    fun dismiss() {
        if (popupWindow.isShowing) popupWindow.dismiss()
    }

    /**
     * showDefault only loads the string array from an activity's resources. generateSortPopWindow
     * takes the strings directly.
     */
    companion object {
        /** Shows the strings of [arrayRes] under [anchor], [selected] marked. */
        fun showDefault(
            activity: Activity,
            anchor: View,
            arrayRes: Int,
            selected: Int,
            icons: IntArray,
            selectedIcons: IntArray,
            checkMark: Boolean,
            listener: PopListAdapter.OnItemClickListener
        ): CustomPopWindow = generateSortPopWindow(
            activity, anchor, activity.resources.getStringArray(arrayRes), selected, icons, selectedIcons, checkMark, listener
        )

        fun generateSortPopWindow(
            context: Context,
            anchor: View,
            items: Array<String>,
            selected: Int,
            icons: IntArray,
            selectedIcons: IntArray,
            checkMark: Boolean,
            listener: PopListAdapter.OnItemClickListener
        ): CustomPopWindow = CustomPopWindow(context, anchor, items, selected, icons, selectedIcons, checkMark, listener)
    }
}
