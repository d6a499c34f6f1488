/*
 * Runnable that scales a list item's view to 110% on both axes over 100 ms when run.
 */
package com.renrorel.coterie

import androidx.recyclerview.widget.RecyclerView

/**
 * 描述：item 放大效果
 */
class ScaleItemRunnable(private val holder: RecyclerView.ViewHolder): Runnable {

    override fun run() {
        holder.itemView.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start()
    }
}
