// Stand-in for the MoreType RecyclerView library (not served): item click listener with plain
// method names; a is the minified click that the holders call (one listener still overrides it).
package com.werb.library.action

import android.view.MotionEvent
import android.view.View

abstract class MoreClickListener {

    open fun onItemClick(view: View, position: Int) {}

    open fun onItemLongClick(view: View, position: Int): Boolean = false

    open fun onItemTouch(view: View, event: MotionEvent, position: Int): Boolean = false

    open fun a(view: View, position: Int) = onItemClick(view, position)
}
