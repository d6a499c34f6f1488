/*
 * Stacks the rich editor's blocks top to bottom; blocks lists the children that are KBaseView and
 * skips any other view.
 */
package com.renrorel.coterie.ui.editor.main

import android.content.Context
import android.widget.LinearLayout

/** The rich editor's column of blocks. */
class EditorContainer(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
    }

    val blocks: List<KBaseView> get() = (0 until childCount).mapNotNull { getChildAt(it) as? KBaseView }
}
