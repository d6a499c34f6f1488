package com.renrorel.coterie.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.extension.dpToPx

/** A gap of [spaceDp] under each item of a list but the last. */
class ItemSpaceDecoration(private val spaceDp: Float = 10f) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
            outRect.bottom = dpToPx(view.context, spaceDp)
        }
    }
}
