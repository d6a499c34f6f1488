/*
 * Binds a RecycleGridItem to a grid cell with an icon and a title, taking size, alignment, margin,
 * colors and enabled state from data.layoutParams. A non-empty payload list takes a partial path
 * that only refreshes the icon, while an empty one rebinds the whole cell. The full bind ends by
 * storing the item as the tag of commonGridLayout and passing that layout to b.
 */
package com.renrorel.coterie.widget.card

import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.drawableOf as getDrawableRes
import com.renrorel.coterie.extension.stringOf as getResString
import com.renrorel.coterie.model.RecycleGridItem
import com.werb.library.c_2

class RecycleGridItemHolder(convertView: View) : c_2<RecycleGridItem>(convertView) {

    private val context = convertView.context
    private var itemHeight: Int = 0

    override fun a(data: RecycleGridItem, payloads: List<Any>) {

        // Any non-empty payload list returns after the loop, so non-Int payloads change nothing
        // and the rest of the cell keeps its earlier state. Each Int payload reapplies the same
        // drawable and filter, so duplicates only repeat the work.
        if (payloads.isNotEmpty()) {
            payloads.forEach {
                if (it is Int) {
                    a().findViewById<AppCompatImageView>(R.id.ivCommonSVG)
                        .setImageDrawable(context.getDrawableRes(data.layoutParams.drawableRes))
                    a().findViewById<AppCompatImageView>(R.id.ivCommonSVG)
                        .setColorFilter(data.layoutParams.colorFilter)
                }
            }
            return
        }

        itemHeight = data.layoutParams.height
        containerView.layoutParams.height = itemHeight
        // 设置item不同对齐方式
        if (containerView is RelativeLayout) {
            (containerView as RelativeLayout).gravity = data.layoutParams.gravity
        }
        // 设置item不同top margin
        a().findViewById<AppCompatTextView>(R.id.tvCommonText).layoutParams.apply {
            // The top margin and the gravity are applied only when the view or its params are
            // RelativeLayout types; otherwise the existing values stay.
            if (this is RelativeLayout.LayoutParams) {
                topMargin = data.layoutParams.topMargin
            }
        }
        a().findViewById<AppCompatImageView>(R.id.ivCommonSVG)
            .setImageDrawable(context.getDrawableRes(data.layoutParams.drawableRes))
        a().findViewById<AppCompatImageView>(R.id.ivCommonSVG)
            .setColorFilter(data.layoutParams.colorFilter)
        a().findViewById<AppCompatTextView>(R.id.tvCommonText).text = context.getResString(data.layoutParams.titleRes)
        a().findViewById<AppCompatTextView>(R.id.tvCommonText)
            .setTextColor(data.layoutParams.textColor)
        // textSize is read as raw pixels, so it must already be converted from dp or sp.
        a().findViewById<AppCompatTextView>(R.id.tvCommonText)
            .setTextSize(TypedValue.COMPLEX_UNIT_PX, data.layoutParams.textSize)

        // A disabled cell is drawn at 0.4 alpha and marked not enabled. Both properties are set
        // again when enabled, so an earlier disabled bind leaves no trace.
        if (data.layoutParams.enabled) {
            a().alpha = 1f
            a().isEnabled = true
        } else {
            a().alpha = .4f
            a().isEnabled = false
        }

        // The tag is set before b receives the layout, so it already holds the current item when b
        // runs.
        a().findViewById<RelativeLayout>(R.id.commonGridLayout).tag = data

        b(a().findViewById<RelativeLayout>(R.id.commonGridLayout))
    }
}
