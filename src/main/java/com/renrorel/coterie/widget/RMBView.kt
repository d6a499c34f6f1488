/*
 * Shows a price as a symbol text beside a price text, inflated from layout_rmb_view, with an
 * optional strike line and a coupon icon. Styled attributes read once at construction set the
 * symbol and price sizes and colours, the strike line's visibility and colour, and the symbol's
 * vertical gravity. Later setters change the price text, the sizes, the colours and the coupon's
 * visibility. The size and colour setters return the view, so calls can be chained.
 */
package com.renrorel.coterie.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.renrorel.coterie.R
import com.renrorel.coterie.ViewIds
import com.renrorel.coterie.extension.colorOf as color
import com.renrorel.coterie.extension.setVisible
import com.renrorel.coterie.extension.spToPx as sp
import kotlinx.android.synthetic.main.layout_rmb_view.view.*

class RMBView : LinearLayout {

    private var showDeleteLine: Boolean = false
    private var symbolGravity: Int = 1 //0 top 1 center 2 bottom
    private var symbolColor: Int = context.color(R.color.colorAccent)
    private var priceColor: Int = context.color(R.color.colorAccent)
    private var priceTextSize: Float = context.sp(12f)
    private var symbolTextSize: Float = context.sp(12f)

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // Inflation has to come before applyAttributes, because that method writes to the inflated
        // child views.
        View.inflate(this.context, R.layout.layout_rmb_view, this)
        applyAttributes(attrs)
    }

    private fun applyAttributes(attrs: AttributeSet?) {
        // When attrs is null, the field defaults above are still applied to the child views below.
        attrs?.let {
            context.obtainStyledAttributes(it, ViewIds.EllipsizingStyleable.RMBView).apply {
                symbolGravity = getInt(ViewIds.EllipsizingStyleable.RMBView_rmbview_symbol_gravity, 1)
                symbolColor =
                    getColor(ViewIds.EllipsizingStyleable.RMBView_rmbview_symbol_color, context.color(R.color.colorAccent))
                priceColor =
                    getColor(ViewIds.EllipsizingStyleable.RMBView_rmbview_rmb_color, context.color(R.color.colorAccent))

                symbolTextSize = getDimension(
                    ViewIds.EllipsizingStyleable.RMBView_rmbview_symbol_textsize, context.sp(12f)
                )
                priceTextSize = getDimension(
                    ViewIds.EllipsizingStyleable.RMBView_rmbview_rmb_textsize, context.sp(12f)
                )
                showDeleteLine =
                    getBoolean(ViewIds.EllipsizingStyleable.RMBView_rmbview_delete_line, false)
                recycle()
            }
        }

        // These sizes are in pixels, as getDimension returns them. setPriceTextSize and
        // setSymbolTextSize instead use the TextView default unit of sp.
        tvSymbol.setTextSize(TypedValue.COMPLEX_UNIT_PX, symbolTextSize)
        tvRMBPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceTextSize)

        tvSymbol.setTextColor(symbolColor)
        tvRMBPrice.setTextColor(priceColor)
        // The strike line takes the price colour, not the symbol colour.
        deleteLine.setBackgroundColor(priceColor)
        deleteLine.setVisible(showDeleteLine)

        // Any value other than 0, 1 or 2 leaves the symbol's gravity as inflated.
        when (symbolGravity) {
            0 -> tvSymbol.gravity = Gravity.TOP
            1 -> tvSymbol.gravity = Gravity.CENTER_VERTICAL
            2 -> tvSymbol.gravity = Gravity.BOTTOM
        }
    }

    fun setPrice(price: String?) {
        tvRMBPrice.text = price
    }

    fun setCouponVisible(visible: Boolean) {
        ivCoupon.setVisible(visible)
    }

    // Both branches hide the icon. True keeps its space (INVISIBLE), while false removes it from
    // the layout (GONE).
    fun setCouponInvisible(invisible: Boolean) {
        if (invisible) {
            ivCoupon.visibility = INVISIBLE
        } else {
            ivCoupon.visibility = GONE
        }
    }

    fun setPriceTextSize(size: Float): RMBView {
        tvRMBPrice.textSize = size
        return this
    }

    fun setSymbolTextSize(size: Float): RMBView {
        tvSymbol.textSize = size
        return this
    }

    // Recolours both texts and tints the coupon icon, but the strike line keeps its earlier
    // colour.
    fun setThemeColor(color: Int): RMBView {
        tvRMBPrice.setTextColor(color)
        tvSymbol.setTextColor(color)
        ivCoupon.setColorFilter(color)
        return this
    }


    companion object {

    }
}
