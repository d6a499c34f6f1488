/*
 * Scroll listener that shows or hides the view with id recyclerviewCover inside the given root
 * view, based on whether the first list item is fully visible; a layout manager that is not a
 * LinearLayoutManager leaves the cover untouched.
 */
package com.renrorel.coterie.widget.dialog

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R

class CoverScrollListener(
    private val layoutManager: RecyclerView.LayoutManager?,
    private val view: View
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // The fade cover stays visible only while the list is scrolled to the top
        if (layoutManager is LinearLayoutManager) {
            view.findViewById<View>(R.id.recyclerviewCover).visibility =
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    View.VISIBLE
                } else {
                    View.GONE

                }
        }
    }
}
