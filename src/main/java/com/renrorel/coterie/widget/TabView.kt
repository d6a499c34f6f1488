/*
 * A single tab that inflates its own title, icon and subtitle views when bound and switches the
 * title between selected and default styles. A parent reacts through tabSelectListener, which
 * fires only when the tab turns selected.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import kotlinx.android.synthetic.main.widget_change_size_tab_view.view.*

class TabView : LinearLayout {
  // When true, selection also changes the title's size and weight. bind sets this before calling
  // select, so the first styling already uses it.
  var changeSize = false
  private var selected = false
  var tabSelectListener: ((View) -> Unit)? = null
  @ColorRes var selectedColor: Int = R.color.colorTitleTextLevel1
  @ColorRes var defaultColor: Int = R.color.colorTitleTextLevel1


  constructor(context: Context) : super(context)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

  fun bind(position: Int, tabInfo: TabInfo, changeSize: Boolean, selectNow: Boolean = false) {
    LayoutInflater.from(context).inflate(R.layout.widget_change_size_tab_view, this)
    setTabInfo(tabInfo)
    this.changeSize = changeSize
    setTag(R.id.tag_position, position)
    // On a freshly bound tab, selected is false, so select(false) returns at once and the title
    // keeps the inflated layout's own color and size.
    select(selectNow)
  }

  // Each optional part has a visible view and a placeholder copy. With a value, the placeholder is
  // INVISIBLE and still takes up its space; a missing value makes both GONE.
  fun setTabInfo(tabInfo: TabInfo) {
    tvTitle.text = tabInfo.title
    tabInfo.icon?.let {
      ivIcon.setImageResource(it)
      ivPlaceHolderIcon.setImageResource(it)
      ivIcon.visibility = View.VISIBLE
      ivPlaceHolderIcon.visibility = View.INVISIBLE
    } ?: let {
      ivIcon.visibility = View.GONE
      ivPlaceHolderIcon.visibility = View.GONE
    }
    tabInfo.subTitle?.let {
      tvSubTitle.text = it
      tvPlaceHolderSubTitle.text = it
      tvSubTitle.visibility = View.VISIBLE
      tvPlaceHolderSubTitle.visibility = View.INVISIBLE
    } ?: let {
      tvSubTitle.visibility = View.GONE
      tvPlaceHolderSubTitle.visibility = View.GONE
    }
  }


  fun select(isSelected: Boolean): TabView {
    // Repeating the current state does nothing, so selecting an already selected tab does not fire
    // the listener again; the listener runs before the restyling below.
    if (selected == isSelected) return this
    selected = isSelected
    if (isSelected) {
      tabSelectListener?.invoke(this)
    }
    if (isSelected) {
      if (changeSize) {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        tvTitle.typeface = Typeface.DEFAULT_BOLD
      }
      tvTitle.setTextColor(colorOf(selectedColor))
    } else {
      if (changeSize) {
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        tvTitle.typeface = Typeface.DEFAULT
      }
      tvTitle.setTextColor(colorOf(defaultColor))
    }
    return this
  }
}
