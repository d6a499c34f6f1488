/*
 * A horizontal label made of an icon and a text view, inflated from widget_view_label into this
 * LinearLayout itself. Each of the three constructors runs the same setup: padding from the
 * dimen_6, dimen_4, dimen_6 and dimen_2 resources for left, top, right and bottom, wrap-content
 * margin layout params, centered gravity and horizontal orientation. setTextColor and
 * setColorFilter recolor the inner text and the icon background, looking each one up by id on
 * every call.
 */
package com.renrorel.coterie.ui.home.coterie.feed

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.dimenOf as getDimenPixel

class LabelIndicatorView : LinearLayout {

  constructor(context: Context) : super(context) {
    // With attachToRoot set to true, the layout's views become direct children of this
    // LinearLayout.
    LayoutInflater.from(context).inflate(R.layout.widget_view_label, this, true)
    setPadding(
        getDimenPixel(context, R.dimen.dimen_6),
        getDimenPixel(context, R.dimen.dimen_4),
        getDimenPixel(context, R.dimen.dimen_6),
        getDimenPixel(context, R.dimen.dimen_2)
    )
    // Wrap content in both directions; a parent's addView with explicit params replaces these.
    layoutParams = MarginLayoutParams(
        MarginLayoutParams.WRAP_CONTENT,
        MarginLayoutParams.WRAP_CONTENT
    )
    gravity = Gravity.CENTER
    orientation = HORIZONTAL
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    LayoutInflater.from(context).inflate(R.layout.widget_view_label, this, true)
    // This runs after super has read the XML attributes, so any padding set in layout XML is
    // overwritten.
    setPadding(
        getDimenPixel(context, R.dimen.dimen_6),
        getDimenPixel(context, R.dimen.dimen_4),
        getDimenPixel(context, R.dimen.dimen_6),
        getDimenPixel(context, R.dimen.dimen_2)
    )
    layoutParams = MarginLayoutParams(
        MarginLayoutParams.WRAP_CONTENT,
        MarginLayoutParams.WRAP_CONTENT
    )
    gravity = Gravity.CENTER
    orientation = HORIZONTAL
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
      context,
      attrs,
      defStyleAttr
  ) {
    // This is the same setup as the other constructors, so a styled instance also ends up with
    // fixed padding and gravity.
    LayoutInflater.from(context).inflate(R.layout.widget_view_label, this, true)
    setPadding(
        getDimenPixel(context, R.dimen.dimen_6),
        getDimenPixel(context, R.dimen.dimen_4),
        getDimenPixel(context, R.dimen.dimen_6),
        getDimenPixel(context, R.dimen.dimen_2)
    )
    layoutParams = MarginLayoutParams(
        MarginLayoutParams.WRAP_CONTENT,
        MarginLayoutParams.WRAP_CONTENT
    )
    gravity = Gravity.CENTER
    orientation = HORIZONTAL
  }

  /**
   * The text view is found by id each time; the call fails if the inflated layout lacks
   * tvIndicatorLabel.
   */
  fun setTextColor(color: Int) {
    findViewById<EmojiAppCompatTextView>(ViewIds.id.tvIndicatorLabel).setTextColor(color)
  }

  fun setColorFilter(color: Int) {
    // The filter goes on the icon's background, not its image; a null background makes the call do
    // nothing. SRC_IN keeps the drawable's alpha and replaces its color, so opaque pixels take the
    // given color.
    findViewById<AppCompatImageView>(ViewIds.id.ivIndicatorIcon).background?.run {
      setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
  }
}
