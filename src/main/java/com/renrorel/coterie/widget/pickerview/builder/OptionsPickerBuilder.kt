/*
 * Holds one PickerOptions for an options picker and fills it through chained setters, each
 * returning the builder. build passes that same object to the view, so the view reads its settings
 * and listeners from it.
 */
package com.renrorel.coterie.widget.pickerview.builder

import android.content.Context
import com.renrorel.coterie.widget.pickerview.listener.CustomLayoutListener
import com.renrorel.coterie.widget.pickerview.listener.OnOptionsSelectListener
import com.renrorel.coterie.widget.pickerview.listener.SelectionListener
import com.renrorel.coterie.widget.pickerview.view.OptionsPickerView

/** Builds an [OptionsPickerView]; [listener] is told the chosen index on returnData. */
class OptionsPickerBuilder(context: Context, listener: OnOptionsSelectListener) {

    private val options = PickerOptions(context).apply { optionsSelectListener = listener }

    fun setLayoutRes(res: Int, listener: CustomLayoutListener) = apply {
        options.layoutRes = res
        options.customListener = listener
    }

    fun setContentTextSize(size: Int) = apply { options.textSizeContent = size }

    fun setDividerColor(color: Int) = apply { options.dividerColor = color }

    fun setTextColorCenter(color: Int) = apply { options.textColorCenter = color }

    fun setTextColorOut(color: Int) = apply { options.textColorOut = color }

    fun setOptionsSelectChangeListener(listener: SelectionListener) = apply {
        options.optionsSelectChangeListener = listener
    }

    /**
     * The item type T is chosen here, not on the builder. Setters called after build still change
     * the PickerOptions the view already holds.
     */
    fun <T> build(): OptionsPickerView<T> = OptionsPickerView(options)
}
