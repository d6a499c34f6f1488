package com.renrorel.coterie.widget.pickerview.view

import com.renrorel.coterie.R
import com.renrorel.coterie.widget.pickerview.builder.PickerOptions

/** A picker of one option out of a list, shown by its toString; returnData tells the chosen index. */
class OptionsPickerView<T>(options: PickerOptions) : BasePickerView(options, R.id.optionspicker) {

    private val picker = wheel(0, 0, "").apply {
        setOnValueChangedListener { _, _, index -> options.optionsSelectChangeListener?.onOptionsSelected(index, 0, 0) }
    }

    /** Shows [items], the first selected; [cyclic] lets the wheel wrap around. */
    fun setPicker(items: List<T>, cyclic: Boolean) {
        picker.displayedValues = null
        picker.minValue = 0
        picker.maxValue = (items.size - 1).coerceAtLeast(0)
        picker.displayedValues = if (items.isEmpty()) arrayOf("") else items.map { it.toString() }.toTypedArray()
        picker.wrapSelectorWheel = cyclic
        picker.value = 0
    }

    override fun returnData() {
        options.optionsSelectListener?.onOptionsSelect(picker.value, 0, 0, rootView)
    }
}
