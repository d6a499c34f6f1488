// Stand-in for the MoreType RecyclerView library (not served): item click listener with plain
// method names, on the adapter's click listener interface (minified: com.werb.library.a.a).
package com.werb.library.action

import android.view.MotionEvent
import android.view.View

abstract class MoreClickListener : com.werb.library.a.a {

    open fun onItemClick(view: View, position: Int) {}

    open fun onItemLongClick(view: View, position: Int): Boolean = false

    open fun onItemTouch(view: View, event: MotionEvent, position: Int): Boolean = false

    override fun a(view: View, position: Int) = onItemClick(view, position)

    override fun b(view: View, position: Int): Boolean = onItemLongClick(view, position)

    override fun c(view: View, event: MotionEvent, position: Int): Boolean = onItemTouch(view, event, position)
}
