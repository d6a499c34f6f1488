/*
 * Places its children in a horizontal strip: the first spans exactly one screen width, and every
 * other child starts at the screen's right edge, beyond the visible width of a screen-wide layout.
 */
package com.renrorel.coterie.widget

import com.renrorel.coterie.extension.screenWidth
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renrorel.coterie.utils.LogUtils

class SwipeDeleteLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
   private val screenWidth = screenWidth(context)
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    for (i in 0 until childCount){
      val child = getChildAt(i)
      if (i == 0){
        // Coordinates are relative to this layout, so the height is bottom - top, and the first
        // child's measured width is ignored.
        child.layout(0, 0, screenWidth(context), bottom - top)
      }else{
        // the other children sit just past the right edge of the screen
        child.layout(
            screenWidth,
            0,
            screenWidth + child.measuredWidth,
            bottom - top
        )
      }
    }
  }
}
