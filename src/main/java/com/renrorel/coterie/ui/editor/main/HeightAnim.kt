package com.renrorel.coterie.ui.editor.main

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import java.lang.ref.SoftReference

class HeightAnim constructor(view: View) {

    /**
     * Once the view is reclaimed, setX does nothing.
     */
    private val viewRef: SoftReference<View> = SoftReference<View>(view)

    // Sets the referenced view's height; kept so it can be invoked by name.
    @Keep
    fun setX(x: Int) {
        val layoutParams: ViewGroup.LayoutParams? = viewRef.get()?.layoutParams
        layoutParams?.height = x;
        // Reassigning the params makes the view lay out again with the new height.
        viewRef.get()?.setLayoutParams(layoutParams)
    }

}
