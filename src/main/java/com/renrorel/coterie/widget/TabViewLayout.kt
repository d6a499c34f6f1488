/*
 * Hosts TabView children, forwards their clicks to one outside listener and draws a small bar that
 * slides under whichever tab reports itself selected. setOnTabSelectListener wires both callbacks
 * into the tabs. A selection finds the tab's index, waits 100 ms in a coroutine and calls
 * moveLine, which adds the bar on first use and animates it afterwards.
 */
package com.renrorel.coterie.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx
import com.renrorel.coterie.extension.dpToPxFloat
import com.renrorel.coterie.extension.roundedDrawable as roundCornerDrawable
import com.renrorel.coterie.utils.LogUtils as DebugLog
import com.renrorel.utils.ScopeProvider
import kotlinx.coroutines.delay

class TabViewLayout : RelativeLayout {
  constructor(context: Context?) : super(context)
  constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet)
  constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr)

  // 就是点击时的监听
  private var onTabSelectListener: ((View) -> Unit)? = null

  /**
   * Only TabView children present at call time are wired, so this must run after the tabs are
   * added.
   */
  fun setOnTabSelectListener(l: (View) -> Unit) {
    onTabSelectListener = l
    (0 until childCount).map { getChildAt(it) }.filterIsInstance<TabView>().forEach {
      it.setOnClickListener(tabClickListener)
      it.tabSelectListener = tabViewSelectListener
    }
  }

  private var startTab = 0

  fun setStartTab(s: Int) {
    startTab = s
  }

  private var lineAttached = false
  private var lineX = 0f
  private val tabViewSelectListener: ((View) -> Unit) = {
    for (i in 0 until childCount) {
      val childView = getChildAt(i)
      // Matching goes by view id, so each tab needs a distinct id.
      if (childView.id == it.id) {
        // move the indicator line under the selected tab after a short delay
        ScopeProvider.launch(this) {
          delay(100)
          moveLine(i)
        }

      }
    }
  }
  private val tabClickListener: View.OnClickListener = View.OnClickListener {
    onTabSelectListener?.invoke(it)
  }
  private val lineView by lazy {
    View(context).apply {
      background = context.roundCornerDrawable(2f.dpToPxFloat(), colorOf(R.color.colorTitleTextLevel1))
    }
  }
  private val lineLp by lazy {
    RelativeLayout.LayoutParams(30f.dpToPx(), 4.0f.dpToPx()).apply {
      // lineWidth 设置的就是这里
      addRule(ALIGN_PARENT_BOTTOM)
    }
  }


  private fun moveLine(i: Int) {
    DebugLog.log("moveLine position:$i")
    getChildAt(i).let {
      // Centers the 30 dp bar under the child: with x 100, width 80 and a 90 px bar (density 3), x
      // = 100 + 40 - 45 = 95.
      val x = (it.x + it.measuredWidth / 2f) - 30f.dpToPx() / 2f
      val animator: ObjectAnimator
      if (lineAttached) {
        animator = ObjectAnimator.ofFloat(lineView, "translationX", lineX, x)
        animator.start()
        // lineX records the target at once, so the next animation starts from here even if this
        // one is still running.
        lineX = x
      } else {
        lineView.translationX = x
        lineX = x
        addView(lineView, lineLp)
        lineAttached = true
      }
    }
  }
}
