package com.renrorel.coterie.widget.navigation

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView

/**
 * The home screen's bottom bar: one text tab per entry, one of them selected. Selecting a tab (by
 * a tap or setSelectedPosition) tells the listener.
 */
class BottomTabView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val tabs = ArrayList<AppCompatTextView>()
    private var listener: ((Int) -> Unit)? = null
    private var selectedColor = 0xFF2E7D32.toInt()

    var selectedPosition = -1
        private set

    init {
        orientation = HORIZONTAL
    }

    fun setTabs(titles: List<String>) {
        // the tabs kept keep their views (a tab is not swapped under the user's finger): only the
        // titles past the new count go, and the new ones are added
        while (tabs.size > titles.size) removeView(tabs.removeAt(tabs.size - 1))
        titles.forEachIndexed { index, title ->
            tabs.getOrNull(index)?.let { it.text = title; return@forEachIndexed }
            val tab = AppCompatTextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setTextColor(tabColors())
                setOnClickListener { setSelectedPosition(index) }
            }
            tabs.add(tab)
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }

    // selected: green or the colour set, others: grey
    private fun tabColors() = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
        intArrayOf(selectedColor, 0xFF757575.toInt()))

    fun setSelectedColor(color: Int) {
        selectedColor = color
        tabs.forEach { it.setTextColor(tabColors()) }
    }

    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    fun setSelectedPosition(position: Int) {
        if (position !in tabs.indices) return
        selectedPosition = position
        tabs.forEachIndexed { index, tab -> tab.isSelected = index == position }
        listener?.invoke(position)
    }
}
