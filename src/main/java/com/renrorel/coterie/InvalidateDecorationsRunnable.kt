/*
 * Runnable that makes the given RecyclerView recompute its item decorations when run.
 */
package com.renrorel.coterie

import androidx.recyclerview.widget.RecyclerView

class InvalidateDecorationsRunnable(private val view: RecyclerView): Runnable {
    override fun run() {
        view.invalidateItemDecorations()
    }
}
