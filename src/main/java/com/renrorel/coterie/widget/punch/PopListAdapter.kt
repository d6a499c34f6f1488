package com.renrorel.coterie.widget.punch

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.coterie.R
import com.renrorel.coterie.extension.colorOf
import com.renrorel.coterie.extension.dpToPx

/**
 * The rows of a [CustomPopWindow]: one text a row, the selected one bold in the accent colour.
 * An icon at a row's index in [icons] (or [selectedIcons] for the selected row) is drawn before
 * its text; with [checkMark] the selected row also gets a check mark after it.
 */
class PopListAdapter(
    private val items: Array<String>,
    var selected: Int,
    private val icons: IntArray,
    private val selectedIcons: IntArray,
    private val checkMark: Boolean,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<PopListAdapter.Holder>() {

    fun interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    class Holder(val text: AppCompatTextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        return Holder(AppCompatTextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            gravity = Gravity.CENTER_VERTICAL
            textSize = 14f
            compoundDrawablePadding = dpToPx(context, 8f)
            setPadding(dpToPx(context, 16f), dpToPx(context, 12f), dpToPx(context, 16f), dpToPx(context, 12f))
        })
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val context = holder.text.context
        val isSelected = position == selected
        holder.text.text = if (checkMark && isSelected) "${items[position]}  ✓" else items[position]
        holder.text.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
        holder.text.setTextColor(context.colorOf(if (isSelected) R.color.colorAccent else R.color.colorContentText))
        val icon = (if (isSelected) selectedIcons else icons).getOrNull(position) ?: 0
        holder.text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        holder.text.setOnClickListener {
            // the row's position is read before the redraw, which leaves it unknown (-1)
            selected = holder.adapterPosition
            listener.onItemClick(it, selected)
            notifyDataSetChanged()
        }
    }
}
